/*
 * Callbacks an interstitial or native platform makes to its owner, each keyed by our block id.
 * onAdShow also names the platform that showed the ad.
 */
package com.valretix.listener;

import com.valretix.ValretixAdsError;

/**
 * <p>Interstitial (and native) platform events.</p>
 */
public interface InterstitialAdEventListener {
    void onCacheReady(String blockId);

    void onAdShow(String blockId, String platformName);

    void onAdClick(String blockId);

    void onAdClose(String blockId);

    void onAdFailed(String blockId, ValretixAdsError error, String msg);
}
