/*
 * Adapts the SigMob rewarded-video SDK to the BaseVideoPlatform contract. preload checks its
 * arguments, saves the placement id, reports an event and posts realLoadAd to the main looper. The
 * SDK's shared rewarded-video instance then calls the inner VideoAdListener, which updates
 * mStatusCode and forwards results to the VideoEventListener. show must come after preload, since
 * it relies on mBlockId and adRequest set there. show also stores mOurBlockId, which later
 * playback callbacks report. Status moves 1 (loading) to 2 (loaded) to 3 (closed); 4 is written by
 * the empty-parameter checks and by SDK load and play errors.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.text.TextUtils;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.LogMsgConstants;
import com.valretix.platform.thirdparty.SigMobController;
import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAdRequest;
import com.sigmob.windad.rewardedVideo.WindRewardInfo;
import com.sigmob.windad.rewardedVideo.WindRewardedVideoAd;
import com.sigmob.windad.rewardedVideo.WindRewardedVideoAdListener;

/**
 *SigMob第三方广告平台Video广告类
 */

public class SigMobVideo extends BaseVideoPlatform {

    private  static final String TAG = "ValretixAds_SigMobVideo";
    /**
     * Read by callers through getStatusCode; written by preload, show and every status-changing
     * listener callback, on whatever thread runs them.
     */
    private int mStatusCode = 0;
    /**
     * Stays null until show stores it, so failures reported from preload carry whatever value an
     * earlier show left here.
     */
    private String mOurBlockId;
    /**
     * Set only after preload's checks pass; show asks the SDK whether this placement is ready.
     */
    private String mBlockId;
    private WindAdRequest adRequest; //播放广告请求参数
    private VideoEventListener mVideoEventListener;
    /**
     * Bound to the main looper, so SDK loading and showing run on the UI thread whatever thread
     * the caller is on.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public String getPlatformName() {
        return "Sigmob";
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Every report is tagged with the platform name, a fixed SDK version string and the current
     * mOurBlockId.
     */
    private void reportEvent(String type) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(type)
                .setDspId(getPlatformName())
                .setDspVersion("2.13.1")
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportVideo(builder);
    }

    /**
     * Checks run in order: blockId, appKey, appId, then activity. The first empty one fails
     * through callbackLoadFailed and returns before any SDK work; activity uses INVALID_ARGUMENT,
     * the others CONFIG_ERROR.
     */
    @Override
    public void preload(final Activity activity, final String appKey, final String blockId, final String appId, VideoEventListener videoEventListener) {
        LogUtil.i(TAG, "SigMob preload : [appKey=" + appKey + ", blockId=" + blockId + ", appSecret(AppId)=" + appId + "]");
        mVideoEventListener = videoEventListener;
        if (TextUtils.isEmpty(blockId)) {
            mStatusCode = 4;
            String errorMsg = LogMsgConstants.getParameterEmptyLogger("blockId");
            LogUtil.w(TAG, errorMsg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, errorMsg);
            return;
        }

        if (TextUtils.isEmpty(appKey)) {
            mStatusCode = 4;
            String errorMsg = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.w(TAG, errorMsg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, errorMsg);
            return;
        }

        if (TextUtils.isEmpty(appId)) {
            mStatusCode = 4;
            String errorMsg = LogMsgConstants.getParameterEmptyLogger("appSecret");
            LogUtil.w(TAG, errorMsg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, errorMsg);
            return;
        }

        if (null == activity) {
            String errorMsg = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.w(TAG, errorMsg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, errorMsg);
            return;
        }

        mBlockId = blockId;
        // Status becomes 1 and "03" is reported before the load is queued, so the status already
        // reads 1 while the post waits.
        mStatusCode = 1;
        reportEvent("03");
        // The catch only covers failure to post; an exception inside realLoadAd is thrown later on
        // the main thread, outside this block.
        try{
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    realLoadAd(activity,appId,appKey,blockId);
                }
            });
        }  catch (Throwable e) {
            e.printStackTrace();
            mStatusCode = 4;
            if (mVideoEventListener != null) {
                mVideoEventListener.onAdLoadFailed("",ValretixAdsError.THIRD_PARTY_ERROR,"Unknown error: " + e.getMessage());
            }
        }
    }
    /**
     * The controller is initialised with the application, and a new VideoAdListener is installed
     * before loadAd, so callbacks from this load update this object's fields.
     */
    @MainThread
    private void realLoadAd(Activity activity, String appId, String appKey, String blockId) {
        SigMobController.getInstance().init(activity.getApplication(), appId, appKey);
        WindRewardedVideoAd.sharedInstance().setWindRewardedVideoAdListener(new VideoAdListener());
        // The request is built once and then reused while the blockId stays; a preload with another
        // blockId builds a new one, so the block loaded is the one show checks.
        if (adRequest == null || !blockId.equals(adRequest.getPlacementId())) {
            adRequest = new WindAdRequest(blockId, "User123", null);
        }
        WindRewardedVideoAd.sharedInstance().loadAd(adRequest);
    }

    /**
     * The blockId argument is not read; readiness is checked against mBlockId from preload, and
     * the request object sent to the SDK is the one preload built.
     */
    @Override
    public void show(final Activity activity, String blockId, final String ourBlockId) {
        mOurBlockId = ourBlockId;
        try{
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    WindRewardedVideoAd instance = WindRewardedVideoAd.sharedInstance();
                    if (instance.isReady(mBlockId)) {
                        instance.show(activity, adRequest);
                        // "14" is reported only after the SDK show call returns without throwing.
                        reportEvent("14");
                    } else {
                        // Not ready: no show is attempted; the caller gets a play failure and
                        // onUnlockPlatform(2), the same pair used by the catch and by
                        // onVideoAdPlayError.
                        mStatusCode = 4;
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onPlayFailed(mOurBlockId);
                            mVideoEventListener.onUnlockPlatform(2);
                        }
                    }
                }
            });
        }  catch (Throwable e) {
            e.printStackTrace();
            mStatusCode = 4;
            if (mVideoEventListener != null) {
                mVideoEventListener.onPlayFailed(mOurBlockId);
                mVideoEventListener.onUnlockPlatform(2);
            }
        }
    }

    @Override
    public String[] requiredPermission() {
        return new String[0];
    }

    @Override
    public boolean isSDKIncluded() {
        return SigMobController.isSDKIncluded();
    }

    private class VideoAdListener implements WindRewardedVideoAdListener{
        @Override
        public void onVideoAdLoadSuccess(String s) {
            LogUtil.i(TAG,"SigMob: video ad load success.");
            // Loaded status is 2; the block id passed to onAdLoaded is an empty string, not
            // mOurBlockId.
            mStatusCode = 2;
            reportEvent("04");
            if (mVideoEventListener != null) {
                mVideoEventListener.onAdLoaded("");
            }
        }

        @Override
        public void onVideoAdPreLoadSuccess(String s) {
            LogUtil.d(TAG,"SigMob: video ad preload success: " + s);
        }

        /**
         * A preload failure from the SDK is handled like a load error: status 4 and onAdLoadFailed
         * with the SDK message.
         */
        @Override
        public void onVideoAdPreLoadFail(String s) {
            LogUtil.w(TAG,"SigMob: video ad preload failed: " + s);
            mStatusCode = 4;
            if (mVideoEventListener != null) {
                mVideoEventListener.onAdLoadFailed("", ValretixAdsError.THIRD_PARTY_ERROR,"TP-Error: " + s);
            }
        }

        @Override
        public void onVideoAdPlayStart(String s) {
            LogUtil.i(TAG,"SigMob: video ad play start.");
            reportEvent("05");
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoStarted(mOurBlockId,getPlatformName());
            }
        }

        @Override
        public void onVideoAdPlayEnd(String s) {
            LogUtil.d(TAG,"SigMob: video ad play end: " + s);
        }

        @Override
        public void onVideoAdClicked(String s) {
            LogUtil.d(TAG,"SigMob: video ad clicked.");
            reportEvent("06");
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoClicked(mOurBlockId);
            }
        }

        /**
         * Status 3 marks a closed ad. The reward flag comes from isComplete. "07" is always
         * reported, and "08" is added when the reward is earned. For example, a completed view
         * reports "07" then "08", then calls onVideoFinished(id, true) and onUnlockPlatform(1).
         */
        @Override
        public void onVideoAdClosed(WindRewardInfo windRewardInfo, String s) {
            LogUtil.i(TAG,"SigMob: video ad closed: " + windRewardInfo);
            mStatusCode = 3;
            boolean mIsRewarded = windRewardInfo.isComplete();
            reportEvent("07");
            if (mIsRewarded) {
                reportEvent("08");
            }
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFinished(mOurBlockId, mIsRewarded);
                mVideoEventListener.onUnlockPlatform(1);
            }
        }

        @Override
        public void onVideoAdLoadError(WindAdError windAdError, String s) {
            LogUtil.w(TAG,"SigMob: video ad load error: " + windAdError.toString());
            mStatusCode = 4;
            if (mVideoEventListener != null) {
                mVideoEventListener.onAdLoadFailed("", ValretixAdsError.THIRD_PARTY_ERROR,windAdError.toString());
            }
        }

        /**
         * Playback errors set status 4 and send onPlayFailed and onUnlockPlatform(2), matching
         * show's not-ready branch.
         */
        @Override
        public void onVideoAdPlayError(WindAdError windAdError, String s) {
            LogUtil.w(TAG,"SigMob: video ad play error: " + windAdError.toString());
            mStatusCode = 4;
            if (mVideoEventListener != null) {
                mVideoEventListener.onPlayFailed(mOurBlockId);
                mVideoEventListener.onUnlockPlatform(2);
            }
        }
    }
}
