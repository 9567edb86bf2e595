/*
 * Requests from the page to replay the video, download, or close.
 */
package com.valretix.adx.listener;

/**
 * Calls from the page shown after an ADX video.
 */
public interface AdxJavaScriptListener {
    void onVideoReplay();

    void onDownloadClick();

    void onAdClose();
}
