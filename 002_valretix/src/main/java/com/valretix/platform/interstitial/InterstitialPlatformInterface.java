/*
 * Contract for an interstitial platform: preload using both the third-party block id and ours,
 * show the loaded ad, and report its status under our block id.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;

import com.valretix.listener.InterstitialAdEventListener;

/**
 * What InsertAdStrategy asks of an interstitial platform.
 */
public interface InterstitialPlatformInterface {
    /**
     * thirdBlockId is the platform's own id. ourBlockId is the id under which events go to
     * eventListener.
     */
    void preload(Activity activity, String appKey, String thirdBlockId, String appSecret, String ourBlockId,
                 InterstitialAdEventListener eventListener);

    void show(Activity activity, String thirdBlockId, String ourBlockId);

    /**
     * 1 loading, 2 ready, 3 shown or closed, 4 failed.
     */
    int getStatusCode(String ourBlockId);
}
