/*
 * Adapts the AdxAdVideoSDK singleton to BaseVideoPlatform and forwards the destroy hook to it.
 * preload stores the ids, activity and listener, initialises the SDK with the inner listener the
 * first time, and calls loadAd on every call. AdxListenerImpl updates the shared status and
 * forwards results to the VideoEventListener. The reward flag is set by onAdReward and consumed by
 * onAdClose. show reports its event before checking readiness and plays only at status 2.
 */
package com.valretix.platform.video;

import android.app.Activity;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adx.AdxAdVideoSDK;
import com.valretix.adx.listener.AdxAdListener;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.IUIDestroy;
import com.valretix.platform.core.IUIDisplay;

import java.lang.ref.WeakReference;

public class ValretixVideo extends BaseVideoPlatform implements IUIDestroy, IUIDisplay {
    private static final String TAG = "ValretixAds_ValretixVideo";
    public static final String CLASS_NAME = "com.valretix.platform.video.ValretixVideo";
    public static final String NAME = "Valretix";
    /**
     * Sent as the DSP version in every report.
     */
    public static final String VERSION = "4.7.5.0";

    private int mStatusCode = 0;
    /**
     * Held weakly and read straight away for init, so it is live at that point; later preloads
     * replace it but do not pass it to the SDK.
     */
    private WeakReference<Activity> mActivity;
    /**
     * 第三方id
     */
    private String mThirdPartyBlockId = "";
    /**
     * 本地id
     */
    private String mOurBlockId = "";
    private VideoEventListener mVideoEventListener;

    /**
     * Set by onAdReward and reset by onAdClose, so each close reports a reward only if one arrived
     * during that play.
     */
    private boolean isReward = false;
    private AdxListenerImpl mAdListenerImpl;
    private AdxAdVideoSDK mAdVideoSDK;

    public ValretixVideo() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    /**
     * Only destroy is forwarded, and only once the SDK has been obtained by a preload; resume and
     * pause do nothing.
     */
    @Override
    public void onDestroy() {
        if (null != mAdVideoSDK) {
            mAdVideoSDK.onDestroy();
        }
    }

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public void preload(Activity activity, String appKey, String thirdPartyBlockId, String appSecret, VideoEventListener mVideoEventListener) {
        LogUtil.i(TAG, "ValretixVideo preload: appKey=" + appKey + ", blockId=" + thirdPartyBlockId + "");
        mThirdPartyBlockId = thirdPartyBlockId;
        mActivity = new WeakReference<>(activity);
        this.mVideoEventListener = mVideoEventListener;
        mStatusCode = 1;
        if (null == mAdVideoSDK) {
            mAdVideoSDK = AdxAdVideoSDK.getInstance();
            mAdListenerImpl = new AdxListenerImpl();
            mAdVideoSDK.init(mActivity.get(), appKey, mAdListenerImpl);
        }
        mAdVideoSDK.loadAd();
    }

    @Override
    public void show(Activity activity, String dspBlockId, String ourBlockId) {
        LogUtil.i(TAG, "ValretixVideo show: " + activity + " " + ourBlockId);
        mThirdPartyBlockId = dspBlockId;
        mOurBlockId = ourBlockId;
        // "14" is reported before the readiness check, so it is sent even when the show then
        // fails.
        reportEvent("14");
        if (null != mAdVideoSDK && getStatusCode() == 2) {
            mAdVideoSDK.show(activity, mThirdPartyBlockId);
        } else {
            // Unlike the other adapters, a failed show here does not change mStatusCode.
            if (mVideoEventListener != null) {
                mVideoEventListener.onPlayFailed(mOurBlockId);
                mVideoEventListener.onUnlockPlatform(2);
            }
        }
    }

    private class AdxListenerImpl implements AdxAdListener {
        @Override
        public void onAdClick(Activity activity, String s) {
            LogUtil.d(TAG, "onAdClick");
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoClicked(mOurBlockId);
            }
        }

        /**
         * Here onUnlockPlatform(1) is sent on close rather than on show; the status is left at 3.
         */
        @Override
        public void onAdClose(Activity activity, String s) {
            LogUtil.d(TAG, "onAdClose isReward-->" + isReward);
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoFinished(mOurBlockId, isReward);
                mVideoEventListener.onUnlockPlatform(1);
            }
            isReward = false;
        }

        @Override
        public void onAdFailed(Activity activity, String s, ValretixAdsError valretixAdsError) {
            LogUtil.d(TAG, "onAdFailed");
            mStatusCode = 4;
            if (null != mVideoEventListener) {
                mVideoEventListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "onAdFailed");
            }
        }

        @Override
        public void onAdLoaded(Activity activity, String s) {
            boolean isReady = mAdVideoSDK.getCacheReady();
            LogUtil.d(TAG, "onAdLoaded getCacheReady -->" + isReady);
            if (null != mAdVideoSDK && isReady) {
                mStatusCode = 2;
                if (null != mVideoEventListener) {
                    mVideoEventListener.onAdLoaded(mOurBlockId);
                }
            }
        }

        @Override
        public void onAdReward(Activity activity, String placementId) {
            LogUtil.d(TAG, "onAdReward");
            isReward = true;
        }

        @Override
        public void onAdShow(Activity activity, String s) {
            LogUtil.d(TAG, "onAdShow");
            mStatusCode = 3;
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoStarted(mOurBlockId, NAME);
            }
        }

        @Override
        public void onPlayFailed(Activity activity, String s) {
            LogUtil.d(TAG, "onPlayFailed");
            mStatusCode = 4;
            if (null != mVideoEventListener) {
                mVideoEventListener.onPlayFailed(mOurBlockId);
                mVideoEventListener.onUnlockPlatform(2);
            }
        }
    }

    /**
     * 上报事件
     *
     * @param eventType 事件类型
     */
    private void reportEvent(String eventType) {
        // Every report carries the current mOurBlockId, NAME and VERSION.
        ReportHelper.Builder builder
                = new ReportHelper.Builder()
                .setEventType(eventType)
                .setBlockId(mOurBlockId)
                .setDspId(NAME)
                .setDspVersion(VERSION);
        ReportHelper.getInstance().reportVideo(builder);
    }

    @Override
    public String[] requiredPermission() {
        return new String[0];
    }

    @Override
    public boolean isSDKIncluded() {
        // Returns true unconditionally, with no presence check.
        return true;
    }

}
