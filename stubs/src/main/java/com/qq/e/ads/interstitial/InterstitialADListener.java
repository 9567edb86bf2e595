// Plain stand-in for the ad SDK com.qq.e (GDT; not served by any registry), written for this project from its callers.
package com.qq.e.ads.interstitial;

import com.qq.e.comm.util.AdError;

/**
 * Events of an {@link InterstitialAD}.
 */
public interface InterstitialADListener {
    void onADReceive();

    void onNoAD(AdError error);

    void onADOpened();

    void onADExposure();

    void onADClicked();

    void onADLeftApplication();

    void onADClosed();
}
