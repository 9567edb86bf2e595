/*
 * The interstitial screen uses it to close itself afterwards.
 */
package com.valretix.adx.utils;

/**
 * Told when the in-app browser an ad click opened is closed.
 */
public interface JumpListener {
    void onBrowserClose();
}
