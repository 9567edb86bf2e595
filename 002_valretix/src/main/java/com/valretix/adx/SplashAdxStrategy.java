/*
 * Drives one splash ad from ad data to display. The constructor arms a five-second wait for
 * downloadAndShowAd, which takes the first AdInfo and arms a load timeout. downloadResource then
 * filters the ad and fetches its first image into the splash cache folder, and showSplashAd checks
 * the file and builds a SplashAdView on the main thread. A wrapping listener sits between the view
 * and the caller, sending tracking reports before forwarding each event. Three Runnables on one
 * main-thread Handler report code 10005 when a stage stalls, reading isConfig, isShowing and
 * isLoadingTimeout to tell a stall from progress; dispatchErrorCallback removes all three before
 * reporting other errors.
 */
package com.valretix.adx;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.common.utils.BitmapUtil;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.IdsUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.ScreenUtil;
import com.valretix.listener.SplashAdListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SplashAdxStrategy {

    private static final String TAG = "ValretixAds_SplashAdxStrategy";

    /**
     * The wait for downloadAndShowAd after construction is 5 × 1000 = 5000 ms.
     */
    private static final long THRESHOLD_TIMEOUT = 5 * 1000;

    private Context mContext;
    private WeakReference<Activity> mActivity;
    private SplashAdListener mSplashAdListener;
    private WeakReference<ViewGroup> mContainer;

    private AdData mAdData;
    private AdData.AdInfo mAdInfo;

    private String mCoreImageUrl;
    private String mCoreImageLocalPath;

    private String mOurBlockId;

    private ConfigTimeoutDetectionTask mConfigTimeoutDetectionTask;
    private LoadingTimeoutDetectionTask mLoadingTimeoutDetectionTask;
    private ShowingTimeoutDetectionTask mShowingTimeoutDetectionTask;
    /**
     * Volatile because the caller of downloadAndShowAd writes it, while the config task reads it
     * on the main thread.
     */
    private volatile boolean isConfig;
    /**
     * Set in showAd just before the view is built; the loading and showing tasks treat it as
     * success.
     */
    private boolean isShowing;
    /**
     * Set by the loading task when it reports failure, so a later showAd does not build a view.
     */
    private boolean isLoadingTimeout;

    /**
     * Null until showAd runs and again after onDestroy, so the lifecycle methods do nothing at
     * those times.
     */
    private SplashAdView mSplashAdView;

    private Handler mMainHandler;

    /**
     * Constructor.
     *
     * @param activity       The activity context instance
     * @param container      A {@link ViewGroup} object usd to contain the
     *                       {@link SplashAdView} instance.
     * @param ourBlockId     A string which used to describe the ad.
     * @param splashListener If you want to get the ad's status, use this interface.
     */
    public SplashAdxStrategy(Activity activity, ViewGroup container, String ourBlockId, SplashAdListener splashListener) {
        // isDestroyed is only checked on API 17 and up. On this early return no field is set, so
        // mMainHandler stays null and later errors are swallowed by dispatchErrorCallback.
        if (activity == null || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            if (splashListener != null) {
                splashListener.onAdsFailure(ourBlockId, 4001, "Activity is null or finishing.");
            }
            return;
        }
        mContext = activity.getApplicationContext();
        mOurBlockId = ourBlockId;
        mActivity = new WeakReference<>(activity);
        mContainer = new WeakReference<>(container);

        /*
         * The listener handle the analysis and reporting of the ad click or ad show event.
         * */
        mSplashAdListener = new SplashAdListener() {
            @Override
            public void onAdsReady(String blockId) {
                // onAdsReady SHOULD NOT be called here.
            }

            @Override
            public void onAdsPresent(String blockId) {
                // 合作型上报
                List<String> reportDataShowUrls = mAdInfo.getEventTraking().getReportDataShowUrls();
                if (null != reportDataShowUrls && !reportDataShowUrls.isEmpty()) {
                    for (String url : reportDataShowUrls) {
                        ReportHelper.getInstance().reportToDsp(url);
                    }
                }
                // ADX 05 上报
                AdxReportHelper.report(mAdInfo, mOurBlockId, "05");
                if (null != splashListener) {
                    splashListener.onAdsPresent(blockId);
                }
            }

            @Override
            public void onAdsClick(String blockId) {
                LogUtil.d(TAG, "onAdClicked");
                // 合作型上报
                List<String> reportDataClickUrls = mAdInfo.getEventTraking().getReportDataClickUrls();
                if (null != reportDataClickUrls && !reportDataClickUrls.isEmpty()) {
                    for (String url : reportDataClickUrls) {
                        ReportHelper.getInstance().reportToDsp(url);
                    }
                }

                // ADX 06 上报
                AdxReportHelper.report(mAdInfo, mOurBlockId, "06");
                if (null != splashListener) {
                    splashListener.onAdsClick(blockId);
                }
            }

            @Override
            public void onAdSkip(long userTime) {
                LogUtil.d(TAG, "userTime-->" + userTime);
                // The elapsed milliseconds, cast to int, are stored on the AdInfo before the ADX
                // report that takes that AdInfo.
                mAdInfo.setpUsedTime((int) userTime);
                // ADX 16 上报
                AdxReportHelper.report(mAdInfo, mOurBlockId, "16");
                if (null != splashListener) {
                    splashListener.onAdSkip(userTime);
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (splashListener != null) {
                    splashListener.onTick(millisUntilFinished);
                }
            }

            @Override
            public void onAdsDismissed(String blockId, int behavior) {
                LogUtil.d(TAG, "onAdDismissed");
                // ADX 07 上报
                AdxReportHelper.report(mAdInfo, mOurBlockId, "07");
                if (null != splashListener) {
                    splashListener.onAdsDismissed(blockId, behavior);
                }
            }

            @Override
            public void onAdsFailure(String blockId, int code, String msg) {
                if (null != splashListener) {
                    splashListener.onAdsFailure(blockId, code, msg);
                }
            }
        };

        mMainHandler = new Handler(Looper.getMainLooper());
        // 配置获取超时：在限定时间内未调用 downloadAndShowAd 则回调失败
        mConfigTimeoutDetectionTask = new ConfigTimeoutDetectionTask();
        // Fires 5000 ms from now and reports 10005 unless downloadAndShowAd has set isConfig by
        // then.
        mMainHandler.postDelayed(mConfigTimeoutDetectionTask, THRESHOLD_TIMEOUT);
    }

    /**
     * Mark the ad as resumed; dispatches the dismiss callback if the countdown already finished.
     * You can just invoke the method in Activity#onResume() method.
     */
    public void onResume() {
        if (null != mSplashAdView) {
            mSplashAdView.onResume();
        }
    }

    /**
     * Mark the ad as paused so the countdown finish does not dismiss it while paused.
     * You can just invoke the method in Activity#onPause() method.
     */
    public void onPause() {
        if (null != mSplashAdView) {
            mSplashAdView.onPause();
        }
    }

    /**
     * Destroy the splash ad view to release resources.
     * You can just invoke the method in Activity#onDestroy() method.
     */
    public void onDestroy() {
        if (null != mSplashAdView) {
            // Cleared so that later lifecycle calls become no-ops.
            mSplashAdView.onDestroy();
            mSplashAdView = null;
        }
    }

    /**
     * Download the image file and show the ad.
     *
     * @param adData The native ad data.
     */
    public void downloadAndShowAd(@NonNull AdData adData) {
        // An empty list returns without a callback and leaves isConfig false, so the config
        // timeout, if still pending, reports 10005.
        if (adData.getAdInfos() == null || adData.getAdInfos().size() == 0) {
            return;
        }
        AdData.AdInfo adInfo = adData.getAdInfos().get(0);
        if (adInfo.getBasicInfo() == null || adInfo.getExtraInfo() == null) {
            dispatchErrorCallback(mOurBlockId, 10003, "AdInfo basic info or extra info is null.");
            return;
        }
        if (mActivity == null || mActivity.get() == null || mActivity.get().isFinishing()) {
            dispatchErrorCallback(mOurBlockId, 10002, "Activity may be destroyed.");
            return;
        }
        mAdData = adData;
        mAdInfo = adInfo;

        // isConfig is set before the task is removed, so a task already running on the main thread
        // sees success.
        isConfig = true;
        if (mConfigTimeoutDetectionTask != null) {
            mMainHandler.removeCallbacks(mConfigTimeoutDetectionTask);
            mConfigTimeoutDetectionTask = null;
        }
        LogUtil.d(TAG, "Adx splash ads parse config waiting time --> " + mAdInfo.getExtraInfo().getWaitTime());
        // Report failure when the ad is not shown within the wait time.
        mLoadingTimeoutDetectionTask = new LoadingTimeoutDetectionTask();
        // waitTime is in seconds, e.g. 3 gives 3000 ms; if isShowing is still false then, the load
        // fails and showAd is blocked.
        mMainHandler.postDelayed(mLoadingTimeoutDetectionTask, TimeUnit.SECONDS.toMillis(mAdInfo.getExtraInfo().getWaitTime()));
        downloadResource(mAdInfo);
    }

    private void downloadResource(AdData.AdInfo adInfo) {
        LogUtil.d(TAG, "Adx splash ads download resource, current thread name --> " + Thread.currentThread().getName());
        AdData.BasicInfo basicInfo = adInfo.getBasicInfo();

        // APP安装类型的广告，若应用已安装则不展示
        int installDirectType = basicInfo.getInstallDirectType();
        String packageName = basicInfo.getPackageName();
        // For the filtration install type, an ad for an app that is already installed is not shown
        // and reports 10001.
        if (installDirectType == AdData.INSTALL_TYPE_FILTRATION
                && !TextUtils.isEmpty(packageName) && ContextUtil.isApplicationInstalled(mContext, packageName)) {
            String logString = "The application " + packageName + " is already installed.";
            LogUtil.d(TAG, logString);
            dispatchErrorCallback(mOurBlockId, 10001, "The application is already installed.");
            return;
        }

        AdData.ExtraInfo extraInfo = adInfo.getExtraInfo();
        List<String> urlList = extraInfo.getImgUrls();
        if (null == urlList || urlList.isEmpty()) {
            dispatchErrorCallback(mOurBlockId, 10003, "Splash ad core image list is empty.");
            return;
        }

        // ADX 03上报
        AdxReportHelper.report(adInfo, mOurBlockId, "03");

        // Only the first image URL is used.
        mCoreImageUrl = urlList.get(0);
        if (TextUtils.isEmpty(mCoreImageUrl)) {
            dispatchErrorCallback(mOurBlockId, 10003, "Splash ad core image url. is empty.");
            return;
        }
        String coreImageFileName = IdsUtil.getFileAllNameByUrl(mCoreImageUrl);
        if (TextUtils.isEmpty(coreImageFileName)) {
            dispatchErrorCallback(mOurBlockId, 10003, "Splash ad core image url is empty.");
            return;
        }

        // The cache path is the splash root plus the file name taken from the URL, so a URL that
        // yields the same name reuses the cached file and skips the download.
        mCoreImageLocalPath = ValretixAdsConfig.AD_SPLASH_ROOT_PATH + coreImageFileName;
        File coreImageFile = new File(mCoreImageLocalPath);
        // A cached hit sends the same report as a finished download, then shows directly.
        if (coreImageFile.exists()) {
            AdxReportHelper.report(adInfo, mOurBlockId, "04");
            showSplashAd(adInfo);
        } else {
            File dir = new File(ValretixAdsConfig.AD_SPLASH_ROOT_PATH);
            if (!dir.exists()) {
                // If the cache folder cannot be created, the ad fails with 10012 before any
                // download starts.
                if (!dir.mkdirs()) {
                    dispatchErrorCallback(mOurBlockId, 10012, "Splash cache folder do not exist.");
                    return;
                }
            }

            HttpHelper.getInstance().rangeDownload(mCoreImageUrl, mCoreImageLocalPath, new DownloadListener() {

                @Override
                public void onDownloadStarted() {

                }

                @Override
                public void onDownloadProcess(double progress, long loadedBytes) {

                }

                @Override
                public void onDownloadCompleted() {
                    AdxReportHelper.report(adInfo, mOurBlockId, "04");
                    showSplashAd(adInfo);
                }

                @Override
                public void onDownloadFailed(String failedReason) {
                    LogUtil.d(TAG, "Failed to download splash ad core image from " + mCoreImageUrl);
                    dispatchErrorCallback(mOurBlockId, 10012, "Failed to download splash ad core image.");
                }
            });
        }
    }

    private void showSplashAd(AdData.AdInfo adInfo) {
        LogUtil.d(TAG, "chosePlatformAndShow waitTime-->" + adInfo.getExtraInfo().getWaitTime());
        // A show time of zero or less becomes 5 seconds and is written back to the AdInfo before
        // the view is built.
        if (adInfo.getExtraInfo().getShowTime() <= 0) {
            adInfo.getExtraInfo().setShowTime(5L);
        }
        // Report failure when the ad is still not showing after the show time.
        mShowingTimeoutDetectionTask = new ShowingTimeoutDetectionTask();
        // e.g. a show time of 5 fires 5000 ms from here and reports 10005 if isShowing is still
        // false.
        mMainHandler.postDelayed(mShowingTimeoutDetectionTask, TimeUnit.SECONDS.toMillis(adInfo.getExtraInfo().getShowTime()));
        File file = new File(mCoreImageLocalPath);
        if (!file.exists()) {
            LogUtil.w(TAG, "Adx splash ads local cache is invalid.");
            dispatchErrorCallback(mOurBlockId, 10012, "Adx splash ads local cache is invalid.");
            return;
        }
        // checkLocalImageSize has already reported the error; deleting the file makes the next
        // call download it again, because downloadResource only checks whether the file exists.
        if (!checkLocalImageSize(mCoreImageLocalPath)) {
            file.delete();
            return;
        }
        // This return is silent; the showing timeout posted above then reports 10005.
        if (null == mActivity || mActivity.get() == null || mContainer == null || mContainer.get() == null) {
            return;
        }
        final Activity activity = mActivity.get();
        final ViewGroup adContainer = mContainer.get();
        // 开屏必须在UI线程中创建和显示的
        if (Looper.getMainLooper() == Looper.myLooper()) {
            showAd(activity, adContainer);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showAd(activity, adContainer);
                }
            });
        }
    }

    private void showAd(Activity activity, ViewGroup container) {
        // The loading timeout has already reported failure, so the showing timeout is removed to
        // avoid a second one.
        if (isLoadingTimeout) {
            mMainHandler.removeCallbacks(mShowingTimeoutDetectionTask);
            return;
        }
        // Set before construction, so the timeouts see success even when SplashAdView fails its
        // decode and reports 10002 itself.
        isShowing = true;
        mSplashAdView = new SplashAdView(activity, container, mAdData, mCoreImageLocalPath, mSplashAdListener);
    }

    private boolean checkLocalImageSize(String coreImageLocalPath) {
        int[] dimen = BitmapUtil.getImageDimenByPathName(coreImageLocalPath);
        int imageWidth = dimen[0];
        int imageHeight = dimen[1];
        LogUtil.d(TAG, "Adx splash ad image size [" + imageWidth + ", " + imageHeight + "].");
        // A -1 in either dimension marks an unreadable file.
        if (-1 == imageWidth || -1 == imageHeight) {
            LogUtil.w(TAG, "Adx splash ads local image file is damaged.");
            dispatchErrorCallback(mOurBlockId, 10009, "Adx splash ads local image file is damaged.");
            return false;
        }
        // A portrait screen needs height ≥ width, so 1080×1920 passes and 1920×1080 fails with
        // 10009; a landscape screen needs the reverse, and a square image passes both.
        if (ScreenUtil.isPortrait(mContext)) {
            if (imageHeight < imageWidth) {
                LogUtil.w(TAG, "The screen is portrait but imageHeight < imageWidth.");
                dispatchErrorCallback(mOurBlockId, 10009, "The screen is portrait but imageHeight < imageWidth.");
                return false;
            }
        } else {
            if (imageWidth < imageHeight) {
                LogUtil.w(TAG, "The screen is landscape but imageWidth < imageHeight");
                dispatchErrorCallback(mOurBlockId, 10009, "The screen is landscape but imageWidth < imageHeight.");
                return false;
            }
        }
        return true;
    }

    private void dispatchErrorCallback(String id, int errorCode, String errorMessage) {
        // The constructor has already reported failure when it did not set up the handler.
        if (mMainHandler == null) {
            return;
        }
        // All three timeout tasks are removed so that none reports a second failure after this
        // one.
        mMainHandler.removeCallbacks(mConfigTimeoutDetectionTask);
        // In case the LoadingTimeoutDetectionTask or ShowingTimeoutDetectionTask dispatch again.
        if (mLoadingTimeoutDetectionTask != null) {
            mMainHandler.removeCallbacks(mLoadingTimeoutDetectionTask);
            mLoadingTimeoutDetectionTask = null;
        }
        mMainHandler.removeCallbacks(mShowingTimeoutDetectionTask);
        // This goes through the wrapper, which forwards to the caller's listener unchanged.
        mSplashAdListener.onAdsFailure(id, errorCode, errorMessage);
    }

    private class ConfigTimeoutDetectionTask implements Runnable {

        @Override
        public void run() {
            // Fails only if downloadAndShowAd never set isConfig within the 5000 ms.
            if (!isConfig) {
                mSplashAdListener.onAdsFailure(mOurBlockId, 10005, "ValreTix-Adx splash ads get config timeout...");
            } else {
                LogUtil.d(TAG, "Adx splash ads get config ticked.");
            }
        }
    }

    private class LoadingTimeoutDetectionTask implements Runnable {

        @Override
        public void run() {
            // Fails the load if no view has been started within waitTime, and flags it so a late
            // showAd gives up.
            if (!isShowing) {
                isLoadingTimeout = true;
                mSplashAdListener.onAdsFailure(mOurBlockId, 10005, "Adx splash ads parse config timeout.");
            } else {
                LogUtil.d(TAG, "Adx splash ads parse config ticked");
            }
        }
    }

    private class ShowingTimeoutDetectionTask implements Runnable {

        @Override
        public void run() {
            // Fails if no view has been started within the show time counted from showSplashAd.
            if (!isShowing) {
                mSplashAdListener.onAdsFailure(mOurBlockId, 10005, "SplashAd show getTimeOut");
            } else {
                LogUtil.d(TAG, "chosePlatformAndShow ticked");
            }
        }
    }

}
