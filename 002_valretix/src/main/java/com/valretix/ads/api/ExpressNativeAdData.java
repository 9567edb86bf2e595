/*
 * Describes one loaded template-rendered native ad. The host takes its view, compares its pattern
 * type with the constants here and sets an interaction listener. It then calls render, and later
 * destroy.
 */
package com.valretix.ads.api;

import android.view.View;

public interface ExpressNativeAdData {

    int PATTERN_TYPE_2IMAGE_2TEXT = 1;
    int PATTERN_TYPE_VIDEO = 2;
    int PATTERN_TYPE_3IMAGE = 3;
    int PATTERN_1IMAGE_2TEXT = 4;

    /**
     * 获取广告View
     * @return 广告View
     */
    View getExpressNativeAdView();

    int getAdPatternType();

    /**
     * 回调监听
     * @param  nativeAdInteractionListener 回调监听
     */
    void setNativeAdInteractionListener(ValretixExpressNativeAd.NativeAdInteractionListener nativeAdInteractionListener);

    /**
     * 进行渲染广告
     */
    void render();

    /**
     * 进行销毁广告
     */
    void destroy();
}
