/*
 * Wraps the GDT UnifiedInterstitialAD as a BaseInsertPlatform interstitial slot. preload validates
 * its arguments, reports the load-start event and starts a load. The SDK then drives
 * MUnifiedInterstitialADListener, which advances mStatusCode and passes cache, show, click, close
 * and failure events to the caller's InterstitialAdEventListener. show moves to the main thread
 * before calling the SDK. Reports and callbacks are keyed by mOurBlockId, which both preload and
 * show overwrite, so the latest call sets the block id that later SDK callbacks use.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;
import android.os.Looper;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.thirdparty.GDTAdHolder;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

public class GDT2Interstitial extends BaseInsertPlatform {
    private static final String TAG = "ValretixAds_" + GDT2Interstitial.class.getSimpleName();
    private static final String NAME = "GDT";
    private static final String VERSION = "4.110.980";

    /**
     * Slot state read by getStatusCode: 0 before any load, 1 while loading, 2 after onADReceive, 3
     * after onADOpened, and 4 after a failed load or show.
     */
    private int mStatusCode = 0;
    private String mAppkey = "";
    private String mBlockId = "";
    private String mOurBlockId = "";
    private UnifiedInterstitialAD mUnifiedIntersititialAD;
    private MUnifiedInterstitialADListener mUnifiedInterstitialADListener;
    private InterstitialAdEventListener mListener;

    @Override
    public void preload(final Activity activity, String appkey, String blockId, String extra, String ourBlockId, InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "preload GDT_New(2.0) : [appKey=" + appkey + ",blockId=" + blockId + ",ourBlockId=" + ourBlockId + "]");
        mListener = listener;
        mOurBlockId = ourBlockId;
        // The checks short-circuit, so the first one that returns true skips the rest. preload
        // then returns before the key or block id is stored and before anything is reported.
        boolean needReturn = checkStringEmpty(mListener, mOurBlockId, 2, mOurBlockId)
                || checkStringEmpty(mListener, mOurBlockId, 1, appkey)
                || checkStringEmpty(mListener, mOurBlockId, 3, blockId)
                || isActivityNull(mListener, mOurBlockId, activity);
        if (needReturn) {
            return;
        }
        mAppkey = appkey;
        mBlockId = blockId;
        reportEvent("03");
        mStatusCode = 1;
        // The SDK object is built once per instance. Later preloads call loadAD on the same
        // object, so it keeps the Activity, key and block id from the first preload that passed
        // validation.
        if (null == mUnifiedIntersititialAD) {
            mUnifiedInterstitialADListener = new MUnifiedInterstitialADListener();
            mUnifiedIntersititialAD = new UnifiedInterstitialAD(activity, mAppkey,
                    mBlockId, mUnifiedInterstitialADListener);
        }
        mUnifiedIntersititialAD.loadAD();
    }

    @Override
    public void show(final Activity activity, String blockId, String ourBlockId) {
        LogUtil.i(TAG, "GDT show: " + blockId + " " + ourBlockId);
        checkStringEmpty(mListener, mOurBlockId, 2, ourBlockId);
        mOurBlockId = ourBlockId;

        //检测是不是在主线程上
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showAd(activity);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAd(activity);
                }
            });
        }
    }

    /**
     * Throwable is caught so that an SDK failure during show becomes an onAdFailed with SHOW_ERROR
     * and status 4 instead of propagating on the UI thread. The "14" event is reported only when
     * show() returns normally.
     */
    private void showAd(final Activity activity) {
        try {
            if (mUnifiedIntersititialAD != null) {
                mUnifiedIntersititialAD.show();
                reportEvent("14");
            } else {
                mStatusCode = 4;
                if (null != mListener) {
                    mListener.onAdFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "GDT interstitial object is null.");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            mStatusCode = 4;
            if (null != mListener) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "Unknown error: " + e.getMessage());
            }
        }
    }

    /**
     * 上报打点
     *
     * @param eventType 事件类型
     */
    private void reportEvent(String eventType) {
        //上报日志时 区别原功能与价格分层
        String dspId = platformPriceLevel <= 0 ? NAME : (NAME + platformPriceLevel);
        // dspId is "GDT" when platformPriceLevel is 0 or below; otherwise the level is appended,
        // so level 2 gives "GDT2".
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(dspId)
                .setDspVersion(VERSION)
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportInterstitial(builder);
    }

    /**
     * blockId is ignored, because one instance holds a single slot state.
     */
    @Override
    public int getStatusCode(String blockId) {
        return mStatusCode;
    }

    @Override
    public boolean isSDKIncluded() {
        return GDTAdHolder.isSDKIncluded(ClientProperties.sApplicationContext);
    }


    /**
     * The callbacks read the outer instance's current fields, so a callback that arrives after a
     * later preload or show uses the newer listener and block id.
     */
    class MUnifiedInterstitialADListener implements UnifiedInterstitialADListener {
        @Override
        public void onADReceive() {
            // Status 2 is set before onCacheReady, so a caller that queries getStatusCode from
            // inside that callback already sees the ready state.
            mStatusCode = 2;
            reportEvent("04");
            if (null != mListener) {
                mListener.onCacheReady(mOurBlockId);
            }
        }

        @Override
        public void onVideoCached() {

        }

        @Override
        public void onNoAD(AdError adError) {
            LogUtil.e(TAG, "GDT errorcode： " + adError.getErrorCode() + "   " + adError.getErrorMsg());
            mStatusCode = 4;
            if (null != mListener) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "code:" + adError.getErrorCode() + "   message:" + adError.getErrorMsg());
            }
        }

        @Override
        public void onADOpened() {
            mStatusCode = 3;
            if (null != mListener) {
                mListener.onAdShow(mOurBlockId, NAME);
            }
        }

        @Override
        public void onADExposure() {
            reportEvent("05");
        }

        @Override
        public void onADClicked() {
            reportEvent("06");
            if (null != mListener) {
                mListener.onAdClick(mOurBlockId);
            }
        }

        @Override
        public void onADLeftApplication() {

        }

        @Override
        public void onADClosed() {
            reportEvent("07");
            if (null != mListener) {
                mListener.onAdClose(mOurBlockId);
            }
        }
    }
}
