/*
 * Adapts the GDT reward-video SDK to the shared video-platform contract. preload wraps the
 * caller's listener in WrapListener, checks its arguments, and either reuses a cached ad that is
 * still valid or starts a new load. GDTListener turns SDK callbacks into status codes, report
 * events and wrapper calls. show requires status 2 and a created ad; then, on the main thread, it
 * refuses ads that were already shown or are near expiry. The isPlay flag, set false by preload
 * and true by show, decides whether an SDK error counts as a load or a play failure.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.LogMsgConstants;
import com.valretix.platform.thirdparty.GDTAdHolder;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

/**
 * 广点通基础广告
 **/
public class GDTVideo extends BaseVideoPlatform {

    private static final String TAG = "ValretixAds_" + GDTVideo.class.getSimpleName();

    /**
     * Codes are 1 while loading, 2 once the video is cached, 3 after exposure and 4 on every
     * failure, which WrapListener also sets. show only goes ahead at 2.
     */
    private int mStatusCode = 0;
    private RewardVideoAD mRewardVideoAD;
    private String mOurBlockId = "";
    private WrapListener mWrapListener;
    private boolean isPlay = false;
    /**
     * Safety margin in milliseconds that isExpired subtracts from the SDK expiry time.
     */
    private static final int DELTA = 1000;//少一秒
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private GDTListener mGDTListener;

    @Override
    public String getPlatformName() {
        return "GDT";
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public void preload(Activity activity, String appId, String placementId, String extras, VideoEventListener eventListener) {
        LogUtil.i(TAG, "preload GDT : [appKey=" + appId + ",blockId=" + placementId + "]");
        // A new wrapper on each preload means GDTListener callbacks reach the most recent caller's
        // listener.
        mWrapListener = new WrapListener(eventListener);
        isPlay = false;
        if (null == activity) {
            final String message = LogMsgConstants.getParameterEmptyLogger("activity");
            mStatusCode = 4;
            mWrapListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, message);
            return;
        }
        if (TextUtils.isEmpty(appId)) {
            final String message = LogMsgConstants.getParameterEmptyLogger("appKey");
            mStatusCode = 4;
            mWrapListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.CONFIG_ERROR, message);
            return;
        } else if (TextUtils.isEmpty(placementId)) {
            final String message = LogMsgConstants.getParameterEmptyLogger("blockId");
            mStatusCode = 4;
            mWrapListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.CONFIG_ERROR, message);
            return;
        }
        // A cached ad that loaded, was never shown and is not near expiry is reused. Both the
        // load-start and loaded events are reported, and onAdLoaded fires without contacting the
        // SDK.
        if (mRewardVideoAD != null && mStatusCode == 2 && !mRewardVideoAD.hasShown() && !isExpired()) {
            reportEvent("03");
            reportEvent("04");
            mWrapListener.onAdLoaded(mOurBlockId);
            return;
        }
        mStatusCode = 1;
        reportEvent("03");
        try {
            // The RewardVideoAD is built once, with the first call's app id and placement. Later
            // loads reuse it even if these arguments change.
            if (mRewardVideoAD == null) {
                mGDTListener = new GDTListener();
                mRewardVideoAD = new RewardVideoAD(activity, appId, placementId, mGDTListener);
            }
            mRewardVideoAD.loadAD();
        } catch (Throwable throwable) {
            mStatusCode = 4;
            mWrapListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                    "Unknown error: " + throwable);
        }
    }

    /**
     * An ad counts as expired from DELTA before its expiry time. With an expiry of 60000 and
     * elapsedRealtime at 59000, 59000 >= 59000 gives true. With no ad it returns false.
     */
    private boolean isExpired() {
        if (mRewardVideoAD == null) {
            LogUtil.w(TAG, "rewardVideo null");
            return false;
        }
        return SystemClock.elapsedRealtime() >= mRewardVideoAD.getExpireTimestamp() - DELTA;
    }

    @Override
    public void show(final Activity activity, String s, String orderId) {
        isPlay = true;
        // A null order id becomes an empty string, so later reports and callbacks do not carry
        // null.
        mOurBlockId = orderId == null ? "" : orderId;
        if (mStatusCode == 2 && mRewardVideoAD != null) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                showAd();
            } else {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAd();
                    }
                });
            }
        } else {
            LogUtil.w(TAG, "call show() but not ready");
            // show may run before any preload has created the wrapper. A wrapper around null keeps
            // the failure path working, and it still sets status 4.
            if (mWrapListener == null) {
                mWrapListener = new WrapListener(null);
            }
            mWrapListener.onPlayFailed(orderId);
            mWrapListener.onUnlockPlatform(2);
        }
    }

    /**
     * Runs on the main thread. An ad shown once already, or inside the expiry margin, is refused
     * as a play failure with unlock code 2 instead of being passed to the SDK.
     */
    private void showAd() {
        if (mRewardVideoAD.hasShown()) {
            LogUtil.w(TAG, "once load but show again.");
            mWrapListener.onPlayFailed(mOurBlockId);
            mWrapListener.onUnlockPlatform(2);
        } else if (isExpired()) {
            LogUtil.w(TAG, "Expired ad");
            mWrapListener.onPlayFailed(mOurBlockId);
            mWrapListener.onUnlockPlatform(2);
        } else {
            try {
                mRewardVideoAD.showAD();
                reportEvent("14");
            } catch (Throwable throwable) {
                LogUtil.w(TAG, "Unknown error: " + throwable);
                mWrapListener.onPlayFailed(mOurBlockId);
                mWrapListener.onUnlockPlatform(2);
            }
        }
    }

    @Override
    public String[] requiredPermission() {
        return new String[]{};
    }

    private void reportEvent(String eventType) {
        String dspId;
        if (platformPriceLevel <= 0) {
            dspId = "GDT";
        } else {
            dspId = "GDT" + platformPriceLevel;
        }
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)//事件类型
                .setDspId(dspId) //三方渠道
                .setDspVersion("4.110.980") //三方sdk版本号
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportVideo(builder);
    }

    @Override
    public boolean isSDKIncluded() {
        return GDTAdHolder.isSDKIncluded(ClientProperties.sApplicationContext);
    }

    private class GDTListener implements RewardVideoADListener {
        private boolean isReward = false;

        /**
         * Nothing happens on this callback; the ad counts as loaded only once onVideoCached fires
         * and sets status 2.
         */
        @Override
        public void onADLoad() {
        }

        @Override
        public void onVideoCached() {
            LogUtil.v(TAG, "onVideoCached");
            mStatusCode = 2;
            reportEvent("04");
            mWrapListener.onAdLoaded(mOurBlockId);
        }

        @Override
        public void onADShow() {
            LogUtil.v(TAG, "onAdShow");
        }

        /**
         * Exposure is treated as the start of playback: status becomes 3 and the platform is
         * unlocked with code 1 here, not on close.
         */
        @Override
        public void onADExpose() {
            reportEvent("05");
            mStatusCode = 3;
            mWrapListener.onVideoStarted(mOurBlockId, getPlatformName());
            mWrapListener.onUnlockPlatform(1);
        }

        /**
         * Only marks the reward; onADClose passes it on to the caller.
         */
        @Override
        public void onReward() {
            reportEvent("08");
            isReward = true;
        }

        @Override
        public void onADClick() {
            reportEvent("06");
            mWrapListener.onVideoClicked(mOurBlockId);
        }

        @Override
        public void onVideoComplete() {
        }

        @Override
        public void onADClose() {
            reportEvent("07");
            mWrapListener.onVideoFinished(mOurBlockId, isReward);
            // Reset so that the next show through this listener starts without a reward.
            isReward = false;
        }

        @Override
        public void onError(AdError adError) {
            // isPlay is false after preload and true after show. An error before the first show
            // therefore counts as a load failure, and one after it as a play failure with unlock
            // code 2.
            if (isPlay) {
                LogUtil.w(TAG, "SHOW ERROR->" + adError.getErrorCode() + " " + adError.getErrorMsg());
                mWrapListener.onPlayFailed(mOurBlockId);
                mWrapListener.onUnlockPlatform(2);
            } else {
                LogUtil.w(TAG, "ERROR->" + adError.getErrorCode() + " " + adError.getErrorMsg());
                mWrapListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, adError.getErrorMsg());
            }
        }

    }


    /**
     * Forwards every event to the caller's listener when there is one and logs each. Load and play
     * failures also set mStatusCode to 4, so show refuses the ad until a new load succeeds.
     */
    private class WrapListener implements VideoEventListener {

        private VideoEventListener listener;

        private WrapListener(VideoEventListener listener) {
            this.listener = listener;
        }

        @Override
        public void onAdLoadFailed(String blockId, ValretixAdsError error, String errMsg) {
            LogUtil.w(TAG, "onAdLoadFailed->" + error + " " + errMsg);
            mStatusCode = 4;
            if (listener != null) {
                listener.onAdLoadFailed(blockId, error, errMsg);
            }
        }

        @Override
        public void onAdLoaded(String blockId) {
            LogUtil.i(TAG, "onAdLoaded");
            if (listener != null) {
                listener.onAdLoaded(blockId);
            }
        }

        @Override
        public void onVideoStarted(String blockId, String platformName) {
            LogUtil.i(TAG, "onVideoStarted->" + platformName);
            if (listener != null) {
                listener.onVideoStarted(blockId, platformName);
            }
        }

        @Override
        public void onVideoClicked(String blockId) {
            LogUtil.i(TAG, "onVideoClicked->" + blockId);
            if (listener != null) {
                listener.onVideoClicked(blockId);
            }
        }

        @Override
        public void onVideoFinished(String blockId, boolean canReward) {
            LogUtil.i(TAG, "onVideoFinished,reward:" + canReward);
            if (listener != null) {
                listener.onVideoFinished(blockId, canReward);
            }
        }

        @Override
        public void onPlayFailed(String paramString) {
            LogUtil.w(TAG, "onPlayFailed->" + paramString);
            mStatusCode = 4;
            if (listener != null) {
                listener.onPlayFailed(paramString);
            }
        }

        @Override
        public void onUnlockPlatform(int paramInt) {
            if (listener != null) {
                listener.onUnlockPlatform(paramInt);
            }
        }
    }
}
