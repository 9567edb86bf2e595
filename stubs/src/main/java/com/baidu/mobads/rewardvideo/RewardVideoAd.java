// Plain stand-in for the ad SDK com.baidu.mobads / com.baidu.mobad (Baidu; not served by any registry), written for this project from its callers.
package com.baidu.mobads.rewardvideo;

import android.app.Activity;
import android.text.TextUtils;

import com.baidu.mobads.AdSettings;
import standin.AdViews;

/**
 * A rewarded video. {@link #load()} answers onVideoDownloadSuccess (onAdFailed for an empty ad
 * place id); {@link #show()} puts the placeholder up full screen over the activity it was made
 * with: onAdShow, then the video plays through (playCompletion); a click calls onAdClick, closing
 * it onAdClose with the part played (1 = all).
 */
public class RewardVideoAd {

    private final Activity activity;
    private final String adPlaceId;
    private final RewardVideoAdListener listener;

    public RewardVideoAd(Activity activity, String adPlaceId, RewardVideoAdListener listener, boolean useSurfaceView) {
        this.activity = activity;
        this.adPlaceId = adPlaceId;
        this.listener = listener;
    }

    public void load() {
        AdViews.post(() -> {
            if (TextUtils.isEmpty(adPlaceId)) {
                listener.onAdFailed(AdSettings.ERROR_NO_ID);
            } else {
                listener.onVideoDownloadSuccess();
            }
        });
    }

    public void show() {
        AdViews.showScreen(activity, adPlaceId, new AdViews.Screen() {
            @Override
            public void shown() {
                listener.onAdShow();
                // Completion follows showing at once, where the Baidu SDK reports it only after
                // the video has played.
                listener.playCompletion();
            }

            @Override
            public void clicked() {
                listener.onAdClick();
            }

            @Override
            public void closed() {
                // The played share is always 1 here; the Baidu SDK passes the share actually
                // watched when the video is closed early.
                listener.onAdClose(1.0f);
            }
        });
    }

    /** The video plays through at once, so there is nothing to pause or resume. */
    public void resume() {
    }

    public void pause() {
    }

    /** Events of a rewarded video. */
    public interface RewardVideoAdListener {
        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();

        void playCompletion();

        void onAdShow();

        void onAdClick();

        void onAdClose(float playScale);

        void onAdFailed(String reason);
    }
}
