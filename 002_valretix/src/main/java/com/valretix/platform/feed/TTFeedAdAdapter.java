/*
 * Adapts a third-party feed-ad SDK to the app's feed-ad interface. preload validates the request
 * and stores the context, params and listener. Through postTask it then gets the SDK manager,
 * creates the native loader and calls loadAd, which asks for at most three ads and wraps each
 * result in a TTFeedAd. Two maps keyed by the SDK ad object link it to its wrapper and to a
 * reusable FeedAdLayout. registerViewForInteraction reads both maps and gives the SDK a listener
 * that forwards clicks and shows, and release drops both entries. mStatusCode moves to 1 after
 * validation, 2 when ads arrive, 3 when they are delivered and 4 on each load failure path.
 */
package com.valretix.platform.feed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.valretix.ads.api.FeedAdInteractionListener;
import com.valretix.ads.api.FeedAdLoadListener;
import com.valretix.ads.api.FeedAdParams;
import com.valretix.ads.api.ValretixFeedAd;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.core.ErrorConstants;
import com.valretix.core.bean.AdRequest;
import com.valretix.platform.thirdparty.ToutiaoManagerHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 穿山甲信息流广告Adapter，SDK版本：2.5.2.6
 */
public class TTFeedAdAdapter extends BaseFeedAdAdapter {

    private static final String TAG = "ValretixAds_TTFeedAdAdapter";
    private TTAdNative mTTAdNative;
    private TTAdManager ttAdManager;
    /**
     * Our block id is used only in reports; the SDK request uses the inherited third-party block
     * id instead.
     */
    private String mBlockId;
    private Context mContext;
    private int mStatusCode = 0;
    private FeedAdParams mFeedAdParams;
    private FeedAdLoadListener mLoadListener;
    //广告view的复用
    private Map<Object, FeedAdLayout> mFeedAdViewTable = new HashMap<>();
    //ValretixFeedAd与data的对应关系
    private Map<Object, ValretixFeedAd> mDataTable = new HashMap<>();

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public boolean isTimeout() {
        // Always returns false, because this adapter keeps no timer of its own.
        return false;
    }

    @Override
    public boolean isSDKIncluded() {
        return ToutiaoManagerHolder.isSDKIncluded();
    }

    @Override
    public void preload(Context context, AdRequest adRequest, FeedAdLoadListener listener) {
        // SDK availability is checked first, so a missing SDK reports -1 rather than the
        // invalid-argument code, even when the arguments are also bad.
        if (!isSDKIncluded()) {
            mStatusCode = 4;
            LogUtil.e(TAG, "preload: 广告商穿山甲接入异常");
            if (listener != null) {
                listener.onAdError(-1, "广告商穿山甲接入异常");
            }
            return;
        }
        if (context == null || adRequest == null || TextUtils.isEmpty(adRequest.getOurBlockId())
                || adRequest.getAdRequestParams() == null) {
            mStatusCode = 4;
            if (listener != null) {
                listener.onAdError(ErrorConstants.ERROR_CODE_INVALID_ARGUMENTS, ErrorConstants.ERROR_MSG_INVALID_ARGUMENTS);
            }
            return;
        }
        Object params = adRequest.getAdRequestParams();
        // The params must be FeedAdParams, because loadAd reads the ad count and the accepted
        // image size from them.
        if (!(params instanceof FeedAdParams)) {
            mStatusCode = 4;
            if (listener != null) {
                listener.onAdError(ErrorConstants.ERROR_CODE_INVALID_ARGUMENTS, ErrorConstants.ERROR_MSG_INVALID_ARGUMENTS);
            }
            return;
        }
        // Request fields are stored only after every check passes, so a rejected call leaves the
        // fields from an earlier preload as they were, apart from the status.
        mBlockId = adRequest.getOurBlockId();
        mFeedAdParams = (FeedAdParams) params;
        mContext = context;
        mLoadListener = listener;
        mStatusCode = 1;

        postTask(new Runnable() {
            @Override
            public void run() {
                // The manager is obtained with the application context. A null manager is reported
                // as platform-unavailable, and loading stops there.
                ttAdManager = ToutiaoManagerHolder.getInstance(mThirdPartyAppKey, PackageUtil.getAppName(mContext.getApplicationContext()), mContext.getApplicationContext());
                if (ttAdManager != null) {
                    // mTTAdNative must be set before loadAd runs, because loadAd calls it directly
                    // without a null check.
                    mTTAdNative = ttAdManager.createAdNative(mContext.getApplicationContext());
                    loadAd();
                } else {
                    mStatusCode = 4;
                    if (mLoadListener != null) {
                        mLoadListener.onAdError(ErrorConstants.ERROR_CODE_AD_PLATFORM_UNAVAILABLE, ErrorConstants.ERROR_MSG_AD_PLATFORM_UNAVAILABLE);
                    }
                }
            }
        });
    }

    private void loadAd() {
        LogUtil.i(TAG, "post load ad request----->" + mThirdPartyBlockId);
        reportEvent("03");
        // The requested count is clamped to the range 0 to 3: for example 5 becomes 3 and -2
        // becomes 0.
        int imageCount = mFeedAdParams.getAdCount();
        if (imageCount <= 0) {
            imageCount = 0;
        } else if (imageCount > 3) {
            imageCount = 3;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mThirdPartyBlockId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(mFeedAdParams.getImageAcceptedWidth(), mFeedAdParams.getImageAcceptedHeight())
                .setAdCount(imageCount)
                .build();
        mTTAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtil.e(TAG, "Load ads error, code=" + code + ", message=" + message);
                mStatusCode = 4;
                if (mLoadListener != null) {
                    // The SDK's own code and message are only logged; the caller always receives
                    // the generic no-ad error.
                    mLoadListener.onAdError(ErrorConstants.ERROR_CODE_NO_AD, ErrorConstants.ERROR_MSG_NO_AD);
                }
            }

            @Override
            public void onFeedAdLoad(List<com.bytedance.sdk.openadsdk.TTFeedAd> ads) {
                // A null or empty list is handled like an SDK error and gets the same no-ad
                // callback.
                if (ads != null && !ads.isEmpty()) {
                    mStatusCode = 2;
                    reportEvent("04");
                    final List<ValretixFeedAd> feedAdList = new ArrayList<>();
                    for (com.bytedance.sdk.openadsdk.TTFeedAd ttFeedAd : ads) {
                        LogUtil.d(TAG, "TT Item Type : " + ttFeedAd.getImageMode());
                        TTFeedAd ttFeedAdWrapper = new TTFeedAd(TTFeedAdAdapter.this, ttFeedAd);
                        // Each SDK ad is mapped to its wrapper so registerViewForInteraction can
                        // later find the ValretixFeedAd for click and show callbacks.
                        mDataTable.put(ttFeedAd, ttFeedAdWrapper);
                        feedAdList.add(ttFeedAdWrapper);
                    }
                    // Delivery is queued through postTask, so the status moves from 2 to 3 only
                    // when that task runs, just before onAdLoaded.
                    postTask(new Runnable() {
                        @Override
                        public void run() {
                            mStatusCode = 3;
                            if (mLoadListener != null) {
                                mLoadListener.onAdLoaded(feedAdList);
                            }
                        }
                    });
                } else {
                    LogUtil.e(TAG, "Load ads error, code=1001, message=返回数据为空");
                    mStatusCode = 4;
                    if (mLoadListener != null) {
                        mLoadListener.onAdError(ErrorConstants.ERROR_CODE_NO_AD, ErrorConstants.ERROR_MSG_NO_AD);
                    }
                }
            }
        });
    }

    public View getMediaView(Object object) {
        // Layouts are cached per SDK ad object, so binding the same ad again reuses its
        // FeedAdLayout and only refreshes its content. Objects that are not SDK ads get null.
        if (mFeedAdViewTable.containsKey(object)) {
            FeedAdLayout feedAdLayout = mFeedAdViewTable.get(object);
            updateFeedAdLayout((com.bytedance.sdk.openadsdk.TTFeedAd) object, feedAdLayout);
            return feedAdLayout;
        } else if (object instanceof com.bytedance.sdk.openadsdk.TTFeedAd) {
            FeedAdLayout feedAdLayout = new FeedAdLayout(mContext);
            updateFeedAdLayout((com.bytedance.sdk.openadsdk.TTFeedAd) object, feedAdLayout);
            mFeedAdViewTable.put(object, feedAdLayout);
            return feedAdLayout;
        }
        return null;
    }

    private void updateFeedAdLayout(com.bytedance.sdk.openadsdk.TTFeedAd ttFeedAd, FeedAdLayout feedAdLayout) {
        // A cached layout may still sit in an earlier container. An Android view can have only one
        // parent, so the layout is detached before the caller adds it elsewhere.
        if (feedAdLayout.getParent() != null) {
            ((ViewGroup) feedAdLayout.getParent()).removeView(feedAdLayout);
        }
        // 获取广告图片
        List<TTImage> ttImages = ttFeedAd.getImageList();
        // Only the first image becomes the placeholder; when there are no images, the placeholder
        // URL is set to an empty string.
        if (ttImages != null && ttImages.size() > 0) {
            feedAdLayout.setHolderImageUrl(ttImages.get(0).getImageUrl());
        } else {
            feedAdLayout.setHolderImageUrl("");
        }
        // 获取广告view
        View adView = ttFeedAd.getAdView();
        // The SDK's ad view is added only while it has no parent. If it is already attached
        // elsewhere, the layout keeps whatever view it had before.
        if (adView != null && adView.getParent() == null) {
            feedAdLayout.updateAdView(adView);
        }
    }

    /**
     * Sends one feed-ad report with the event type, the inherited platform name and our block id.
     * In this class, 03 is sent before loading, 04 when ads arrive, 05 on show, 06 on clicks, 07
     * on release and 14 on bind.
     */
    public void reportEvent(String type) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(type)
                .setDspId(mSolicitedPlatformName)
                .setDspVersion("2.5.2.6")
                .setBlockId(mBlockId);
        ReportHelper.getInstance().reportFeedAd(builder);
    }

    /**
     * Each registration keeps its own interaction listener. Any throwable is caught and logged, so
     * a failure here never reaches the caller.
     */
    @Override
    public void registerViewForInteraction(final ViewGroup itemView,
                                           final ViewGroup mediaView,
                                           final List<View> clickViews,
                                           List<View> creativeViews,
                                           Object object,
                                           final FeedAdInteractionListener listener) {
        LogUtil.d(TAG, "[TouTiao] Register view, current item view is visible? " + isVisibleToUser(itemView));
        try {
            // The container is emptied first, so a rebind does not stack the old layout next to
            // the new one.
            mediaView.removeAllViews();
            if (object instanceof com.bytedance.sdk.openadsdk.TTFeedAd) {
                reportEvent("14");
                View adMediaView = getMediaView(object);
                if (adMediaView instanceof FeedAdLayout) {
                    mediaView.addView(adMediaView);
                } else {
                    LogUtil.w(TAG, "没有添加广告视图");
                }
                // The wrapper is null if release has already dropped this ad. The interaction
                // listener then still reports events but skips forwarding them.
                ValretixFeedAd valretixFeedAd = mDataTable.get(object);
                ((com.bytedance.sdk.openadsdk.TTFeedAd) object).registerViewForInteraction(mediaView, clickViews, creativeViews, new TTAdInteractionListener(valretixFeedAd, listener));
            } else {
                LogUtil.w(TAG, "没有添加广告视图2");
            }
        } catch (Throwable throwable) {
            LogUtil.e(TAG, "An error occurred while registering the interactive view. -->" + throwable);
        }
    }

    @Override
    public void release(Object object) {
        if (object != null) {
            // Both tables are keyed by the SDK ad object, so entries are removed only if the
            // caller passes that same object, not the wrapper.
            reportEvent("07");
            mFeedAdViewTable.remove(object);
            mDataTable.remove(object);
        }
    }

    /**
     * Binds one registration's wrapper and caller listener. Callbacks with a null SDK ad are
     * ignored, and reports are sent even when the listener or wrapper is null.
     */
    private class TTAdInteractionListener implements TTNativeAd.AdInteractionListener {

        private ValretixFeedAd mValretixFeedAd;
        private FeedAdInteractionListener mInteractionListener;

        public TTAdInteractionListener(ValretixFeedAd valretixFeedAd, FeedAdInteractionListener interactionListener) {
            mValretixFeedAd = valretixFeedAd;
            mInteractionListener = interactionListener;
        }

        @Override
        public void onAdClicked(View view, TTNativeAd ad) {
            if (ad != null) {
                reportEvent("06");
                if (mInteractionListener != null && mValretixFeedAd != null) {
                    mInteractionListener.onAdClicked(mValretixFeedAd);
                }
            }
        }

        @Override
        public void onAdCreativeClick(View view, TTNativeAd ad) {
            if (ad != null) {
                reportEvent("06");
                if (mInteractionListener != null && mValretixFeedAd != null) {
                    mInteractionListener.onAdClicked(mValretixFeedAd);
                }
            }
        }

        @Override
        public void onAdShow(TTNativeAd ad) {
            if (ad != null) {
                LogUtil.d(TAG, "onAdShow : title : " + ad.getTitle() + ", desc : " + ad.getDescription());
                reportEvent("05");
                if (mInteractionListener != null && mValretixFeedAd != null) {
                    mInteractionListener.onAdShow(mValretixFeedAd);
                }
            }
        }

    }

}
