// Plain stand-in for the ad SDK com.mintegral.msdk (Mintegral; not served by any registry), written for this project from its callers.
package com.mintegral.msdk.interstitialvideo.out;

import android.app.Activity;
import android.text.TextUtils;

import com.mintegral.msdk.out.AdViews;

/**
 * A video interstitial. {@link #load()} answers onLoadSuccess and onVideoLoadSuccess
 * (onVideoLoadFail for an empty unit id); {@link #show()} puts the placeholder up full screen over
 * the activity it was made with: onAdShow, then the video plays through (onVideoComplete,
 * onEndcardShow); a click calls onVideoAdClicked, closing it onAdClose(true).
 */
public class MTGInterstitialVideoHandler {

    private final Activity activity;
    private final String unitId;
    private InterstitialVideoListener listener;

    public MTGInterstitialVideoHandler(Activity activity, String unitId) {
        this.activity = activity;
        this.unitId = unitId;
    }

    public void setRewardVideoListener(InterstitialVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        AdViews.post(() -> {
            if (TextUtils.isEmpty(unitId)) {
                listener.onVideoLoadFail(AdViews.ERROR_NO_UNIT_ID);
            } else {
                listener.onLoadSuccess(unitId);
                listener.onVideoLoadSuccess(unitId);
            }
        });
    }

    public void show() {
        AdViews.showScreen(activity, unitId, new AdViews.Screen() {
            @Override
            public void shown() {
                listener.onAdShow();
                listener.onVideoComplete(unitId);
                listener.onEndcardShow(unitId);
            }

            @Override
            public void clicked() {
                listener.onVideoAdClicked(unitId);
            }

            @Override
            public void closed() {
                listener.onAdClose(true);
            }
        });
    }
}
