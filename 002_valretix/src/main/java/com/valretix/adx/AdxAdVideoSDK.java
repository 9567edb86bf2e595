/*
 * Process-wide singleton that loads, caches and launches one ADX video ad. init stores the app
 * key, the activity and an AdxAdListener, and registers the instance in ClientProperties.sdkMap
 * under "dspvideo". loadAd fetches the video config, downloadAd skips ads whose app is already
 * installed and otherwise downloads the resources, and show opens AdxVideoActivity once
 * getCacheReady finds the files on disk. mAdInfo links downloadAd and getCacheReady, so calling
 * show before a config is loaded ends in onPlayFailed. onMessageReceived reloads when connectivity
 * returns, and the callback helpers forward events only when a listener is set.
 */
package com.valretix.adx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.parser.AdData;
import com.valretix.adx.cache.AdxCacheManager;
import com.valretix.adx.config.ADXConfigManager;
import com.valretix.adx.listener.AdxAdListener;
import com.valretix.adx.listener.AdxConfigRequestListener;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.ClientProperties;

import java.io.File;
import java.lang.ref.WeakReference;

@SuppressWarnings("unused")
@SuppressLint("StaticFieldLeak")
public class AdxAdVideoSDK {

    private final static String TAG = "ValretixAds_AdxAdVideoSDK";
    /**
     * Holds only the application context and a weak activity reference, which the StaticFieldLeak
     * suppression relies on.
     */
    private static AdxAdVideoSDK INSTANCE = null;
    private WeakReference<Activity> mActivity;
    private Context mAppContext;
    private AdxAdListener mAdxAdListener;
    private String mAppKey;
    private boolean isInit;
    /**
     * First AdInfo of the latest video config. downloadAd sets it and getCacheReady reads it to
     * locate the cached files.
     */
    private AdData.AdInfo mAdInfo;
    private AdxConfigRequestListener mConfigRequestListener;

    private AdxAdVideoSDK() {

    }

    /**
     * Creates the instance on the first call; the method-level lock already serialises callers
     * before the inner check.
     */
    public static synchronized AdxAdVideoSDK getInstance() {
        if (null == INSTANCE) {
            synchronized (AdxAdVideoSDK.class) {
                if (null == INSTANCE) {
                    INSTANCE = new AdxAdVideoSDK();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 初始化sdk
     *
     * @param activity      当前activity
     * @param appKey        应用的appKey
     * @param adxAdListener 视频广告状态回调接口
     */
    public void init(Activity activity, String appKey, AdxAdListener adxAdListener) {
        LogUtil.i(TAG, "----------AdxAdVideoSDK init----------");
        this.mAdxAdListener = adxAdListener;
        if (activity == null) {
            LogUtil.e(TAG, "activity error!!!");
            onAdFailed(null, "", ValretixAdsError.ACTIVITY_ERROR);
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            LogUtil.e(TAG, "ValretixAds adx the app key error!!!");
            onAdFailed(activity, "", ValretixAdsError.BLOCKID_ERROR);
            return;
        }

        mAppKey = appKey;
        mActivity = new WeakReference<>(activity);
        mAppContext = activity.getApplicationContext();

        ClientProperties.sdkMap.put("dspvideo", this);
        if (!isInit) {
            isInit = true;
        }
    }

    /**
     * Each call builds a fresh listener and requests video-type config by app key only. onFinished
     * then reads the config back by ad type and uses its first AdInfo.
     */
    public void loadAd() {
        mConfigRequestListener = new AdxConfigRequestListener() {
            @Override
            public void onFinished(String response) {
                AdData videoAdData = ADXConfigManager.getInstance().getConfigData(AdData.AD_TYPE_VIDEO);

                AdData.AdInfo adInfo = null;

                if (videoAdData != null && videoAdData.getAdInfos() != null && videoAdData.getAdInfos().size() > 0
                        && (adInfo = videoAdData.getAdInfos().get(0)) != null) {
                    //report config success.
                    AdxReportHelper.report(adInfo, videoAdData.getBlockId(), "02");
                    downloadAd(videoAdData);
                } else {
                    LogUtil.w(TAG, "ValreTix-Adx load video ads config failed.");

                    if (null != mAdxAdListener) {
                        mAdxAdListener.onAdFailed(mActivity.get(), response, ValretixAdsError.CONFIG_DATA_ERROR);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String reason) {
                LogUtil.w(TAG, "ValreTix-Adx load video ads config failed.");

                if (null != mAdxAdListener) {
                    // Guards mActivity because loadAd can run before a successful init, for
                    // example from onMessageReceived.
                    mAdxAdListener.onAdFailed(null != mActivity ? mActivity.get() : null, "", ValretixAdsError.CONFIG_DATA_ERROR);
                }
            }
        };

        ADXConfigManager.getInstance().loadAdxConfig(
                AdData.AD_TYPE_VIDEO,
                mAppKey,
                mConfigRequestListener);
    }

    private void downloadAd(AdData videoAdData) {
        // Replacing mAdInfo first means getCacheReady checks this ad's files from now on, even if
        // the download below later fails.
        mAdInfo = videoAdData.getAdInfos().get(0);
        if (mAdInfo != null && mAdInfo.getBasicInfo() != null) {
            AdData.BasicInfo basicInfo = mAdInfo.getBasicInfo();
            // Check whether the application has been installed.
            int installDirectType = basicInfo.getInstallDirectType();
            String packageName = basicInfo.getPackageName();
            // Filtering applies only when the install type is INSTALL_TYPE_FILTRATION, the package
            // name is non-empty, and that package is installed; it then fails with AD_INSTALLED
            // and downloads nothing.
            if (installDirectType == AdData.INSTALL_TYPE_FILTRATION && !TextUtils.isEmpty(packageName)
                    && ContextUtil.isApplicationInstalled(mAppContext, packageName)) {
                LogUtil.d(TAG, "The application " + packageName + " is already installed.");
                onAdFailed(mActivity.get(), "", ValretixAdsError.AD_INSTALLED);
            } else {
                // Download the ad resources
                AdxCacheManager.getInstance().startDownload(mAppContext, mAdInfo, new DownloadListener() {
                    @Override
                    public void onDownloadStarted() {
                    }

                    @Override
                    public void onDownloadProcess(double size, long count) {
                    }

                    @Override
                    public void onDownloadCompleted() {
                        // A finished download reports onAdLoaded with an empty block id; show
                        // later supplies the real block id.
                        onAdLoaded(mActivity.get(), "");
                    }

                    @Override
                    public void onDownloadFailed(String msg) {
                        LogUtil.d(TAG, "onDownloadFailed-->" + msg);
                        onAdFailed(mActivity.get(), "", ValretixAdsError.IMAGE_DOWNLOAD_FAILED);
                    }
                });
            }
        } else {
            onAdFailed(mActivity.get(), "", ValretixAdsError.ADINFO_ERROR);
        }
    }

    /**
     * 展示adx视频广告
     *
     * @param activity 激活视频播放的Activity
     */
    public void show(final Activity activity, final String blockId) {
        long startTime = System.currentTimeMillis();
        LogUtil.i(TAG, "----------AdxAdVideoSDK show----------");

        if (!ContextUtil.isNetworkConnected(mAppContext)) {
            LogUtil.w(TAG, "getCacheReady network connection failed");
            onPlayFailed(activity, blockId);
            return;
        }

        resetActivity(activity);
        if (getCacheReady()) {
            if (null != AdxCacheManager.getInstance().getVideoAdInfoCache()) {
                // startActivity is posted to the UI thread, so show may return before the video
                // screen opens.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (null != activity) {
                            Intent intent = new Intent(mAppContext, AdxVideoActivity.class);
                            intent.putExtra("extra_block_id", blockId);
                            activity.startActivity(intent);
                        } else {
                            LogUtil.e(TAG, "The current activity is destroyed.");
                        }
                    }
                });
            } else {
                onPlayFailed(activity, blockId);
            }
        } else {
            onPlayFailed(activity, blockId);
        }
        LogUtil.d(TAG, "show time 1-->" + (System.currentTimeMillis() - startTime));
    }

    /**
     * Clears the old reference before replacing it, so the previous activity is no longer
     * reachable through it.
     */
    private void resetActivity(Activity activity) {
        if (null != mActivity) {
            mActivity.clear();
        }
        mActivity = new WeakReference<>(activity);
    }

    /**
     * 判断是否可以播放视频广告
     *
     * @return true - 可以播放，false - 不可以播放
     */
    public boolean getCacheReady() {
        LogUtil.i(TAG, "----------AdxAdVideoSDK getCacheReady----------");
        if (mAdInfo != null && mAdInfo.getBasicInfo() != null && mAdInfo.getExtraInfo() != null) {
            //check the cached video and html files
            String videoUrl = mAdInfo.getExtraInfo().getVideoUrl();
            String htmlUrl = mAdInfo.getExtraInfo().getHtmlUrl();
            if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(htmlUrl)) {
                try {
                    File file = new File(ValretixAdsConfig.AD_VIDEO_ROOT_PATH + videoUrl.substring(videoUrl.lastIndexOf("/") + 1));
                    if (htmlUrl.endsWith(".zip")) {
                        String zipFileName = htmlUrl.substring(htmlUrl.lastIndexOf("/") + 1);
                        File zipFile = new File(ValretixAdsConfig.AD_HTML_ROOT_PATH + zipFileName);
                        if (file.exists() && zipFile.exists()) {
                            return true;
                        }
                    } else {
                        if (file.exists()) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                LogUtil.w(TAG, "videoUrl or htmlUrl is null");
            }
        } else {
            LogUtil.w(TAG, "ad config is null");
        }
        return false;
    }

    /**
     * Acts only on CONNECTIVITY_ACTION while the network is connected. Without a cached video ad
     * info it reloads the whole config. Otherwise it reruns downloadAd with the config
     * ADXConfigManager already holds, provided that config has at least one AdInfo. Other actions
     * are ignored.
     */
    public void onMessageReceived(String action) {
        if (null != action) {
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (NetworkUtil.isConnected(mAppContext)) {
                    if (null == AdxCacheManager.getInstance().getVideoAdInfoCache()) {
                        LogUtil.i(TAG, "Have network, syncConfig");
                        loadAd();
                    } else {
                        LogUtil.i(TAG, "Have network, have config, downloadVideoAd");
                        AdData videoAdData = ADXConfigManager.getInstance().getConfigData(AdData.AD_TYPE_VIDEO);
                        if (videoAdData != null && videoAdData.getAdInfos() != null && videoAdData.getAdInfos().size() > 0) {
                            downloadAd(videoAdData);
                        }
                    }
                }
            }
        } else {
            LogUtil.w(TAG, "onMessageReceived params error!!!");
        }
    }

    /**
     * This and the helpers below forward to the listener and drop the event when no listener is
     * set.
     */
    protected void onAdFailed(final Activity activity, final String blockId, final ValretixAdsError error) {
        if (null != this.mAdxAdListener) {
            this.mAdxAdListener.onAdFailed(activity, blockId, error);
        }
    }

    protected void onAdShow(final Activity activity, final String blockId) {
        if (null != this.mAdxAdListener) {
            this.mAdxAdListener.onAdShow(activity, blockId);
        }
    }

    /**
     * Package-private, so only code in this package can trigger a reward.
     */
    void onAdReward(final Activity activity, final String blockId) {
        if (null != this.mAdxAdListener) {
            this.mAdxAdListener.onAdReward(activity, blockId);
        }
    }

    protected void onAdClick(final Activity activity, final String blockId) {
        if (null != this.mAdxAdListener) {
            this.mAdxAdListener.onAdClick(activity, blockId);
        }
    }

    protected void onAdClose(final Activity activity, final String blockId) {
        if (null != this.mAdxAdListener) {
            this.mAdxAdListener.onAdClose(activity, blockId);
        }
    }

    protected void onPlayFailed(final Activity activity, final String blockId) {
        if (null != this.mAdxAdListener) {
            this.mAdxAdListener.onPlayFailed(activity, blockId);
        }
    }

    /**
     * Private; called only when the resource download completes.
     */
    private void onAdLoaded(final Activity activity, final String blockId) {
        if (null != this.mAdxAdListener) {
            this.mAdxAdListener.onAdLoaded(activity, blockId);
        }
    }

    public void onDestroy() {

    }
}
