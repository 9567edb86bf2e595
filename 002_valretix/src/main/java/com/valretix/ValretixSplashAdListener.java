/*
 * Adds countdown ticks, in remaining milliseconds, to the splash and video listener.
 */
package com.valretix;

/**
 * <p>Splash listener that also gets the countdown.</p>
 */
public interface ValretixSplashAdListener extends IValretixAdsListener {
    void onTick(long millisUntilFinished);
}
