// Plain stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import standin.AdViews;

/**
 * A loaded rewarded video. Showing it on a live activity plays through at once: show, complete,
 * reward (the slot's amount and name), close, each on the main looper; on a missing or finishing
 * activity it cannot play and calls onVideoError.
 */
public class TTRewardVideoAd {

    private final AdSlot slot;
    private RewardAdInteractionListener listener;
    private TTAppDownloadListener downloadListener;
    private boolean showDownloadBar;

    TTRewardVideoAd(AdSlot slot) {
        this.slot = slot;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        this.downloadListener = listener;
    }

    public void setShowDownLoadBar(boolean show) {
        this.showDownloadBar = show;
    }

    /** 0: a plain video. */
    public int getRewardVideoAdType() {
        return 0;
    }

    public void showRewardVideoAd(Activity activity) {
        play(activity);
    }

    public void showRewardVideoAd(Activity activity, TTAdConstant.RitScenes scene, String sceneName) {
        play(activity);
    }

    private void play(final Activity activity) {
        // No player is shown; the SDK opens its own full-screen video activity and fires these as
        // the video runs.
        AdViews.post(new Runnable() {
            @Override
            public void run() {
                RewardAdInteractionListener l = listener;
                if (l == null) {
                    return;
                }
                if (activity == null || activity.isFinishing()) {
                    l.onVideoError();
                    return;
                }
                l.onAdShow();
                l.onVideoComplete();
                // Always reports the reward as verified, unlike the SDK, which can report false.
                l.onRewardVerify(true, slot.rewardAmount, slot.rewardName, 0, "");
                l.onAdClose();
            }
        });
    }

    /** What happens while the video is shown. */
    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onSkippedVideo();

        /** Short form; by default the long form below passes its first three values here. */
        default void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
        }

        /** The form the stand-in calls. */
        default void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName,
                                    int code, String msg) {
            onRewardVerify(rewardVerify, rewardAmount, rewardName);
        }
    }
}
