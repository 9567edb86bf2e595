/*
 * Reads the app's label, version name and version code for the context's own package; each gives
 * "", "" or 0 when it can't be read.
 */
package com.valretix.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

public class PackageUtil {

    /**
     * The app's label, or "" when it can't be read.
     */
    public static String getAppName(Context context) {
        try {
            // String.valueOf turns the CharSequence label into text; a null context lands in the
            // catch and gives "".
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return null == info || null == info.versionName ? "" : info.versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 here means the package info could not be read.
        return null == info ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 asks for no extra data. NameNotFoundException or a null context is caught and
            // turned into null, so callers fall back to their defaults.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Throwable e) {
            return null;
        }
    }
}
