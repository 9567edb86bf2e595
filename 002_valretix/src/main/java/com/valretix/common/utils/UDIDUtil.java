/*
 * Builds a per-device, per-install id by hashing two ids joined as one string.
 */
package com.valretix.common.utils;

import android.content.Context;

public class UDIDUtil {

    /**
     * The device's user id for the servers: md5 of the Android id and the installation's UUID.
     */
    public static String getUdid(Context context) {
        // A null context gives an empty string rather than null.
        if (null == context) {
            return "";
        }
        return Utils.md5(SystemUtil.getAndroidId(context) + ContextUtil.getUUID(context));
    }
}
