// Plain stand-in for the ad SDK com.baidu.mobads / com.baidu.mobad (Baidu; not served by any registry), written for this project from its callers.
package com.baidu.mobads;

import android.app.Activity;
import android.text.TextUtils;

import standin.AdViews;

/**
 * An interstitial. {@link #loadAd()} answers onAdReady (onAdFailed for an empty ad place id);
 * {@link #showAd(Activity)} puts the placeholder up full screen: onAdPresent, a click calls
 * onAdClick, closing it onAdDismissed. A shown ad is no longer ready.
 */
public class InterstitialAd {

    private final String adPlaceId;
    private InterstitialAdListener listener;
    private boolean ready;

    public InterstitialAd(Activity activity, String adPlaceId) {
        this.adPlaceId = adPlaceId;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Answers from a posted task with no request, unlike the Baidu SDK, which downloads the ad
     * first.
     */
    public void loadAd() {
        AdViews.post(() -> {
            ready = !TextUtils.isEmpty(adPlaceId);
            if (listener == null) {
                return;
            }
            if (ready) {
                listener.onAdReady();
            } else {
                listener.onAdFailed(AdSettings.ERROR_NO_ID);
            }
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public void showAd(Activity activity) {
        ready = false;
        AdViews.showScreen(activity, adPlaceId, new AdViews.Screen() {
            @Override
            public void shown() {
                if (listener != null) {
                    listener.onAdPresent();
                }
            }

            @Override
            public void clicked() {
                if (listener != null) {
                    listener.onAdClick(InterstitialAd.this);
                }
            }

            @Override
            public void closed() {
                if (listener != null) {
                    listener.onAdDismissed();
                }
            }
        });
    }
}
