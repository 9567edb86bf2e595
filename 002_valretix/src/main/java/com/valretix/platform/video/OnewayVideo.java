/*
 * Adapts the Oneway rewarded-video SDK to the BaseVideoPlatform contract. preload validates appKey
 * and activity, then either initialises the SDK through OnewayController, whose success callback
 * hands the shared listener to OWRewardedAd.init, or, once initialised, reports an ad as loaded at
 * once if the SDK already has one ready. The listener turns SDK callbacks into status codes,
 * report events and VideoEventListener calls. show plays only at status 2 with
 * OWRewardedAd.isReady().
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.text.TextUtils;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.InitCallback;
import com.valretix.platform.core.LogMsgConstants;
import com.valretix.platform.thirdparty.OnewayController;

import mobi.oneway.export.Ad.OWRewardedAd;
import mobi.oneway.export.AdListener.OWRewardedAdListener;
import mobi.oneway.export.enums.OnewayAdCloseType;
import mobi.oneway.export.enums.OnewaySdkError;

public class OnewayVideo extends BaseVideoPlatform {
    private static final String TAG = "ValretixAds_" + OnewayVideo.class.getSimpleName();
    public static final String NAME = "Oneway";
    /**
     * Tag passed with every OWRewardedAd.show call.
     */
    private static final String AD_TAG = "reward_ad";
    private int mStatusCode = 0;
    private String mOurBlockId = "";
    private VideoEventListener mVideoEventListener;
    /**
     * Set only in the init success callback, so a failed init is retried on the next preload;
     * volatile makes that write visible to later preload calls whatever thread ran the callback.
     */
    private volatile boolean isRewardVideoInitialized = false;

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public void preload(final Activity activity, final String appKey, String blockId, String appSecret, final VideoEventListener videoEventListener) {
        LogUtil.i(TAG, "preload oneway : [appKey=" + appKey + "]");
        mVideoEventListener = videoEventListener;
        if (TextUtils.isEmpty(appKey)) {
            mStatusCode = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.w(TAG, msg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, msg);
            return;
        }
        if (null == activity) {
            mStatusCode = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.w(TAG, msg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, msg);
            return;
        }
        reportEvent("03");
        // Status 1 is set before any init, so on the initialised path with no ad ready it stays 1
        // until onAdReady fires.
        mStatusCode = 1;
        // Loading starts only through the first successful init; once initialised, later preloads
        // set the status to 1 and wait for onAdReady, unless the SDK already has an ad ready.
        if (!isRewardVideoInitialized) {
            OnewayController.getInstance().init(activity, appKey, new InitCallback() {
                @Override
                public void success() {
                    isRewardVideoInitialized = true;
                    OWRewardedAd.init(activity, mRewardedAdListener);
                }

                @Override
                public void fail(Throwable throwable) {
                    // The init flag stays false here, which is what lets the next preload try init
                    // again.
                    mStatusCode = 4;
                    callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.THIRD_PARTY_ERROR,
                            "Init OneWay SDK failed: " + throwable);
                }
            });
        } else if (OWRewardedAd.isReady()) {
            // Reports the same event and status as onAdReady, but synchronously inside preload.
            reportEvent("04");
            mStatusCode = 2;
            if (null != mVideoEventListener) {
                mVideoEventListener.onAdLoaded(mOurBlockId);
            }
        }
    }

    /**
     * One listener instance, created with the adapter, serves every init and show of this adapter.
     */
    private OWRewardedAdListener mRewardedAdListener = new OWRewardedAdListener() {

        @Override
        public void onAdReady() {
            LogUtil.d(TAG, "onAdReady");
            reportEvent("04");
            mStatusCode = 2;
            if (null != mVideoEventListener) {
                mVideoEventListener.onAdLoaded(mOurBlockId);
            }
        }

        @Override
        public void onAdShow(String tag) {
            LogUtil.d(TAG, "onAdShow tag : " + tag);
            // Playback start sends onUnlockPlatform(1); the error close and failed show send 2.
            mStatusCode = 3;
            reportEvent("05");
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoStarted(mOurBlockId, NAME);
                mVideoEventListener.onUnlockPlatform(1);
            }
        }

        @Override
        public void onAdClick(String s) {
            LogUtil.d(TAG, "onAdClick");
            reportEvent("06");
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoClicked(mOurBlockId);
            }
        }

        @Override
        public void onAdClose(String tag, OnewayAdCloseType type) {
            LogUtil.d(TAG, "OnAdClose: " + tag + ", result: " + type);
            reportEvent("07");
            if (type == OnewayAdCloseType.SKIPPED) {
                reportEvent("16");
                if (null != mVideoEventListener) {
                    mVideoEventListener.onVideoFinished(mOurBlockId, false);
                }
            } else if (type == OnewayAdCloseType.COMPLETED) {
                reportEvent("08");
                if (null != mVideoEventListener) {
                    mVideoEventListener.onVideoFinished(mOurBlockId, true);
                }
            } else if (type == OnewayAdCloseType.ERROR) {
                if (null != mVideoEventListener) {
                    mVideoEventListener.onPlayFailed(mOurBlockId);
                    mVideoEventListener.onUnlockPlatform(2);
                }
            }
        }

        @Override
        public void onAdFinish(String tag, OnewayAdCloseType type, String s1) {
            LogUtil.d(TAG, "onAdFinish: " + tag + ", type: " + type + "s1: " + s1);
        }

        @Override
        public void onSdkError(OnewaySdkError error, String msg) {
            LogUtil.e(TAG, "Error : " + error + " " + msg);
            // Status 4 blocks show; the SDK's message is forwarded as the load-failure text.
            mStatusCode = 4;
            if (null != mVideoEventListener) {
                mVideoEventListener.onAdLoadFailed("", ValretixAdsError.INTERNAL_ERROR, msg);
            }
        }
    };

    /**
     * 上报事件
     *
     * @param eventType 事件类型
     */
    private void reportEvent(String eventType) {
        // Unlike the other adapters, the block id is attached only when non-empty, so reports sent
        // before the first show carry none.
        ReportHelper.Builder builder
                = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(NAME)
                .setDspVersion("2.3.4");
        if (!TextUtils.isEmpty(mOurBlockId)) {
            builder.setBlockId(mOurBlockId);
        }
        ReportHelper.getInstance().reportVideo(builder);
    }

    @Override
    public void show(Activity activity, String dspBlockId, String ourBlockId) {
        mOurBlockId = ourBlockId;
        // Both the adapter status and the SDK's own readiness must agree; on failure the status is
        // left unchanged.
        boolean isReady = mStatusCode == 2 && OWRewardedAd.isReady();
        if (isReady) {
            LogUtil.i(TAG, "OnewayVideo show");
            OWRewardedAd.show(activity, AD_TAG);
            reportEvent("14");
        } else {
            LogUtil.w(TAG, "oneway isn't ready but call show()");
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
        // Delegates the presence check to OnewayController.
        return OnewayController.isSDKIncluded();
    }

}
