/*
 * Adapts the GDT RewardVideoAD to the BaseInsertPlatform interstitial contract. preload validates
 * its arguments and refuses to reload while a cached, unshown and unexpired ad exists; otherwise
 * it loads through a single RewardVideoAD bound to GDTListener. show accepts only status 2, moves
 * to the main thread, and checks hasShown and expiry again before calling showAD. GDTListener
 * relays cache, exposure, click, close and error events, and passes on a close only after show has
 * set mShowCallBackClose.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.core.LogMsgConstants;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

/**
 * Interstitial slot backed by the GDT RewardVideoAD. mStatusCode is 1 while loading, 2 once the
 * video is cached, 3 after exposure and 4 on a rejected or failed load. Events go through
 * reportInterstitial.
 */
public class GDTVideoInterstitial extends BaseInsertPlatform {
    private static final String TAG = "ValretixAds_" + GDTVideoInterstitial.class.getSimpleName();
    public static final String NAME = "GDT";
    public static final String VERSION = "4.110.980";
    /**
     * Margin in milliseconds that isExpired subtracts from the SDK expiry time.
     */
    private static final int DELTA = 1000;

    private int mStatusCode = 0;
    private String mOurBlockId = "";

    private InterstitialAdEventListener mWrapListener;
    private RewardVideoAD mRewardVideoAD;
    private boolean isPlay = false;
    /**
     * Bound to the main Looper; show uses it to post the SDK call when invoked from another
     * thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private GDTListener mGDTListener;
    /**
     * Set just before showAd and cleared in onADClose, so each show started through show passes on
     * at most one close.
     */
    private boolean mShowCallBackClose = false;//是否回调onAdClose

    @Override
    public void preload(Activity activity, String appKey, String blockId, String extra, String ourBlockId, InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "preload GDT : [appKey=" + appKey + ",blockId=" + blockId + "]");
        // mWrapListener is called without a null check in preload and GDTListener, so the listener
        // passed here must be non-null.
        mWrapListener = listener;
        //重置状态
        isPlay = false;
        //记录服务端blockId
        mOurBlockId = ourBlockId;
        // Arguments are checked in this order: activity, appKey, blockId. Each failure sets status
        // 4; a null activity reports INVALID_ARGUMENT, and an empty key or block id reports
        // CONFIG_ERROR.
        if (null == activity) {
            mStatusCode = 4;
            String message = LogMsgConstants.getParameterEmptyLogger("activity");
            mWrapListener.onAdFailed(mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, message);
            return;
        }

        if (TextUtils.isEmpty(appKey)) {
            mStatusCode = 4;
            String message = LogMsgConstants.getParameterEmptyLogger("appKey");
            mWrapListener.onAdFailed(mOurBlockId, ValretixAdsError.CONFIG_ERROR, message);
            return;
        }

        if (TextUtils.isEmpty(blockId)) {
            mStatusCode = 4;
            String message = LogMsgConstants.getParameterEmptyLogger("blockId");
            mWrapListener.onAdFailed(mOurBlockId, ValretixAdsError.CONFIG_ERROR, message);
            return;
        }

        //已经加载并且未过期并且未播放过
        boolean isAllReady = mRewardVideoAD != null && mStatusCode == 2
                && !mRewardVideoAD.hasShown() && !isExpired();
        if (isAllReady) {
            reportEvent("04");
            mWrapListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                    "all ready load AD , new action should be call show()");
            return;
        }

        reportEvent("03");

        mStatusCode = 1;

        try {
            // Created on the first load that passes validation and reused after that, so later
            // loads keep the first Activity, key and block id.
            if (mRewardVideoAD == null) {
                mGDTListener = new GDTListener();
                mRewardVideoAD = new RewardVideoAD(activity, appKey, blockId, mGDTListener);
            }
            mRewardVideoAD.loadAD();
        } catch (Throwable e) {
            mStatusCode = 4;
            mWrapListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "Unknown error: " + e);
        }
    }

    @Override
    public void show(Activity activity, String blockId, String ourBlockId) {
        isPlay = true;
        //ourBlockId 为 null 时使用空串
        mOurBlockId = ourBlockId == null ? "" : ourBlockId;
        // Only a cached ad (status 2) can be shown. Exposure sets status 3, so a second show
        // without a new preload is rejected here.
        if (mStatusCode == 2 && null != mRewardVideoAD) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                // 运行在主线程
                mShowCallBackClose = true;
                showAd();
            } else {
                //不在主线程上运行
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mShowCallBackClose = true;
                        showAd();
                    }
                });
            }
        } else {
            LogUtil.w(TAG, "call show() but not ready");
            if (mWrapListener != null) {
                mWrapListener.onAdFailed(ourBlockId, ValretixAdsError.SHOW_ERROR, "try to show ad but isn't ready");
            }
        }
    }

    /**
     * hasShown and expiry are checked again at run time, because a posted run can execute some
     * time after show. Either failure reports SHOW_ERROR and leaves the status at 2.
     */
    private void showAd() {
        if (mRewardVideoAD.hasShown()) {
            LogUtil.w(TAG, "once load but show again.");
            mWrapListener.onAdFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "once load but show again.");
            return;
        }
        if (isExpired()) {
            LogUtil.w(TAG, "Expired ad");
            mWrapListener.onAdFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "Expired ad.");
            return;
        }
        try {
            mRewardVideoAD.showAD();
            reportEvent("14");

        } catch (Throwable e) {
            LogUtil.w(TAG, "Unknown error: " + e);
            mWrapListener.onAdFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "Unknown error.");
        }
    }

    @Override
    public int getStatusCode(String blockId) {
        return mStatusCode;
    }

    @Override
    public boolean isSDKIncluded() {
        return true;
    }

    private String getPlatformName() {
        return NAME;
    }

    private class GDTListener implements RewardVideoADListener {

        private boolean isReward = false;

        @Override
        public void onADLoad() {

        }

        /**
         * Readiness is tied to onVideoCached rather than to the empty onADLoad, so status 2 means
         * the video is already cached.
         */
        @Override
        public void onVideoCached() {
            LogUtil.v(TAG, "onVideoCached");
            mStatusCode = 2;
            reportEvent("04");
            mWrapListener.onCacheReady(mOurBlockId);
        }

        @Override
        public void onADShow() {
            LogUtil.v(TAG, "onAdShow");
        }

        @Override
        public void onADExpose() {
            reportEvent("05");
            // Status 3 ends the ready state that both show and preload's reuse test check.
            mStatusCode = 3;
            mWrapListener.onAdShow(mOurBlockId, getPlatformName());
        }

        @Override
        public void onReward() {
            isReward = true;
        }

        @Override
        public void onADClick() {
            reportEvent("06");
            mWrapListener.onAdClick(mOurBlockId);
        }

        @Override
        public void onVideoComplete() {

        }

        @Override
        public void onADClose() {
            // A close that no show preceded is dropped. Passing a close on resets the flag, so a
            // repeated close callback is ignored.
            if (!mShowCallBackClose) {
                return;
            }
            reportEvent("07");
            mWrapListener.onAdClose(mOurBlockId);
            isReward = false;
            mShowCallBackClose = false;
        }

        @Override
        public void onError(AdError adError) {
            LogUtil.w(TAG, "ERROR->" + adError.getErrorCode() + " " + adError.getErrorMsg());
            mStatusCode = 4;
            mWrapListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, adError.getErrorMsg());
        }
    }


    /**
     * Returns false when no ad object exists. Otherwise it returns true from DELTA ms before
     * getExpireTimestamp, measured against SystemClock.elapsedRealtime. Example: with an expiry of
     * 60000 and elapsedRealtime at 59000, 59000 >= 59000, so the ad already counts as expired.
     */
    private boolean isExpired() {
        if (mRewardVideoAD == null) {
            LogUtil.w(TAG, "rewardVideo null");
            return false;
        }
        //若广告已过期，则需要重新拉取广告
        return SystemClock.elapsedRealtime() >= (mRewardVideoAD.getExpireTimestamp() - DELTA);
    }

    /**
     * 上报打点
     *
     * @param eventType 事件类型
     */
    private void reportEvent(String eventType) {
        //上报日志时 区别原功能与价格分层
        String dspId = platformPriceLevel <= 0 ? NAME : (NAME + platformPriceLevel);
        // dspId is "GDT" for a price level of 0 or below; otherwise the level is appended, so
        // level 4 gives "GDT4".
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(dspId)
                .setDspVersion(VERSION)
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportInterstitial(builder);
    }
}
