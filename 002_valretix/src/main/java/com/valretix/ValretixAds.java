/*
 * Static facade with no instances. Init, readiness and release go to the BootstrapHelper
 * singleton, and the version comes from ClientProperties. Callers such as ValretixBannerAd check
 * isSdkReady before working, so init has to run first.
 */
package com.valretix;

import android.content.Context;

import com.valretix.core.BootstrapHelper;
import com.valretix.core.ClientProperties;

/**
 * <p>SDK entry: init, state and release, each handed on to {@link BootstrapHelper}.</p>
 */
public final class ValretixAds {

    private ValretixAds() {
    }

    /**
     * 初始化结果回调
     */
    public interface InitCallback {
        void onSuccess();

        void onError(Throwable e);
    }

    /**
     * How a splash or video ad ended.
     */
    public enum FinishState {
        COMPLETED, SKIPPED, ERROR
    }

    /**
     * @param context 上下文
     * @param appKey 应用的appKey
     * @param callback 初始化结果回调，可为null
     */
    public static void init(Context context, String appKey, InitCallback callback) {
        BootstrapHelper.get().init(context, appKey, callback);
    }

    /**
     * Until BootstrapHelper reports ready, ValretixBannerAd fails its calls with the SDK
     * initialization error code.
     */
    public static boolean isSdkReady() {
        return BootstrapHelper.get().isSdkReady();
    }

    public static String getSdkVersion() {
        return ClientProperties.sdkVersion();
    }

    public static void release() {
        BootstrapHelper.get().release();
    }
}
