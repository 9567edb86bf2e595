/*
 * Loads one native ad for a block from the ADX config service, caches its files, and publishes it
 * as a NativeAdBeanPro in NativeCacheManager. It then turns the host's exposure, click and close
 * calls into tracking reports. The caller must run init first, which stores the block id, activity
 * and app key, and then loadAd. loadAd syncs the config, downloadAd filters the ad and starts the
 * asset download, and downloadReady builds the bean once the download completes. The bean's adId
 * is the key into mAdInfoMap, so the event methods only act on beans built here and not yet
 * closed; failures go to the listener's onAdFailed.
 */
package com.valretix.adx;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.NativeCacheManager;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.adx.cache.AdxCacheManager;
import com.valretix.adx.config.ADXConfigManager;
import com.valretix.adx.listener.AdxConfigRequestListener;
import com.valretix.adx.utils.JumpHelper;
import com.valretix.adx.utils.JumpListener;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.IdsUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.Utils;
import com.valretix.core.ClientProperties;
import com.valretix.listener.InterstitialAdEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @ClassName AdxAdNativeSDK
 * @Description Adx native ad.
 */
public class AdxAdNativeSDK {
    private final static String TAG = "ValretixAds_AdxAdNativeSDK";
    /**
     * Held weakly so the SDK does not keep the activity alive; the one-argument onAdClick uses it
     * as the source of the jump.
     */
    private WeakReference<Activity> mActivity;
    private Context mContext;
    private String mAppkey;
    /**
     * Starts empty, so an onAdFailed raised for an empty blockId in init reports "" as the block
     * id.
     */
    private String mBlockId = "";
    private AdData mAdData;
    private AdData.AdInfo mAdInfo;
    private InterstitialAdEventListener mInterstitialAdEventListener;
    /**
     * Maps a bean's md5 adId to the AdData it was built from. downloadReady adds entries and
     * onAdClose removes them; the map is synchronized because download and config callbacks may
     * arrive off the caller's thread.
     */
    private Map<String, AdData> mAdInfoMap = Collections.synchronizedMap(new HashMap<String, AdData>());
    /**
     * adIds already handled by onAdClick(bean), so that overload reports and jumps at most once
     * per ad; entries are not removed when the ad closes.
     */
    private List<String> mClickList = new ArrayList<>();
    /**
     * Separate record for onAdClick(activity, bean), so one bean can be clicked once through each
     * overload.
     */
    private List<String> mVideoClickList = new ArrayList<>();

    public AdxAdNativeSDK() {
    }

    /**
     * Checks run in order (block id, activity, app key) and the first failure returns. The
     * listener is stored before any check so it can report that failure. Example: a valid blockId
     * and activity with an empty appkey leaves mBlockId and mActivity set, mAppkey unset, and
     * reports APPKEY_ERROR.
     */
    public void init(Activity activity, String appkey, String blockId, InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "AdxAdNativeSDK init");
        this.mInterstitialAdEventListener = listener;
        if (TextUtils.isEmpty(blockId)) {
            if (null != this.mInterstitialAdEventListener) {
                this.mInterstitialAdEventListener.onAdFailed(this.mBlockId, ValretixAdsError.BLOCKID_ERROR, "blockId is empty");
            }
            return;
        } else {
            this.mBlockId = blockId;
        }

        if (null == activity) {
            if (null != this.mInterstitialAdEventListener) {
                this.mInterstitialAdEventListener.onAdFailed(this.mBlockId, ValretixAdsError.ACTIVITY_ERROR, "activity is null");
            }
            return;
        } else {
            this.mActivity = new WeakReference<>(activity);
            // The application context is what downloadAd later hands to AdxCacheManager, so the
            // download does not depend on the activity staying alive.
            this.mContext = activity.getApplicationContext();
        }

        if (!TextUtils.isEmpty(appkey)) {
            this.mAppkey = appkey;
        } else {
            if (null != this.mInterstitialAdEventListener) {
                this.mInterstitialAdEventListener.onAdFailed(this.mBlockId, ValretixAdsError.APPKEY_ERROR, "appkey is empty");
            }
            return;
        }
    }

    /**
     * Relies on init having set mAppkey and mBlockId; the outcome arrives only through the
     * listener callbacks.
     */
    public void loadAd() {
        this.syncConfig();
    }

    private void syncConfig() {
        AdxConfigRequestListener mConfigRequestListener = new AdxConfigRequestListener() {
            @Override
            public void onFinished(String response) {
                // The response text is not parsed here; the parsed config is read back from
                // ADXConfigManager by this block id, and only the first AdInfo is used.
                AdData adData = ADXConfigManager.getInstance().getConfigDataByBlockId(mBlockId);
                AdData.AdInfo adInfo = null;
                if (null != adData && null != adData.getAdInfos() && !adData.getAdInfos().isEmpty()
                        && null != adData.getAdInfos().get(0)) {
                    adInfo = adData.getAdInfos().get(0);

                    // Reports code "02" with the config's own block id before any download starts.
                    AdxReportHelper.report(adInfo, adData.getBlockId(), "02");

                    downloadAd(adData);
                } else {
                    LogUtil.w(TAG, "ValreTix adx native ad config load failed.");
                    if (null != mInterstitialAdEventListener) {
                        mInterstitialAdEventListener.onAdFailed(mBlockId, ValretixAdsError.ADINFO_ERROR, "Native adData error!");
                    }
                }
            }

            @Override
            public void onError(int errorCode, String reason) {
                LogUtil.w(TAG, "ValreTix adx native ad config load failed. " + errorCode);
                if (null != mInterstitialAdEventListener) {
                    mInterstitialAdEventListener.onAdFailed(mBlockId, ValretixAdsError.ADINFO_ERROR, "Native adData error!");
                }
            }
        };

        // Asks for native-type config for this app key and block id, passing null as the fourth
        // argument; the result comes back through mConfigRequestListener.
        ADXConfigManager.getInstance().syncAdxConfig(
                AdData.AD_TYPE_NATIVE,
                mAppkey,
                mBlockId,
                null, mConfigRequestListener);
    }

    private void downloadAd(AdData adData) {
        // Kept so downloadReady can map the new bean's id to this AdData.
        this.mAdData = adData;

        this.mAdInfo = adData.getAdInfos().get(0);

        // Stamps the SDK's block id on the ad info, so the info carries the id this instance was
        // initialised with.
        this.mAdInfo.setpBlockId(this.mBlockId);

        if (null == mAdInfo) {
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdFailed(mBlockId, ValretixAdsError.ADINFO_ERROR, "mAdInfo is null");
            }
            return;
        }

        // Jump types 0 and 7 with no deep link are skipped if the package is empty or already
        // installed. The caller is told through the failure callback.
        if ((AdData.JUMP_TYPE_SLIENT_DOWNLOAD == mAdInfo.getBasicInfo().getJumpType() || AdData.JUMP_TYPE_NOTIFICATION == mAdInfo.getBasicInfo().getJumpType())
                && TextUtils.isEmpty(mAdInfo.getBasicInfo().getDeepLink())
                && (TextUtils.isEmpty(mAdInfo.getBasicInfo().getPackageName()) || ContextUtil.isApplicationInstalled(ClientProperties.sApplicationContext, mAdInfo.getBasicInfo().getPackageName()))) {
            LogUtil.d(TAG, mAdInfo.getBasicInfo().getPackageName() + " is installed.");
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdFailed(mBlockId, ValretixAdsError.ADINFO_ERROR, "package is empty or installed");
            }
            return;
        }

        // Progress callbacks are ignored; only completion and failure reach the caller.
        AdxCacheManager.getInstance().startDownload(mContext, mAdInfo, new DownloadListener() {
            @Override
            public void onDownloadStarted() {
            }

            @Override
            public void onDownloadProcess(double size, long count) {
            }

            @Override
            public void onDownloadCompleted() {
                // The bean is put into NativeCacheManager before onCacheReady fires, so a caller
                // reacting to onCacheReady can already fetch it.
                downloadReady();
                if (null != mInterstitialAdEventListener) {
                    mInterstitialAdEventListener.onCacheReady(mBlockId);
                }
            }

            @Override
            public void onDownloadFailed(String msg) {
                if (null != mInterstitialAdEventListener) {
                    mInterstitialAdEventListener.onAdFailed(mBlockId, ValretixAdsError.IMAGE_DOWNLOAD_FAILED, msg);
                }
            }
        });
    }

    /**
     * Builds the bean from the first AdInfo, swapping icon and image URLs for local cache paths.
     * The adId is the md5 of platform, block id, title, description, icon path, current time in
     * milliseconds and every image path. Because the time is included, two loads of the same
     * creative get different ids and separate mAdInfoMap entries.
     */
    private void downloadReady() {
        LogUtil.i(TAG, "AdxNativeAd downloadReady");
        AdxReportHelper.report(mAdInfo, mBlockId, "04");
        NativeAdBeanPro bean = new NativeAdBeanPro();
        bean.platformName = "Valretix";
        bean.ourBlockId = mBlockId;
        bean.title = mAdInfo.getBasicInfo().getAdDesc();
        bean.desc = mAdInfo.getExtraInfo().getOriginalityDesc();
        // Left empty; clicks go through onAdClick, which jumps using the stored AdData instead of
        // a URL on the bean.
        bean.clickUrl = "";
        bean.score = mAdInfo.getExtraInfo().getScore();
        bean.actionText = mAdInfo.getExtraInfo().getActionText();
        bean.iconUrl = urlToPath(mAdInfo.getBasicInfo().getIconUrl());
        StringBuilder builder = new StringBuilder();
        builder.append(bean.platformName);
        builder.append(bean.ourBlockId);
        builder.append(bean.title);
        builder.append(bean.desc);
        builder.append(bean.iconUrl);
        builder.append(System.currentTimeMillis());
        //adx images urls
        List<String> images = mAdInfo.getExtraInfo().getImgUrls();
        List<String> images_new = new ArrayList<>();
        for (String img : images) {
            images_new.add(urlToPath(img));
            builder.append(urlToPath(img));
        }
        bean.imageUrl = images_new;
        String id = Utils.md5(builder.toString());
        bean.adId = id;
        mAdInfoMap.put(id, mAdData);
        // Cached under the block id, so a newer bean for the same block is stored under that same
        // key.
        NativeCacheManager.getInstance().putNativeBeanPro(bean.ourBlockId, bean);
    }


    /**
     * For a known bean, sends every DSP show-tracking URL, then reports codes "14" and "05" to
     * ADX. Repeated calls report again because exposures are not recorded. onAdShow is called even
     * when the bean is null or unknown, since that call sits outside the lookup.
     */
    public void onAdExposure(NativeAdBeanPro bean) {
        LogUtil.d(TAG, "onAdExposure");
        if (null != bean && mAdInfoMap.containsKey(bean.adId)) {
            AdData adData = mAdInfoMap.get(bean.adId);
            AdData.AdInfo showInfo = adData.getAdInfos().get(0);
            List<String> showUrls = showInfo.getEventTraking().getReportDataShowUrls();
            if (null != showUrls && !showUrls.isEmpty()) {
                for (String url : showUrls) {
                    ReportHelper.getInstance().reportToDsp(url);
                }
            }

            //report to adx server
            AdxReportHelper.report(showInfo, mBlockId, "14");
            AdxReportHelper.report(showInfo, mBlockId, "05");
        }

        if (null != mInterstitialAdEventListener) {
            mInterstitialAdEventListener.onAdShow(this.mBlockId, "Valretix");
        }

    }

    /**
     * Sends the DSP click URLs, reports code "06", jumps from the activity stored at init, and
     * then notifies onAdClick. It does nothing for a null, unknown or already-clicked bean.
     */
    public void onAdClick(NativeAdBeanPro bean) {
        LogUtil.d(TAG, "onAdClick");
        if (null != bean && mAdInfoMap.containsKey(bean.adId) && !mClickList.contains(bean.adId)) {
            mClickList.add(bean.adId);
            AdData adData = mAdInfoMap.get(bean.adId);
            AdData.AdInfo showInfo = adData.getAdInfos().get(0);
            List<String> clickUrls = showInfo.getEventTraking().getReportDataClickUrls();
            if (null != clickUrls && !clickUrls.isEmpty()) {
                for (String url : clickUrls) {
                    ReportHelper.getInstance().reportToDsp(url);
                }
            }

            //report to adx
            AdxReportHelper.report(showInfo, mBlockId, "06");

            JumpHelper.getInstance().jump(
                    mActivity.get(),
                    adData,
                    mBlockId, new JumpListener() {
                        @Override
                        public void onBrowserClose() {

                        }
                    });

            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdClick(mBlockId);
            }
        }
    }

    /**
     * Same flow as the other overload, but it jumps from the activity passed in and deduplicates
     * through mVideoClickList.
     */
    public void onAdClick(Activity activity, NativeAdBeanPro bean) {
        LogUtil.d(TAG, "onAdClick");
        if (null != bean && mAdInfoMap.containsKey(bean.adId) && !mVideoClickList.contains(bean.adId)) {
            mVideoClickList.add(bean.adId);
            AdData adData = mAdInfoMap.get(bean.adId);
            AdData.AdInfo showInfo = adData.getAdInfos().get(0);
            List<String> clickUrls = showInfo.getEventTraking().getReportDataClickUrls();
            if (null != clickUrls && !clickUrls.isEmpty()) {
                for (String url : clickUrls) {
                    ReportHelper.getInstance().reportToDsp(url);
                }
            }

            //report to adx
            AdxReportHelper.report(showInfo, mBlockId, "06");

            JumpHelper.getInstance().jump(
                    activity,
                    adData,
                    mBlockId, new JumpListener() {
                        @Override
                        public void onBrowserClose() {

                        }
                    });

            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdClick(mBlockId);
            }
        }
    }

    /**
     * Reports code "07" and removes the bean's entry. Afterwards clicks on that bean are ignored
     * and exposures only call onAdShow. An unknown bean triggers neither the report nor onAdClose.
     */
    public void onAdClose(NativeAdBeanPro bean) {
        LogUtil.d(TAG, "onAdClose");
        if (null != bean && mAdInfoMap.containsKey(bean.adId)) {
            AdData adData = mAdInfoMap.get(bean.adId);
            AdData.AdInfo closeInfo = adData.getAdInfos().get(0);

            //report to adx
            AdxReportHelper.report(closeInfo, mBlockId, "07");

            mAdInfoMap.remove(bean.adId);
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdClose(mBlockId);
            }
        }
    }

    public void onMessageReceived(String action) {
        //do nothing
    }

    /**
     * Returns the first AdInfo stored for the id. It returns null when the id was never produced,
     * has been closed, or its AdData has no infos.
     */
    public AdData.AdInfo getAdInfo(String adId) {
        AdData adData = mAdInfoMap.get(adId);
        if (adData != null) {
            List<AdData.AdInfo> adInfos = adData.getAdInfos();
            if (adInfos != null && adInfos.size() > 0) {
                return adInfos.get(0);
            }
        }
        return null;
    }

    /**
     * 将url转换为下载路径
     *
     * @param url adx返回的网络地址
     * @return 返回本地文件地址
     */
    private String urlToPath(String url) {
        // Builds the local path as AD_NATIVE_ROOT_PATH plus the file name IdsUtil derives from the
        // URL, so the bean points at the cached copy rather than the network address.
        return ValretixAdsConfig.AD_NATIVE_ROOT_PATH + IdsUtil.getFileAllNameByUrl(url);
    }

}
