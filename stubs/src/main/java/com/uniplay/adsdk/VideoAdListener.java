// Plain stand-in for the ad SDK com.uniplay.adsdk (Uniplay; not served by any registry), written for this project from its callers.
package com.uniplay.adsdk;

/**
 * Events of the {@link VideoAd}.
 */
public interface VideoAdListener {
    void onVideoAdReady();

    void onVideoAdStart();

    void onVideoAdProgress(int step, int total);

    void onVideoAdFailed(String message);

    void onVideoAdComplete();

    void onVideoAdClose();
}
