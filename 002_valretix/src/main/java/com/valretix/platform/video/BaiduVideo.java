/*
 * Adapts the Baidu reward-video SDK to the shared video-platform contract. preload checks its
 * arguments, reports a load event and moves to the main thread. There it initialises the SDK
 * controller and builds or reuses one RewardVideoAd. The inner RewardVideoListener turns SDK
 * callbacks into status codes, report events and VideoEventListener calls. show records the block
 * id and also runs on the main thread, so it is meant to follow a successful preload. mStatusCode
 * and mOurBlockId are shared by both paths and by the listener.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.mobads.rewardvideo.RewardVideoAd;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.listener.LenovoVideoListener;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.IUIDisplay;
import com.valretix.platform.core.LogMsgConstants;
import com.valretix.platform.thirdparty.BaiDuSDKController;

/**
 * Baidu video platform
 */
public class BaiduVideo extends BaseVideoPlatform implements IUIDisplay {

    private static final String TAG = "ValretixAds_" + BaiduVideo.class.getSimpleName();

    private RewardVideoAd mRewardVideoAd;
    private VideoEventListener mEventListener;
    /**
     * Set only by show(), so events reported and callbacks fired during preload carry null before
     * the first show, or the previous show's id after it.
     */
    private String mOurBlockId;
    /**
     * Codes written here are 1 when a load starts, 2 once the video has downloaded, 3 after the ad
     * closes and 4 on every failure path; it stays 0 until the first preload.
     */
    private int mStatusCode = 0;
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private RewardVideoListener mRewardVideoListener;

    @Override
    public String getPlatformName() {
        return "Baidu";
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public void preload(final Activity activity, final String appKey, final String thirdPartyBlockId, final String extras, VideoEventListener eventListener) {
        LogUtil.i(TAG, "preload Baidu [appKey=" + appKey + ",blockId=" + thirdPartyBlockId + "]");
        // The listener is stored before the argument checks so that each failure below can still
        // be reported to the caller.
        mEventListener = eventListener;
        if (null == activity) {
            final String message = LogMsgConstants.getParameterEmptyLogger("activity");
            mStatusCode = 4;
            callbackLoadFailed(mEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT,
                    message);
            return;

        }
        if (TextUtils.isEmpty(appKey)) {
            final String message = LogMsgConstants.getParameterEmptyLogger("appKey");
            mStatusCode = 4;
            callbackLoadFailed(mEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR,
                    message);
            return;
        }
        if (TextUtils.isEmpty(thirdPartyBlockId)) {
            final String message = LogMsgConstants.getParameterEmptyLogger("blockId");
            mStatusCode = 4;
            callbackLoadFailed(mEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT,
                    message);
            return;
        }
        mStatusCode = 1;
        reportEvent("03");
        // The SDK is driven from the main thread; when called from another thread the load is
        // posted to the main looper instead of run inline.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            loadAd(activity, appKey);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadAd(activity, appKey);
                }
            });
        }
    }

    /**
     * Initialises the shared Baidu controller with the app key on every call, then builds the ad
     * once and reuses it for later loads. The placement comes from thirdPartyBlockId, which init
     * stores, not from preload's argument. Any throwable from the SDK becomes status 4 and a load
     * failure with INTERNAL_ERROR.
     */
    private void loadAd(Activity activity, String appKey) {
        BaiDuSDKController.getInstance().init(activity, appKey);
        try {
            if (mRewardVideoAd == null) {
                mRewardVideoListener = new RewardVideoListener();
                mRewardVideoAd = new RewardVideoAd(activity, thirdPartyBlockId, mRewardVideoListener, true);
            }
            // 加载激励广告
            mRewardVideoAd.load();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            mStatusCode = 4;
            callbackLoadFailed(mEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                    "Unknown error: " + throwable);
        }
    }

    @Override
    public void show(final Activity activity, String extras, String blockId) {
        LogUtil.i(TAG, "show : " + blockId);
        mOurBlockId = blockId;
        // A null activity fails at once: the listener gets onPlayFailed and onUnlockPlatform(2),
        // and nothing is posted.
        if (activity == null) {
            LogUtil.w(TAG, "activity is null");
            mStatusCode = 4;
            callbackPlayFailed(mEventListener, mOurBlockId, ValretixAdsError.SHOW_ERROR, "activity is null");
            if (mEventListener != null) {
                mEventListener.onUnlockPlatform(2);
            }
            return;
        }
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

    }

    /**
     * Tells a LenovoVideoListener that playback is about to start, then asks the SDK to show. If
     * show runs before any preload, the null ad throws inside the try. That ends as a play failure
     * with status 4 and unlock code 2.
     */
    private void showAd() {
        try {
            if (mEventListener instanceof LenovoVideoListener) {
                ((LenovoVideoListener) mEventListener).onLenovoVideoStart(mOurBlockId);
            }
            mRewardVideoAd.show();
            reportEvent("14");
        } catch (Exception e) {
            LogUtil.w(TAG, "Show error: " + e);
            mStatusCode = 4;
            callbackPlayFailed(mEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                    "e.getCause().getMessage()");
            if (mEventListener != null) {
                mEventListener.onUnlockPlatform(2);
            }
        }
    }

    /**
     * Builds the report tag from the platform name and appends platformPriceLevel only when it is
     * positive. Level 0 or -1 gives "Baidu", and level 3 gives "Baidu3".
     */
    private void reportEvent(String eventType) {
        String dspId;
        if (platformPriceLevel <= 0) {
            dspId = "Baidu";
        } else {
            dspId = "Baidu" + platformPriceLevel;
        }
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)//事件类型
                .setDspId(dspId) //三方渠道
                .setDspVersion("5.8.1") //三方sdk版本号
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportVideo(builder);
    }

    @Override
    public String[] requiredPermission() {
        return new String[]{};
    }

    @Override
    public void onResume() {
        if (mRewardVideoAd != null) {
            mRewardVideoAd.resume();
        }

    }

    @Override
    public void onPause() {
        if (mRewardVideoAd != null) {
            mRewardVideoAd.pause();
        }

    }

    @Override
    public boolean isSDKIncluded() {
        return BaiDuSDKController.isSDKIncluded(ClientProperties.sApplicationContext);
    }


    /**
     * Receives the Baidu SDK callbacks. Each one updates mStatusCode or reports an event, then
     * forwards to mEventListener, which may be null and is checked first.
     */
    private class RewardVideoListener implements RewardVideoAd.RewardVideoAdListener {

        private boolean canReward = false;

        @Override
        public void onVideoDownloadSuccess() {
            LogUtil.i(TAG, "onVideoDownloadSuccess");
            mStatusCode = 2;
            reportEvent("04");
            if (mEventListener != null) {
                mEventListener.onAdLoaded(mOurBlockId);
            }
        }

        @Override
        public void onVideoDownloadFailed() {
            LogUtil.w(TAG, "onVideoDownloadFailed");
            mStatusCode = 4;
            callbackLoadFailed(mEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                    "onVideoDownloadFailed");
        }

        @Override
        public void playCompletion() {
        }

        @Override
        public void onAdShow() {
            LogUtil.i(TAG, "onAdShow()");
            reportEvent("05");
            if (mEventListener != null) {
                mEventListener.onVideoStarted(mOurBlockId, getPlatformName());
            }
        }

        @Override
        public void onAdClick() {
            LogUtil.i(TAG, "onAdClick");
            reportEvent("06");
            if (mEventListener != null) {
                mEventListener.onVideoClicked(mOurBlockId);
            }
        }

        @Override
        public void onAdClose(float percent) {
            LogUtil.i(TAG, "onAdClose");
            mStatusCode = 3;
            // A reward is granted only when the SDK reports the whole video watched. Percent 1.0
            // gives true and also reports the reward event; 0.99 gives false and reports only the
            // close event. Closing always unlocks with code 1.
            canReward = percent == 1.0F;
            if (canReward) {
                reportEvent("08");
            }
            reportEvent("07");
            if (mEventListener != null) {
                mEventListener.onVideoFinished(mOurBlockId, canReward);
                mEventListener.onUnlockPlatform(1);
            }
        }

        @Override
        public void onAdFailed(String reason) {
            LogUtil.w(TAG, "onAdFailed : " + reason);
            mStatusCode = 4;
            // Any SDK failure reported through this callback is passed on as a load failure with
            // INTERNAL_ERROR, whether or not show has already been called.
            callbackLoadFailed(mEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, reason);
        }
    }

}
