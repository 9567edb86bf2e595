/*
 * Decides whether the com.qq.e ad SDK is present by loading classes by name and checking for a
 * bundled plugin jar in assets. The constants cover an older API set and a v2 set. isSDKIncluded
 * requires classes from both sets, so a build that carries only one set reports false. The answer
 * is cached in a volatile flag under double-checked locking.
 */
package com.valretix.platform.thirdparty;

import android.content.Context;

import com.valretix.common.utils.Utils;
import com.valretix.core.helper.ReflectHelper;

/**
 * 腾讯广点通sdk引入判断规则类
 *
 */
public class GDTAdHolder {

    // 老版本sdk判断规则
    public static final String CLASS_NAME_VIDEO
            = "com.qq.e.ads.rewardvideo.RewardVideoAD";
    public static final String CLASS_NAME_BANNER
            = "com.qq.e.ads.banner.BannerView";
    public static final String CLASS_NAME_NATIVE
            = "com.qq.e.ads.nativ.NativeAD";
    public static final String CLASS_NAME_INTERSTITIAL
            = "com.qq.e.ads.interstitial.InterstitialAD";
    public static final String CLASS_NAME_INTERSTITIAL_YS
            = "com.qq.e.ads.nativ.NativeAD";
    public static final String CLASS_NAME_SPLASH
            = "com.qq.e.ads.splash.SplashAD";
    public static final String CLASS_NAME_SPLASH_YS
            = "com.qq.e.ads.nativ.NativeAD";

    // v2版本
    public static final String CLASS_NAME_BANNER_V2
            = "com.qq.e.ads.banner2.UnifiedBannerView";
    public static final String CLASS_NAME_INTERSTITIAL_V2
            = "com.qq.e.ads.interstitial2.UnifiedInterstitialAD";
    public static final String CLASS_NAME_NATIVE_V2
            = "com.qq.e.ads.nativ.NativeUnifiedAD";

    private static volatile boolean sdkIncluded = false;

    public static boolean isSDKIncluded(Context context) {
        if (!sdkIncluded) {
            synchronized (GDTAdHolder.class) {
                if (!sdkIncluded) {
                    // The && chain stops at the first missing class. For example, if
                    // UnifiedBannerView is absent, the lookups after it are skipped and the result
                    // is false.
                    sdkIncluded =
                            ReflectHelper.classExists(CLASS_NAME_VIDEO)
                                    && ReflectHelper.classExists(CLASS_NAME_BANNER_V2)
                                    && ReflectHelper.classExists(CLASS_NAME_BANNER)
                                    && ReflectHelper.classExists(CLASS_NAME_INTERSTITIAL)
                                    && ReflectHelper.classExists(CLASS_NAME_INTERSTITIAL_V2)
                                    && ReflectHelper.classExists(CLASS_NAME_SPLASH)
                                    && ReflectHelper.classExists(CLASS_NAME_NATIVE_V2);
                    // Without a context the gdt_plugin/gdtadv2.jar asset check is skipped, so
                    // class presence alone decides. A false result is not cached and is computed
                    // again on the next call.
                    if(null!=context){
                        sdkIncluded=sdkIncluded && Utils.exitsAssets(context,"gdt_plugin/gdtadv2.jar");
                    }
                }
            }
        }
        return sdkIncluded;
    }
}
