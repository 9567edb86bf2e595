/*
 * Adapts the Mintegral rewarded-video SDK to the BaseVideoPlatform contract. preload validates its
 * configuration, then on the UI thread initialises the SDK once per process, builds one
 * reward-video handler per adapter and starts a load. The handler's listener turns SDK callbacks
 * into status-code changes, report events and VideoEventListener calls. show plays only after a
 * load has succeeded and the handler says it is ready. mStatusCode and mOurBlockId are shared by
 * preload, the listener and show, and every report and callback is tagged with the block id that
 * show last set.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.text.TextUtils;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.RewardVideoListener;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.LogMsgConstants;
import com.valretix.platform.thirdparty.MTGAdManagerHolder;

import java.util.Map;

public class MintegralVideo extends BaseVideoPlatform {
    private static final String TAG = "ValretixAds_" + MintegralVideo.class.getSimpleName();
    public static final String NAME = "Mobvista";

    /**
     * Lifecycle status read through getStatusCode: 0 until the first load starts, 1 once a load
     * starts on the UI thread, 2 after onVideoLoadSuccess, 3 after onAdShow, and 4 after a config,
     * load or show failure; show accepts only 2.
     */
    private int mStatusCode = 0;
    private VideoEventListener mVideoEventListener;
    private MTGRewardVideoHandler mRewardVideoHandler;
    /**
     * Assigned only in show, so load callbacks and reports that fire before the first show carry
     * the initial value.
     */
    private String mOurBlockId = "";

    @Override
    public void preload(final Activity activity, final String appkey, final String blockId, final String appSecret, VideoEventListener videoEventListener) {
        LogUtil.i(TAG, "preload Mintegral : [appKey=" + appkey + ",blockId=" + blockId + "]");
        mVideoEventListener = videoEventListener;
        if (TextUtils.isEmpty(blockId)) {
            mStatusCode = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("blockId");
            LogUtil.w(TAG, msg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, msg);
            return;
        }
        if (TextUtils.isEmpty(appkey)) {
            mStatusCode = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.w(TAG, msg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, msg);
            return;
        }
        if (TextUtils.isEmpty(appSecret)) {
            mStatusCode = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("appSecret");
            LogUtil.w(TAG, msg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, msg);
            return;
        }
        if (null == activity) {
            String msg = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.w(TAG, msg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, msg);
            return;
        }
        // Init, handler creation and load run later on the UI thread, so preload returns before
        // loading starts and all load callbacks arrive asynchronously.
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // ValretixAdsConfig.mintegralStatus is shared, so the SDK is initialised once
                        // per process no matter how many adapters call preload; it is set before
                        // init, so a throwing init is not retried.
                        if (!ValretixAdsConfig.mintegralStatus) {
                            ValretixAdsConfig.mintegralStatus = true;
                            MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
                            Map<String, String> map = sdk.getMTGConfigurationMap(appSecret, appkey);
                            sdk.init(map, activity.getApplication());
                        }
                        reportEvent("03");
                        // Status becomes 1 only inside the runnable, so getStatusCode called
                        // straight after preload can still return the previous value.
                        mStatusCode = 1;
                        // The handler is created once per adapter and keeps the first activity and
                        // blockId; later preloads only call load() again on it, so a different
                        // blockId passed later is not used.
                        if (mRewardVideoHandler == null) {
                            initAd(activity, blockId);
                        }
                        mRewardVideoHandler.load();
                    }
                }
        );
    }

    /**
     * Creates the handler and attaches the listener; preload calls it before the first load() so
     * no load result is missed.
     */
    private void initAd(Activity activity, String blockId) {
        mRewardVideoHandler = new MTGRewardVideoHandler(activity, blockId);
        mRewardVideoHandler.setRewardVideoListener(new RewardVideoListener() {
            // Kept empty on purpose: readiness is signalled only by onVideoLoadSuccess, which is
            // what moves the status to 2.
            @Override
            public void onLoadSuccess(String placementId) {
            }

            @Override
            public void onVideoLoadSuccess(String placementId) {
                LogUtil.d(TAG, "onVideoLoadSuccess");
                mStatusCode = 2;
                reportEvent("04");
                if (null != mVideoEventListener) {
                    mVideoEventListener.onAdLoaded(mOurBlockId);
                }
            }

            @Override
            public void onVideoLoadFail(String message) {
                LogUtil.d(TAG, "onVideoLoadFail:" + message);
                // Status 4 makes show refuse to play until a later preload loads successfully.
                mStatusCode = 4;
                if (null != mVideoEventListener) {
                    mVideoEventListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, message);
                }
            }

            @Override
            public void onAdShow() {
                LogUtil.d(TAG, "onAdShow");
                mStatusCode = 3;
                reportEvent("05");
                if (null != mVideoEventListener) {
                    mVideoEventListener.onVideoStarted(mOurBlockId, NAME);
                    // onUnlockPlatform gets 1 when playback starts; the failure paths pass 2.
                    mVideoEventListener.onUnlockPlatform(1);
                }
            }

            // Reports "07" on every close and "08" as well only when the first flag is true; that
            // flag is forwarded as the reward result. Status is left at 3, so a second show fails
            // until the next preload.
            @Override
            public void onAdClose(boolean b, String s, float v) {
                LogUtil.d(TAG, "onAdClose: " + b);
                reportEvent("07");
                if (b) {
                    reportEvent("08");
                }
                if (null != mVideoEventListener) {
                    mVideoEventListener.onVideoFinished(mOurBlockId, b);
                }
            }

            @Override
            public void onShowFail(String s) {
                LogUtil.d(TAG, "onShowFail: " + s);
                mStatusCode = 4;
                if (null != mVideoEventListener) {
                    mVideoEventListener.onPlayFailed(mOurBlockId);
                    mVideoEventListener.onUnlockPlatform(2);
                }

            }

            @Override
            public void onVideoAdClicked(String s) {
                LogUtil.d(TAG, "onVideoAdClicked: " + s);
                reportEvent("06");
                if (null != mVideoEventListener) {
                    mVideoEventListener.onVideoClicked(mOurBlockId);
                }
            }

            @Override
            public void onVideoComplete(String s) {
                LogUtil.d(TAG, "onVideoComplete: " + s);
            }

            @Override
            public void onEndcardShow(String s) {
                LogUtil.d(TAG, "onEndcardShow: " + s);
            }
        });
    }

    /**
     * Plays only if the status is 2, the handler exists and isReady() agrees. For example, calling
     * show twice after one load: the first call plays and onAdShow sets 3, and the second call
     * hits the else branch, sets 4 and reports a play failure.
     */
    @Override
    public void show(Activity activity, String dspBlockId, String ourBlockId) {
        LogUtil.i(TAG, "Mintegral showAd: " + ourBlockId);
        mOurBlockId = ourBlockId;
        if (mStatusCode == 2 && null != mRewardVideoHandler && mRewardVideoHandler.isReady()) {
            mRewardVideoHandler.show("1");
            // "14" is reported only after show() is actually called on the handler, never on the
            // failure path.
            reportEvent("14");
        } else {
            LogUtil.w(TAG, "No ready but call show()");
            mStatusCode = 4;
            if (null != mVideoEventListener) {
                mVideoEventListener.onPlayFailed(mOurBlockId);
                mVideoEventListener.onUnlockPlatform(2);
            }
        }
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * 上报事件
     *
     * @param eventType 事件类型
     */
    private void reportEvent(String eventType) {
        // A new builder is made per event, tagged with NAME, a fixed SDK version string and the
        // current mOurBlockId.
        ReportHelper.Builder builder
                = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(NAME)
                .setDspVersion("9.10.0")
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportVideo(builder);
    }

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
        // Delegates to MTGAdManagerHolder, which decides whether the SDK is present.
        return MTGAdManagerHolder.isSDKIncluded();
    }

}
