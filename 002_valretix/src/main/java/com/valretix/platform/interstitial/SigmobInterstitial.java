/*
 * Wraps the Sigmob rewarded-video SDK as an interstitial source. preload checks its inputs,
 * initializes the SDK through SigMobController on the UI thread, attaches a VideoAdListener and
 * requests an ad; show later plays that ad if the SDK reports it ready. The inner listener turns
 * SDK callbacks into InterstitialAdEventListener calls and report events. Every part of the class
 * reads or writes mStatusCode, which callers poll through getStatusCode. preload has to run before
 * show, because show plays the request object that preload stores.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;
import android.content.Context;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.thirdparty.SigMobController;
import com.sigmob.windad.WindAdError;
import com.sigmob.windad.rewardedVideo.WindRewardInfo;
import com.sigmob.windad.rewardedVideo.WindRewardedVideoAd;
import com.sigmob.windad.rewardedVideo.WindRewardedVideoAdListener;
import com.sigmob.windad.rewardedVideo.WindVideoAdRequest;

public class SigmobInterstitial extends BaseInsertPlatform {
    private static final String TAG = "ValretixAds_SigmobInterstitial";
    /**
     * Sent as the dsp id in every report built by reportEvent.
     */
    public final String NAME = "Sigmob";
    public final String VERSION = "2.13.1";

    private String mAppkey = "";
    private String mBlockId = "";
    /**
     * Block id passed to the listener and to reports; preload sets it, and each show call
     * overwrites it.
     */
    private String mOurBlockId = "";
    private InterstitialAdEventListener mListener;
    private Context mContext;
    private WindRewardedVideoAdListener mInteractListener;
    private WindVideoAdRequest wvRequest;
    /**
     * Set to 1 when a load starts, 2 on load success, 3 when the ad closes, and 4 on any failure;
     * it starts at 0.
     */
    private int mStatusCode = 0;

    @Override
    public void preload(final Activity activity, final String appKey, final String blockId, final String
            secret, final String ourBlockId, final InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "preload Sigmob : [appKey=" + appKey + ",blockId=" + blockId + ",ourBlockId="
                + ourBlockId + "]");
        mListener = listener;
        mOurBlockId = ourBlockId;
        // Evaluation stops at the first base-class check that returns true, and preload then
        // returns before touching the SDK or the status.
        if (checkStringEmpty(mListener, mOurBlockId, 2, mOurBlockId)
                || checkStringEmpty(mListener, mOurBlockId, 1, appKey)
                || checkStringEmpty(mListener, mOurBlockId, 3, blockId)
                || isActivityNull(mListener, mOurBlockId, activity)) {
            return;
        }
        mListener = listener;
        // Keeps the application context rather than the activity.
        mContext = activity.getApplicationContext();
        mBlockId = blockId;
        mAppkey = appKey;

        // Reports the start of the load before the status moves to 1.
        reportEvent("03");
        mStatusCode = 1;
        // SDK init and loading run later on the UI thread, so preload returns before any load
        // result; the outcome arrives through VideoAdListener.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SigMobController.getInstance().init(activity.getApplication(), secret, appKey);
                WindRewardedVideoAd wvAd = WindRewardedVideoAd.sharedInstance();
                // The listener is attached to the SDK's shared instance on each preload, so
                // callbacks reach this object's fields.
                mInteractListener = new VideoAdListener();
                wvAd.setWindRewardedVideoAdListener(mInteractListener);
                // Stored in a field because show passes this same request object to the SDK.
                wvRequest = new WindVideoAdRequest(blockId, "user123", false, null);
                if (wvRequest != null) {
                    wvAd.loadAd(wvRequest);
                } else {
                    LogUtil.e(TAG, "Sigmob: Ad platform is not available.");
                    mStatusCode = 4;
                    if (null != mListener) {
                        mListener.onAdFailed(mOurBlockId,
                                ValretixAdsError.THIRD_PARTY_ERROR, "Ad platform is not available.");
                    }
                }
            }
        });
    }

    @Override
    public void show(final Activity activity, String blockId, final String oubBlockId) {
        LogUtil.i(TAG, "Sigmob show: " + oubBlockId);
        mOurBlockId = oubBlockId;
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WindRewardedVideoAd wvAd = WindRewardedVideoAd.sharedInstance();
                    // Readiness is checked against the blockId given to show; event 14 is reported
                    // only after the SDK show call returns.
                    if (wvAd.isReady(blockId)) {
                        wvAd.show(activity, wvRequest);
                        reportEvent("14");
                    } else {
                        LogUtil.e(TAG,
                                "Unknown error : TTInteractionAd is null or status code != STATUS_CODE_READY");
                        mStatusCode = 4;
                        if (null != mListener) {
                            mListener.onAdFailed(mOurBlockId,
                                    ValretixAdsError.SHOW_ERROR, "The AD nor in place");
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while posting the runnable reach this block; the runnable
            // body runs later on the UI thread.
            e.printStackTrace();
            LogUtil.e(TAG,
                    "Unknown error : TTInteractionAd is null or status code != STATUS_CODE_READY");
            mStatusCode = 4;
            if (null != mListener) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR,
                        "Unknown error!");
            }
        }
    }

    @Override
    public int getStatusCode(String blockId) {
        // Returns the single instance-wide status whatever blockId is passed.
        return mStatusCode;
    }

    @Override
    public boolean isSDKIncluded() {
        return SigMobController.isSDKIncluded();
    }

    /**
     * Builds a report carrying the event code, NAME, VERSION and the current mOurBlockId, so the
     * block id sent is whichever was stored last.
     */
    private void reportEvent(String event) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(event)
                .setDspId(NAME)
                .setDspVersion(VERSION)
                .setBlockId(mOurBlockId);

        ReportHelper.getInstance().reportInterstitial(builder);
    }

    /**
     * Maps SDK callbacks to status changes, report events and listener calls; each callback uses
     * the outer class's current mOurBlockId.
     */
    private class VideoAdListener implements WindRewardedVideoAdListener {
        @Override
        public void onVideoAdLoadSuccess(String placementId) {
            LogUtil.i(TAG, "SigMob: video ad load success.");
            // Status becomes 2 before onCacheReady, so a listener that polls getStatusCode from
            // that callback sees the ad as ready.
            mStatusCode = 2;
            reportEvent("04");
            if (null != mListener) {
                mListener.onCacheReady(mOurBlockId);
            }
        }

        @Override
        public void onVideoAdPreLoadSuccess(String placementId) {
            LogUtil.d(TAG, "SigMob: video ad preload success: " + placementId);
        }

        @Override
        public void onVideoAdPreLoadFail(String placementId) {
            LogUtil.w(TAG, "SigMob: video ad preload failed: " + placementId);
            // A failed preload is handled the same way as a load error: status 4 and a
            // THIRD_PARTY_ERROR carrying the placement id.
            mStatusCode = 4;
            if (null != mListener) {
                mListener.onAdFailed(mOurBlockId,
                        ValretixAdsError.THIRD_PARTY_ERROR, "TP-Error: " + placementId);
            }
        }

        @Override
        public void onVideoAdPlayStart(String placementId) {
            LogUtil.i(TAG, "SigMob: video ad play start.");
            // Play start is the point where the show is reported and onAdShow fires.
            reportEvent("05");
            if (null != mListener) {
                mListener.onAdShow(mOurBlockId, "Sigmob");
            }
        }

        @Override
        public void onVideoAdPlayEnd(String placementId) {
            LogUtil.d(TAG, "SigMob: video ad play end: " + placementId);
        }

        @Override
        public void onVideoAdClicked(String placementId) {
            LogUtil.d(TAG, "SigMob: video ad clicked.");
            reportEvent("06");
            if (null != mListener) {
                mListener.onAdClick(mOurBlockId);
            }
        }

        @Override
        public void onVideoAdClosed(WindRewardInfo info, String placementId) {
            LogUtil.i(TAG, "SigMob: video ad closed: " + info);
            // The status moves to 3 only on close, not at play start.
            mStatusCode = 3;
            reportEvent("07");
            if (null != mListener) {
                mListener.onAdClose(mOurBlockId);
            }
        }

        @Override
        public void onVideoAdLoadError(WindAdError error, String placementId) {
            LogUtil.w(TAG, "SigMob: video ad load error: " + error.toString());
            // The SDK error's text is passed through as the failure message.
            mStatusCode = 4;
            if (null != mListener) {
                mListener.onAdFailed(mOurBlockId,
                        ValretixAdsError.THIRD_PARTY_ERROR, error.toString());
            }
        }

        @Override
        public void onVideoAdPlayError(WindAdError error, String placementId) {
            LogUtil.w(TAG, "SigMob: video ad play error: " + error.toString());
            // A playback error also sets status 4, even after a successful load.
            mStatusCode = 4;
            if (null != mListener) {
                mListener.onAdFailed(mOurBlockId,
                        ValretixAdsError.THIRD_PARTY_ERROR, error.toString());
            }
        }
    }
}
