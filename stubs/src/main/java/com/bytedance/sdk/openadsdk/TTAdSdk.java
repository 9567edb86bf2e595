// Plain stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

/**
 * Entry point: keeps the config given to {@link #init} and hands out the one ad manager.
 */
public final class TTAdSdk {

    /** The config of the latest {@link #init} call, or null before the first one. */
    public static volatile TTAdConfig config;

    private static final TTAdManager MANAGER = new TTAdManager();

    private TTAdSdk() {
    }

    /** Stores the config; nothing else needs setting up. */
    public static void init(Context context, TTAdConfig config) {
        // The SDK starts its own setup here; this only keeps the config.
        TTAdSdk.config = config;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
