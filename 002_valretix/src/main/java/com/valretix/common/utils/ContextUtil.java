/*
 * Static helpers that read device and app facts for the ad SDK: permissions, installed packages,
 * network kind and generation, SIM operator, phone identifiers, a per-install UUID, display
 * values, and apk checks and installs. Many guard against a null context or empty input and catch
 * Throwable, returning false, 0 or "" instead of throwing. getNetworkTypeInt turns NetworkUtil's
 * type into 1, 0 or -1, and getSimpleNetwork and getNetworkDetail build on that number. The only
 * state kept is the cached UUID, which getUUID reads and writes under the class lock.
 */
package com.valretix.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.UUID;

public class ContextUtil {

    /**
     * Preferences file of the device-level values kept here and in AdUtils.
     */
    static final String PREF_NAME = "ValretixAds_device";

    /**
     * Key under PREF_NAME where the generated UUID is stored.
     */
    private static final String KEY_UUID = "uuid";

    /**
     * In-memory copy of the stored UUID, so the preferences file is read at most once per process
     * after it has been filled.
     */
    private static String sUUID;

    /**
     * Whether the app holds the permission (for this app's package the one its manifest asks for and
     * is granted).
     */
    public static boolean checkPermission(Context context, String permission) {
        // A null context or empty name returns false without asking the PackageManager.
        if (null == context || StringUtil.isEmpty(permission)) {
            return false;
        }
        try {
            return context.getPackageManager().checkPermission(permission, context.getPackageName())
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            // Any failure, such as a dead package manager, counts as not granted.
            return false;
        }
    }

    public static boolean isApplicationInstalled(Context context, String packageName) {
        if (null == context || StringUtil.isEmpty(packageName)) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for a missing package. That exception is
            // caught below and gives false, so only a found package returns true.
            return null != context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtil.isConnected(context);
    }

    /**
     * 1 for wifi, 0 for mobile data, -1 without a connection or for other networks.
     */
    public static int getNetworkTypeInt(Context context) {
        // The unqualified case labels mean getNetworkType returns an enum. Every constant other
        // than these two maps to -1.
        switch (NetworkUtil.getNetworkType(context)) {
            case NETWORK_WIFI:
                return 1;
            case NETWORK_MOBILE:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * "wifi", "mobile", or "" for no or another network.
     */
    public static String getSimpleNetwork(Context context) {
        // Reuses the number mapping, so wifi (1) gives "wifi", and none or another network (-1)
        // gives "".
        switch (getNetworkTypeInt(context)) {
            case 1:
                return "wifi";
            case 0:
                return "mobile";
            default:
                return "";
        }
    }

    /**
     * Generation of the mobile network: 1 for 2G, 2 for 3G, 3 for 4G and later, 0 otherwise.
     */
    @SuppressWarnings("deprecation")
    public static int getNetworkDetail(Context context) {
        // Only mobile data, type 0, has a generation. Wifi or no network returns 0 before the
        // subtype is read.
        if (0 != getNetworkTypeInt(context)) {
            return 0;
        }
        NetworkInfo info = NetworkUtil.getActiveNetworkInfo(context);
        // Without active network info the subtype counts as unknown and falls to the default, 0.
        // For example, HSPAP gives 2 and LTE gives 3.
        switch (null == info ? TelephonyManager.NETWORK_TYPE_UNKNOWN : info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 1;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * The SIM's operator: 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 none or another.
     */
    public static int getSimCardType(Context context) {
        // Starts as "" so a missing manager or operator reaches the default case, 0, and the
        // String switch never sees null.
        String operator = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm && null != tm.getSimOperator()) {
                operator = tm.getSimOperator();
            }
        } catch (Throwable e) {
            // A failure reading the operator, including a null context, gives 0.
            return 0;
        }
        switch (operator) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return 1;
            case "46001":
            case "46006":
            case "46009":
                return 2;
            case "46003":
            case "46005":
            case "46011":
                return 3;
            default:
                return 0;
        }
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    @SuppressWarnings("deprecation")
    public static String getIMEI(Context context) {
        // getDeviceId may throw SecurityException without the phone-state permission or on newer
        // platforms. The catch turns that, or a null result, into "".
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = null == tm ? null : tm.getDeviceId();
            return null == imei ? "" : imei;
        } catch (Throwable e) {
            return "";
        }
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getIMSI(Context context) {
        // Same pattern as getIMEI: a null subscriber id or any exception becomes "".
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = null == tm ? null : tm.getSubscriberId();
            return null == imsi ? "" : imsi;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * A random UUID made on first use and kept for the installation.
     */
    public static synchronized String getUUID(Context context) {
        // The first call with a context reads the stored id, or creates and stores one. A null
        // context with nothing cached returns "" and caches nothing, so a later call can still
        // fill it. Because the method is synchronized, two first calls can't create two different
        // ids.
        if (null == sUUID && null != context) {
            SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String uuid = sp.getString(KEY_UUID, null);
            if (null == uuid) {
                uuid = UUID.randomUUID().toString();
                // apply() writes in the background, but sUUID already holds the value, so later
                // calls in this process don't depend on the write finishing.
                sp.edit().putString(KEY_UUID, uuid).apply();
            }
            sUUID = uuid;
        }
        return null == sUUID ? "" : sUUID;
    }

    /**
     * Keeps letters, digits, '-', '_' and '.'; "" for null.
     */
    public static String stringClean(String str) {
        // Every other character is dropped, for example "a b/c-1.0" becomes "abc-1.0".
        return null == str ? "" : str.replaceAll("[^A-Za-z0-9_.\\-]", "");
    }

    public static int getDensityInt(Context context) {
        // Dots per inch of the display, for example 480, not a scale factor. No null check, so a
        // null context throws.
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static int getOrientation(Context context) {
        // One of Configuration's ORIENTATION_ values, for example ORIENTATION_PORTRAIT.
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Opens the system installer for the apk; false when it can't be started. From Android 7 the
     * installer reads the file through the SDK's FileProvider ("(package).valretix.fileprovider"),
     * as a file URI may not leave the app.
     */
    public static boolean installPackage(Context context, File apkFile) {
        // A missing file returns false before any intent is built.
        if (null == context || null == apkFile || !apkFile.exists()) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(apkFile);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".valretix.fileprovider", apkFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK lets a context that is not an activity start the installer.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            // Catches, for example, IllegalArgumentException from FileProvider when the provider
            // doesn't cover the path, or ActivityNotFoundException when no installer exists.
            LogUtil.w("Failed to install " + apkFile + ": " + e);
            return false;
        }
    }

    /**
     * Whether the file is an apk the package manager can read.
     */
    public static boolean verifyApkAvailability(Context context, String apkPath) {
        // isFile rules out a missing path and a directory before the package manager parses
        // anything.
        if (null == context || StringUtil.isEmpty(apkPath) || !new File(apkPath).isFile()) {
            return false;
        }
        try {
            // getPackageArchiveInfo returns null for a file it can't parse as an apk.
            return null != context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        } catch (Throwable e) {
            return false;
        }
    }
}
