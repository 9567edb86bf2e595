package com.valretix.ads.api;

/**
 * Callbacks for a feed ad once it is shown or clicked.
 */
public interface FeedAdInteractionListener {

    /**
     * 广告展示时回调
     * @param feedAd
     */
    void onAdShow(ValretixFeedAd feedAd);

    /**
     * 广告获取关注或下载时回调
     * @param feedAd
     */
    void onAdClicked(ValretixFeedAd feedAd);

}
