/*
 * Lets an activity request template-rendered native ads. Create checks the activity, and the
 * constructor registers this object with the ExpressNativeAdStrategy singleton when the SDK is
 * ready. Load validates the slot and hands it to the strategy. It then turns the strategy's
 * AdEvent callbacks into calls on the caller's NativeAdLoadListener through a LoadListenerProxy.
 * Readiness is checked only once, in the constructor, so an instance built before the SDK was
 * ready answers every load with the SDK-initialization error.
 */
package com.valretix.ads.api;

import android.app.Activity;
import android.util.Log;

import com.valretix.ValretixAds;
import com.valretix.common.utils.StringUtil;
import com.valretix.core.ErrorConstants;
import com.valretix.core.strategy.AdEvent;
import com.valretix.core.strategy.AdEventListener;
import com.valretix.core.strategy.ExpressNativeAdStrategy;

import java.util.List;

public class ValretixExpressNativeAd {

    /**
     * Whether the SDK is initialized with success.
     */
    private volatile boolean sdkEnable = true;

    private Activity activity;

    //定义一个代理类专门处理广告加载后的回调
    private LoadListenerProxy loadListenerProxy;

    /**
     * Returns null rather than an instance for a null activity, so callers must check the result
     * before calling load.
     */
    public static ValretixExpressNativeAd create(Activity activity) {
        if (activity == null) {
            Log.e("tag_valretix", "The current activity is null.");
            return null;
        }
        return new ValretixExpressNativeAd(activity);
    }

    private ValretixExpressNativeAd(Activity activity) {
        if (ValretixAds.isSdkReady()) {
            this.activity = activity;
            ExpressNativeAdStrategy.getInstance().initialize(this, activity);
        } else {
            // On this path activity stays null and the strategy is not initialized; load relies on
            // sdkEnable being false to skip the strategy call that would use them.
            sdkEnable = false;
        }
    }

    public void load(AdSlot adSlot, NativeAdLoadListener nativeAdLoadListener) {
        // Each call replaces the proxy; a late result from an earlier load still goes to the
        // listener given to that load.
        final LoadListenerProxy proxy = new LoadListenerProxy(nativeAdLoadListener);
        loadListenerProxy = proxy;
        if (sdkEnable) {
            if (adSlot == null || StringUtil.isEmpty(adSlot.getBlockId())) {
                // Validation errors are delivered synchronously, before load returns, so the
                // listener runs inside the caller's own call stack.
                loadListenerProxy.onAdError(new AdError(ErrorConstants.ERROR_CODE_INVALID_ARGUMENTS,
                        ErrorConstants.ERROR_MSG_INVALID_ARGUMENTS));
            } else {
                ExpressNativeAdStrategy.getInstance().loadAd(activity, ValretixExpressNativeAd.this,
                        adSlot, new AdEventListener() {
                            @Override
                            public void onEvent(AdEvent event) {
                                // The strategy chooses the thread for this callback, so listener
                                // code should not assume it runs on the caller's thread.
                                Log.d("ValretixAds", "Express native ad load result in thread "
                                        + Thread.currentThread().getName());
                                // Type 1 carries the ad list and type 2 an AdError, each as the
                                // first extra. Any other type is dropped, and the listener hears
                                // nothing for it.
                                switch (event.getType()) {
                                    // loaded
                                    case 1:
                                        proxy.onAdLoaded((List<ExpressNativeAdData>) event.getExtras()[0]);
                                        break;
                                    // error
                                    case 2:
                                        proxy.onAdError((AdError) event.getExtras()[0]);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
            }
        } else {
            loadListenerProxy.onAdError(new AdError(ErrorConstants.ERROR_CODE_SDK_INITIALIZATION_FAILED,
                    ErrorConstants.ERROR_MSG_SDK_INITIALIZATION_FAILED));
        }
    }

    //统一处理，调用开发者自定义的回调接口
    static class LoadListenerProxy implements NativeAdLoadListener {
        /**
         * May be null; both forwarding methods then do nothing, so results are discarded.
         */
        private NativeAdLoadListener loadListener;

        LoadListenerProxy(NativeAdLoadListener loadListener) {
            this.loadListener = loadListener;
        }

        @Override
        public void onAdLoaded(List<ExpressNativeAdData> dataList) {
            if (loadListener != null) {
                loadListener.onAdLoaded(dataList);
            }
        }

        @Override
        public void onAdError(AdError adError) {
            if (loadListener != null) {
                loadListener.onAdError(adError);
            }
        }
    }

    /**
     * 加载广告回调接口，在成功和失败的时候会被调用
     */
    public interface NativeAdLoadListener {
        void onAdLoaded(List<ExpressNativeAdData> dataList);
        void onAdError(AdError error);
    }

    /**
     * 个性化模板渲染交互广告的回调接口
     */
    public interface NativeAdInteractionListener{

        /**
         * 信息流个性化模板广告显示回调监听
         */
        void onAdShow();

        /**
         * 信息流个性化模板广告被点击时回调
         */
        void onAdClick();

        /**
         * 信息流个性化模板广告关闭时的回调
         */
        void onAdClosed();

        /**
         * 广告渲染时的错误回调
         * @param adError 错误码和错误信息
         */
        void onAdError(AdError adError);

    }
}
