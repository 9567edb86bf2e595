/*
 * Drives one interstitial through loading, resource download, display and the reporting of its
 * events. init stores the application context, app key and event listener; loadAd then asks
 * ADXConfigManager for config and hands a successful result to downloadAd. downloadAd filters out
 * already-installed apps, keeps the first ad in mAdInfo and caches its resources through
 * AdxCacheManager. showAd opens the interstitial activity only once getCacheReady finds the first
 * image on disk, and the protected onAd methods report show, click and close, clearing mAdInfo on
 * dismissal. Every outcome reaches the caller through the one InterstitialAdEventListener.
 */
package com.valretix.adx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adx.cache.AdxCacheManager;
import com.valretix.adx.config.ADXConfigManager;
import com.valretix.adx.listener.AdxConfigRequestListener;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.IdsUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.ClientProperties;
import com.valretix.listener.InterstitialAdEventListener;

import java.io.File;

/**
 * Process-wide singleton that loads, caches and shows the Valretix ADX interstitial. It uses config
 * type 2 for every config request and lookup.
 */
public class AdxAdInterstitialSDK {

    private static final String TAG = "ValretixAds_AdxAdInterstitialSDK";


    private AdxAdInterstitialSDK() {

    }

    /**
     * Set true by the first successful init and never reset, and getCacheReady returns false until
     * then.
     */
    private boolean isInit = false;

    /**
     * AdxAdInterstitialSDK单例
     */
    private static AdxAdInterstitialSDK INSTANCE;

    /**
     * AppContext
     */
    private Context mContext;

    /**
     * Mobgi应用Key
     */
    private String mAppKey;

    /**
     * 配置请求回调
     */
    private AdxConfigRequestListener mConfigRequestListener;

    /**
     * 广告事件回调
     */
    private InterstitialAdEventListener mAdEventListener;

    /**
     * 广告数据
     */
    private AdData.AdInfo mAdInfo;

    /**
     * Bound to the main looper, so work posted here runs on the UI thread, which showAd relies on
     * when it is called from another thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());


    /**
     * Creates the instance lazily under a class lock and checks again inside the lock, so two
     * racing callers do not both construct one.
     */
    public static AdxAdInterstitialSDK getInstance() {
        if (null == INSTANCE){
            synchronized (AdxAdInterstitialSDK.class) {
                if (null == INSTANCE) {
                    INSTANCE = new AdxAdInterstitialSDK();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 插屏广告是否本地已经缓存
     */
    public boolean getCacheReady() {
        LogUtil.i(TAG, "----------AdxAdInterstitialSDK getCacheReady----------");
        if (!isInit) {
            LogUtil.w(TAG, "ValreTix-Adx insert ad is not initialized.");
            return false;
        }
        if (null == mAdInfo) {
            LogUtil.w(TAG, "ValreTix-Adx insert ad data is null.");
            return false;
        }
        // Only the first image URL is checked: the ad counts as ready when the file named from
        // that URL exists under the interstitial root path.
        if( null != mAdInfo.getExtraInfo() && null != mAdInfo.getExtraInfo().getImgUrls() && mAdInfo.getExtraInfo().getImgUrls().size() >=1){
            String imageUrl = mAdInfo.getExtraInfo().getImgUrls().get(0);
            if (!TextUtils.isEmpty(imageUrl)) {
                return isImageFileExist(IdsUtil.getFileAllNameByUrl(imageUrl));
            }
            LogUtil.w(TAG, "ValreTix-Adx insert ad resources(image) cache failed.");
            return false;
        }
        LogUtil.w(TAG, "ValreTix-Adx image list of insert ad data is null.");
        return false;
    }

    public void init(Context context, String appKey, InterstitialAdEventListener listener) {
        // Fails at once through the listener with INVALID_ARGUMENT and an empty block id, leaving
        // any earlier init state untouched.
        if (null == context || TextUtils.isEmpty(appKey)) {
            LogUtil.e(TAG, "ValreTix-Adx insert ads initialize error, params is null!");
            if (null != listener){
                listener.onAdFailed("", ValretixAdsError.INVALID_ARGUMENT, "ValreTix-Adx insert ads initialize error, params is null!");
            }
            return;
        }
        mAppKey = appKey;
        // Storing the application context instead of the passed one keeps the long-lived singleton
        // from holding on to an Activity.
        mContext = context.getApplicationContext();
        mAdEventListener = listener;
        // Registers this instance in ClientProperties.sdkMap under the key "dspinterstitial"; a
        // repeated init registers it again and replaces the stored key and listener.
        ClientProperties.sdkMap.put("dspinterstitial", this);
        if (!isInit) {
            isInit = true;
        }
    }

    /**
     * 加载广告
     */
    public void loadAd() {
        LogUtil.i(TAG, "----------AdxAdInterstitialSDK loadAd----------");
        // The config listener is built once and reused by every later loadAd, and it reads
        // mAdEventListener only when it fires, so a listener swapped in by a later init still gets
        // the result.
        if (null == mConfigRequestListener) {
            mConfigRequestListener = new AdxConfigRequestListener() {
                @Override
                public void onFinished(String msg) {
                    // The callback's message is ignored; the result is read back from
                    // ADXConfigManager's stored data, and only the first ad in the list is used.
                    AdData data = ADXConfigManager.getInstance().getConfigData(AdData.AD_TYPE_INTERSTITIAL);
                    AdData.AdInfo adInfo;
                    if (data == null ||
                            data.getAdInfos() == null ||
                            data.getAdInfos().size() <= 0 ||
                            (adInfo = data.getAdInfos().get(0)) == null) {
                        LogUtil.w(TAG, "ValreTix-Adx insert ads config load failed!");
                        if (null != mAdEventListener){
                            mAdEventListener.onAdFailed("", ValretixAdsError.ADINFO_ERROR, "ValreTix-Adx insert ads config load failed!");
                        }
                        return;
                    }
                    LogUtil.d(TAG, "ValreTix-Adx insert ads config load success!");
                    // Reports with code "02" before the download step, so this report is sent even
                    // when downloadAd then rejects the ad.
                    AdxReportHelper.report(adInfo, data.getBlockId(), "02");
                    downloadAd(data);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    LogUtil.w(TAG, "ValreTix-Adx insert ads config load failed! " + errorCode);
                    if (null != mAdEventListener){
                        mAdEventListener.onAdFailed("", ValretixAdsError.ADINFO_ERROR, "ValreTix-Adx insert ads config load failed! " + errorCode);
                    }
                }
            };
        }
        ADXConfigManager.getInstance().syncAdxConfig(AdData.AD_TYPE_INTERSTITIAL, mAppKey, null, null, mConfigRequestListener);
    }

    /**
     * 展示广告
     */
    public void showAd(final Activity activity, final String blockId) {
        LogUtil.i(TAG, "----------AdxAdInterstitialSDK show----------");
        if (null == activity) {
            if (null != mAdEventListener){
                mAdEventListener.onAdFailed(blockId, ValretixAdsError.ACTIVITY_ERROR, "AdxAdInterstitialSDK show activity error!!!");
            }
            return;
        }
        // Readiness is checked before any thread switch, so a not-ready failure callback runs on
        // the caller's thread.
        if (getCacheReady()) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                startAdxInsertActivity(activity, blockId);
            } else {
                // Off the main thread the launch is posted, so it runs later than the
                // getCacheReady check it depends on.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startAdxInsertActivity(activity, blockId);
                    }
                });
            }
        } else {
            if (null != mAdEventListener){
                mAdEventListener.onAdFailed(blockId, ValretixAdsError.INTERNAL_ERROR, "AdxAdInterstitialSDK show getCacheReady false");
            }
        }
    }

    private void startAdxInsertActivity(Activity activity, String blockId) {
        try {
            Intent intent = new Intent(activity, AdxInterstitialActivity.class);
            intent.putExtra("extra_block_id", blockId);
            activity.startActivity(intent);
        } catch (Throwable t) {
            t.printStackTrace();
            if (null != mAdEventListener){
                mAdEventListener.onAdFailed(blockId, ValretixAdsError.INTERNAL_ERROR, "Show error : " + t.getMessage());
            }
        }
    }


    private void downloadAd(AdData adData) {
        // Callers must pass data with a non-empty ad list. get(0) throws otherwise. loadAd checks
        // this itself, and so does onMessageReceived.
        final AdData.AdInfo adInfo = adData.getAdInfos().get(0);

        // Missing basic info also fails with ADINFO_ERROR, because the install filter below reads
        // from it.
        if (adInfo == null || adInfo.getBasicInfo() == null) {
            if (null != mAdEventListener) {
                mAdEventListener.onAdFailed(adData.getBlockId(), ValretixAdsError.ADINFO_ERROR, "ValreTix-Adx AdInfo is invalided.");
            }
            return;
        }
        int installDirectType = adInfo.getBasicInfo().getInstallDirectType();
        String packageName = adInfo.getBasicInfo().getPackageName();
        // With the filtration install type, an ad whose package is already installed is rejected
        // as AD_INSTALLED, and mAdInfo keeps its earlier value.
        if (installDirectType == AdData.INSTALL_TYPE_FILTRATION && !TextUtils.isEmpty(packageName) && ContextUtil.isApplicationInstalled(mContext, packageName)) {
            LogUtil.d(TAG, "The application " + packageName + " is already installed.");
            if (mAdEventListener != null) {
                mAdEventListener.onAdFailed(adData.getBlockId(), ValretixAdsError.AD_INSTALLED, "The application " + packageName + " is already installed.");
            }
            return;
        }
        // mAdInfo is set before the download finishes, so while the download runs getCacheReady
        // depends only on whether the image file already exists.
        mAdInfo = adInfo;
        // The block id is captured here, so both download callbacks report against this data's
        // block.
        final String blockId = adData.getBlockId();
        AdxCacheManager.getInstance().startDownload(mContext, adInfo, new DownloadListener() {
            @Override
            public void onDownloadStarted() {

            }

            @Override
            public void onDownloadProcess(double percent, long downLength) {

            }

            @Override
            public void onDownloadCompleted() {
                if (null != mAdEventListener) {
                    mAdEventListener.onCacheReady(blockId);
                }
            }

            @Override
            public void onDownloadFailed(String msg) {
                if (null != mAdEventListener) {
                    mAdEventListener.onAdFailed(blockId, ValretixAdsError.IMAGE_DOWNLOAD_FAILED, "onDownloadFailed:" + msg);
                }
            }
        });
    }


    /**
     * 接收网络状态变化的广播信息
     */
    public void onMessageReceived(String action) {
        if (null == action){
            LogUtil.w(TAG, "onMessageReceived params error!!!");
            return;
        }
        // Acts only on a connectivity change whose resulting state is connected, and depends on
        // init having set mContext.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean isConnected = NetworkUtil.isConnected(mContext);
            if (isConnected) {
                AdData.AdInfo interstitialInfo = AdxCacheManager.getInstance().getInterstitialAdInfoCache();
                // With no cached interstitial info the whole config request is repeated; otherwise
                // only the resource download is retried from the stored config.
                if (interstitialInfo == null) {
                    LogUtil.i(TAG, "Network is already connected, start to load ad...");
                    loadAd();
                } else {
                    LogUtil.i(TAG, "Network is already connected, start to download ad resource...");
                    AdData data = ADXConfigManager.getInstance().getConfigData(AdData.AD_TYPE_INTERSTITIAL);
                    // This check supplies downloadAd's non-empty-list precondition; when it fails
                    // nothing happens and no callback fires.
                    if (null != data && null != data.getAdInfos() && !data.getAdInfos().isEmpty()) {
                        downloadAd(data);
                    }
                }
            }
        }
    }


    /**
     * 判断缓存文件是否存在
     */
    public static boolean isImageFileExist(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        // The root path and the file name are joined by plain string concatenation.
        File picFile = new File(ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH + fileName);
        return picFile.exists();
    }
    /**
     * Protected, so callable from other classes in this package; it reports code "05", requests
     * every DSP show URL, then notifies the listener with the source name "Valretix".
     */
    protected void onAdPresent(AdData.AdInfo adInfo, String blockId) {
        AdxReportHelper.report(adInfo, blockId, "05");

        if (adInfo.getEventTraking().getReportDataShowUrls() != null
                && !adInfo.getEventTraking().getReportDataShowUrls().isEmpty()) {
            for (String url : adInfo.getEventTraking().getReportDataShowUrls()) {
                ReportHelper.getInstance().reportToDsp(url);
            }
        }
        if (null != mAdEventListener) {
            mAdEventListener.onAdShow(blockId, "Valretix");
        }
    }

    /**
     * Follows the same order as onAdPresent: it reports code "06", requests every DSP click URL,
     * then calls onAdClick.
     */
    protected void onAdClicked(AdData.AdInfo adInfo, String blockId) {
        AdxReportHelper.report(adInfo, blockId, "06");

        if (adInfo.getEventTraking().getReportDataClickUrls() != null
                && !adInfo.getEventTraking().getReportDataClickUrls().isEmpty()) {
            for (String url : adInfo.getEventTraking().getReportDataClickUrls()) {
                ReportHelper.getInstance().reportToDsp(url);
            }
        }
        if (null != mAdEventListener) {
            mAdEventListener.onAdClick(blockId);
        }
    }

    protected void onAdDismissed(AdData.AdInfo adInfo, String blockId) {
        // Clearing mAdInfo first makes getCacheReady return false, so the same ad cannot be shown
        // again until a later downloadAd sets mAdInfo.
        mAdInfo = null;
        AdxReportHelper.report(adInfo, blockId, "07");
        if (null != mAdEventListener) {
            mAdEventListener.onAdClose(blockId);
        }
    }

    /**
     * Passes a failure raised elsewhere to the listener unchanged and sends no report.
     */
    protected void onAdFailure(String blockId,ValretixAdsError error, String errMsg) {
        if (null != mAdEventListener) {
            mAdEventListener.onAdFailed(blockId,error, errMsg);
        }
    }
}
