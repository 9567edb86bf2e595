/*
 * Adapts the Oneway interstitial SDK to this platform's InterstitialAdEventListener. preload
 * validates its arguments and initialises the SDK through OnewayController; on success it
 * initialises OWInterstitialAd with MyListener, which relays SDK callbacks to the listener and
 * sends report events. show displays the ad only if the SDK says it is ready. mStatus records
 * progress: 1 once preload passes its checks, 2 when ready, 3 when shown and 4 after a failure;
 * getStatusCode returns it whatever block id is passed.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.core.InitCallback;
import com.valretix.platform.thirdparty.OnewayController;

import mobi.oneway.export.Ad.OWInterstitialAd;
import mobi.oneway.export.AdListener.OWInterstitialAdListener;
import mobi.oneway.export.enums.OnewayAdCloseType;
import mobi.oneway.export.enums.OnewaySdkError;

public class OnewayVideoInterstitial extends BaseInsertPlatform {
    private static final String TAG = "ValretixAds_" + OnewayVideoInterstitial.class.getSimpleName();

    private final static String NAME = "Oneway";
    private final static String VERSION = "2.3.4";
    /**
     * Starts at 0 and keeps that value if preload returns early on a failed check.
     */
    private int mStatus = 0;

    private InterstitialAdEventListener mListener;

    /**
     * 我方后台广告源ID
     */
    private String mOurBlockId;

    @Override
    public void preload(Activity activity, String valretixBlockId, String realBlockId, String weight,
                              String ourBlockId, InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "preload " + NAME + " : [appKey=" + valretixBlockId
                + ",blockId=" + realBlockId + ",ourBlockId=" + ourBlockId + "]");
        mListener = listener;
        mOurBlockId = ourBlockId;

        // The checks short-circuit, so the first one that returns true stops the rest; preload
        // then returns without changing status or calling the SDK.
        if (checkStringEmpty(mListener, ourBlockId, 2, ourBlockId)
                || checkStringEmpty(mListener, ourBlockId, 1, valretixBlockId)
                || checkStringEmpty(mListener, ourBlockId, 3, realBlockId)
                || isActivityNull(mListener, ourBlockId, activity)) {
            return;
        }
        // The status is marked 1 and event 03 is reported only after validation passes, before SDK
        // initialisation starts.
        mStatus = 1;
        reportEvent("03");
        OnewayController.getInstance().init(activity, valretixBlockId, new InitCallback() {
            @Override
            public void success() {
                // The interstitial itself is initialised only after SDK init succeeds; readiness
                // then arrives through MyListener.onAdReady.
                OWInterstitialAd.init(activity, new MyListener());
            }

            @Override
            public void fail(Throwable throwable) {
                mStatus = 4;
                if (mListener != null) {
                    mListener.onAdFailed(mOurBlockId, ValretixAdsError.THIRD_PARTY_ERROR,
                            "Init OneWay SDK failed.");
                }
            }
        });

    }

    @Override
    public void show(Activity activity, String valretixBlockId, String ourBlockId) {
        checkStringEmpty(mListener, mOurBlockId,
                2, ourBlockId);
        // The block id is replaced before the readiness check, so the failure callback and every
        // later SDK callback report under the id given to show.
        mOurBlockId = ourBlockId;
        // If the SDK has no ready ad, status becomes 4 and the listener gets SHOW_ERROR; event 14
        // is sent only after a show call is made.
        if (OWInterstitialAd.isReady()) {
            OWInterstitialAd.show(activity);
            reportEvent("14");
        } else {
            mStatus = 4;
            if (mListener != null) {
                mListener.onAdFailed(
                        mOurBlockId,
                        ValretixAdsError.SHOW_ERROR,
                        "error in call show()");
            }
        }
    }

    @Override
    public int getStatusCode(String blockId) {
        return mStatus;
    }

    /**
     * Every report carries the fixed network name and version plus the current mOurBlockId, so it
     * reflects whichever id preload or show stored last.
     */
    private void reportEvent(String eventType) {
        ReportHelper.Builder point = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(NAME)
                .setDspVersion(VERSION)
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportInterstitial(point);
    }

    @Override
    public boolean isSDKIncluded() {
        return OnewayController.isSDKIncluded();
    }

    private class MyListener implements OWInterstitialAdListener {

        @Override
        public void onAdReady() {
            LogUtil.i(TAG, "onAdReady()");
            mStatus = 2;
            reportEvent("04");
            if (mListener != null) {
                mListener.onCacheReady(mOurBlockId);
            }
        }

        @Override
        public void onAdShow(String s) {
            LogUtil.i(TAG, "onAdShow()");
            mStatus = 3;
            reportEvent("05");
            if (mListener != null) {
                mListener.onAdShow(mOurBlockId, NAME);
            }
        }

        @Override
        public void onAdClick(String s) {
            LogUtil.i(TAG, "onAdClick()");
            reportEvent("06");
            if (mListener != null) {
                mListener.onAdClick(mOurBlockId);
            }
        }

        @Override
        public void onAdClose(String s, OnewayAdCloseType closeType) {
            LogUtil.i(TAG, "onAdClose()");
            // A skipped ad sends 16 and then 07, a completed one sends only 07, and any other
            // close type sends no report; the listener is told of the close in every case.
            if (closeType == OnewayAdCloseType.SKIPPED) {
                reportEvent("16");
                reportEvent("07");
            } else if (closeType == OnewayAdCloseType.COMPLETED) {
                reportEvent("07");
            }
            if (mListener != null) {
                mListener.onAdClose(mOurBlockId);
            }
        }

        @Override
        public void onAdFinish(String tag, OnewayAdCloseType closeType, String s1) {
            // Only logged; close handling and reporting happen in onAdClose.
            LogUtil.d(TAG, "onAdFinish() tag: " + tag + " closeType: " + closeType + " s1: " + s1);
        }

        @Override
        public void onSdkError(OnewaySdkError error, String msg) {
            LogUtil.w(TAG, "onSdkError() [SdkError=" + error + ", msg=" + msg + "]");
            // Any SDK error moves the status to 4 and reaches the listener as INTERNAL_ERROR with
            // the SDK's message.
            mStatus = 4;
            if (mListener != null) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, msg);
            }
        }
    }

}
