/*
 * Splash ad facade whose two constructors each validate the activity, container and block ID, then
 * pass them to the SplashAdStrategy singleton during construction. Invalid parameters and a
 * not-ready SDK are both reported through onAdsFailure with ValretixAdsError.INITIALIZE_FAILED,
 * and only the message tells them apart. The deprecated lifecycle methods are empty, and
 * getPlatformName asks the strategy directly.
 */
package com.valretix;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.core.strategy.SplashAdStrategy;

/**
 * <p>SplashAds API</p>
 */
public final class ValretixSplashAd {

    /**
     * Passes null for the skip container, the parameter the other constructor documents as
     * optional.
     */
    public ValretixSplashAd(Activity activity, ViewGroup container, String ourBlockId,
                         IValretixAdsListener listener) {
        // All three values must be present. For example, an empty block ID "" fails
        // TextUtils.isEmpty, goes to the else branch, and is reported back as the block ID.
        if (null != activity && null != container && !TextUtils.isEmpty(ourBlockId)) {
            if (ValretixAds.isSdkReady()) {
                SplashAdStrategy.get().init(activity, container, null, ourBlockId, listener);
            } else {
                Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
                if (null != listener) {
                    listener.onAdsFailure(ourBlockId, ValretixAdsError.INITIALIZE_FAILED,
                            "ValretixAds(SDK) is not initialized.");
                }
            }
        } else {
            Log.e("tag_valretix", "The AD params can not be null or empty.");
            if (null != listener) {
                listener.onAdsFailure(ourBlockId, ValretixAdsError.INITIALIZE_FAILED,
                        "The AD params can not be null or empty.");
            }
        }
    }

    /**
     * 开屏广告构造函数
     * @param activity 上下文Activity
     * @param container 广告容器
     * @param skipContainer 自定义跳过按钮的容器，可为null
     * @param ourBlockId 开屏广告位ID
     * @param listener 事件的结果回调
     */
    public ValretixSplashAd(Activity activity, ViewGroup container, View skipContainer,
                         String ourBlockId, ValretixSplashAdListener listener) {
        // The skip container is not checked because it may be null; failures reach the listener
        // through the same callbacks as in the other constructor.
        if (null != activity && null != container && !TextUtils.isEmpty(ourBlockId)) {
            if (ValretixAds.isSdkReady()) {
                SplashAdStrategy.get().init(activity, container, skipContainer, ourBlockId, listener);
            } else {
                Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
                if (null != listener) {
                    listener.onAdsFailure(ourBlockId, ValretixAdsError.INITIALIZE_FAILED,
                            "ValretixAds(SDK) is not initialized.");
                }
            }
        } else {
            Log.e("tag_valretix", "The AD params can not be null or empty.");
            if (null != listener) {
                listener.onAdsFailure(ourBlockId, ValretixAdsError.INITIALIZE_FAILED,
                        "The AD params can not be null or empty.");
            }
        }
    }


    /**
     * Empty, so existing callers still compile but the call has no effect.
     */
    @Deprecated
    public void onRestart() {
    }

    public String getPlatformName(){
        // Queries the strategy without checking SDK readiness, unlike the constructors.
        return SplashAdStrategy.get().getPlatformName();
    }

    @Deprecated
    public void onResume() {
    }

    @Deprecated
    public void onPause() {
    }

    @Deprecated
    public void onStop() {
    }

    @Deprecated
    public void onDestroy() {
    }

}
