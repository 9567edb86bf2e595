/*
 * Adapts the Toutiao splash SDK to the app's splash platform interface. preload validates its
 * inputs, obtains the SDK manager on the UI thread, and requests a splash ad with a 4000 ms
 * timeout. LoadListener then moves mStatusCode to ready (2) or error (4) and notifies the
 * SplashAdListener. show attaches the SDK's splash view only when ready. Its InteractionListener
 * starts an optional countdown plus a fallback task on display, and finishes with status closed
 * (3) on either skip or time-over. Each stage sends an event through ReportHelper, and a
 * caller-supplied skip view feeds clicks into the same skip path.
 */
package com.valretix.platform.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.core.helper.WorkCountDownTimer;
import com.valretix.listener.SplashAdListener;
import com.valretix.platform.thirdparty.ToutiaoManagerHolder;

import java.lang.ref.WeakReference;

public class ToutiaoSplash extends BaseSplashPlatform {
    private static final String TAG = "ValretixAds_" + ToutiaoSplash.class.getSimpleName();
    // 如果规定时间内开屏不能展示，不再等待
    private static final int AD_TIME_OUT = 4000;
    // 展示后兜底关闭广告的等待时间
    private static final int AD_SHOW_TIME_OUT = AD_TIME_OUT + 1000;
    /**
     * Total duration and tick interval passed to WorkCountDownTimer. The 5000 ms fallback posted
     * in onAdShow normally ends the ad before this 5100 ms run finishes.
     */
    private static final long TIME_AD_SHOWING = 5100L;
    private static final long TIME_COUNT_DOWN_INTERVAL = 500L;
    // 0 初始, 1 加载中, 2 就绪, 3 已关闭, 4 出错
    private int mStatusCode = 0;
    private TTAdNative mTTAdNative;
    private TTAdManager mTTAdManager;
    private TTSplashAd mTTSplashAd;
    /**
     * Held weakly so this adapter does not keep the activity from being collected.
     */
    private WeakReference<Activity> mActivity;
    private String mOurBlockId;
    private WorkCountDownTimer mCountDownTimer;
    private SplashAdListener mSplashAdListener;
    private InteractionListener mInteractionListener;
    /**
     * Most recently posted fallback runnable, kept so that skip and time-over can cancel it.
     */
    private Runnable mWaitingTask;
    /**
     * Bound to the main looper, so the fallback dismissal runs on the UI thread.
     */
    private Handler mShowingHandler = new Handler(Looper.getMainLooper());

    @Override
    public boolean isSDKIncluded() {
        return ToutiaoManagerHolder.isSDKIncluded();
    }

    @Override
    public void reportCloseSplashAd() {
        // Uses the same event code that the time-over path reports.
        reportEvent("07");
    }

    @Override
    public void setSkipView(View skipView) {
        super.setSkipView(skipView);
        if (null != skipView) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    skipView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mInteractionListener) {
                                mInteractionListener.onAdSkip();
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void preload(final Activity activity, final String appKey, String extra, final String blockId,
                        final String ourBlockId, final SplashAdListener splashAdListener) {
        LogUtil.i(TAG, "ToutiaoSplash preload: [appKey=" + appKey + ",blockId=" + blockId + "]");
        mSplashAdListener = splashAdListener;
        if (TextUtils.isEmpty(appKey)) {
            callbackFailed(mSplashAdListener, ourBlockId, 10002, "appKey is empty");
            return;
        }
        if (TextUtils.isEmpty(blockId)) {
            callbackFailed(mSplashAdListener, ourBlockId, 10002, "blockId is empty");
            return;
        }
        if (null == activity) {
            callbackFailed(mSplashAdListener, ourBlockId, 10002, "activity is null");
            return;
        }

        if (TextUtils.isEmpty(ourBlockId)) {
            LogUtil.e(TAG, "The param ourBlockId is empty.");
            callbackFailed(mSplashAdListener, ourBlockId, 10002, "The param ourBlockId is error.");
            return;
        }
        mActivity = new WeakReference<>(activity);
        mOurBlockId = ourBlockId;
        mStatusCode = 1;
        reportEvent("03");
        // runOnUiThread runs at once when already on the UI thread, otherwise it posts, so the SDK
        // manager and load request are always created there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String appName = PackageUtil.getAppName(activity.getApplicationContext());
                mTTAdManager = ToutiaoManagerHolder.getInstance(appKey, appName,
                        activity.getApplicationContext());
                // A null manager means the SDK could not be obtained: status 4 and failure code
                // 10004.
                if (null != mTTAdManager) {
                    mTTAdNative = mTTAdManager.createAdNative(activity);
                    loadAd(blockId, ourBlockId);
                } else {
                    LogUtil.e(TAG, "Toutiao: Ad platform is not available.");
                    mStatusCode = 4;
                    if (null != mSplashAdListener) {
                        mSplashAdListener.onAdsFailure(mOurBlockId, 10004,
                                "Ad platform is not available.");
                    }
                }
            }
        });
    }

    /**
     * DSP id and version are fixed strings and the block id comes from mOurBlockId, so events
     * reflect whichever block preload last accepted.
     */
    private void reportEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId("Toutiao")
                .setDspVersion("2.5.2.6")
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportSplash(builder);
    }

    /**
     * Status becomes 4 even when no listener is registered. The block id reported is the one
     * passed in, not necessarily the field.
     */
    private void callbackFailed(SplashAdListener splashAdListener, String ourBlockId, int adErrorCode, String message) {
        mStatusCode = 4;
        if (null != mSplashAdListener) {
            splashAdListener.onAdsFailure(ourBlockId, adErrorCode, message);
        }
    }

    /**
     * The request asks for a 1080x1920 image with deep-link support. The SDK answers through
     * LoadListener, or with onTimeout after AD_TIME_OUT. Any throwable while building or sending
     * the request becomes a -1 failure with status 4.
     */
    private void loadAd(String codeId, final String ourBlockId) {
        try {
            AdSlot adSlot = new AdSlot.Builder()
                    /*
                     * 设置Code_Id
                     */
                    .setCodeId(codeId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(1080, 1920)
                    .build();

            mTTAdNative.loadSplashAd(adSlot, new LoadListener(), AD_TIME_OUT);
        } catch (Throwable e) {
            String message = "Unknown error: " + e.getMessage();
            callbackFailed(mSplashAdListener, ourBlockId, -1, message);
        }
    }

    @Override
    public void show(ViewGroup container, String extra, String data) {
        LogUtil.i(TAG, "[Status=" + mStatusCode + "] TouTiaoSplash show: " + data);
        if (mStatusCode == 2) {
            try {
                mInteractionListener = new InteractionListener();
                mTTSplashAd.setSplashInteractionListener(mInteractionListener);
                // A download listener is attached only for ads whose interaction opens an app
                // download.
                if (mTTSplashAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                    mTTSplashAd.setDownloadListener(new DownloadListener());
                }
                // 接入方的跳过按钮可见时，由接入方控制倒计时
                if (null != mSkipView && mSkipView.getVisibility() == View.VISIBLE) {
                    mTTSplashAd.setNotAllowSdkCountdown();
                }
                // Adding the SDK view is what leads the SDK to call onAdShow on the interaction
                // listener.
                container.addView(mTTSplashAd.getSplashView());
                reportEvent("14");
            } catch (Throwable e) {
                LogUtil.w(TAG, "Unknown error: " + e.getMessage());
                mStatusCode = 4;
                if (null != mSplashAdListener) {
                    mSplashAdListener.onAdsDismissed(mOurBlockId, 2);
                }
            }
        } else {
            LogUtil.w(TAG, "#show() method be called, but mStatusCode != STATUS_CODE_READY");
            mStatusCode = 4;
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsDismissed(mOurBlockId, 2);
            }
        }
    }

    /**
     * Runs only when a skip view was supplied, visible or not. When it is visible, show() has
     * already disabled the SDK countdown, so this timer's ticks and finish drive the on-screen
     * count and the time-over.
     */
    private void startCountDownTimer() {
        if (mSkipView == null) {
            return;
        }
        mCountDownTimer = new WorkCountDownTimer(TIME_AD_SHOWING, TIME_COUNT_DOWN_INTERVAL,
                new WorkCountDownTimer.CountDownListener() {
                    @Override
                    public void onTick(long countDown) {
                        if (mSplashAdListener != null) {
                            mSplashAdListener.onTick(countDown);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (mInteractionListener != null) {
                            mInteractionListener.onAdTimeOver();
                        }
                    }
                }
        );
        mCountDownTimer.start();
    }

    private void stopCountDownTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.quit();
        }
    }

    @Override
    public int getStatusCode(String extra) {
        return mStatusCode;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
        if (mTTAdNative != null) {
            mTTAdNative = null;
        }
        if (mTTSplashAd != null) {
            mTTSplashAd = null;
        }
    }

    /**
     * Every load failure is reported as 10001 with the SDK's message; the SDK's own error code
     * appears only in the logs.
     */
    private class LoadListener implements TTAdNative.SplashAdListener {
        @MainThread
        @Override
        public void onError(int code, String message) {
            if (code == 40018) {
                Log.e("tag_valretix", "The package names do not match: " + message);
            }
            LogUtil.d(TAG, "#onError Failed to load splash ad: errorCode=" + code + ", errorMessage=" + message);
            mStatusCode = 4;
            callbackFailed(mSplashAdListener, mOurBlockId, 10001,
                    message);
        }

        @MainThread
        @Override
        public void onTimeout() {
            LogUtil.w(TAG, "#onTimeout Failed to load splash ad: timeout.");
            mStatusCode = 4;
            callbackFailed(mSplashAdListener, mOurBlockId, 10001,
                    "Failed to load splash ad: timeout.");
        }

        @MainThread
        @Override
        public void onSplashAdLoad(TTSplashAd ad) {
            // A null ad counts as a failed load rather than a ready one.
            if (ad == null) {
                mStatusCode = 4;
                LogUtil.w(TAG, "error : onSplashAdLoad() : ttSplashAd is null");
                callbackFailed(mSplashAdListener, mOurBlockId, 10001,
                        "ttSplashAd is null");
                return;
            }
            LogUtil.d(TAG, "Splash ad load success.");
            reportEvent("04");
            // Status and ad are stored before onAdsReady, so a listener that calls show() inside
            // that callback finds the adapter ready.
            mStatusCode = 2;
            mTTSplashAd = ad;
            if (mSplashAdListener != null) {
                mSplashAdListener.onAdsReady(mOurBlockId);
            }
        }
    }

    /**
     * show() creates a new instance each time. Skip and time-over share the same cleanup: stop the
     * timer, cancel the fallback, set status 3, report, and dismiss with code 1 for skip or 0 for
     * time-over.
     */
    private class InteractionListener implements TTSplashAd.AdInteractionListener {
        @Override
        public void onAdClicked(View view, int type) {
            LogUtil.d(TAG, "onAdClicked");
            reportEvent("06");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsClick(mOurBlockId);
            }
        }

        @Override
        public void onAdShow(View view, int type) {
            LogUtil.d(TAG, "onAdShow");
            // The countdown starts before the fallback is posted. Both therefore run from the
            // moment the SDK reports the ad as visible.
            startCountDownTimer();
            // Fallback dismissal: if neither skip nor time-over arrives within 5000 ms, the ad
            // ends as at time-over, which also stops the countdown.
            mShowingHandler.postDelayed(mWaitingTask = new Runnable() {
                @MainThread
                @Override
                public void run() {
                    LogUtil.w(TAG, "onAdTimeOver by handler");
                    // Resolves to this InteractionListener's onAdTimeOver, so the fallback goes
                    // through the same cleanup as a normal time-over.
                    onAdTimeOver();
                }
            }, AD_SHOW_TIME_OUT);
            reportEvent("05");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsPresent(mOurBlockId);
            }
        }

        /**
         * Reached from the SDK or from the caller's skip view click handler.
         */
        @Override
        public void onAdSkip() {
            LogUtil.d(TAG, "onAdSkip");
            stopCountDownTimer();
            if (mWaitingTask != null) {
                mShowingHandler.removeCallbacks(mWaitingTask);
            }
            mStatusCode = 3;
            reportEvent("16");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsDismissed(mOurBlockId, 1);
            }
        }

        /**
         * Reached from the SDK, from the countdown's onFinish, or from the fallback task. Because
         * each path stops the timer and removes the fallback, the other paths are cut short once
         * any one of them runs.
         */
        @Override
        public void onAdTimeOver() {
            LogUtil.d(TAG, "onAdTimeOver");
            stopCountDownTimer();
            if (mWaitingTask != null) {
                mShowingHandler.removeCallbacks(mWaitingTask);
            }
            mStatusCode = 3;
            reportEvent("07");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsDismissed(mOurBlockId, 0);
            }
        }
    }

    /**
     * Only logs download progress. hasShow limits the "Downloading" message to the first progress
     * callback for each listener.
     */
    private class DownloadListener implements TTAppDownloadListener {
        boolean hasShow = false;

        @Override
        public void onIdle() {

        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            if (!hasShow) {
                LogUtil.d(TAG, "TTSplash: Downloading...");
                hasShow = true;
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            LogUtil.d(TAG, "TTSplash: Download paused...");
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            LogUtil.d(TAG, "TTSplash: Download failed...");
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            LogUtil.d(TAG, "TTSplash: Download finished...");
        }

        @Override
        public void onInstalled(String fileName, String appName) {
            LogUtil.d(TAG, "TTSplash: Download complete, installed...");
        }
    }
}
