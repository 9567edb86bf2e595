/*
 * Adapts a third-party interstitial SDK to the app's interstitial flow. preload validates the
 * config and records the listener and our block id. It then initialises the SDK on the UI thread
 * and starts loading an InterstitialAd, whose BaiduInsertListener drives the status and the
 * callbacks. show later displays the ad only if the SDK reports it ready. mStatusCode goes to 1
 * when loading starts, 2 when the ad is ready, 3 on dismissal and 4 on every failure in this
 * class.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;

import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.thirdparty.BaiDuSDKController;

/**
 * Baidu 插屏广告适配器
 */

public class BaiduInterstitial extends BaseInsertPlatform {

    private static String TAG = "ValretixAds_" + BaiduInterstitial.class.getSimpleName();
    private static String NAME = "Baidu";
    private InterstitialAdEventListener mEventListener;
    private int mStatusCode = 0;
    private InterstitialAd mInterstitialAd;
    private String mOurBlockId;

    @Override
    public void preload(final Activity activity, final String appKey, final String thirdBlockId, final String appSecret, String ourBlockId, InterstitialAdEventListener eventListener) {
        LogUtil.i(TAG, "preload " + NAME + " : [appkey = " + appKey + "thirdBlockId = " + thirdBlockId + "]");
        // The listener and block id are stored before validation, so the failure callbacks from
        // the checks carry them.
        mEventListener = eventListener;
        mOurBlockId = ourBlockId;
        // The checks short-circuit, so only the first failing check sends a callback. The base
        // helpers never change the status, which is why it is set to 4 here.
        if (checkStringEmpty(mEventListener, mOurBlockId, PARAM_CODE_APPKEY, appKey)
                || checkStringEmpty(mEventListener, mOurBlockId, PARAM_CODE_THIRD_BLOCK_ID, thirdPartyBlockId)
                || isActivityNull(mEventListener, mOurBlockId, activity)) {
            mStatusCode = 4;
            return;
        }

        mStatusCode = 1;
        reportEvent("03");
        // SDK init, ad creation and loading all run on the UI thread. mInterstitialAd stays null
        // until this task runs, so a show before then fails as not ready.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                BaiDuSDKController.getInstance().init(activity, appKey);
                mInterstitialAd = new InterstitialAd(activity, thirdPartyBlockId);
                mInterstitialAd.setListener(new BaiduInsertListener());
                mInterstitialAd.loadAd();
            }
        });
    }

    @Override
    public void show(final Activity activity, String thirdBlockId, String ourBlockId) {
        LogUtil.i(TAG, NAME + " show : " + ourBlockId);
        // The block id passed to show replaces the one from preload, so later callbacks and
        // reports use it.
        mOurBlockId = ourBlockId;
        if (activity == null) {
            callbackFailed(mEventListener, mOurBlockId, ValretixAdsError.SHOW_ERROR, "Activity is null");
            return;
        }
        reportEvent("14");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Readiness is checked when the UI-thread task runs, not at the moment show is
                // called.
                if (mInterstitialAd != null && mInterstitialAd.isAdReady()) {
                    mInterstitialAd.showAd(activity);
                } else {
                    LogUtil.w(TAG, "No ready but call show()");
                    callbackFailed(mEventListener, mOurBlockId, ValretixAdsError.SHOW_ERROR, "No ready but call show()");
                }
            }
        });
    }

    @Override
    public boolean isSDKIncluded() {
        return BaiDuSDKController.isSDKIncluded(ClientProperties.sApplicationContext);
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        // There is one status for the whole adapter, so the block id argument is ignored.
        return mStatusCode;
    }

    private void callbackFailed(InterstitialAdEventListener listener, String ourBlockId, ValretixAdsError error, String msg) {
        // Unlike the base class helper, this one also sets the status to 4 before notifying the
        // listener.
        mStatusCode = 4;
        if (listener != null) {
            listener.onAdFailed(ourBlockId, error, msg);
        }
    }

    private void reportEvent(String type) {
        // The DSP id is NAME for a price level of 0 or below; otherwise the level is appended, so
        // level 2 gives NAME followed by "2".
        String pricePrefixName = (platformPriceLevel <= 0) ? NAME :
                NAME + platformPriceLevel;
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setBlockId(mOurBlockId)
                .setEventType(type)
                .setDspId(pricePrefixName)
                .setDspVersion("5.8.1");
        ReportHelper.getInstance().reportInterstitial(builder);
    }

    private class BaiduInsertListener implements InterstitialAdListener {

        @Override
        public void onAdReady() {
            LogUtil.i(TAG, "onAdReady");
            reportEvent("04");
            // The status moves to 2 before onCacheReady is called, so a caller that checks the
            // status inside that callback already sees it.
            mStatusCode = 2;
            if (mEventListener != null) {
                mEventListener.onCacheReady(mOurBlockId);
            }
        }

        @Override
        public void onAdPresent() {
            LogUtil.i(TAG, "onAdPresent");
            reportEvent("05");
            if (mEventListener != null) {
                mEventListener.onAdShow(mOurBlockId, NAME);
            }
        }

        @Override
        public void onAdClick(InterstitialAd interstitialAd) {
            LogUtil.i(TAG, "onAdClick");
            reportEvent("06");
            if (mEventListener != null) {
                mEventListener.onAdClick(mOurBlockId);
            }
        }

        @Override
        public void onAdDismissed() {
            LogUtil.i(TAG, "onAdDismissed");
            reportEvent("07");
            mStatusCode = 3;
            if (mEventListener != null) {
                mEventListener.onAdClose(mOurBlockId);
            }

        }

        @Override
        public void onAdFailed(String message) {
            LogUtil.w(TAG, "onAdFailed : " + message);
            // SDK failures go through callbackFailed, so the status becomes 4 and the SDK's
            // message reaches the listener with THIRD_PARTY_ERROR.
            callbackFailed(mEventListener, mOurBlockId, ValretixAdsError.THIRD_PARTY_ERROR, message);
        }
    }
}
