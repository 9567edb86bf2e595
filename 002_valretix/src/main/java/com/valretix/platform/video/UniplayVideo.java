/*
 * Adapts the Uniplay VideoAd singleton to the BaseVideoPlatform contract. preload() checks the app
 * id and activity, builds the two SDK listeners once, reports "03", sets code 1 and, on the
 * activity's UI thread, initialises VideoAd once and asks it to load. The listeners move
 * statusCode, send report events and forward results to whatever VideoEventListener the latest
 * preload() stored. show() plays only when statusCode is exactly 2, so each play needs a load that
 * has reached the ready callback since the last start.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.text.TextUtils;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.LogMsgConstants;
import com.valretix.platform.thirdparty.UniplayAdHolder;
import com.uniplay.adsdk.VideoAd;
import com.uniplay.adsdk.VideoAdListener;
import com.uniplay.adsdk.imp.OnVideoLPGListener;

public class UniplayVideo extends BaseVideoPlatform {
    private static final String TAG = "ValretixAds_UniplayVideo";
    public static final String NAME = "Uniplay";
    public static final String VERSION = "6.1.4";

    /**
     * Set to 1 when loading starts, 2 when ready, 3 when playback starts and 4 on any failure;
     * show() requires 2.
     */
    private int statusCode=0;
    /**
     * Starts empty so reports omit the block id until show() supplies one.
     */
    private String mOurBlockId = "";
    private VideoAdListener mUniplayVideoListener;
    private OnVideoLPGListener mUniplayLPGListener;
    private VideoEventListener mVideoEventListener;

    private VideoAd mVideoAd;
    /**
     * Set when playback completes and cleared after each close, so a close without completion
     * reports no reward.
     */
    private boolean isReward =false;

    /**
     * 初始化广告平台
     *
     * @param context      上下文
     * @param appId        APP在第三方平台上的ID
     * @param blockId      广告位ID
     * @param appSecret    APP在第三方平台的Secret
     * @param listener     广告事件监听器
     */
    @Override
    public void preload(final Activity context, final String appId, String blockId, String appSecret,
            VideoEventListener listener) {
        LogUtil.i(TAG, "preload uniplay : [appKey=" + appId + "]");
        mVideoEventListener = listener;
        // The app id is checked before the activity; either failure sets code 4 and goes through
        // the inherited callbackLoadFailed with the current block id, which is empty before the
        // first show().
        if (TextUtils.isEmpty(appId)) {
            statusCode = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.w(TAG, msg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, msg);
            return;
        }
        if (null == context) {
            statusCode = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.w(TAG, msg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, msg);
            return;
        }

        // Both SDK listeners are built once and read mVideoEventListener and mOurBlockId when they
        // fire, so a later preload() or show() changes where and under which id their events are
        // reported.
        if (null == mUniplayVideoListener) {
            mUniplayVideoListener = new VideoAdListener() {

                @Override
                public void onVideoAdReady() {
                    LogUtil.i(TAG, "onVideoAdReady");
                    statusCode = 2;
                    reportEvent("04");
                    if (null != mVideoEventListener) {
                        mVideoEventListener.onAdLoaded(mOurBlockId);
                    }
                }

                @Override
                public void onVideoAdStart() {
                    LogUtil.i(TAG, "onVideoAdStart");
                    // Playback start sets 3, so a second show() fails until another load reaches
                    // the ready callback.
                    statusCode = 3;
                    reportEvent("05");
                    if (null != mVideoEventListener) {
                        mVideoEventListener.onVideoStarted(mOurBlockId,NAME);
                        // The unlock signal 1 is sent when playback starts, not at close.
                        mVideoEventListener.onUnlockPlatform(1);
                    }
                }

                @Override
                public void onVideoAdProgress(int step, int total) {

                }

                @Override
                public void onVideoAdFailed(String paramString) {
                    LogUtil.w(TAG, "onVideoAdFailed: " + paramString);
                    // Every SDK failure callback lands here and is reported as a load failure with
                    // INTERNAL_ERROR.
                    statusCode = 4;
                    if (null != mVideoEventListener) {
                        mVideoEventListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, paramString);
                    }
                }

                @Override
                public void onVideoAdComplete() {
                    LogUtil.i(TAG, "onVideoAdComplete");
                    // Completion marks the reward and sends "07" at once; the reward report itself
                    // waits for the close.
                    isReward = true;
                    reportEvent("07");
                }

                @Override
                public void onVideoAdClose() {
                    LogUtil.i(TAG, "onVideoAdClose");
                    // A play that completed sends "08" and onVideoFinished(id, true) at close; a
                    // play closed early sends no report and passes false.
                    if (isReward) {
                        reportEvent("08");
                    }
                    if (null != mVideoEventListener) {
                        mVideoEventListener.onVideoFinished(mOurBlockId, isReward);
                    }
                    // Cleared so the next play starts unrewarded.
                    isReward = false;
                }
            };
        }

        if (mUniplayLPGListener == null) {
            mUniplayLPGListener = new OnVideoLPGListener() {
                @Override
                public void onVideoLPGClickListener() {
                    LogUtil.i(TAG, "onVideoLPGClickListener");
                    // A landing-page click reports "06" and forwards onVideoClicked.
                    reportEvent("06");
                    if (mVideoEventListener != null) {
                        mVideoEventListener.onVideoClicked(mOurBlockId);
                    }
                }
            };
        }

        // Reported and set to 1 on the calling thread before the load is posted.
        reportEvent("03");
        statusCode = 1;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // VideoAd is initialised once with the first activity and app id; every preload
                // calls loadVideoAd() again on that instance.
                if (null == mVideoAd) {
                    mVideoAd = VideoAd.getInstance().init(context, appId, mUniplayVideoListener);
                    mVideoAd.setOnLPGClickListener(mUniplayLPGListener);
                }
                mVideoAd.loadVideoAd();
            }
        });
    }

    private void reportEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(NAME)
                .setDspVersion(VERSION);
        // Leaves the block id unset while mOurBlockId is empty, as for reports sent before the
        // first show().
        if (!TextUtils.isEmpty(mOurBlockId)) {
            builder.setBlockId(mOurBlockId);
        }
        ReportHelper.getInstance().reportVideo(builder);
    }

    /**
     * 该广告平台显示广告的接口
     *
     * @param context       上下文
     * @param videoBlockId  广告位ID
     */
    @Override
    public void show(final Activity context, String appId, String videoBlockId) {
        LogUtil.i(TAG, "Uniplay show: " + videoBlockId);
        // Stored before posting, so callbacks from this play and later reports use this id.
        mOurBlockId = videoBlockId;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Plays only from code 2; otherwise, including when no VideoAd exists yet, the
                // code becomes 4 and the listener gets onPlayFailed then unlock code 2.
                if (null != mVideoAd && statusCode == 2) {
                    mVideoAd.playVideoAd();
                    // Here "14" is sent after playVideoAd() has been called.
                    reportEvent("14");
                }else {
                    statusCode = 4;
                    if (mVideoEventListener != null) {
                        mVideoEventListener.onPlayFailed(mOurBlockId);
                        mVideoEventListener.onUnlockPlatform(2);
                    }
                }
            }
        });
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * 广告平台的名称
     */
    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public String[] requiredPermission() {
        return new String[0];
    }

    @Override
    public boolean isSDKIncluded() {
        // Uses the shared application context from ClientProperties, since no activity is passed
        // in.
        return UniplayAdHolder.isSDKIncluded(ClientProperties.sApplicationContext);
    }

}
