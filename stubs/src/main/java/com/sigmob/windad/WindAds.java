// Plain stand-in for the ad SDK com.sigmob.windad (Sigmob; not served by any registry), written for this project from its callers.
package com.sigmob.windad;

import android.app.Application;

/**
 * The SDK's entry: it keeps the app's options. The stand-in serves ads whether or not it was
 * started.
 */
public class WindAds {

    private static final WindAds SHARED = new WindAds();
    private WindAdOptions options;

    public static WindAds sharedAds() {
        return SHARED;
    }

    public void startWithOptions(Application application, WindAdOptions options) {
        this.options = options;
    }
}
