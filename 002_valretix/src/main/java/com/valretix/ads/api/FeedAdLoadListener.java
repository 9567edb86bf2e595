package com.valretix.ads.api;

import java.util.List;

/**
 * Exactly one of these is invoked per load request made through ValretixFeedAdHandler.
 */
public interface FeedAdLoadListener {

    /**
     * 广告请求成功的回调
     *
     * @param feedAdList {@link ValretixFeedAd}需要的集合
     */
     void onAdLoaded(List<ValretixFeedAd> feedAdList);

    /**
     * 广告请求失败的回调
     *
     * @param code    错误码
     * @param message 错误信息
     */
     void onAdError(int code, String message);

}
