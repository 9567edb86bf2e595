/*
 * Callbacks for a video ad's load, failure, show, click, reward, close and playback failure. Each
 * carries the activity and block id it concerns, and failure also carries a ValretixAdsError.
 */
package com.valretix.adx.listener;

import android.app.Activity;

import com.valretix.ValretixAdsError;

/**
 * Events of an ADX video ad.
 */
public interface AdxAdListener {
    void onAdLoaded(Activity activity, String blockId);

    void onAdFailed(Activity activity, String blockId, ValretixAdsError error);

    void onAdShow(Activity activity, String blockId);

    void onAdClick(Activity activity, String blockId);

    void onAdReward(Activity activity, String blockId);

    void onAdClose(Activity activity, String blockId);

    void onPlayFailed(Activity activity, String blockId);
}
