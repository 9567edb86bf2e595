/*
 * Callbacks an interstitial caller gets when the ad starts and closes.
 */
package com.tallalia.dsad;

import android.support.annotation.Keep;

@Keep
public interface DsADInterstitialListener {
    void onStart();
    void onClose();
}
