// Plain stand-in for the ad SDK com.uniplay.adsdk (Uniplay; not served by any registry), written for this project from its callers.
package com.uniplay.adsdk;

import android.app.Activity;
import android.text.TextUtils;

import com.uniplay.adsdk.imp.OnVideoLPGListener;
import standin.AdViews;

/**
 * The one video player, set up with an activity, an app id and a listener.
 * {@link #loadVideoAd()} answers onVideoAdReady (onVideoAdFailed for an empty app id);
 * {@link #playVideoAd()} puts the placeholder up full screen: onVideoAdStart, then the video plays
 * through (onVideoAdProgress, onVideoAdComplete); a click opens the landing page
 * (onVideoLPGClickListener), closing it calls onVideoAdClose.
 */
public class VideoAd {

    private static final VideoAd INSTANCE = new VideoAd();
    private Activity activity;
    private String appId;
    private VideoAdListener listener;
    private OnVideoLPGListener lpgListener;

    public static VideoAd getInstance() {
        return INSTANCE;
    }

    public VideoAd init(Activity activity, String appId, VideoAdListener listener) {
        this.activity = activity;
        this.appId = appId;
        this.listener = listener;
        return this;
    }

    public void setOnLPGClickListener(OnVideoLPGListener listener) {
        this.lpgListener = listener;
    }

    public void loadVideoAd() {
        AdViews.post(() -> {
            if (TextUtils.isEmpty(appId)) {
                listener.onVideoAdFailed(AdNative.ERROR_NO_APP_ID);
            } else {
                listener.onVideoAdReady();
            }
        });
    }

    public void playVideoAd() {
        AdViews.showScreen(activity, appId, new AdViews.Screen() {
            @Override
            public void shown() {
                listener.onVideoAdStart();
                listener.onVideoAdProgress(1, 1);
                listener.onVideoAdComplete();
            }

            @Override
            public void clicked() {
                if (lpgListener != null) {
                    lpgListener.onVideoLPGClickListener();
                }
            }

            @Override
            public void closed() {
                listener.onVideoAdClose();
            }
        });
    }
}
