// Plain stand-in for the ad SDK com.uniplay.adsdk (Uniplay; not served by any registry), written for this project from its callers.
package com.uniplay.adsdk.imp;

/**
 * Told when the video's landing page is opened by a click.
 */
public interface OnVideoLPGListener {
    void onVideoLPGClickListener();
}
