// Plain stand-in for the ad SDK com.mintegral.msdk (Mintegral; not served by any registry), written for this project from its callers.
package com.mintegral.msdk.out;

import android.app.Activity;
import android.text.TextUtils;

import com.mintegral.msdk.MIntegralSDK;
import standin.AdViews;

import java.util.Map;

/**
 * An interstitial for the "unit_id" of its properties. {@link #preload()} answers
 * onInterstitialLoadSuccess (onInterstitialLoadFail for an empty unit id); {@link #show()} puts the
 * placeholder up full screen over the activity it was made with: onInterstitialShowSuccess, a click
 * calls onInterstitialAdClick, closing it onInterstitialClosed.
 */
public class MTGInterstitialHandler {

    private final Activity activity;
    private final String unitId;
    private InterstitialListener listener;

    public MTGInterstitialHandler(Activity activity, Map<String, Object> properties) {
        this.activity = activity;
        this.unitId = properties == null ? null : (String) properties.get("unit_id");
    }

    public void setInterstitialListener(InterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * Succeeds for any non-empty unit id without a network request, where the real handler
     * downloads the ad.
     */
    public void preload() {
        AdViews.post(() -> {
            if (TextUtils.isEmpty(unitId)) {
                listener.onInterstitialLoadFail(MIntegralSDK.ERROR_NO_UNIT_ID);
            } else {
                listener.onInterstitialLoadSuccess();
            }
        });
    }

    public void show() {
        AdViews.showScreen(activity, unitId, new AdViews.Screen() {
            @Override
            public void shown() {
                listener.onInterstitialShowSuccess();
            }

            @Override
            public void clicked() {
                listener.onInterstitialAdClick();
            }

            @Override
            public void closed() {
                listener.onInterstitialClosed();
            }
        });
    }
}
