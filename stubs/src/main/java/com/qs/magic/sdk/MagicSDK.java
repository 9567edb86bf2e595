// Plain stand-in for the ad SDK com.qs.magic.sdk (Tuia; not served by any registry), written for this project from its callers.
package com.qs.magic.sdk;

import android.app.Application;

/**
 * The SDK's entry. The stand-in serves ads whether or not it was set up.
 */
public final class MagicSDK {

    private static Application application;

    private MagicSDK() {
    }

    public static void init(Application app) {
        application = app;
    }
}
