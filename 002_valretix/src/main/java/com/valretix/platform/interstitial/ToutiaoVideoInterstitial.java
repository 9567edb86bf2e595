/*
 * Adapts the third-party SDK's full-screen video ad to the same interstitial contract. preload
 * checks its arguments, then on the UI thread gets the shared SDK manager and requests a video
 * matching the current orientation. The ad object arrives in one callback, but readiness (status
 * 2, event 04 and onCacheReady) comes only in the later cached callback. show requires both a
 * stored ad and status 2, then on the UI thread attaches an InteractionListener and displays the
 * ad. mStatus, mOurBlockId and mListener are shared between these paths and the SDK callbacks.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.common.utils.ScreenUtil;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.thirdparty.ToutiaoManagerHolder;

/**
 * ToutiaoVideoInterstitial with video ,the interface is the same as ToutiaoInterstitial
 *
 */

public class ToutiaoVideoInterstitial extends BaseInsertPlatform {
    public static final String NAME = "Toutiao-CY";
    public static final String VERSION = "2.5.2.6";
    private static final String TAG = "ValretixAds_" + ToutiaoVideoInterstitial.class.getSimpleName();

    /**
     * Uses the same scale as the interaction adapter: 0 at first, 1 loading, 2 cached and ready, 3
     * shown, 4 failed; getStatusCode can move 2 back to 1.
     */
    private int mStatus;
    private String mOurBlockId = "";
    private InterstitialAdEventListener mListener;
    //mTTAdManager ad sdk manager
    private TTAdManager mTTAdManager;
    //TTAdNative loading advertisement and return result callback
    private TTAdNative mTTAdNative;
    //加载到广告
    private TTFullScreenVideoAd mTTFullScreenVideoAd;

    @Override
    public void preload(final Activity activity, final String appKey, final String blockId,
                        String unitId, String ourBlockId, InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "preload Toutiao-CY : [appKey=" + appKey
                + ",blockId=" + blockId
                + ",ourBlockId=" + ourBlockId + "]");
        // The listener and block id are stored before validation so the checks can report against
        // them; a failed check returns before event 03 and before mStatus changes.
        mListener = listener;
        mOurBlockId = ourBlockId;
        boolean hasError = checkStringEmpty(mListener, mOurBlockId, 2, mOurBlockId)
                || checkStringEmpty(mListener, mOurBlockId, 1, appKey)
                || checkStringEmpty(mListener, mOurBlockId, 3, blockId)
                || isActivityNull(mListener, mOurBlockId, activity);
        if (hasError) {
            return;
        }

        reportEvent("03");

        mStatus = 1;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                String appName = PackageUtil.getAppName(activity.getApplicationContext());
                mTTAdManager = ToutiaoManagerHolder.getInstance(appKey, appName,
                        activity.getApplicationContext());
                if (mTTAdManager != null) {
                    mTTAdNative = mTTAdManager.createAdNative(activity);
                    loadAd(activity, blockId);
                } else {
                    LogUtil.e(TAG, "Toutiao: Ad platform is not available.");
                    mStatus = 4;
                    if (mListener != null) {
                        mListener.onAdFailed(mOurBlockId, ValretixAdsError.THIRD_PARTY_ERROR,
                                "Ad platform is not available.");
                    }
                }

            }
        });
    }

    private void loadAd(Activity activity, String blockId) {
        // 1 = portrait, 2 = landscape
        int orientation = 1;
        // Orientation is read once at load time, so rotating the device before show does not
        // change the requested ad.
        if (ScreenUtil.isLandscape(activity.getApplicationContext())) {
            orientation = 2;
        }
        // The image size is fixed at 1080 by 1920 here rather than chosen from the screen width.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(blockId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .setOrientation(orientation)
                .build();

        mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String msg) {
                LogUtil.w(TAG, "onError : code=" + code + ", msg=" + msg);
                if (code == 40018) {
                    Log.e("tag_valretix", "Toutiao: The package names do not match." + msg);
                }
                // Every load error becomes status 4 with the fixed text "Load Failed"; the SDK
                // code and message appear only in the log.
                mStatus = 4;
                if (mListener != null) {
                    mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "Load Failed");
                }
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                LogUtil.i(TAG, "onFullScreenVideoAdLoad");
                // Only stores the ad: status stays 1 and the listener is not told until the video
                // is cached, so a show before caching fails the ready check.
                mTTFullScreenVideoAd = ad;
            }

            @Override
            public void onFullScreenVideoCached() {
                LogUtil.d(TAG, "onFullScreenVideoCached");
                mStatus = 2;
                reportEvent("04");
                if (mListener != null) {
                    mListener.onCacheReady(mOurBlockId);
                }
            }
        });
    }

    @Override
    public void show(final Activity activity, final String blockId, String ourBlockId) {
        checkStringEmpty(mListener, mOurBlockId, 2, ourBlockId);
        mOurBlockId = ourBlockId;
        // Both conditions are needed. An ad that is stored but not yet cached still has status 1,
        // and a shown ad has status 3, so showing the same ad twice is refused; this refusal
        // leaves mStatus unchanged.
        if (mTTFullScreenVideoAd == null || mStatus != 2) {
            LogUtil.w(TAG, "Toutiao is not ready but call show()");
            if (mListener != null) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR,
                        "Toutiao is not ready but call show()");
            }
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new listener is built for each show with the current ids, replacing any
                // earlier one; event 14 is sent after the display call.
                mTTFullScreenVideoAd.setFullScreenVideoAdInteractionListener(
                        new InteractionListener(mOurBlockId, blockId));
                mTTFullScreenVideoAd.showFullScreenVideoAd(activity);
                reportEvent("14");
            }
        });


    }

    @Override
    public int getStatusCode(String blockId) {
        // A ready status with no stored ad is downgraded to 1 and kept, so this method never
        // returns 2 without an ad.
        if (mStatus == 2) {
            if (mTTFullScreenVideoAd == null) {
                mStatus = 1;
            }
        }
        return mStatus;
    }

    /**
     * Uses the same DSP id rule as the interaction adapter, based on this class's NAME, so a
     * positive price level is appended to it.
     */
    private void reportEvent(String eventType) {
        String dspId = platformPriceLevel <= 0 ? NAME : NAME + platformPriceLevel;
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(dspId)
                .setDspVersion(VERSION)
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportInterstitial(builder);
    }

    @Override
    public boolean isSDKIncluded() {
        return ToutiaoManagerHolder.isSDKIncluded();
    }

    /**
     * ad interaction listener.
     */
    private class InteractionListener implements
            TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
        private String ourBlockId;
        private String blockId;

        public InteractionListener(String ourBlock, String thirdBlock) {
            ourBlockId = ourBlock;
            blockId = thirdBlock;
        }

        @Override
        public void onAdShow() {
            LogUtil.i(TAG, "onAdShow() thirdBlock=" + blockId + ", ourBlock=" + ourBlockId);
            mStatus = 3;
            reportEvent("05");
            if (mListener != null) {
                mListener.onAdShow(mOurBlockId, NAME);
            }
        }

        @Override
        public void onAdVideoBarClick() {
            LogUtil.i(TAG, "onAdVideoBarClick() thirdBlock=" + blockId + ", ourBlock=" + ourBlockId);
            reportEvent("06");
            if (mListener != null) {
                mListener.onAdClick(mOurBlockId);
            }
        }

        @Override
        public void onAdClose() {
            LogUtil.i(TAG, "onAdClose() thirdBlock=" + blockId + ", ourBlock=" + ourBlockId);
            reportEvent("07");
            if (mListener != null) {
                mListener.onAdClose(mOurBlockId);
            }
        }

        /**
         * Completion is neither reported nor forwarded.
         */
        @Override
        public void onVideoComplete() {

        }

        @Override
        public void onSkippedVideo() {
            // A skip sends event 16 but does not notify the listener.
            LogUtil.i(TAG, "onSkippedVideo thirdBlock=" + blockId + ", ourBlock=" + ourBlockId);
            reportEvent("16");
        }
    }
}
