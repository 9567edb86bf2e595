/*
 * Loads and shows GDT splash ads through BaseSplashPlatform. preload checks its arguments and the
 * container, records the keys, and on the main thread builds a SplashAD, with or without the skip
 * view, preloads it and tells the caller it is ready; show later fills the container given to
 * setAdContainer with that ad. The shared adListener turns SDK callbacks into report events and
 * caller callbacks. mStatusCode goes from 0 to 1 when preload starts, to 2 once the ad is
 * preloaded, or to 4 on any failure.
 */
package com.valretix.platform.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.listener.SplashAdListener;
import com.valretix.platform.thirdparty.GDTAdHolder;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

public class GDTSplash extends BaseSplashPlatform {

    private static final String TAG = "ValretixAds_GDTSplash";
    private static final int DELAY_TIMEOUT = 0;//预加载时设置的超时时间

    private static final String NAME = "GDT";
    private static final String VERSION = "4.110.980";

    private int mStatusCode = 0;
    private SplashAdListener mSplashAdListener;
    private Activity mActivity;
    private String mAppKey = "";
    private String mThirdBlockId = "";
    private String mOurBlockId = "";
    private SplashAD mGDTSplashAD;
    /**
     * All SDK work and view changes are posted here; posts run in order, so a show called after
     * preload runs after the SplashAD has been built.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper());

    @Override
    public boolean isSDKIncluded() {
        return GDTAdHolder.isSDKIncluded(ClientProperties.sApplicationContext);
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        return mStatusCode;
    }

    @Override
    public void reportCloseSplashAd() {
        reportEvent("07");
    }

    /**
     * A GONE skip view is made INVISIBLE so it keeps its layout space yet stays hidden until
     * onADPresent makes it visible; a VISIBLE or INVISIBLE view is left as it is.
     */
    @Override
    public void setSkipView(final View skipView) {
        super.setSkipView(skipView);
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (skipView != null && skipView.getVisibility() == View.GONE) {
                    skipView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void preload(Activity activity, String appKey, String appSecret, String thirdBlockId, String ourBlockId,
        SplashAdListener splashAdListener) {
        mSplashAdListener = splashAdListener;
        // Stored before the checks so that report events sent later carry the block id; null
        // becomes empty.
        mOurBlockId = ourBlockId == null ? "" : ourBlockId;
        LogUtil.i(TAG,
            "GDTSplash preload: [appKey=" + appKey + ",thirdBlockId=" + thirdBlockId + "]");
        if (!isParamsLegal(activity, appKey, thirdBlockId, ourBlockId)) {
            return;
        }

        // The container has to be set through setAdContainer before preload, since show fills that
        // container.
        if(mAdContainer == null){
            callbackFailed(ourBlockId, 10002, "Ad container is null. [The current activity may be destroyed.]");
            return;
        }

        this.mActivity = activity;
        this.mAppKey = appKey;
        this.mThirdBlockId = thirdBlockId;
        this.mOurBlockId = ourBlockId == null ? "" : ourBlockId;

        // preload时添加开屏打点
        mStatusCode = 1;
        reportEvent("03");

        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mSkipView != null){
                    //包含跳过按钮的开屏
                    mGDTSplashAD = new SplashAD(mActivity, mSkipView, mAppKey, mThirdBlockId, adListener, DELAY_TIMEOUT);
                } else {
                    //不包含跳过按钮的开屏
                    mGDTSplashAD = new SplashAD(mActivity, mAppKey, mThirdBlockId, adListener, DELAY_TIMEOUT);
                }
                // Status reaches 2 and onAdsReady fires right after preLoad returns, inside this
                // posted task, without waiting for any SDK callback.
                mGDTSplashAD.preLoad();
                mStatusCode = 2;
                if (null != mSplashAdListener) {
                    mSplashAdListener.onAdsReady(mOurBlockId);
                }
            }
        });
    }

    /**
     * Checks activity, appKey, thirdBlockId and ourBlockId in that order and fails on the first
     * bad one with code 10002, so the caller gets one failure callback; a null activity with an
     * empty appKey reports only "Activity is null".
     */
    private boolean isParamsLegal(Activity activity, String appKey, String thirdBlockId, String ourBlockId){
        if(activity == null){
            callbackFailed(ourBlockId, 10002, "Activity is null");
            return false;
        }
        if(TextUtils.isEmpty(appKey)){
            callbackFailed(ourBlockId, 10002, "appKey is null");
            return false;
        }
        if(TextUtils.isEmpty(thirdBlockId)){
            callbackFailed(ourBlockId, 10002, "thirdBlockId is null");
            return false;
        }
        if (TextUtils.isEmpty(ourBlockId)) {
            LogUtil.w(TAG, "The param ourBlockId is empty.");
            callbackFailed(ourBlockId, 10002, "The param ourBlockId is error.");
            return false;
        }
        return true;
    }

    /**
     * Sets status 4 whether or not a listener is attached.
     */
    private void callbackFailed(String ourBlockId, int errorCode, String errorMsg){
        mStatusCode = 4;
        if (mSplashAdListener != null) {
            mSplashAdListener.onAdsFailure(ourBlockId, errorCode, errorMsg);
        }
    }

    private void reportEvent(String reportEvent) {
        // A price level of 2 gives the DSP id GDT2; level 0 or below gives GDT.
        String dspId = platformPriceLevel > 0 ? NAME + platformPriceLevel : NAME;
        ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(reportEvent).setDspId(dspId)
            .setDspVersion(VERSION).setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportSplash(builder);
    }

    /**
     * The ad goes into mAdContainer from setAdContainer. If no SplashAD exists, for example
     * because preload failed its checks, the caller gets a dismissal with code 2 rather than a
     * failure callback.
     */
    @Override
    public void show(final ViewGroup container, String thirdBlockId, final String ourBlockId) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mGDTSplashAD != null)
                {
                    mGDTSplashAD.fetchAndShowIn(mAdContainer);
                    reportEvent("14");
                } else {
                    Log.e(TAG, "Unknown error: The splash AD object is null.");
                    if(mSplashAdListener != null){
                        mSplashAdListener.onAdsDismissed(ourBlockId, 2);
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {}

    @Override
    public void onResume() {}

    @Override
    public void onDestroy() {}

    /**
     * Created with the instance and handed to each SplashAD built in preload; every callback
     * reports and forwards under mOurBlockId.
     */
    private SplashADListener adListener = new SplashADListener() {
        @Override
        public void onADPresent() {
            LogUtil.d(TAG, "onADPresent");
            reportEvent("04");
            reportEvent("05");
            // Reveals the skip view that setSkipView left INVISIBLE.
            if (mSkipView != null) {
                mSkipView.setVisibility(View.VISIBLE);
            }
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsPresent(mOurBlockId);
            }
        }

        @Override
        public void onADDismissed() {
            LogUtil.d(TAG, "onADDismissed");
            reportEvent("07");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsDismissed(mOurBlockId,
                    0);
            }
        }

        // Status becomes 4 through callbackFailed; the SDK's own error code goes only to the log,
        // while the caller gets 10001 with the SDK message.
        @Override
        public void onNoAD(AdError error) {
            LogUtil.d(TAG, "onNoAD: " + error.getErrorCode() + "   " + error.getErrorMsg());
            callbackFailed(mOurBlockId, 10001, "GDT, onNoAd errorMsg-->" + error.getErrorMsg());
        }

        @Override
        public void onADClicked() {
            LogUtil.d(TAG, "onADClicked");
            reportEvent("06");
            if (mSplashAdListener != null) {
                mSplashAdListener.onAdsClick(mOurBlockId);
            }
        }

        // Ticks come from the SDK itself here, so unlike the Baidu wrapper no local countdown is
        // kept.
        @Override
        public void onADTick(long l) {
            LogUtil.v(TAG, "onADTick: " + l);
            if (mSplashAdListener != null) {
                mSplashAdListener.onTick(l);
            }
        }

        // Only logged; it sends no report event and no caller callback.
        @Override
        public void onADExposure() {
            LogUtil.d(TAG, "GDT splash ad on exposure.");
        }
    };
}
