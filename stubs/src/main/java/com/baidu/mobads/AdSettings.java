// Plain stand-in for the ad SDK com.baidu.mobads / com.baidu.mobad (Baidu; not served by any registry), written for this project from its callers.
package com.baidu.mobads;

/**
 * Global settings; the stand-in fetches nothing, so it only keeps them.
 */
public final class AdSettings {

    /** The failure reason answered to a request without an ad place id. */
    public static final String ERROR_NO_ID = "ad place id is empty";

    private static boolean supportHttps;

    private AdSettings() {
    }

    /**
     * Only stored; the Baidu SDK then requests over HTTPS.
     */
    public static void setSupportHttps(boolean support) {
        supportHttps = support;
    }
}
