/*
 * Collects device and environment facts as plain values: identifiers, connection and operator
 * codes, screen size and orientation, and a browser user-agent string. Each public method checks
 * for a null context first and returns an empty or zero result, so "" or 0 also means unknown.
 * Network and operator codes are remapped from ContextUtil's values into this class's own
 * numbering.
 */
package com.valretix.common.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class SystemUtil {
    /**
     * 获取IMEI
     *
     * @param context
     * @return
     */
    @SuppressLint("HardwareIds")
    public static String getIMEI(Context context) {
        if (null == context) {
            return "";
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without the READ_PHONE_STATE grant the method returns "" instead of calling getDeviceId.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        return telephonyManager.getDeviceId();
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        if (null == context) {
            return "";
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 获取网络类型(2,3,4g)
     *
     * @param context
     * @return
     */
    public static int getNetworkType(Context context) {
        if (null == context) {
            return 0;
        }
        // Wifi gives 1, and mobile with detail 1, 2 or 3 gives 2, 3 or 4. Anything else, including
        // mobile with another detail, stays 0, and each branch asks ContextUtil again instead of
        // reusing one result.
        int type = 0;
        if ("wifi".equals(ContextUtil.getSimpleNetwork(context))) {
            type = 1;
        } else if ("mobile".equals(ContextUtil.getSimpleNetwork(context))) {
            if (1 == ContextUtil.getNetworkDetail(context)) {
                type = 2;
            } else if (2 == ContextUtil.getNetworkDetail(context)) {
                type = 3;
            } else if (3 == ContextUtil.getNetworkDetail(context)) {
                type = 4;
            }
        }
        return type;
    }

    public static int getOperator(Context context) {
        if (null == context) {
            return 0;
        }
        // Sim card type 1 maps to 3, 2 to 1 and 3 to 2; any other type leaves 0.
        int type = 0;
        if (ContextUtil.getSimCardType(context) == 1) {
            type = 3;
        } else if (ContextUtil.getSimCardType(context) == 2) {
            type = 1;
        } else if (ContextUtil.getSimCardType(context) == 3) {
            type = 2;
        }
        return type;
    }

    /**
     * 查询屏幕分辨率
     *
     * @param context
     * @return resolution
     */
    public static int[] getResolution(Context context) {
        if (null == context) {
            return new int[2];
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        // With no window manager, the new DisplayMetrics keeps zero width and height, so the
        // result is {0, 0} as in the null-context case.
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(metric);
        }
        int[] resolution = new int[2];
        resolution[0] = metric.widthPixels; //宽
        resolution[1] = metric.heightPixels; //高
        return resolution;
    }

    public static int getScreenDirection(Context context) {
        if (null == context) {
            return 0;
        }
        // Landscape gives 1; portrait and any other orientation value give 2.
        int dir = 2;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dir = 1;
        } else {
            dir = 2;
        }
        return dir;
    }

    public static String getUserAgent(Context context) {
        if (context != null) {
            try {
                // Building a WebView can throw; any Throwable here falls through to the hand-built
                // string below.
                WebView webView = new WebView(context);
                webView.layout(0, 0, 0, 0);
                WebSettings settings = webView.getSettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    settings.setSafeBrowsingEnabled(false);
                }
                return settings.getUserAgentString();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return getUserAgentManual();
    }

    private static String getUserAgentManual() {
        String userAgent = null;

        try {
            // Chooses a template by API level (before KitKat, KitKat up to Lollipop, and Lollipop
            // or newer) and fills in the release, model and build id.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                userAgent = "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; zh-cn; Build/" + Build.ID + ") AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30";
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                userAgent = "Mozilla/5.0 (Linux; Android "+Build.VERSION.RELEASE+"; "+Build.MODEL+" Build/"+Build.ID+") AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36";
            } else {
                userAgent = "Mozilla/5.0 (Linux; Android "+Build.VERSION.RELEASE+"; "+Build.MODEL+" Build/"+Build.ID+"; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36";
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Null here only if building the string threw; the fixed string ensures the method never
        // returns null.
        if (userAgent == null) {
            userAgent = "Mozilla/5.0 (Linux; Android 4.4; Default Build/MG0001) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36";
        }

        return userAgent;
    }

    public static double getPhysicalScreenSize(Context context) {
        if (null == context) {
            return 0;
        }
        int resolution[] = getResolution(context);
        // Square of the pixel diagonal: for 1080 x 1920 this is 1,166,400 + 3,686,400 = 4,852,800,
        // whose root is about 2,203.
        int areaSize = resolution[0] * resolution[0] + resolution[1] * resolution[1];
        // The pixel diagonal is divided by ContextUtil's density value; with a density of 480 the
        // example above gives about 4.59.
        double physicalScreenSize = Math.sqrt(areaSize) / ContextUtil.getDensityInt(context);
        return physicalScreenSize;
    }

}
