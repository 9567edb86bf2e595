/*
 * Per-ad callbacks, each given the AdInfo: the video's start, end, reward, click and playback
 * failure, onVideoReview, and the follow-up page's start, end and click.
 */
package com.valretix.adx.listener;

import com.valretix.adutil.parser.AdData;

/**
 * Steps of showing an ADX video ad and its page.
 */
public interface AdxAdShowListener {
    void onVideoStart(AdData.AdInfo adInfo);

    void onVideoOver(AdData.AdInfo adInfo);

    void onVideoReward(AdData.AdInfo adInfo);

    void onVideoClick(AdData.AdInfo adInfo);

    void onHtmlStart(AdData.AdInfo adInfo);

    void onHtmlEnd(AdData.AdInfo adInfo);

    void onHtmlClick(AdData.AdInfo adInfo);

    void onVideoReview(AdData.AdInfo adInfo);

    void onPlayFailed(AdData.AdInfo adInfo);
}
