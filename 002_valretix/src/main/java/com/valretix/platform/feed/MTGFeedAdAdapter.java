/*
 * Loads Mintegral native feed ads and wraps each returned Campaign as a ValretixFeedAd. preload
 * checks the request and stores the block id, params, context and load listener. It then posts an
 * SDK init whose callback runs loadAd. The handler's AdListener posts success or error to the load
 * listener and starts a follow-up preload. Callers later pass a Campaign back through
 * registerViewForInteraction, which builds a media view and registers click targets, and through
 * release, which drops it from both lookup maps. mStatusCode is 1 while loading, 2 and then 3
 * after success, and 4 when the SDK is missing or loading fails.
 */
package com.valretix.platform.feed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.nativex.view.MTGMediaView;
import com.mintegral.msdk.out.Campaign;
import com.mintegral.msdk.out.Frame;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MtgNativeHandler;
import com.mintegral.msdk.out.NativeListener;
import com.valretix.ads.api.FeedAdInteractionListener;
import com.valretix.ads.api.FeedAdLoadListener;
import com.valretix.ads.api.FeedAdParams;
import com.valretix.ads.api.ValretixFeedAd;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ErrorConstants;
import com.valretix.core.RequestCallback;
import com.valretix.core.bean.AdRequest;
import com.valretix.platform.thirdparty.MTGAdManagerHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Feed ad adapter for the Mintegral SDK. A single native handler is created on the first load and
 * reused afterwards, and every loaded Campaign is mapped to the ValretixFeedAd handed to the caller
 * so that click and show callbacks can be routed back to it.
 */
public class MTGFeedAdAdapter extends BaseFeedAdAdapter {
    private static final String TAG = "ValretixAds_MTGFeedAdAdapter";
    private static final int ID_TAG = 6227201;

    /**
     * Stays 0 until preload passes its SDK check; the invalid-argument paths in preload leave it
     * unchanged.
     */
    private int mStatusCode = 0;

    private String mBlockId;
    private Context mContext;
    private FeedAdParams mFeedAdParams;

    private FeedAdLoadListener mLoadListener;
    private FeedAdInteractionListener mInteractionListener;

    private RequestCallback mInitSDKCallback;
    private MtgNativeHandler mNativeHandler;
    /**
     * Keyed by the Campaign instance the SDK hands out, so registerViewForInteraction, onAdClick
     * and release all find the same wrapper through that object; entries stay until release
     * removes them.
     */
    private Map<Object, ValretixFeedAd> mDataTable = new HashMap<>();
    /**
     * Holds one listener per ad, so each click reaches the listener registered for that Campaign
     * and not whichever listener was registered last in mInteractionListener.
     */
    private Map<Object, FeedAdInteractionListener> mListenerTable = new HashMap<>();

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public boolean isTimeout() {
        // Always false; this adapter never reports a timeout of its own.
        return false;
    }

    /**
     * Tags each event with the solicited platform name, a fixed SDK version string and mBlockId;
     * mBlockId stays null until preload has checked its arguments.
     */
    public void reportEvent(String event) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(event)
                .setDspId(mSolicitedPlatformName)
                .setDspVersion("9.10.0")
                .setBlockId(mBlockId);
        ReportHelper.getInstance().reportFeedAd(builder);
    }

    @Override
    public void preload(Context context, AdRequest adRequest, FeedAdLoadListener listener) {
        // The SDK presence check runs first, and unlike the argument checks below it also sets
        // status 4 and reports code -1.
        if (!isSDKIncluded()) {
            mStatusCode = 4;
            if (listener != null) {
                listener.onAdError(-1, "广告商接入异常");
            }
            return;
        }
        if (context == null
                || adRequest == null
                || TextUtils.isEmpty(adRequest.getOurBlockId())
                || adRequest.getAdRequestParams() == null) {
            if (listener != null) {
                listener.onAdError(ErrorConstants.ERROR_CODE_INVALID_ARGUMENTS, ErrorConstants.ERROR_MSG_INVALID_ARGUMENTS);
            }
            return;
        }
        Object adArgs = adRequest.getAdRequestParams();
        // The params must be FeedAdParams because loadAd and preloadAgain read image size and ad
        // count from them.
        if (!(adArgs instanceof FeedAdParams)) {
            if (listener != null) {
                listener.onAdError(ErrorConstants.ERROR_CODE_INVALID_ARGUMENTS, ErrorConstants.ERROR_MSG_INVALID_ARGUMENTS);
            }
            return;
        }
        mBlockId = adRequest.getOurBlockId();
        mFeedAdParams = (FeedAdParams) adArgs;
        mContext = context;
        mLoadListener = listener;
        // State is stored before the init is posted because loadAd, the listeners and getMediaView
        // read these fields later, not the method arguments.
        mStatusCode = 1;
        // Kept in a field and handed to the init holder; on success it loads with the third-party
        // block id, not mBlockId, and on failure it goes through postAdLoadError, so status
        // becomes 4.
        mInitSDKCallback = new RequestCallback() {
            @Override
            public void onComplete(Object... objects) {
                loadAd(context, mThirdPartyBlockId);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                postAdLoadError(errorCode, errorMsg);
            }
        };
        postTask(new Runnable() {
            @Override
            public void run() {
                MTGAdManagerHolder
                        .getInstance()
                        .doSDKInit(context, mThirdPartyAppSecret, mThirdPartyAppKey, mInitSDKCallback);
            }
        });
    }

    private void loadAd(Context context, String blockId) {
        LogUtil.i(TAG, "post load ad request-----> " + blockId);
        reportEvent("03");
        // Each load starts from the SDK's base properties for the unit, then adds the accepted
        // size, the ad count and video support.
        Map<String, Object> params = MtgNativeHandler.getNativeProperties(blockId);
        params.put("native_video_width", mFeedAdParams.getImageAcceptedWidth());
        params.put("native_video_height", mFeedAdParams.getImageAcceptedHeight());
        params.put("ad_num", mFeedAdParams.getAdCount());
        params.put("videoSupport", true);
        // The handler is built only once, so params from later loads, including a different
        // blockId or ad count, are never passed to it; later calls only call load again on the
        // first handler.
        if (mNativeHandler == null) {
            mNativeHandler = new MtgNativeHandler(params, context);
            mNativeHandler.setAdListener(new AdListener());
            mNativeHandler.setTrackingListener(new AdTrackingListener());
        }
        // 开始请求Ad
        mNativeHandler.load();
    }

    /**
     * Called after a successful load to ask the SDK to preload more ads for the same third-party
     * unit, with image preloading on and the size and count from the current params.
     */
    private void preloadAgain() {
        MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
        Map<String, Object> map = new HashMap<>();
        map.put("layout_type", 0);
        map.put("native_video_width", mFeedAdParams.getImageAcceptedWidth());
        map.put("native_video_height", mFeedAdParams.getImageAcceptedHeight());
        map.put("ad_num", mFeedAdParams.getAdCount());
        map.put("unit_id", mThirdPartyBlockId);
        map.put("videoSupport", true);
        map.put("isPreloadImg", true);
        sdk.preload(map);
    }

    /**
     * Shared by init failure, SDK load errors and empty results; with no listener it only sets
     * status 4.
     */
    private void postAdLoadError(final int errCode, final String msg) {
        mStatusCode = 4;
        if (mLoadListener != null) {
            mLoadListener.onAdError(errCode, msg);
        }
    }

    private void postAdLoadSuccess(final List<ValretixFeedAd> nativeAds) {
        reportEvent("04");
        mStatusCode = 2;
        if (mLoadListener != null) {
            mLoadListener.onAdLoaded(nativeAds);
        }
    }

    /**
     * Each call builds a new view on mContext, turns off loop play, allows full screen and binds
     * the campaign; nothing caches the view between registrations.
     */
    public MTGMediaView getMediaView(Campaign adInfo) {
        MTGMediaView mediaView = new MTGMediaView(mContext);
        // 是否允许循环播放 Whether to allow loop play
        mediaView.setAllowLoopPlay(false);
        // 是否允许全屏播放 Whether to allow full screen play
        mediaView.setIsAllowFullScreen(true);
        // 控制自动刷新的视图 Control the auto-refresh view
        mediaView.setAllowVideoRefresh(true);
        mediaView.setNativeAd(adInfo);
        return mediaView;
    }

    @Override
    public void registerViewForInteraction(final ViewGroup containerView, final ViewGroup adContainerView,
                                           final List<View> clickViewList, final List<View> creativeViewList,
                                           final Object adData, final FeedAdInteractionListener interactionListener) {
        LogUtil.d(TAG, "[MobVista] Register view for interaction, current item view is visible? " + isVisibleToUser(containerView));
        mInteractionListener = interactionListener;
        // The listener is stored twice: the single field serves the show callback below, and the
        // map serves later clicks for this ad.
        mListenerTable.put(adData, interactionListener);

        boolean success = false;
        ValretixFeedAd valretixFeedAd = null;
        try {
            // The container is cleared before the type check, so an adData that is not a Campaign
            // leaves it empty.
            adContainerView.removeAllViews();
            valretixFeedAd = mDataTable.get(adData);

            if (adData instanceof Campaign) {
                reportEvent("14");
                MTGMediaView adView = getMediaView((Campaign) adData);
                adContainerView.addView(adView);
                LogUtil.i(TAG, "Add ad view to container. " + adContainerView);
                LogUtil.i(TAG, "Add ad view to container. " + adView);
                // Click and creative views are merged into one list and registered on the outer
                // container; a null list throws here, is caught below and suppresses the show
                // callback.
                List<View> list = new ArrayList<>();
                list.addAll(clickViewList);
                list.addAll(creativeViewList);
                // must : trigger click
                mNativeHandler.registerView(containerView, list, (Campaign) adData);
                success = true;
            } else {
                LogUtil.d(TAG, "没有添加广告视图2");
            }
        } catch (Throwable e) {
            LogUtil.e(TAG, "An error occurred while registering the interactive view. -->" + e);
        } finally {
            // onAdShow is sent only when registration finished without throwing; a Campaign this
            // adapter never loaded has no wrapper, so only the error log runs.
            if (success) {
                if (mInteractionListener != null && valretixFeedAd != null) {
                    mInteractionListener.onAdShow(valretixFeedAd);
                } else {
                    LogUtil.e(TAG, "展示事件回传失败，ValretixFeedAd==null?" + (valretixFeedAd == null));
                }
            }
        }
    }

    @Override
    public void release(Object adData) {
        // A null argument is ignored and reports nothing.
        if (adData != null) {
            reportEvent("07");
            mDataTable.remove(adData);
            mListenerTable.remove(adData);
        }
    }

    @Override
    public boolean isSDKIncluded() {
        return MTGAdManagerHolder.isSDKIncluded();
    }

    private class AdListener implements NativeListener.NativeAdListener {
        @Override
        public void onAdLoaded(List<Campaign> list, int errCode) {
            // For example, two campaigns produce two MTGFeedAd wrappers, and both go into
            // mDataTable before the success task is posted, so a click that arrives right after
            // the load can still be matched.
            if (list != null && list.size() > 0) {
                final List<ValretixFeedAd> nativeAdList = new ArrayList<>();
                ValretixFeedAd valretixFeedAd;
                for (Campaign adInfo : list) {
                    valretixFeedAd = new MTGFeedAd(MTGFeedAdAdapter.this, adInfo);
                    LogUtil.d(TAG, "MTG Item Type : " + adInfo.getType());
                    mDataTable.put(adInfo, valretixFeedAd);
                    nativeAdList.add(valretixFeedAd);
                }

                postTask(new Runnable() {
                    @Override
                    public void run() {
                        postAdLoadSuccess(nativeAdList);
                        // Set after postAdLoadSuccess returns, so status reads 2 while the
                        // listener runs and 3 afterwards.
                        mStatusCode = 3;
                    }
                });
                // Runs at once on this callback, not inside the posted task.
                preloadAgain();
            } else {
                postTask(new Runnable() {
                    @Override
                    public void run() {
                        postAdLoadError(ErrorConstants.ERROR_CODE_NO_AD, ErrorConstants.ERROR_MSG_NO_AD);
                    }
                });
            }
        }

        @Override
        public void onAdLoadError(String s) {
            LogUtil.d(TAG, "本次加载失败：" + s);
            // Called directly rather than through postTask, with the fixed code 1001 and the SDK's
            // message.
            postAdLoadError(1001, s);
        }

        @Override
        public void onAdClick(Campaign campaign) {
            LogUtil.d(TAG, "广告被点击：" + campaign.getAppName() + ", ID=" + campaign.getId());
            reportEvent("06");
            // The lookup uses the Campaign instance from the SDK; a click after release finds no
            // entry and only logs.
            ValretixFeedAd valretixFeedAd = mDataTable.get(campaign);
            FeedAdInteractionListener interactionListener = mListenerTable.get(campaign);
            if (interactionListener != null && valretixFeedAd != null) {
                interactionListener.onAdClicked(valretixFeedAd);
            } else {
                LogUtil.e(TAG, "点击事件回传失败，ValretixFeedAd==null?" + (valretixFeedAd == null));
            }
        }

        @Override
        public void onAdFramesLoaded(List<Frame> list) {
            Log.e("tag_valretix", "onAdFramesLoaded: " + list.size());
        }

        @Override
        public void onLoggingImpression(int i) {
            LogUtil.d(TAG, "广告展示: " + i);
            reportEvent("05");
        }
    }

    /**
     * Static and holds no state; it only logs download and redirect events and returns false from
     * onInterceptDefaultLoadingDialog.
     */
    private static class AdTrackingListener implements NativeListener.NativeTrackingListener {
        @Override
        public void onDismissLoading(Campaign campaign) {
        }

        @Override
        public boolean onInterceptDefaultLoadingDialog() {
            return false;
        }

        @Override
        public void onShowLoading(Campaign campaign) {
        }

        @Override
        public void onDownloadStart(Campaign campaign) {
            Log.e("tag_valretix", "start---");
        }

        @Override
        public void onDownloadFinish(Campaign campaign) {
            Log.e("tag_valretix", "finish---");
        }

        @Override
        public void onDownloadProgress(int progress) {
            Log.e("tag_valretix", "progress----" + progress);
        }

        @Override
        public void onStartRedirection(Campaign campaign, String url) {
            Log.e("tag_valretix", "onStartRedirection---");
        }

        @Override
        public void onFinishRedirection(Campaign campaign, String url) {
            Log.e("tag_valretix", "onFinishRedirection---" + url);
        }

        @Override
        public void onRedirectionFailed(Campaign campaign, String url) {
            Log.e("tag_valretix", "onRedirectionFailed---");
        }
    }
}
