/*
 * Gives the host a handle for feed ads. Create builds it from any non-null context, and the
 * constructor initializes the FeedAdStrategy singleton when the SDK is ready. LoadAd checks
 * readiness and the block id before passing the request and listener to that strategy.
 */
package com.valretix.ads.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.ValretixAds;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ErrorConstants;
import com.valretix.core.strategy.FeedAdStrategy;

/**
 * 信息流广告句柄，通过它您可以预加载广告资源，并使用它获取预加载好的广告资源
 */
public class ValretixFeedAdHandler {

    private static final String TAG = "ValretixAds_ValretixFeedAdHandler";

    /**
     * 创建一个新的信息流广告句柄，用来加载信息流广告资源或获取已经预加载好的广告资源
     *
     * @param ctx 上下文
     * @return
     */
    public static ValretixFeedAdHandler create(Context ctx) {
        // Returns null for a null context, so callers must check the result before calling loadAd.
        if(ctx == null){
            return null;
        }
        return new ValretixFeedAdHandler(ctx);
    }

    private ValretixFeedAdHandler(Context ctx) {

        LogUtil.i(TAG, "version:4.7.5.0 productName:ValretixFeedAd");
        LogUtil.i(TAG, "----------ValretixFeedAd INIT----------");

        if (ValretixAds.isSdkReady()) {
            FeedAdStrategy.getInstance().init(ctx);
        } else {
            LogUtil.w(TAG, "ValretixAds(SDK) initialize failed.");
            Log.e("tag_valretix", "ValretixAds(SDK) initialize failed.");
        }
    }



    /**
     * 获取信息流广告资源，在调用之前，请确保SDK已初始化成功
     *
     * @param params
     * @param listener
     */
    public void loadAd(FeedAdParams params, final FeedAdLoadListener listener) {
        // Readiness is read on each call rather than once at construction, so the outcome depends
        // on the SDK state at load time.
        if (ValretixAds.isSdkReady()) {
            if (params == null || TextUtils.isEmpty(params.getBlockId())) {
                Log.e("tag_valretix", "Fail to load ads, the params is invalid.");
                // A null listener is tolerated on both error paths; on the success path it is
                // passed on to the strategy unchanged.
                if (null != listener)
                    listener.onAdError(ErrorConstants.ERROR_CODE_INVALID_ARGUMENTS,
                            ErrorConstants.ERROR_MSG_INVALID_ARGUMENTS);
                return;
            }
            FeedAdStrategy.getInstance().loadAd(params, listener);
        } else {
            LogUtil.w(TAG, "ValretixAds(SDK) initialize failed.");
            if (null != listener)
                listener.onAdError(ErrorConstants.ERROR_CODE_SDK_INITIALIZATION_FAILED,
                        ErrorConstants.ERROR_MSG_SDK_INITIALIZATION_FAILED);
        }
    }

}
