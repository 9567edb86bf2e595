// Plain stand-in for the ad SDK com.uniplay.adsdk (Uniplay; not served by any registry), written for this project from its callers.
package com.uniplay.adsdk;

/**
 * Events of an {@link InterstitialAd}.
 */
public interface InterstitialAdListener {
    void onInterstitialAdReady();

    void onInterstitialAdShow();

    void onInterstitialAdClick();

    void onInterstitialAdFailed(String message);

    void onInterstitialAdClose();
}
