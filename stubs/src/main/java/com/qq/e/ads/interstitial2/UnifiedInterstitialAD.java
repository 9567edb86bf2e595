// Plain stand-in for the ad SDK com.qq.e (GDT; not served by any registry), written for this project from its callers.
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.comm.util.AdError;
import standin.AdViews;

/**
 * An interstitial. {@link #loadAD()} answers onADReceive (onNoAD for an empty position id);
 * {@link #show()} puts the placeholder up full screen over the activity it was made with:
 * onADOpened and onADExposure, a click calls onADClicked, closing it onADClosed.
 */
public class UnifiedInterstitialAD {

    private final Activity activity;
    private final String posId;
    private final UnifiedInterstitialADListener listener;

    public UnifiedInterstitialAD(Activity activity, String appId, String posId, UnifiedInterstitialADListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * A non-empty position id always succeeds with no network request, and onVideoCached, which
     * the real ad sends for video ads, never comes.
     */
    public void loadAD() {
        if (!AdError.rejected(posId, listener::onNoAD)) {
            AdViews.post(listener::onADReceive);
        }
    }

    public void show() {
        AdViews.showScreen(activity, posId, new AdViews.Screen() {
            @Override
            public void shown() {
                listener.onADOpened();
                listener.onADExposure();
            }

            @Override
            public void clicked() {
                listener.onADClicked();
            }

            @Override
            public void closed() {
                listener.onADClosed();
            }
        });
    }
}
