/*
 * Static facade that forwards ad calls to one swappable ZAdInterface implementation, logging each
 * call first. Setup runs appInit with the Application, then preInit and init with the Activity,
 * and the Application and Activity are kept in shared static fields. setInstance replaces the
 * delegate and falls back to a new DummyAdImpl when given null, so it never leaves the delegate
 * null. Showing a rewarded video, a fullscreen ad or a no-delay interstitial sets pausedBySplash,
 * and the rewarded and fullscreen paths also clear showSplashNextResume.
 */
package fun.brariza.sdk;

import android.app.Activity;
import android.app.Application;
import android.support.annotation.Keep;
import android.text.TextUtils;

import fun.brariza.sdk.ad.DummyAdImpl;
import fun.brariza.sdk.ad.ZAdInterface;

public class NativeAdManager {
    /**
     * Starts as a DummyAdImpl so calls made before setInstance still reach an object rather than
     * null.
     */
    public static ZAdInterface instance = new DummyAdImpl();

    public static Application application = null;
    public static Activity activity = null;
    public static String uniqueAdId = "";
    public static String openId = "";

    public static boolean showSplashNextResume = false;
    public static boolean pausedBySplash = false;

    public static void appInit(Application app) {
        application = app;
        instance.appInit(app);
    }

    public static void preInit(Activity act) {
        activity = act;
        instance.preInit(act);
    }

    /**
     * Unlike appInit and preInit, the Activity passed here is not stored in the activity field.
     */
    public static void init(final Activity act) {
        instance.init(act);
    }

    public static void setInstance(ZAdInterface _instance) {
        if (_instance == null) {
            instance = new DummyAdImpl();
        } else {
            instance = _instance;
        }
    }

    @Keep
    public static void setUniqueAdId(String _uniqueAdId) {
        ZLog.log("Native setUniqueAdId: " + _uniqueAdId);
        // Null or empty input is ignored and the earlier id stays in place, though the raw value
        // is still logged first.
        if (!TextUtils.isEmpty(_uniqueAdId)) {
            uniqueAdId = _uniqueAdId;
        }
    }

    @Keep
    public static void setOpenId(String _openId) {
        ZLog.log("Native setOpenId: " + _openId);

        if (!TextUtils.isEmpty(_openId)) {
            openId = _openId;
        }
    }

    @Keep
    public static boolean rewardVideoReady() {
        ZLog.log("Native static rewardVideoReady()");
        return instance.rewardVideoReady();
    }

    @Keep
    public static void showRewardedVideo() {
        // Delegates with an empty placement string.
        showRewardedVideo("");
    }

    @Keep
    public static void showRewardedVideo(String placement) {
        ZLog.log("Native static showRewardedVideo(" + placement + ")");
        instance.showRewardedVideo(placement);
        // The flags are updated only after the delegate call returns, so an exception thrown by
        // the delegate skips them.
        pausedBySplash = true;
        showSplashNextResume = false;
    }

    @Keep
    public static void showBanner() {
        ZLog.log("Native static showBanner()");
        instance.showBanner();
    }

    @Keep
    public static void showBannerNoDelay() {
        ZLog.log("Native static showBannerNoDelay()");
        instance.showBannerNoDelay();
    }

    @Keep
    public static void closeBanner() {
        ZLog.log("Native static closeBanner()");
        instance.closeBanner();
    }

    @Keep
    public static void showInterstitial() {
        ZLog.log("Native static showInterstitial()");
        instance.showInterstitial();
    }

    @Keep
    public static void showInterstitialNoDelay() {
        ZLog.log("Native static showInterstitialNoDelay()");
        // Here pausedBySplash is set before the delegate call, the reverse of the order in
        // showRewardedVideo.
        pausedBySplash = true;
        instance.showInterstitialNoDelay();
    }

    @Keep
    public static void closeInterstitial() {
        ZLog.log("Native static closeInterstitial()");
        instance.closeInterstitial();
    }

    @Keep
    public static void showNative() {
        // Defaults to position 0.
        showNative(0);
    }

    @Keep
    public static void showNative(int position) {
        ZLog.log("Native static showNative(" + position + ")");
        instance.showNative(position);
    }

    @Keep
    public static void showNative(float left, float top) {
        ZLog.log("Native static showNative()");
        instance.showNative(left, top);
    }

    @Keep
    public static void closeNative() {
        ZLog.log("Native static closeNative()");
        instance.closeNative();
    }

    @Keep
    public static void showFullscreenAd() {
        ZLog.log("Native static showFullscreenAd()");
        pausedBySplash = true;
        instance.showFullscreenAd();
        showSplashNextResume = false;
    }
}
