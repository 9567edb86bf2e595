/*
 * Adapts one Pangle (TTFeedAd) feed ad to the common fixed native ad API. The constructor collects
 * the valid image URLs once. The getters map the ad's interaction type and image mode to labels
 * and common ad types. bindAdToView checks the container, registers the container and caller views
 * with the SDK, and forwards shows and clicks to both the owning platform and the developer
 * listener.
 */
package com.valretix.platform.nativead;

import android.graphics.Bitmap;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.valretix.ads.api.AdError;
import com.valretix.ads.api.ValretixFixedNativeAd;
import com.valretix.ads.widget.NativeAdContainer;
import com.valretix.core.ErrorConstants;
import com.valretix.core.strategy.AdEvent;
import com.valretix.core.strategy.AdEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Description：穿山甲信息流
 */
class FixedTouTiaoNativeAdData extends AbstractFixedNativeAdData {

    private List<String> mImageUrlList;
    private TTFeedAd mRealADData;
    private AdEventListener eventListener;

    /**
     * The URL list is filled only here. If the ad or its image list is null, it stays null, and
     * getImageUrlList returns null. Invalid images are skipped, so two images with one invalid
     * give a list of one.
     */
    FixedTouTiaoNativeAdData(AdEventListener listener, TTFeedAd adData) {
        this.eventListener = listener;
        this.mRealADData = adData;
        if (adData != null) {
            List<TTImage> imageList = adData.getImageList();
            if (imageList == null) return;
            mImageUrlList = new ArrayList<>();
            for (TTImage image : imageList) {
                if (image.isValid()) {
                    mImageUrlList.add(image.getImageUrl());
                }
            }
        }
    }

    @Override
    public List<String> getImageUrlList() {
        return mImageUrlList;
    }

    @Override
    public String getImageUrl() {
        // The first valid image is used; with no valid image the result is an empty string.
        if (mImageUrlList == null || mImageUrlList.size() == 0) return "";
        return mImageUrlList.get(0);
    }

    @Override
    public String getIconUrl() {
        if (mRealADData != null && mRealADData.getIcon() != null) {
            if (mRealADData.getIcon().isValid()) {
                return mRealADData.getIcon().getImageUrl();
            }
        }
        return "";
    }

    @Override
    public String getTitle() {
        if (mRealADData == null) return "";
        return mRealADData.getTitle();
    }

    @Override
    public String getDescription() {
        if (mRealADData == null) return "";
        return mRealADData.getDescription();
    }

    @Override
    public String getActionText() {
        String defAction = "查看详情";
        if (mRealADData == null) return defAction;
        // Download and dial interactions get their own labels, and every other type falls back to
        // the default label.
        switch (mRealADData.getInteractionType()) {
            case TTAdConstant.INTERACTION_TYPE_DOWNLOAD:
                return "立即下载";
            case TTAdConstant.INTERACTION_TYPE_DIAL:
                return "拨打电话";
        }
        return defAction;
    }

    @Override
    public Bitmap getAdLogo() {
        if (mRealADData == null) return null;
        return mRealADData.getAdLogo();
    }

    @Override
    public int getAdType() {
        if (mRealADData == null) return NATIVE_ERROR;
        // 穿山甲的图片模式映射为统一的广告类型
        switch (mRealADData.getImageMode()) {
            case 2:
                return NATIVE_2IMAGE_2TEXT;
            case 3:
                return NATIVE_1IMAGE_2TEXT;
            case 4:
                return NATIVE_3IMAGE;
            case 5:
                return NATIVE_VIDEO;
            default:
                return NATIVE_ERROR;
        }
    }

    @Override
    public void bindAdToView(NativeAdContainer container, List<View> staticInteractionViewList, List<View> clickViewList,
                             final ValretixFixedNativeAd.NativeAdInteractionListener listener) {

        // The first two checks report to both the platform and the developer. The missing-ad case
        // below reaches only the developer callback.
        if (container == null || !container.isShown()) {
            String errorTip = "Native ads view container is null or invisible.";
            if (eventListener != null) {
                eventListener.onEvent(new AdEvent(-1, FixedTouTiaoNativeAdData.this, new AdError(4001, errorTip)));
            }
            callErrorCallback(listener, new AdError(4001, errorTip));
            return;
        }
        if (container.getChildCount() <= 0) {
            String errorTip = "The ads view container has not children.";
            if (eventListener != null) {
                eventListener.onEvent(new AdEvent(-1, FixedTouTiaoNativeAdData.this, new AdError(4001, errorTip)));
            }
            callErrorCallback(listener, new AdError(4001, errorTip));
            return;
        }
        if (mRealADData == null) {
            callErrorCallback(listener, new AdError(ErrorConstants.ERROR_CODE_UNKNOWN_ERROR, ErrorConstants.ERROR_MSG_UNKNOWN_ERROR));
            return;
        }
        //检测穿山甲是否已经添加了gdt容器，如果是，移除
        checkRemoveGDTView(container);
        if (eventListener != null) {
            eventListener.onEvent(new AdEvent(3, FixedTouTiaoNativeAdData.this));
        }
        // The caller's view lists are handed to the SDK as given, including null, with no merging
        // or copying.
        mRealADData.registerViewForInteraction(container, staticInteractionViewList, clickViewList, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
                // Both click callbacks send a type 5 event that carries the clicked view, so the
                // platform sees each click path the same way.
                eventListener.onEvent(new AdEvent(5, FixedTouTiaoNativeAdData.this, view));
                callClickAdCallback(listener);
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                eventListener.onEvent(new AdEvent(5, FixedTouTiaoNativeAdData.this, view));
                callClickAdCallback(listener);
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                eventListener.onEvent(new AdEvent(4, FixedTouTiaoNativeAdData.this));
                callShowAdCallback(listener);
            }
        });
    }
}
