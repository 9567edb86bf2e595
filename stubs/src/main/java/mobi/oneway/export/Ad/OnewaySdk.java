// Plain stand-in for the ad SDK mobi.oneway.export (Oneway; not served by any registry), written for this project from its callers.
package mobi.oneway.export.Ad;

import android.app.Activity;

/**
 * The SDK's entry: it keeps the app's publish id, which its ads are served for.
 */
public final class OnewaySdk {

    static String publishId;
    private static boolean debugMode;

    private OnewaySdk() {
    }

    public static void init(Activity activity) {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void configure(Activity activity, String id) {
        publishId = id;
    }
}
