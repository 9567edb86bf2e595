// Plain stand-in for the ad SDK com.mintegral.msdk (Mintegral; not served by any registry), written for this project from its callers.
package com.mintegral.msdk.interstitialvideo.out;

import android.app.Activity;

import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.RewardVideoListener;

/**
 * A video interstitial: the rewarded video's load and show, with the close told without a reward.
 * {@link #load()} answers onLoadSuccess and onVideoLoadSuccess (onVideoLoadFail for an empty unit
 * id); {@link #show()} puts the placeholder up full screen over the activity it was made with:
 * onAdShow, then the video plays through (onVideoComplete, onEndcardShow); a click calls
 * onVideoAdClicked, closing it onAdClose(true).
 */
public class MTGInterstitialVideoHandler {

    private final MTGRewardVideoHandler video;

    public MTGInterstitialVideoHandler(Activity activity, String unitId) {
        video = new MTGRewardVideoHandler(activity, unitId);
    }

    public void setRewardVideoListener(final InterstitialVideoListener listener) {
        video.setRewardVideoListener(new RewardVideoListener() {
            @Override
            public void onVideoLoadSuccess(String unitId) {
                listener.onVideoLoadSuccess(unitId);
            }

            @Override
            public void onLoadSuccess(String unitId) {
                listener.onLoadSuccess(unitId);
            }

            @Override
            public void onVideoLoadFail(String message) {
                listener.onVideoLoadFail(message);
            }

            @Override
            public void onAdShow() {
                listener.onAdShow();
            }

            @Override
            public void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount) {
                listener.onAdClose(isCompleteView);
            }

            @Override
            public void onShowFail(String message) {
                listener.onShowFail(message);
            }

            @Override
            public void onVideoAdClicked(String unitId) {
                listener.onVideoAdClicked(unitId);
            }

            @Override
            public void onVideoComplete(String unitId) {
                listener.onVideoComplete(unitId);
            }

            @Override
            public void onEndcardShow(String unitId) {
                listener.onEndcardShow(unitId);
            }
        });
    }

    /**
     * Succeeds for any non-empty unit id without a network request, where the real handler
     * downloads the video and can fail for other reasons.
     */
    public void load() {
        video.load();
    }

    public void show() {
        video.show(null);
    }
}
