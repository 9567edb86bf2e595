/*
 * Connects the AdxAdInterstitialSDK to BaseInsertPlatform. preload obtains the SDK singleton,
 * initialises it once with the app id and an inner AdListener, and requests an ad on each call.
 * show plays the ad on the main thread when both the stored status and the SDK's own cache flag
 * say it is ready. AdListener relays SDK events to the caller's listener under mOurBlockId and
 * keeps mStatusCode in step. getStatusCode can raise the status back to 2 from the SDK's cache
 * flag.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adx.AdxAdInterstitialSDK;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;

/**
 * Mobgi广告器
 */

public class ValretixInterstitial extends BaseInsertPlatform {
    /**
     * Adapter for the Valretix ADX interstitial; status 3 here means closed rather than shown.
     */
    private static final String TAG = "ValretixAds_ValretixInterstitial";
    public final static String NAME = "Valretix";
    public final static String VERSION = "4.7.5.0";
    /**
     * Holds this class's fully qualified name as a string.
     */
    public final static String CLASS_NAME = "com.valretix.platform.interstitial.ValretixInterstitial";

    // 0 idle, 1 loading, 2 cached, 3 closed, 4 error
    private int mStatusCode = 0;
    private InterstitialAdEventListener mAdEventListener;
    /**
     * Set once from getInstance() on the first preload. It is non-null whenever mStatusCode is 2,
     * since only its callbacks and getStatusCode with a non-null SDK set 2.
     */
    private AdxAdInterstitialSDK mAdxAdInterstitialSDK;
    private AdListener mValretixAdListener;
    private String mOurBlockId = "";
    private String mBlockId = "";
    /**
     * Bound to the main looper at construction, so show can hand work to the main thread from any
     * caller thread.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());

    @Override
    public void preload(final Activity activity, final String appId, String blockId, final String appSecret, String ourBlockId, InterstitialAdEventListener listener) {
        // No input checks here: the ids are stored as given and the status is set to loading
        // before the SDK is touched.
        mBlockId = blockId;
        mOurBlockId = ourBlockId;
        mAdEventListener = listener;
        LogUtil.i(TAG, "ValretixInterstitial preload: " + appId + " " + blockId + " " + ourBlockId);

        mStatusCode = 1;
        if (mValretixAdListener == null) {
            mValretixAdListener = new AdListener();
        }
        // init runs once per adapter instance, so the SDK keeps the app id and listener from the
        // first preload; later calls only load.
        if (null == mAdxAdInterstitialSDK) {
            mAdxAdInterstitialSDK = AdxAdInterstitialSDK.getInstance();
            mAdxAdInterstitialSDK.init(activity.getApplicationContext(), appId, mValretixAdListener);

        }
        mAdxAdInterstitialSDK.loadAd();
    }

    @Override
    public void show(final Activity activity, String blockId, String ourBlockId) {
        LogUtil.i(TAG, "ValretixInterstitial show: " + blockId + " " + ourBlockId);
        //更新Block 和 OurBlockId
        mBlockId = blockId;
        mOurBlockId = ourBlockId;

        //开始展现广告
        if (mStatusCode == 2 && mAdxAdInterstitialSDK.getCacheReady()){
            // Called directly on the main thread and posted through mUiHandler otherwise, so
            // showAd always runs on the main looper.
            if (Looper.myLooper() == Looper.getMainLooper()){
                showAd(activity);
            }else {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAd(activity);
                    }
                });
            }

        } else {
            LogUtil.w(TAG, "ValreTix-Adx insert ad is no ready, but call show()");
            mStatusCode = 4;
            if (mAdEventListener != null) {
                mAdEventListener.onAdFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "ValreTix-Adx insert ad is no ready, but call show()");
            }
        }

    }

    //调用SDK去展现广告
    private void showAd(Activity activity) {
        // Catching Throwable turns any error from the SDK show into status 4 and a SHOW_ERROR
        // callback instead of letting it propagate. The show report is sent only if showAd returns
        // normally.
        try {
            mAdxAdInterstitialSDK.showAd(activity, mBlockId);
            reportEvent("14");

        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.w(TAG, "ValreTix-Adx insert ad show error: " + e.getMessage());
            mStatusCode = 4;
            if (mAdEventListener != null) {
                mAdEventListener.onAdFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "ValreTix-Adx insert ad show error: " + e.getMessage());
            }
        }
    }

    /**
     * Reports an event
     *
     * @param event The event type code to be reported
     */
    private void reportEvent(String event) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(event)
                .setDspId(NAME)
                .setDspVersion(VERSION)
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportInterstitial(builder);
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        // Reads the SDK cache flag on every query and overwrites the stored status; for example,
        // after a close (3) with an ad still cached, this returns 2.
        if (mAdxAdInterstitialSDK != null && mAdxAdInterstitialSDK.getCacheReady()){
            mStatusCode = 2;
        }
        return mStatusCode;
    }

    @Override
    public boolean isSDKIncluded() {
        // Always true; no check for the SDK's presence is made here.
        return true;
    }


    /**
     * Each callback replaces the SDK's block id with mOurBlockId, and failures are forwarded as
     * INTERNAL_ERROR whatever error the SDK gave.
     */
    private class AdListener implements InterstitialAdEventListener {

        @Override
        public void onAdShow(String blockId, String dspId) {
            LogUtil.d(TAG, "onAdShow : " + blockId);
            if (null != mAdEventListener) {
                mAdEventListener.onAdShow(mOurBlockId, NAME);
            }
        }

        @Override
        public void onAdClick(String blockId) {
            LogUtil.d(TAG, "onAdClick : " + blockId);
            if (null != mAdEventListener) {
                mAdEventListener.onAdClick(mOurBlockId);
            }
        }

        @Override
        public void onAdClose(String blockId) {
            LogUtil.d(TAG, "onAdClose：" + blockId);
            mStatusCode = 3;
            if (null != mAdEventListener) {
                mAdEventListener.onAdClose(mOurBlockId);
            }
        }

        @Override
        public void onAdFailed(String blockId, ValretixAdsError error, String msg) {
            LogUtil.d(TAG, "onAdFailed: " + blockId + ", reason= " + msg);
            mStatusCode = 4;
            if (null != mAdEventListener) {
                mAdEventListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, msg);
            }
        }

        @Override
        public void onCacheReady(String blockId) {
            LogUtil.d(TAG, "onCacheReady : " + blockId);
            mStatusCode = 2;
            if (null != mAdEventListener) {
                mAdEventListener.onCacheReady(mOurBlockId);
            }
        }

    }

}
