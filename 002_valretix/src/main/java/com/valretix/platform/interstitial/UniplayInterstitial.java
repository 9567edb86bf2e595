/*
 * Wraps the Uniplay SDK interstitial. preload checks the key and block id, then on the UI thread
 * creates one InterstitialAd and asks it to load, at most once every 7 seconds. AdListener turns
 * SDK callbacks into status codes, report events and listener calls. show() runs on the UI thread
 * and displays the ad only when the SDK says it is ready, otherwise it reports SHOW_ERROR.
 * preload, show and the callbacks all share statusCode and mOurBlockId.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.thirdparty.UniplayAdHolder;
import com.uniplay.adsdk.InterstitialAd;
import com.uniplay.adsdk.InterstitialAdListener;

public class UniplayInterstitial extends BaseInsertPlatform {
    private static final String TAG = "ValretixAds_" + UniplayInterstitial.class.getSimpleName();
    public final static String NAME = "Uniplay";
    public final static String VERSION = "6.1.4";
    /**
     * Set to 1 when a load is issued, 2 when the ad is ready or being shown, 3 after the show
     * callback and 4 on failure.
     */
    private int statusCode = 0;

    private String mOurBlockId = "";
    private InterstitialAdEventListener mListener;
    /**
     * Time of the last load actually issued; it starts at 0, so the first preload always loads.
     */
    private long timeStamp;

    private InterstitialAd mInterstitialAd;
    private String mAppkey = "";

    @Override
    public void preload(final Activity activity, String thirdKey, String thirdBlockId, String extrasForPlatform,
                        String ourBlockId, InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "preload Uniplay : [appKey=" + thirdKey + ",blockId=" + thirdBlockId + ",ourBlockId=" + ourBlockId + "]");

        mListener = listener;
        mOurBlockId = ourBlockId;

        // Only our block id, the key and the activity are checked; any failure returns before the
        // SDK is touched.
        if (checkStringEmpty(mListener, mOurBlockId, 2, mOurBlockId)
                || checkStringEmpty(mListener, mOurBlockId, 1, thirdKey)
                || isActivityNull(mListener, mOurBlockId, activity))
            return;

        this.mListener = listener;
        this.mAppkey = thirdKey;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The ad object is created once, bound to the first preload's Activity and key,
                // and reused by later preloads.
                if (null == mInterstitialAd) {
                    mInterstitialAd = new InterstitialAd(activity, mAppkey);
                    mInterstitialAd.setInterstitialAdListener(new AdListener());
                }
                long currentTimeMillis = System.currentTimeMillis();
                // Throttle example: a load at 10000 ms and a retry at 15000 ms differ by 5000,
                // which is under 7000, so the retry only logs a warning. No listener callback
                // fires, and statusCode and timeStamp stay unchanged.
                if (currentTimeMillis - timeStamp >= 7000) {
                    reportEvent("03");
                    statusCode = 1;
                    timeStamp = System.currentTimeMillis();
                    mInterstitialAd.loadInterstitialAd();
                } else {
                    LogUtil.w(TAG, "UniPlay must request interval 7 seconds!!!");
                }
            }
        });
    }

    private void reportEvent(String actionId) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(actionId)
                .setDspId(NAME)
                .setBlockId(mOurBlockId)
                .setDspVersion(VERSION);
        ReportHelper.getInstance().reportInterstitial(builder);
    }

    @Override
    public void show(final Activity activity, String s, String ourBlockId) {
        // The new id is checked, but a failure is reported under the previously stored mOurBlockId
        // because the assignment comes after.
        if (checkStringEmpty(mListener, mOurBlockId, 2, ourBlockId))
            return;

        mOurBlockId = ourBlockId;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Status 2 and event "14" follow the show call, and onInterstitialAdShow later
                // moves the status to 3.
                if (mInterstitialAd != null && mInterstitialAd.isInterstitialAdReady()) {
                    statusCode = 2;
                    mInterstitialAd.showInterstitialAd(activity);
                    reportEvent("14");
                } else {
                    statusCode = 4;
                    if (mListener != null)
                        mListener.onAdFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "uniplay is not ready but call show()");
                }
            }
        });
    }

    @Override
    public int getStatusCode(String thirdBlockId) {
        // The same status is returned for any thirdBlockId.
        return statusCode;
    }

    @Override
    public boolean isSDKIncluded() {
        // Availability is checked against the static application context rather than the preload
        // Activity.
        return UniplayAdHolder.isSDKIncluded(ClientProperties.sApplicationContext);
    }

    private class AdListener implements InterstitialAdListener {
        @Override
        public void onInterstitialAdReady() {
            LogUtil.d(TAG, "onInterstitialAdReady");
            statusCode = 2;
            reportEvent("04");
            if (null != mListener)
                mListener.onCacheReady(mOurBlockId);
        }

        @Override
        public void onInterstitialAdShow() {
            LogUtil.d(TAG, "onInterstitialAdShow");
            statusCode = 3;
            reportEvent("05");
            if (null != mListener)
                mListener.onAdShow(mOurBlockId, NAME);
        }

        @Override
        public void onInterstitialAdClick() {
            LogUtil.d(TAG, "onInterstitialAdClick");
            reportEvent("06");
            if (null != mListener)
                mListener.onAdClick(mOurBlockId);
        }

        @Override
        public void onInterstitialAdFailed(String info) {
            LogUtil.d(TAG, "onInterstitialAdFailed: " + info);
            // The SDK's failure text is passed through as msg, and no report event is sent for
            // failures.
            statusCode = 4;
            if (null != mListener)
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, info);
        }

        @Override
        public void onInterstitialAdClose() {
            LogUtil.d(TAG, "onInterstitialAdClose");
            // Closing reports "07" but leaves statusCode at its last value, normally 3.
            reportEvent("07");
            if (null != mListener)
                mListener.onAdClose(mOurBlockId);
        }
    }
}
