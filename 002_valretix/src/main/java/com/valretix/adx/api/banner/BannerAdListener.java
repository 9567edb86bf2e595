/*
 * Callbacks for a banner's load result, display, click and errors after loading.
 */
package com.valretix.adx.api.banner;

/**
 * Events of an ADX banner.
 */
public interface BannerAdListener {

    void onAdLoaded();

    void onAdLoadFailed(int errorCode, String msg);

    void onAdShow();

    void onAdClicked();

    void onAdError(int errorCode, String msg);
}
