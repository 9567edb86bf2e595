// Plain stand-in for the third-party SDK com.acronym.newcolorful (not served by any registry), written for this project from its callers.
package com.acronym.newcolorful;

import android.content.Context;

/**
 * Records the init call and its arguments; does nothing else.
 */
public final class NewColorfulApi {

    /** The arguments of the latest {@link #init}, or null before the first one. */
    public static volatile String[] initArguments;

    private NewColorfulApi() {
    }

    public static void init(Context context, String adId, String channel, String extra, String uuid, String versionCode) {
        initArguments = new String[]{adId, channel, extra, uuid, versionCode};
    }
}
