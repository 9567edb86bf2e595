/*
 * Describes one loaded native ad that the host lays out itself: text, image and icon URLs, a logo
 * bitmap, and an ad type compared with the constants here. bindAdToView attaches the ad to a
 * NativeAdContainer along with the views that react to clicks. It then reports events to a
 * ValretixFixedNativeAd.NativeAdInteractionListener.
 */
package com.valretix.ads.api;

import android.graphics.Bitmap;
import android.view.View;

import com.valretix.ads.widget.NativeAdContainer;

import java.util.List;

public interface FixedNativeAdData {

    int NATIVE_ERROR = 0;
    int NATIVE_1IMAGE_2TEXT = 1;
    int NATIVE_2IMAGE_2TEXT = 2;
    int NATIVE_3IMAGE = 3;
    int NATIVE_VIDEO = 4;

    /**
     * 获取广告图片组，做信息流广告类型用
     * @return  广告图片组的url
     */
    List<String> getImageUrlList();

    /**
     * 获取广告图片url, 做非信息流广告类型用
     * @return  广告图片的url
     */
    String getImageUrl();

    /**
     * 获取广告Icon的url，
     * @return  Icon的url
     */
    String getIconUrl();

    /**
     * 获取广告标题
     * @return  广告标题
     */
    String getTitle();

    /**
     * 获取广告描述
     * @return 广告描述
     */
    String getDescription();

    /**
     * 按钮文字如“立即下载”，“立即购买”等引导性的文字 || CTA
     * @return 按钮文字
     */
    String getActionText();

    Bitmap getAdLogo();

    int getAdType();

    void bindAdToView(NativeAdContainer adContainer, List<View> clickView, List<View> creativeView, ValretixFixedNativeAd.NativeAdInteractionListener nativeAdInteractionListener);
}
