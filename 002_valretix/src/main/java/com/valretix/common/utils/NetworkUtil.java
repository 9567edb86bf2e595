/*
 * Classifies the current connection from ConnectivityManager's active NetworkInfo. getNetworkType
 * first asks isConnected and only then maps the network's type to wifi, mobile or unknown. It
 * returns NETWORK_NO when nothing is connected or the info can't be read.
 */
package com.valretix.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public enum NetworkType {
        NETWORK_WIFI,
        NETWORK_MOBILE,
        NETWORK_UNKNOWN,
        NETWORK_NO
    }

    /**
     * The active network, or null when there is none or it can't be read.
     */
    @SuppressWarnings("deprecation")
    static NetworkInfo getActiveNetworkInfo(Context context) {
        // Catching Throwable turns a SecurityException, such as one for a missing network-state
        // permission, or any other error into null, read as no network.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return null == cm ? null : cm.getActiveNetworkInfo();
        } catch (Throwable e) {
            LogUtil.w("Failed to read the active network: " + e);
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        // A null context counts as offline instead of failing in getSystemService.
        if (null == context) {
            return false;
        }
        NetworkInfo info = getActiveNetworkInfo(context);
        return null != info && info.isConnected();
    }

    @SuppressWarnings("deprecation")
    public static NetworkType getNetworkType(Context context) {
        if (!isConnected(context)) {
            return NetworkType.NETWORK_NO;
        }
        // Reached only after isConnected found a connected network.
        int type = getActiveNetworkInfo(context).getType();
        if (type == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.NETWORK_WIFI;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.NETWORK_MOBILE;
        }
        // Any type other than wifi or mobile, such as ethernet, ends here.
        return NetworkType.NETWORK_UNKNOWN;
    }
}
