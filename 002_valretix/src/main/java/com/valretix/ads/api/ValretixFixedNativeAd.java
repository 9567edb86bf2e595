/*
 * Lets an activity request native ads that the host renders itself, using FixedNativeAdStrategy
 * where the express variant uses its own strategy. The constructor registers this object with the
 * strategy only when the SDK is ready; otherwise it disables the instance. Load then either
 * reports an error through the proxy or starts a strategy load, whose AdEvent callback is unpacked
 * into the caller's NativeAdLoadListener. The interaction listener here has no close callback,
 * unlike the express one.
 */
package com.valretix.ads.api;

import android.app.Activity;
import android.util.Log;

import com.valretix.ValretixAds;
import com.valretix.common.utils.StringUtil;
import com.valretix.core.ErrorConstants;
import com.valretix.core.strategy.AdEvent;
import com.valretix.core.strategy.AdEventListener;
import com.valretix.core.strategy.FixedNativeAdStrategy;

import java.util.List;

/**
 * Same flow as ValretixExpressNativeAd, but results are lists of FixedNativeAdData.
 */
public class ValretixFixedNativeAd {

    /**
     * Whether the SDK is initialized with success.
     */
    private volatile boolean sdkEnable = true;

    private Activity activity;

    //定义一个代理类专门处理广告加载后的回调
    private LoadListenerProxy loadListenerProxy;

    /**
     * A null activity yields null rather than an exception.
     */
    public static ValretixFixedNativeAd create(Activity activity) {
        if (activity == null) {
            Log.e("tag_valretix", "The current activity is null.");
            return null;
        }
        return new ValretixFixedNativeAd(activity);
    }

    private ValretixFixedNativeAd(Activity activity) {
        if (ValretixAds.isSdkReady()) {
            this.activity = activity;
            FixedNativeAdStrategy.getInstance().initialize(this, activity);
        } else {
            // Nothing sets sdkEnable back to true, so this instance answers every load with the
            // initialization error even if the SDK becomes ready later.
            sdkEnable = false;
        }
    }

    public void load(AdSlot adSlot, NativeAdLoadListener nativeAdLoadListener) {
        // The proxy is replaced on every call; a late result from an earlier load still goes to
        // the listener given to that load.
        final LoadListenerProxy proxy = new LoadListenerProxy(nativeAdLoadListener);
        loadListenerProxy = proxy;
        if (sdkEnable) {
            if (adSlot == null || StringUtil.isEmpty(adSlot.getBlockId())) {
                // A missing slot or empty block id fails before any strategy call, synchronously
                // on the caller's thread.
                loadListenerProxy.onAdError(new AdError(ErrorConstants.ERROR_CODE_INVALID_ARGUMENTS, ErrorConstants.ERROR_MSG_INVALID_ARGUMENTS));
            } else {
                FixedNativeAdStrategy.getInstance().loadAd(activity, ValretixFixedNativeAd.this, adSlot, new AdEventListener() {
                    @Override
                    public void onEvent(AdEvent event) {

                        Log.d("ValretixAds", "Fixed native ad load result in thread " + Thread.currentThread().getName());
                        // Type 1 delivers extras[0] cast to a list of FixedNativeAdData, and type
                        // 2 delivers extras[0] as an AdError. An extra of another type throws
                        // ClassCastException from onEvent, and event types other than 1 and 2 are
                        // ignored.
                        switch (event.getType()) {
                            // loaded
                            case 1:
                                proxy.onAdLoaded((List<FixedNativeAdData>) event.getExtras()[0]);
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
            loadListenerProxy.onAdError(new AdError(ErrorConstants.ERROR_CODE_SDK_INITIALIZATION_FAILED, ErrorConstants.ERROR_MSG_SDK_INITIALIZATION_FAILED));
        }
    }

    //统一处理，调用开发者自定义的回调接口
    static class LoadListenerProxy implements NativeAdLoadListener {
        /**
         * May be null; both forwarding methods then do nothing, so results are discarded without
         * notice.
         */
        private NativeAdLoadListener loadListener;

        LoadListenerProxy(NativeAdLoadListener loadListener) {
            this.loadListener = loadListener;
        }

        @Override
        public void onAdLoaded(List<FixedNativeAdData> dataList) {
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
        void onAdLoaded(List<FixedNativeAdData> dataList);
        void onAdError(AdError error);
    }

    /**
     * 广告渲染时的回调接口
     */
    public interface NativeAdInteractionListener{

        /**
         * 信息流广告显示回调监听
         */
        void onAdShow();

        /**
         * 当信息流广告被点击时回调
         */
        void onAdClick();

        /**
         * 广告渲染时的错误回调
         * @param adError 错误码和错误信息
         */
        void onAdError(AdError adError);

    }
}
