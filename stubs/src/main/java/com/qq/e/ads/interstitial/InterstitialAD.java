// Plain stand-in for the ad SDK com.qq.e (GDT; not served by any registry), written for this project from its callers.
package com.qq.e.ads.interstitial;

import android.app.Activity;

import com.qq.e.comm.util.AdError;
import standin.AdViews;

/**
 * An interstitial. {@link #loadAD()} answers onADReceive (onNoAD for an empty position id);
 * {@link #show(Activity)} puts the placeholder up full screen: onADOpened and onADExposure, a click
 * calls onADClicked, closing it onADClosed.
 */
public class InterstitialAD {

    private final String posId;
    private InterstitialADListener listener;

    public InterstitialAD(Activity activity, String appId, String posId) {
        this.posId = posId;
    }

    public void setADListener(InterstitialADListener listener) {
        this.listener = listener;
    }

    /**
     * Succeeds for any non-empty position id without a network request, where the real
     * interstitial fetches its ad from the server.
     */
    public void loadAD() {
        if (AdError.rejected(posId, e -> {
            if (listener != null) {
                listener.onNoAD(e);
            }
        })) {
            return;
        }
        AdViews.post(() -> {
            if (listener != null) {
                listener.onADReceive();
            }
        });
    }

    public void show(Activity activity) {
        AdViews.showScreen(activity, posId, new AdViews.Screen() {
            @Override
            public void shown() {
                if (listener != null) {
                    listener.onADOpened();
                    listener.onADExposure();
                }
            }

            @Override
            public void clicked() {
                if (listener != null) {
                    listener.onADClicked();
                }
            }

            @Override
            public void closed() {
                if (listener != null) {
                    listener.onADClosed();
                }
            }
        });
    }
}
