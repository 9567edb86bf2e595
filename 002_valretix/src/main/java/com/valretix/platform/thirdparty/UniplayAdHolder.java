/*
 * Reports whether the com.uniplay.adsdk SDK is present: four ad classes must load by name and,
 * when a Context is given, two image assets must exist. Only a true result is cached in the
 * volatile flag.
 */
package com.valretix.platform.thirdparty;

import android.content.Context;

import com.valretix.common.utils.Utils;
import com.valretix.core.helper.ReflectHelper;

/**
 * Uniplay 平台 SDK 引入判断规则类
 *
 */
public class UniplayAdHolder {

    private static final String CLASS_NAME_NATIVE
            = "com.uniplay.adsdk.AdNative";

    private static final String CLASS_NAME_INTERSTITIAL
            = "com.uniplay.adsdk.InterstitialAd";

    private static final String CLASS_NAME_VIDEO
            = "com.uniplay.adsdk.VideoAd";

    private static final String CLASS_NAME_BANNER
            = "com.uniplay.adsdk.AdView";

    private static volatile boolean sdkIncluded = false;


    public static boolean isSDKIncluded(Context context) {
        if (!sdkIncluded) {
            synchronized (UniplayAdHolder.class) {
                if (!sdkIncluded) {
                    sdkIncluded = ReflectHelper.classExists(CLASS_NAME_BANNER)
                            && ReflectHelper.classExists(CLASS_NAME_INTERSTITIAL)
                            && ReflectHelper.classExists(CLASS_NAME_NATIVE)
                            && ReflectHelper.classExists(CLASS_NAME_VIDEO);
                    // With a null context the asset checks are skipped. Otherwise both
                    // uniplayad_close.png and uniplayad_sound.png must be found, and a false
                    // result is computed again on the next call.
                    if (null != context) {
                        sdkIncluded = sdkIncluded && Utils.exitsAssets(context, "uniplayad_close.png")
                                && Utils.exitsAssets(context, "uniplayad_sound.png");
                    }
                }
            }
        }

        return sdkIncluded;

    }

}
