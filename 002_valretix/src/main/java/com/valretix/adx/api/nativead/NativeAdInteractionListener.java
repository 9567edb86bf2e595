/*
 * Callbacks for a bound native ad's display, click and errors.
 */
package com.valretix.adx.api.nativead;

/**
 * Events of a bound ADX native ad.
 */
public interface NativeAdInteractionListener {

    void onAdShow();

    void onAdClick();

    void onAdError(int errorCode, String errorMsg);
}
