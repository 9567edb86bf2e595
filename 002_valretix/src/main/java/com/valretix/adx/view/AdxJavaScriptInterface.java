/*
 * Bridge that a WebView page calls from JavaScript to report replay, close and download actions;
 * each call goes to the listener given at construction and is ignored when that listener is null.
 */
package com.valretix.adx.view;

import android.webkit.JavascriptInterface;

import com.valretix.adx.listener.AdxJavaScriptListener;

public class AdxJavaScriptInterface {
    private AdxJavaScriptListener mJavaScriptListener;

    public AdxJavaScriptInterface(AdxJavaScriptListener listener) {
        this.mJavaScriptListener = listener;
    }

    @JavascriptInterface
    public void replay() {
        if (null != mJavaScriptListener) {
            mJavaScriptListener.onVideoReplay();
        }
    }

    @JavascriptInterface
    public void close() {
        if (null != mJavaScriptListener) {
            mJavaScriptListener.onAdClose();
        }
    }

    @JavascriptInterface
    public void download() {
        if (null != mJavaScriptListener) {
            mJavaScriptListener.onDownloadClick();
        }
    }
}
