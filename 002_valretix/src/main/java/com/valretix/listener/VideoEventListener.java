/*
 * Video ad callbacks from load through play to finish. onVideoFinished states whether a reward is
 * due, and onUnlockPlatform passes a platform index.
 */
package com.valretix.listener;

import com.valretix.ValretixAdsError;

/**
 * <p>Video platform events.</p>
 */
public interface VideoEventListener {
    void onAdLoaded(String blockId);

    void onAdLoadFailed(String blockId, ValretixAdsError error, String errMsg);

    void onVideoStarted(String blockId, String platformName);

    void onVideoClicked(String blockId);

    void onVideoFinished(String blockId, boolean canReward);

    void onPlayFailed(String blockId);

    void onUnlockPlatform(int platformIndex);
}
