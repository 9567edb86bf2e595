// Plain stand-in for the ad SDK com.qs.magic.sdk (Tuia; not served by any registry), written for this project from its callers.
package com.qs.magic.sdk.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Device helpers.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /** The device's Android id, or "" when it has none. */
    public static String getPesudoDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
