/*
 * Loads Pangle feed ads through TTAdNative and wraps each one in FixedTouTiaoNativeAdData, passing
 * this platform as the event target. loadAd checks the slot and ids, marks LOADING, builds the
 * SDK's own AdSlot and starts the request. FeedLoadListener then sets ERROR, or READY followed by
 * FINISHED, stores the wrappers and notifies the listener. The TTAdNative instance is created once
 * and reused across loads.
 */
package com.valretix.platform.nativead;

import android.app.Activity;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.valretix.ads.api.AdError;
import com.valretix.ads.api.AdSlot;
import com.valretix.ads.api.FixedNativeAdData;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ErrorConstants;
import com.valretix.core.config.SupplierBlockInfo;
import com.valretix.core.strategy.AdEvent;
import com.valretix.core.strategy.AdEventListener;
import com.valretix.platform.thirdparty.ToutiaoManagerHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 穿山甲信息流广告加载器
 */
public class FixedToutiaoNativeAd extends AbstractFixedNativePlatform {

    private static String TAG = "ValretixAds_FixedToutiaoNativeAd";
    private TTAdNative mTTAdNative;

    public FixedToutiaoNativeAd(SupplierBlockInfo supplierBlockInfo) {
        super(supplierBlockInfo);
    }

    @Override
    String getPlatformSDKVersion() {
        return "2.5.2.6";
    }

    @Override
    public boolean isSDKIncluded() {
        return ToutiaoManagerHolder.isSDKIncluded();
    }

    @Override
    public void loadAd(Activity activity, AdSlot adSlot) {
        super.loadAd(activity, adSlot);
        LogUtil.d(TAG, "Start to load TT fixed native ad: AppKey=" + getThirdPartyAppKey()
                + "， TPBlockId=" + getThirdPartyBlockId());
        // Missing input fails at once with a type -1 event, before the block id or the LOADING
        // status is set.
        if (adSlot == null || TextUtils.isEmpty(getThirdPartyAppKey()) || TextUtils.isEmpty(getThirdPartyBlockId())) {
            LogUtil.w("NullParams : [appKey=" + getThirdPartyAppKey() + "thirdBlockId=" + getThirdPartyBlockId() + "]");
            setStatusCode(STATUS_CODE_ERROR);
            if (getAdEventListener() != null) {
                getAdEventListener().onEvent(new AdEvent(-1, new AdError(ErrorConstants.ERROR_CODE_INVALID_ARGUMENTS, ErrorConstants.ERROR_MSG_INVALID_ARGUMENTS)));
            }
            return;
        }

        this.setOurBlockId(adSlot.getBlockId());
        setStatusCode(STATUS_CODE_LOADING);
        reportEvent("03");

        // The native loader is built from the first activity and app key, and it is reused after
        // that.
        if (mTTAdNative == null) {
            mTTAdNative = ToutiaoManagerHolder.getInstance(getThirdPartyAppKey(), activity).createAdNative(activity);
        }

        // The slot's ad count is passed through unchanged, with deep links enabled and a fixed
        // 1280 by 720 accepted image size.
        com.bytedance.sdk.openadsdk.AdSlot slot = new com.bytedance.sdk.openadsdk.AdSlot.Builder()
                .setCodeId(getThirdPartyBlockId())
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1280, 720)
                .setAdCount(adSlot.getAdCount())
                .build();
        // The listener is read now and held by FeedLoadListener, so a listener set after this call
        // does not get this load's result.
        mTTAdNative.loadFeedAd(slot, new FeedLoadListener(getAdEventListener()));
    }

    class FeedLoadListener implements TTAdNative.FeedAdListener {

        private AdEventListener listener;

        public FeedLoadListener(AdEventListener listener) {
            this.listener = listener;
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            LogUtil.w(TAG, "Load ads failed, ErrorCode= " + errorCode + ", ErrorMsg= " + errorMsg);
            setStatusCode(STATUS_CODE_ERROR);
            if (listener != null) {
                listener.onEvent(new AdEvent(2, new AdError(errorCode, errorMsg)));
            }
        }

        @Override
        public void onFeedAdLoad(List<TTFeedAd> list) {
            // An empty or null list counts as a failure with code -1 and a type 2 event, the same
            // as onError.
            if (list == null || list.size() <= 0) {
                LogUtil.w(TAG, "Load ads failed, method '#onNativeAdLoad' is invoked, but no data return.");
                setStatusCode(STATUS_CODE_ERROR);
                if (listener != null) {
                    listener.onEvent(new AdEvent(2, new AdError(-1, "The method '#onNativeAdLoad' is invoked, but no data return.")));
                }
                return;
            }

            // 更新状态码
            setStatusCode(STATUS_CODE_READY);
            reportEvent("04");
            setStatusCode(STATUS_CODE_FINISHED);

            // 处理广告
            List<FixedNativeAdData> fixedNativeAdDataList = new ArrayList<>(list.size());
            for (TTFeedAd adData : list) {
                // The platform is each wrapper's event target, so shows and clicks come back
                // through its AdEventListener.
                fixedNativeAdDataList.add(new FixedTouTiaoNativeAdData(FixedToutiaoNativeAd.this, adData));
            }
            // The wrappers are stored before the type 1 event, so a listener that reads the data
            // in its callback finds it already set.
            setNativeADData(fixedNativeAdDataList);

            AdEvent event = new AdEvent(1, FixedToutiaoNativeAd.this);
            if (null != listener) {
                listener.onEvent(event);
            }
        }
    }
}
