/*
 * Adapts one GDT NativeUnifiedADData to the common fixed native ad API. The getters return empty
 * values when no SDK object is held. bindAdToView checks the container, wraps its first child in
 * the SDK's own container, and registers the click views. It then forwards exposure, click and
 * error callbacks twice: once as AdEvents to the owning platform and once to the developer's
 * interaction listener.
 */
package com.valretix.platform.nativead;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import com.valretix.ads.api.AdError;
import com.valretix.ads.api.ValretixFixedNativeAd;
import com.valretix.ads.widget.NativeAdContainer;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ErrorConstants;
import com.valretix.core.strategy.AdEvent;
import com.valretix.core.strategy.AdEventListener;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;

import java.util.ArrayList;
import java.util.List;

/**
 * Description：广点通信息流广告数据
 */
class FixedGDTNativeAdData extends AbstractFixedNativeAdData {

    /**
     * This is the loading platform, which is the receiver of this ad's type 3, 4, 5 and -1 events.
     */
    private AdEventListener eventListener;
    private NativeUnifiedADData mRealADData;

    FixedGDTNativeAdData(AdEventListener listener, NativeUnifiedADData adData) {
        this.eventListener = listener;
        this.mRealADData = adData;
    }

    /**
     * @return 返回广点通真实广告对象。
     */
    NativeUnifiedADData getRealAdData() {
        // The platform's lifecycle hooks call this to resume or destroy the SDK object behind an
        // exposed ad.
        return mRealADData;
    }

    @Override
    public List<String> getImageUrlList() {
        // A missing SDK object gives null here, but every string getter below gives an empty
        // string instead.
        if (mRealADData == null) return null;
        return mRealADData.getImgList();
    }

    @Override
    public String getImageUrl() {
        if (mRealADData == null) return "";
        return mRealADData.getImgUrl();
    }

    @Override
    public String getIconUrl() {
        if (mRealADData == null) return "";
        return mRealADData.getIconUrl();
    }

    @Override
    public String getTitle() {
        if (mRealADData == null) return "";
        return mRealADData.getTitle();
    }

    @Override
    public String getDescription() {
        if (mRealADData == null) return "";
        return mRealADData.getDesc();
    }

    @Override
    public String getActionText() {
        // The label is the same for every GDT ad, whatever the ad's interaction.
        return "查看详情";
    }

    @Override
    public Bitmap getAdLogo() {
        return null;
    }

    @Override
    public int getAdType() {
        if (mRealADData == null) return NATIVE_ERROR;
        // 广点通的广告样式映射为统一的广告类型
        switch (mRealADData.getAdPatternType()) {
            case 1:
                return NATIVE_2IMAGE_2TEXT;
            case 2:
                return NATIVE_VIDEO;
            case 3:
                return NATIVE_3IMAGE;
            case 4:
                return NATIVE_1IMAGE_2TEXT;
            default:
                return NATIVE_ERROR;
        }
    }

    @Override
    public void bindAdToView(NativeAdContainer container, List<View> staticInteractionViewList, List<View> clickViewList, ValretixFixedNativeAd.NativeAdInteractionListener listener) {
        // The checks run in order: visible container, at least one child, SDK object present. Each
        // failure goes to both the platform and the developer, and nothing is bound.
        if (container == null || !container.isShown()) {
            String errorTip = "Native ads view container is null or invisible.";
            if (eventListener != null) {
                eventListener.onEvent(new AdEvent(-1, FixedGDTNativeAdData.this, new AdError(4001, errorTip)));
            }
            callErrorCallback(listener, new AdError(4001, errorTip));
            return;
        }

        if (container.getChildCount() <= 0) {
            String errorTip = "The ads view container has not children.";
            if (eventListener != null) {
                eventListener.onEvent(new AdEvent(-1, FixedGDTNativeAdData.this, new AdError(4001, errorTip)));
            }
            callErrorCallback(listener, new AdError(4001, errorTip));
            return;
        }
        if (mRealADData == null) {
            if (eventListener != null) {
                eventListener.onEvent(new AdEvent(-1, FixedGDTNativeAdData.this, new AdError(ErrorConstants.ERROR_CODE_UNKNOWN_ERROR, ErrorConstants.ERROR_MSG_UNKNOWN_ERROR)));
            }
            callErrorCallback(listener, new AdError(ErrorConstants.ERROR_CODE_UNKNOWN_ERROR, ErrorConstants.ERROR_MSG_UNKNOWN_ERROR));
            return;
        }

        // 封装成广点通的 ViewContainer
        View childView = container.getChildAt(0);
        com.qq.e.ads.nativ.widget.NativeAdContainer gdtViewContainer;
        // A child that is not yet the SDK container is moved into a new one, and that container
        // replaces the container's contents. Any children after the first are removed and not put
        // back. On a repeat bind the existing wrapper is reused, so wrappers do not nest.
        if (!isGDTADContainer(childView)) {
            LogUtil.d("不是GDTADContainer, 添加...");
            container.removeAllViews();
            gdtViewContainer = new com.qq.e.ads.nativ.widget.NativeAdContainer(container.getContext());
            gdtViewContainer.addView(childView);
            container.addView(gdtViewContainer);
        } else {
            LogUtil.d("已经是GDTADContainer, 不进行操作...");
            gdtViewContainer = (com.qq.e.ads.nativ.widget.NativeAdContainer) childView;
        }

        // 汇总可点击的View列表
        if (staticInteractionViewList == null) {
            staticInteractionViewList = new ArrayList<>();
        }
        staticInteractionViewList.add(gdtViewContainer);
        if (clickViewList != null) {
            staticInteractionViewList.addAll(clickViewList);
        }

        // The type 3 event goes out before the SDK bind, so it marks an attempted bind even if no
        // exposure follows.
        if (eventListener != null) {
            eventListener.onEvent(new AdEvent(3, FixedGDTNativeAdData.this));
        }

        mRealADData.bindAdToView(container.getContext(), gdtViewContainer, (FrameLayout.LayoutParams) null, staticInteractionViewList);
        mRealADData.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADExposed() {
                LogUtil.i("ValretixAds_FixedGDTNativeAdData", "开始展示！");
                if (eventListener != null) {
                    // This type 4 event is what makes the platform record the ad for resume and
                    // destroy.
                    eventListener.onEvent(new AdEvent(4, FixedGDTNativeAdData.this));
                }
                // 调用展示的回调给到开发者
                callShowAdCallback(listener);
            }

            @Override
            public void onADClicked() {
                LogUtil.i("ValretixAds_FixedGDTNativeAdData", "点击了广告！");
                if (eventListener != null) {
                    eventListener.onEvent(new AdEvent(5, FixedGDTNativeAdData.this));
                }
                // 调用点击的回调给到开发者
                callClickAdCallback(listener);
            }

            @Override
            public void onADError(com.qq.e.comm.util.AdError adError) {
                LogUtil.i("ValretixAds_FixedGDTNativeAdData", "出错了！");
                if (eventListener != null) {
                    eventListener.onEvent(new AdEvent(-1, FixedGDTNativeAdData.this,
                            new AdError(adError.getErrorCode(), adError.getErrorMsg())));
                }
                callErrorCallback(listener, new AdError(adError.getErrorCode(), adError.getErrorMsg()));
            }

            @Override
            public void onADStatusChanged() {
                // Status changes are only logged and are not forwarded anywhere.
                LogUtil.i("ValretixAds_FixedGDTNativeAdData", "状态变化！");
            }
        });
    }
}
