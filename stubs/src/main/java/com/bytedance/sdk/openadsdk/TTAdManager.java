// Plain stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

/**
 * Makes ad loaders.
 */
public class TTAdManager {

    TTAdManager() {
    }

    /** A loader whose ad views are built with this context. */
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }

    /** Nothing to ask for here. */
    public void requestPermissionIfNecessary(Context context) {
    }
}
