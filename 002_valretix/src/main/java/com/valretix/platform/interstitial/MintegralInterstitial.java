/*
 * Wraps the Mintegral interstitial SDK behind the BaseInsertPlatform contract. preload validates
 * its inputs, initialises the shared Mintegral SDK once, builds one MTGInterstitialHandler and
 * asks it to preload; show plays the ad only after a load has succeeded. SDK callbacks update
 * statusCode and are forwarded to the caller's InterstitialAdEventListener under mOurBlockId, most
 * of them paired with a reportEvent call. SDK work goes through Activity.runOnUiThread, so preload
 * needs a live activity and must come before show. getStatusCode returns the one per-instance
 * status whatever block id is passed.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.InterstitialListener;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MTGInterstitialHandler;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.thirdparty.MTGAdManagerHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapter that loads and shows a Mintegral interstitial and forwards its callbacks to the Valretix
 * listener under mOurBlockId; statusCode drives readiness checks.
 */
public class MintegralInterstitial extends BaseInsertPlatform {
    private static final String TAG = "ValretixAds_" + MintegralInterstitial.class.getSimpleName();
    public final static String NAME = "Mobvista";
    public final static String VERSION = "9.10.0";

    /**
     * Replaced on every preload, so all SDK callbacks go to whichever listener was set last; a
     * null listener simply drops them.
     */
    private InterstitialAdEventListener mListener;
    private MTGInterstitialHandler mInterstitialHandler = null;
    // 0 idle, 1 loading, 2 cached, 3 shown, 4 error
    private int statusCode = 0;
    /**
     * Unit id handed to the SDK when intiAd first builds the handler.
     */
    private String mBlockId = "";
    /**
     * Caller's own block id; callbacks and reports read it when they fire, so a later show can
     * retarget them.
     */
    private String mOurBlockId = "";

    @Override
    public void preload(final Activity activity, final String appId, String blockId, final String appKey, String ourBlockId, InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "preload Mintegral : [appKey=" + appId + ",blockId=" + blockId + ",ourBlockId=" + ourBlockId + "]");
        // Listener and id are stored before validation so the checks below can report a failure
        // against them.
        mListener = listener;
        mOurBlockId = ourBlockId;
        // Checks run in a fixed order: our block id, app key, app id, block id, then the activity.
        // The first one that returns true ends preload before any report or status change.
        if (checkStringEmpty(mListener, mOurBlockId, 2, mOurBlockId))
            return;
        if (checkStringEmpty(mListener, mOurBlockId, 4, appKey))
            return;
        if (checkStringEmpty(mListener, mOurBlockId, 1, appId))
            return;
        if (checkStringEmpty(mListener, mOurBlockId, 3, blockId))
            return;
        if (isActivityNull(mListener, mOurBlockId, activity))
            return;
        mBlockId = blockId;

        // The request is reported and the status set to loading on the calling thread, before the
        // SDK work below runs.
        reportEvent("03");
        statusCode = 1;

        // runOnUiThread runs the block at once when already on the main thread and otherwise posts
        // it, so SDK setup always happens on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This static flag is shared with the video adapter. The Mintegral SDK is
                // therefore initialised once, by whichever adapter preloads first, with that
                // call's app key and id.
                if (!ValretixAdsConfig.mintegralStatus) {
                    ValretixAdsConfig.mintegralStatus = true;
                    MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
                    Map<String, String> configMap = sdk.getMTGConfigurationMap(appKey, appId);
                    sdk.init(configMap, activity.getApplication());
                }

                // The handler is built once per instance, so its unit id comes from the first
                // preload that reaches here; later preloads reuse it.
                if (null == mInterstitialHandler) {
                    intiAd(activity);
                }
                mInterstitialHandler.preload();
            }
        });
    }

    private void intiAd(final Activity activity) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("unit_id", mBlockId);
        mInterstitialHandler = new MTGInterstitialHandler(activity, properties);
        mInterstitialHandler.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialLoadSuccess() {
                LogUtil.i(TAG, "onInterstitialLoadSuccess");
                // Only this callback moves the status to cached (2), which show requires.
                statusCode = 2;
                reportEvent("04");
                //回调通知外部该interstitialAd已经缓存完毕
                if (null != mListener) {
                    mListener.onCacheReady(mOurBlockId);
                }
            }

            @Override
            public void onInterstitialLoadFail(String message) {
                LogUtil.i(TAG, "onInterstitialLoadFail: " + message);
                statusCode = 4;
                if (null != mListener) {
                    mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, message);
                }
            }

            @Override
            public void onInterstitialShowSuccess() {
                LogUtil.i(TAG, "onInterstitialShowSuccess");
                statusCode = 3;
                reportEvent("05");
                if (null != mListener) {
                    mListener.onAdShow(mOurBlockId, NAME);
                }
            }

            @Override
            public void onInterstitialShowFail(String message) {
                LogUtil.i(TAG, "onInterstitialShowFail: " + message);
                statusCode = 4;
                if (null != mListener) {
                    mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, message);
                }
            }

            @Override
            public void onInterstitialClosed() {
                LogUtil.i(TAG, "onInterstitialClosed");
                // Closing leaves statusCode at its last value, normally 3 from the show callback,
                // until the next preload sets it to loading.
                reportEvent("07");
                if (null != mListener) {
                    mListener.onAdClose(mOurBlockId);
                }
            }

            @Override
            public void onInterstitialAdClick() {
                LogUtil.i(TAG, "onInterstitialAdClick");
                reportEvent("06");
                if (null != mListener) {
                    mListener.onAdClick(mOurBlockId);
                }
            }
        });
    }

    @Override
    public void show(final Activity activity, String blockId, String ourBlockId) {
        LogUtil.i(TAG, "Mintegral showAd: " + ourBlockId);

        checkStringEmpty(mListener, mOurBlockId, 2, ourBlockId);

        // The new id is applied before the posted block runs, so the failure callback and report
        // below already use it.
        mOurBlockId = ourBlockId;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Showing needs both a built handler and a finished load. For example, a show
                // during loading (status 1) becomes status 4 with a SHOW_ERROR callback.
                if (null != mInterstitialHandler && statusCode == 2) {
                    mInterstitialHandler.show();
                    // Sent right after asking the SDK to show, before the SDK confirms through
                    // onInterstitialShowSuccess.
                    reportEvent("14");
                } else {
                    statusCode = 4;
                    if (null != mListener) {
                        mListener.onAdFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "Not ready but call show()");
                    }
                }
            }
        });
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        // The block id argument is ignored; one status covers the whole instance.
        return statusCode;
    }

    /**
     * Reports an event
     *
     * @param event The event type code to be reported, e.g. "03" request, "04" loaded, "05" shown
     */
    private void reportEvent(String event) {
        // The block id is read when the report is built, so a report from a callback after show
        // carries the id given to show.
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(event)
                .setDspId(NAME)
                .setDspVersion(VERSION)
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportInterstitial(builder);
    }

    @Override
    public boolean isSDKIncluded() {
        return MTGAdManagerHolder.isSDKIncluded();
    }

}
