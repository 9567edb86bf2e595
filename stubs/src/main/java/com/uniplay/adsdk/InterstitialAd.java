// Plain stand-in for the ad SDK com.uniplay.adsdk (Uniplay; not served by any registry), written for this project from its callers.
package com.uniplay.adsdk;

import android.app.Activity;
import android.text.TextUtils;

import standin.AdViews;

/**
 * An interstitial. {@link #loadInterstitialAd()} answers onInterstitialAdReady
 * (onInterstitialAdFailed for an empty app id); {@link #showInterstitialAd(Activity)} puts the
 * placeholder up full screen: onInterstitialAdShow, a click calls onInterstitialAdClick, closing it
 * onInterstitialAdClose. A shown ad is no longer ready.
 */
public class InterstitialAd {

    private final String appId;
    private InterstitialAdListener listener;
    private boolean ready;

    public InterstitialAd(Activity activity, String appId) {
        this.appId = appId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadInterstitialAd() {
        AdViews.post(() -> {
            ready = !TextUtils.isEmpty(appId);
            if (ready) {
                listener.onInterstitialAdReady();
            } else {
                listener.onInterstitialAdFailed(AdNative.ERROR_NO_APP_ID);
            }
        });
    }

    public boolean isInterstitialAdReady() {
        return ready;
    }

    public void showInterstitialAd(Activity activity) {
        ready = false;
        AdViews.showScreen(activity, appId, new AdViews.Screen() {
            @Override
            public void shown() {
                listener.onInterstitialAdShow();
            }

            @Override
            public void clicked() {
                listener.onInterstitialAdClick();
            }

            @Override
            public void closed() {
                listener.onInterstitialAdClose();
            }
        });
    }
}
