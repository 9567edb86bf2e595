/*
 * Adapts the Toutiao (bytedance openadsdk) rewarded-video SDK to BaseVideoPlatform. preload checks
 * its arguments and caches the application context and app name. On the UI thread it then gets a
 * TTAdManager from ToutiaoManagerHolder and requests one ad through an AdSlot. LoadListener stores
 * the returned TTRewardVideoAd and attaches interaction and download listeners; the cached
 * callback marks status 2 and tells the caller. show plays the stored ad.
 * RewardAdInteractionListener tracks reward verification in isReward and reports start, click and
 * close. MyAppDownloadListener shows one toast when a download begins. Every stage feeds
 * mStatusCode and reportEvent.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.LogMsgConstants;
import com.valretix.platform.thirdparty.ToutiaoManagerHolder;

/**
 * Toutiao Video
 */

public class ToutiaoVideo extends BaseVideoPlatform {
    private static final String TAG = "ValretixAds_ToutiaoVideo";
    private int mStatusCode = 0;
    /**
     * Starts empty, so reportEvent leaves out the block id until show supplies one.
     */
    private String mOurBlockId = "";
    public final static String NAME = "Toutiao";
    public static final String VERSION = "2.5.2.6";

    private TTAdManager mTTAdManager;
    private TTAdNative mTTAdNative;
    private VideoEventListener mVideoEventListener;
    private TTRewardVideoAd mTTRewardVideoAd;
    private Context appContext;
    /**
     * Set by onRewardVerify, cleared by onSkippedVideo and after each close, so every playback
     * starts unrewarded.
     */
    private boolean isReward = false;
    /**
     * Looked up from the package once, then reused by later preloads.
     */
    private String appName;

    /**
     * Volatile because download callbacks read and write it; each newly loaded ad resets it so
     * that ad can show its own toast.
     */
    private volatile boolean isDownloading = false;

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public void preload(final Activity activity, final String appkey, final String blockId, String appSecret, VideoEventListener videoEventListener) {
        LogUtil.i(TAG, "TouTiao preload : [appKey=" + appkey + ",blockId=" + blockId + ",level=" + platformPriceLevel + "]");

        mVideoEventListener = videoEventListener;

        if (TextUtils.isEmpty(blockId)) {
            mStatusCode = 4;
            String errorMsg = LogMsgConstants.getParameterEmptyLogger("blockId");
            LogUtil.w(TAG, errorMsg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, errorMsg);
            return;
        }
        if (TextUtils.isEmpty(appkey)) {
            mStatusCode = 4;
            String errorMsg = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.w(TAG, errorMsg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, errorMsg);
            return;
        }

        if (null == activity) {
            mStatusCode = 4;
            String errorMsg = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.w(TAG, errorMsg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, errorMsg);
            return;
        }

        mVideoEventListener = videoEventListener;
        // The application context is kept for the download toast, which can fire after this
        // activity's playback.
        appContext = activity.getApplicationContext();
        if (TextUtils.isEmpty(appName)) {
            appName = PackageUtil.getAppName(appContext);
        }
        // Status becomes 1 and "03" is reported before the UI-thread task runs, so a caller sees 1
        // while the manager lookup is pending.
        mStatusCode = 1;
        reportEvent("03");
        // runOnUiThread runs the task at once when already on the UI thread; otherwise it queues
        // it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTTAdManager = ToutiaoManagerHolder.getInstance(appkey, appName, activity.getApplicationContext());
                // A null manager from the holder is reported as an unavailable platform with
                // status 4; no load is attempted.
                if (mTTAdManager != null) {
                    try {
                        loadAd(activity, blockId);
                    } catch (Throwable e) {
                        LogUtil.e(TAG, "Unknown error for load ad: " + e);
                        mStatusCode = 4;
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.THIRD_PARTY_ERROR,"Unknown error for load ad: " + e);
                        }
                    }
                } else {
                    LogUtil.w(TAG, "TouTiao: Ad platform is not available.");
                    mStatusCode = 4;
                    if(mVideoEventListener != null){
                        mVideoEventListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.THIRD_PARTY_ERROR,"Ad platform is not available.");
                    }
                }
            }
        });
    }


    private void reportEvent(String type) {
        // A positive price level is appended to the name, so level 3 gives "Toutiao3" and level 0
        // gives "Toutiao".
        String dspid = (platformPriceLevel > 0) ? NAME + platformPriceLevel : NAME;
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(type)
                .setDspId(dspid)
                .setDspVersion(VERSION);
        if (!TextUtils.isEmpty(mOurBlockId)) {
            builder.setBlockId(mOurBlockId);
        }
        ReportHelper.getInstance().reportVideo(builder);
    }

    /**
     * Asks for a single ad with deep-link support and a 1080x1920 accepted image size; results
     * arrive at a new LoadListener.
     */
    private void loadAd(Activity activity, String blockId) {
        // 创建TTAdNative对象,createAdNative(Context context) banner广告context需要传入Activity对象
        AdSlot.Builder builder = new AdSlot.Builder()
                .setCodeId(blockId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .setAdCount(1)
                .setUserID("user123");// 主要用于标注激励视频广告中的用户，方便开发者排除刷子
        // A fresh TTAdNative is made from the activity for each load and kept in mTTAdNative.
        mTTAdNative = mTTAdManager.createAdNative(activity);
        mTTAdNative.loadRewardVideoAd(builder.build(), new LoadListener());
    }

    @Override
    public void show(final Activity activity, String blockId, String ourBlockId) {
        LogUtil.i(TAG, "ToutiaoVideo show-->" + ourBlockId);
        mOurBlockId = ourBlockId;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mTTRewardVideoAd) {
                    mTTRewardVideoAd.showRewardVideoAd(activity);
                    // "14" is reported after showRewardVideoAd returns.
                    reportEvent("14");
                } else {
                    LogUtil.e(TAG,"Return ready status, but TTRewardVideoAd is null.");
                    mStatusCode = 4;
                    if (mVideoEventListener != null) {
                        mVideoEventListener.onPlayFailed(mOurBlockId);
                        mVideoEventListener.onUnlockPlatform(2);
                    }
                }
            }
        });
    }

    @Override
    public String[] requiredPermission() {
        return new String[0];
    }

    /**
     * Moves status 1 or 2 to 3 and leaves 0, 3 and 4 as they are.
     */
    private void statusTerminalCheck() {
        if (mStatusCode == 2 || mStatusCode == 1) {
            mStatusCode = 3;
        }
    }

    @Override
    public boolean isSDKIncluded() {
        return ToutiaoManagerHolder.isSDKIncluded();
    }


    private class LoadListener implements TTAdNative.RewardVideoAdListener {

        @Override
        public void onRewardVideoCached() {
            LogUtil.d(TAG, "onRewardVideoCached");
            reportEvent("04");
            mStatusCode = 2;
            if (null != mVideoEventListener) {
                mVideoEventListener.onAdLoaded(mOurBlockId);
            }
        }


        @Override
        public void onError(int i, String s) {
            // This one code also writes to the Android log under a separate tag; every error then
            // goes through the same failure path.
            if (i == 40018) {
                Log.e("tag_valretix", "The package names do not match." + s);
            }
            LogUtil.w(TAG, "onError:" + i + s);
            mStatusCode = 4;
            if (null != mVideoEventListener) {
                // Code and message are joined, so code 5 with "x" becomes "code:5   message:x".
                mVideoEventListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "code:" + i + "   message:" + s);
            }
        }


        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
            LogUtil.d(TAG, "onRewardVideoAdLoad，not download finished.");

            if (null != ad) {
                isDownloading = false;
                mTTRewardVideoAd = ad;
                // 设置是否开启激励视频再下载完成后是否显示可点击下载的提示条，默认为不显示。
                mTTRewardVideoAd.setShowDownLoadBar(true);
                // 设置广告互动监听回调
                mTTRewardVideoAd.setRewardAdInteractionListener(new RewardAdInteractionListener());
                mTTRewardVideoAd.setDownloadListener(new MyAppDownloadListener());
            }

        }
    }


    /**
     * Status 3 is set when the ad shows, so a finished ad is already terminal before it closes.
     */
    private class RewardAdInteractionListener implements TTRewardVideoAd.RewardAdInteractionListener {

        @Override
        public void onAdShow() {
            LogUtil.i(TAG, "onAdShow");
            mStatusCode = 3;
            reportEvent("05");
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoStarted(mOurBlockId,NAME);
                // The platform is unlocked with 1 as soon as playback starts, not at close.
                mVideoEventListener.onUnlockPlatform(1);
            }
        }


        @Override
        public void onAdClose() {
            LogUtil.i(TAG, "onAdClose");
            if(isReward) {
                reportEvent("08");
            }
            reportEvent("07");
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoFinished(mOurBlockId, isReward);
            }
            isReward = false;
        }


        @Override
        public void onVideoError() {
            mStatusCode = 4;
            if (mVideoEventListener != null) {
                mVideoEventListener.onPlayFailed(mOurBlockId);
                mVideoEventListener.onUnlockPlatform(2);
            }
        }


        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
            isReward = rewardVerify;
            LogUtil.i(TAG, "onRewardVerify:" + rewardVerify + "   " + rewardAmount
                    + "  " + rewardName);
            // rewardVerify 是否有效
            // rewardAmount 奖励数量
            // rewardName 奖励名称
        }

        @Override
        public void onSkippedVideo() {
            isReward = false;
        }

        @Override
        public void onAdVideoBarClick() {
            reportEvent("06");
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoClicked(mOurBlockId);
            }
        }


        @Override
        public void onVideoComplete() {
            LogUtil.i(TAG, "onVideoComplete");
        }
    }


    private class MyAppDownloadListener implements TTAppDownloadListener {


        @Override
        public void onIdle() {
            LogUtil.v(TAG, "onIdle");
        }


        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            LogUtil.v(TAG, "onDownloadActive: " + totalBytes + ", " + currBytes + ", " + fileName + ", " + appName);
            // The first active callback with bytes received flips the flag and shows one toast. A
            // call with currBytes 0 does nothing, and later calls with 512 bytes are skipped once
            // the flag is set.
            if (isDownloading == false) {
                if (currBytes > 0) {
                    isDownloading = true;
                    Toast.makeText(appContext, "开始下载" + appName, Toast.LENGTH_SHORT).show();
                }
            }
        }


        /**
         * This and the remaining download callbacks only log and change no state.
         */
        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            LogUtil.v(TAG, "onDownloadPaused: " + totalBytes + ", " + currBytes + ", " + fileName + ", " + appName);
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            LogUtil.v(TAG, "onDownloadFailed：" + totalBytes + ", " + currBytes + ", " + fileName + ", " + appName);
        }


        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            LogUtil.v(TAG, "onDownloadFinished: " + totalBytes + ", " + fileName + ", " + appName);
        }


        @Override
        public void onInstalled(String fileName, String appName) {
            LogUtil.v(TAG, "onInstalled: " + fileName + ", " + appName);
        }
    }
}
