/*
 * Wraps the com.bytedance.sdk.openadsdk SDK with a static presence check and a lazily initialized
 * TTAdManager. Both getInstance overloads run doInit once under the class lock, then return
 * TTAdSdk.getAdManager(). doInit reads the app name from the package and the download policy from
 * ClientProperties to build the TTAdConfig. Unlike the other holders here, presence is computed
 * once, when the class is initialized, and it also requires a GIF view class from
 * pl.droidsonroids.gif.
 */
package com.valretix.platform.thirdparty;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.valretix.ads.AdSettings;
import com.valretix.common.utils.PackageUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.helper.ReflectHelper;

/**
 * 头条sdk引入判断规则类
 *
 */
public class ToutiaoManagerHolder {

    private static int needRequestPermissions = 2;

    //插屏广告
    private static final String CLASS_NAME_TTInteraction_AD
            = "com.bytedance.sdk.openadsdk.TTInteractionAd";
    //视频广告
    private static final String CLASS_NAME_TTRewardVideoAd_AD
            = "com.bytedance.sdk.openadsdk.TTRewardVideoAd";
    //开屏广告
    private static final String CLASS_NAME_TTSplashAd_AD
            = "com.bytedance.sdk.openadsdk.TTSplashAd";
    //信息流广告
    private static final String CLASS_NAME_TTFeedAd_AD
            = "com.bytedance.sdk.openadsdk.TTFeedAd";
    //自渲染广告
    private static final String CLASS_NAME_TTNativeAd_AD
            = "com.bytedance.sdk.openadsdk.TTNativeAd";
    //模板广告
    private static final String CLASS_NAME_TTNativeExpressAD
            = "com.bytedance.sdk.openadsdk.TTNativeExpressAd";
    //gif
    private static final String CLASS_NAME_GIF
            = "pl.droidsonroids.gif.GifTextureView";

    private String appName;

    private static boolean sInit;


    /**
     * Evaluated during class initialization, so the answer is fixed for the life of the process
     * and is never checked again.
     */
    private static volatile boolean sdkIncluded = ReflectHelper.classExists(CLASS_NAME_TTRewardVideoAd_AD)
            && ReflectHelper.classExists(CLASS_NAME_TTSplashAd_AD)
            && ReflectHelper.classExists(CLASS_NAME_TTFeedAd_AD)
            && ReflectHelper.classExists(CLASS_NAME_TTNativeAd_AD)
            && ReflectHelper.classExists(CLASS_NAME_TTNativeExpressAD)
            && ReflectHelper.classExists(CLASS_NAME_TTInteraction_AD)
            && ReflectHelper.classExists(CLASS_NAME_GIF);


    /**
     * The method is static synchronized on the same class monitor as the inner block, so each
     * caller already holds the lock. sInit is set only after doInit returns, so if TTAdSdk.init
     * throws, the next call tries again.
     */
    public synchronized static TTAdManager getInstance(String appId, Context context) {
        if (!sInit) {
            synchronized (ToutiaoManagerHolder.class) {
                if (!sInit) {
                    doInit(context, appId);
                    sInit = true;
                }
            }
        }
        return TTAdSdk.getAdManager();
    }

    /**
     * Follows the same steps as the two-argument overload. The display name comes from
     * PackageUtil.getAppName, not from the appName argument.
     */
    public synchronized static TTAdManager getInstance(String appId, String appName, Context context) {
        if (!sInit) {
            synchronized (ToutiaoManagerHolder.class) {
                if (!sInit) {
                    doInit(context, appId);
                    sInit = true;
                }
            }
        }
        return TTAdSdk.getAdManager();
    }

    /**
     * True only after doInit has completed and the SDK returns a non-null manager.
     */
    public static boolean isSDKReady() {
        return sInit && TTAdSdk.getAdManager() != null;
    }

    private static void doInit(Context context, String appId) {
        TTAdConfig.Builder builder = new TTAdConfig.Builder()
                .appId(appId)
                .appName(PackageUtil.getAppName(context))
                .titleBarTheme(1)
                .allowShowNotify(true)
                .allowShowPageWhenScreenLock(false)
                .supportMultiProcess(true);
        // 按下载确认策略设置允许直接下载的网络类型
        if (ClientProperties.mDownloadConfirmPolicy == AdSettings.DOWNLOAD_CONFIRM_ONLY_CELLULAR_NETWORK) {
            // The ONLY_CELLULAR_NETWORK policy and the -1 policy pass the same single-element
            // array of network-type codes.
            builder.directDownloadNetworkType(new int[]{4});
        } else if (ClientProperties.mDownloadConfirmPolicy == AdSettings.DOWNLOAD_CONFIRM_NEVER) {
            // DOWNLOAD_CONFIRM_NEVER passes five network-type codes, allowing direct download on
            // each of them.
            builder.directDownloadNetworkType(new int[]{1, 2,
                    3, 5, 4});
        } else if (ClientProperties.mDownloadConfirmPolicy == -1) {
            builder.directDownloadNetworkType(new int[]{4});
        }
        // Any policy value other than the three handled leaves directDownloadNetworkType at the
        // builder's default. The SDK is given the application context rather than the Context that
        // was passed in.
        TTAdSdk.init(context.getApplicationContext(), builder.build());
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    @Deprecated
    public static void requestPermissionIfNecessary(Context context, TTAdManager manager) {
    }

    public static boolean isSDKIncluded() {
        return sdkIncluded;
    }
}
