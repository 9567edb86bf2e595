/*
 * Reports whether the com.baidu.mobads ad SDK can be used in this build, and applies its one-time
 * settings. isSDKIncluded is a static check: all five ad classes must load by name and, when a
 * Context is given, the bdxadsdk.jar asset must also exist. The getInstance singleton holds an
 * initialized flag, so init sets HTTPS support and the app sid only once per process.
 */
package com.valretix.platform.thirdparty;

import android.content.Context;

import com.baidu.mobads.AdSettings;
import com.baidu.mobads.AdView;
import com.valretix.common.utils.Utils;
import com.valretix.core.helper.ReflectHelper;

/**
 * 百度联盟sdk引入判断规则类
 */
public class BaiDuSDKController {

    /**
     * Only a true result is cached. A false result leaves this flag false, so the reflection and
     * asset checks run again on the next call.
     */
    private static volatile boolean sdkIncluded = false;

    public static final String CLASS_NAME_VIDEO
            = "com.baidu.mobads.rewardvideo.RewardVideoAd";
    public static final String CLASS_NAME_BANNER
            = "com.baidu.mobads.AdView";
    public static final String CLASS_NAME_NATIVE
            = "com.baidu.mobad.feeds.BaiduNative";
    public static final String CLASS_NAME_INTERSTITIAL
            = "com.baidu.mobads.InterstitialAd";
    public static final String CLASS_NAME_SPLASH
            = "com.baidu.mobads.SplashAd";

    private volatile boolean initialized;
    private BaiDuSDKController() {
    }

    private static BaiDuSDKController controller;

    public static BaiDuSDKController getInstance() {
        if (controller == null) {
            synchronized (BaiDuSDKController.class) {
                if (controller == null) {
                    controller = new BaiDuSDKController();
                }

            }
        }
        return controller;

    }

    /**
     * The flag is set after the first run, so every later call does nothing, even when it passes a
     * different appSid.
     */
    public void init(Context context,String appSid){
        if (!initialized) {
            AdSettings.setSupportHttps(true);
            AdView.setAppSid(context, appSid);
            initialized = true;
        }
    }

    public static boolean isSDKIncluded(Context context) {
        if (!sdkIncluded) {
            synchronized (BaiDuSDKController.class) {
                if (!sdkIncluded) {
                    sdkIncluded =
                            ReflectHelper.classExists(CLASS_NAME_VIDEO)
                            && ReflectHelper.classExists(CLASS_NAME_BANNER)
                            && ReflectHelper.classExists(CLASS_NAME_NATIVE)
                            && ReflectHelper.classExists(CLASS_NAME_INTERSTITIAL)
                            && ReflectHelper.classExists(CLASS_NAME_SPLASH);
                    // With a null context the asset test is skipped, and the result then rests on
                    // the class checks alone.
                    if(null!=context){
                        sdkIncluded=sdkIncluded && Utils.exitsAssets(context,"bdxadsdk.jar");
                    }
                }
            }
        }

        return sdkIncluded;
    }
}
