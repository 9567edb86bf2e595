/*
 * Turns a native ad from AdxAdNativeSDK into an interstitial shown through a downloaded HTML
 * template. preload checks the keys and reads time and htmlUrl from the app secret JSON. It then
 * starts the native ad load and fetches the template side by side. The SDK callback and the
 * download callback share the flags isAdLoadOk and isTemplateDownloadOk, and mStatusCode moves to
 * 2 and the caller hears onCacheReady only when both are true. show, which relies on that ready
 * state, packs the ad fields into a NativeCustomBean for InterstitialNativeManager and relays its
 * show, click and close events to both the SDK and the caller.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.NativeCacheManager;
import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.adutil.parser.NativeCustomBean;
import com.valretix.adx.AdxAdNativeSDK;
import com.valretix.common.utils.IdsUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the state of one load-and-show cycle, so each preload overwrites the fields
 * below.
 */
public class Valretix_YSInterstitial extends BaseInsertPlatform {

    public static final String NAME = "Valretix_YS";
    public static final String VERSION = "4.7.5.0";
    public static final String CLASS_NAME = "com.valretix.platform.interstitial.Valretix_YSInterstitial";
    private static final String TAG = "ValretixAds_Valretix_YSInterstitial";
    /**
     * Starts at 0 and becomes 1 once preload passes validation, 2 when ad and template are both
     * ready, and 3 after a show. It becomes 4 on an empty app key, block id or htmlUrl, and on
     * SDK, download or display failures. An empty or unparsable app secret returns without
     * changing it.
     */
    private int mStatusCode = 0;
    private InterstitialAdEventListener mInterstitialAdEventListener;
    /**
     * Assigned only after validation succeeds, so earlier failures report the ourBlockId argument
     * directly. reportEvent and every relayed callback use this value.
     */
    private String mOurBlockId = "";
    private String mBlockId = "";
    /**
     * Built with getFileNameByUrl, while the download target uses getFileAllNameByUrl, so this
     * path can differ from the downloaded file's path.
     */
    private String mHtmlPath = "";
    private String mHtmlUrl = "";
    private String mTime = "";
    /**
     * Filled from the cached native bean in onCacheReady and passed unchanged into
     * NativeCustomBean at show time.
     */
    private String mScore = "";
    private String mAction = "";
    private AdxAdNativeSDK mAdxAdNativeSDK;
    private NativeAdBeanPro mNativeAdBeanPro;
    private NativeAdBean mNativeAdBean;
    /**
     * Both flags are cleared after a successful show, so the next cycle must see both halves
     * arrive again.
     */
    private boolean isTemplateDownloadOk = false;
    private boolean isAdLoadOk = false;

    @Override
    public void preload(Activity activity, String appKey, String blockId, String appSecret, String ourBlockId, InterstitialAdEventListener listener) {

        // Stored before validation so the asynchronous callbacks created below can reach the
        // caller later.
        mInterstitialAdEventListener = listener;

        if (TextUtils.isEmpty(appKey)) {
            mStatusCode = 4;
            LogUtil.e(TAG, "Preload failure, Valretix app key is empty, please check the server config.");

            if (listener != null) {
                listener.onAdFailed(ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "App key is null.");
            }
            return;
        }

        if (TextUtils.isEmpty(blockId)) {
            mStatusCode = 4;
            LogUtil.e(TAG, "Preload failure, Valretix block id is empty, please check the server config.");

            if (listener != null) {
                listener.onAdFailed(ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "Third-party blockId is null.");
            }
            return;
        }
        // Kept before the secret check because onCacheReady uses it as the key for the native
        // cache lookup.
        mBlockId = blockId;
        if (TextUtils.isEmpty(appSecret)) {
            LogUtil.e(TAG, "Preload failure, Valretix app secret is empty, please check the server config.");
            if (listener != null) {
                listener.onAdFailed(ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "App secret is null.");
            }
            return;
        }

        try {
            // getString throws JSONException when either key is missing, so a missing time or
            // htmlUrl fails the same way as malformed JSON.
            JSONObject object = new JSONObject(appSecret);
            mTime = object.getString("time");
            mHtmlUrl = object.getString("htmlUrl");
        } catch (JSONException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onAdFailed(ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "App secret error.");
            }
            return;
        }


        // A key that is present but empty still passes getString, which is why this separate
        // emptiness check is needed.
        if (TextUtils.isEmpty(mHtmlUrl)) {
            mStatusCode = 4;
            LogUtil.e(TAG, "Preload failure, mHtmlUrl is empty, the server config may be error.");

            if (listener != null) {
                listener.onAdFailed(ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "HtmlUrl is null.");
            }
            return;
        }

        LogUtil.i(TAG, "Valretix_YSInterstitial preload: "
                + appKey + " "
                + blockId + " "
                + ourBlockId);

        mOurBlockId = ourBlockId;
        // Event code 03 is reported once all checks pass, before any loading starts.
        reportEvent("03");

        mStatusCode = 1;

        // The SDK is created and initialised only once per instance. Its callbacks read
        // mOurBlockId and mInterstitialAdEventListener at call time, so later preloads still reach
        // the current caller.
        if (null == mAdxAdNativeSDK) {
            mAdxAdNativeSDK = new AdxAdNativeSDK();
            mAdxAdNativeSDK.init(activity, appKey, blockId, new InterstitialAdEventListener() {
                @Override
                public void onAdShow(String tpBlockId, String adBlockId) {
                    LogUtil.d(TAG, "onAdShow");
                }

                @Override
                public void onAdClick(String adBlockId) {
                    LogUtil.d(TAG, "onAdClick");
                }

                @Override
                public void onAdClose(String adBlockId) {
                    LogUtil.d(TAG, "onAdClose");
                }

                @Override
                public void onAdFailed(String adBlockId, ValretixAdsError error, String message) {
                    LogUtil.d(TAG, "onAdFailed:" + message);
                    // Failures are forwarded with mOurBlockId rather than the SDK's own block id.
                    mStatusCode = 4;
                    if (null != mInterstitialAdEventListener) {
                        mInterstitialAdEventListener.onAdFailed(mOurBlockId, error, message);
                    }
                }

                @Override
                public void onCacheReady(String adBlockId) {
                    LogUtil.d(TAG, "onCacheReady : " + adBlockId);
                    // Readiness needs two halves: this flag marks the native ad loaded, and isTemplateDownloadOk
                    // marks the template present. Whichever half arrives second moves the status
                    // to ready.
                    isAdLoadOk = true;
                    // Reads the ad that the SDK cached under mBlockId and "Valretix".
                    // mNativeAdBean is created once and its fields are overwritten on each load.
                    mNativeAdBeanPro = NativeCacheManager.getInstance().getNativeCache(mBlockId, "Valretix");
                    if(null ==mNativeAdBean){
                        mNativeAdBean = new NativeAdBean();
                    }
                    mNativeAdBean.platformName = NAME;
                    mNativeAdBean.desc = mNativeAdBeanPro.desc;
                    mNativeAdBean.iconUrl = mNativeAdBeanPro.iconUrl;
                    // Keeps only the first image, so the cached imageUrl list must hold at least
                    // one entry.
                    mNativeAdBean.imageUrl = mNativeAdBeanPro.imageUrl.get(0);
                    mNativeAdBean.title = mNativeAdBeanPro.title;
                    // The numeric score is turned into a string, for example 4.5 becomes "4.5",
                    // because NativeCustomBean takes it as text.
                    mScore = String.valueOf(mNativeAdBeanPro.score);
                    mAction = mNativeAdBeanPro.actionText;
                    if (isTemplateDownloadOk) {
                        mStatusCode = 2;
                        reportEvent("04");
                        if (null != mInterstitialAdEventListener) {
                            mInterstitialAdEventListener.onCacheReady(mOurBlockId);
                        }
                    }

                }
            });
        }
        // loadAd runs on every preload, even when the SDK instance is reused.
        mAdxAdNativeSDK.loadAd();
        // The template fetch runs alongside the ad load, so either one may finish first; the isAdLoadOk
        // and isTemplateDownloadOk flags settle the order.
        obtainHtmlTemplate();

    }

    /**
     * 上报统计接口
     *
     * @param actionType
     */
    private void reportEvent(String actionType) {
        // Each event carries mOurBlockId, with NAME as the DSP id and VERSION as its version.
        ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(actionType).setBlockId(mOurBlockId).setDspId(NAME).setDspVersion(VERSION);
        ReportHelper.getInstance().reportInterstitial(builder);
    }

    /**
     * A template file already on disk skips the download. In both paths gunzip is called with
     * mHtmlUrl once the file is present.
     */
    private void obtainHtmlTemplate() {
        String file = ValretixAdsConfig.AD_HTML_ROOT_PATH + IdsUtil.getFileAllNameByUrl(mHtmlUrl);
        File fileHtml = new File(file);
        mHtmlPath = ValretixAdsConfig.AD_HTML_ROOT_PATH + IdsUtil.getFileNameByUrl(mHtmlUrl);
        // The cached-file branch sets status 2 when the ad has already loaded. If the ad arrives
        // later, the SDK's onCacheReady sees the flag set here and completes readiness.
        if (fileHtml.exists()) {
            isTemplateDownloadOk = true;
            IdsUtil.gunzip(mHtmlUrl);
            if (isAdLoadOk) {
                mStatusCode = 2;
                reportEvent("04");
            }
        } else {
            // Only completion and failure matter here; the start and progress callbacks are left
            // empty.
            HttpHelper.getInstance().rangeDownload(mHtmlUrl, file, new DownloadListener() {
                @Override
                public void onDownloadStarted() {

                }

                @Override
                public void onDownloadProcess(double progress, long downloadTimeMillis) {

                }

                @Override
                public void onDownloadCompleted() {
                    LogUtil.d(TAG, "onDownloadCompleted");
                    isTemplateDownloadOk = true;
                    IdsUtil.gunzip(mHtmlUrl);
                    if (isAdLoadOk) {
                        mStatusCode = 2;
                        reportEvent("04");
                        if (null != mInterstitialAdEventListener) {
                            mInterstitialAdEventListener.onCacheReady(mOurBlockId);
                        }
                    }
                }

                @Override
                public void onDownloadFailed(String failedMessage) {
                    LogUtil.d(TAG, "onDownloadFailed:" + failedMessage);
                    // A failed template download fails the whole preload, and the download message
                    // is passed on with INVALID_ARGUMENT.
                    mStatusCode = 4;
                    if (null != mInterstitialAdEventListener) {
                        mInterstitialAdEventListener.onAdFailed(mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, failedMessage);
                    }
                }
            });
        }
    }

    @Override
    public void show(Activity activity, String blockId, String ourBlockId) {
        LogUtil.i(TAG, "Valretix_YSInterstitial show: " + ourBlockId);

        // An empty ourBlockId keeps the one recorded at preload.
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        // show depends on onCacheReady having created and filled mNativeAdBean.
        mNativeAdBean.ourBlockId = mOurBlockId;
        // Event code 14 is reported before the ad is handed to the manager.
        reportEvent("14");
        NativeCustomBean bean = new NativeCustomBean(mOurBlockId, mNativeAdBean, mHtmlPath, mTime, mScore, mAction);
        InterstitialNativeManager.getInstance().showAd(activity, bean, new InterstitialAdEventListener() {
            @Override
            public void onAdShow(String tpBlockId, String adBlockId) {
                LogUtil.d(TAG, "onAdShow");
                if (null != mAdxAdNativeSDK) {
                    // The exposure is reported to the SDK with the same cached bean that supplied
                    // the displayed fields.
                    mAdxAdNativeSDK.onAdExposure(mNativeAdBeanPro);
                }
                // Status 3 and cleared flags mean this ad is used up and a new preload is needed.
                mStatusCode = 3;
                isAdLoadOk = false;
                isTemplateDownloadOk = false;
                if (null != mInterstitialAdEventListener) {
                    mInterstitialAdEventListener.onAdShow(tpBlockId, adBlockId);
                }
            }

            @Override
            public void onAdClick(String adBlockId) {
                LogUtil.d(TAG, "onAdClick");
                // The click goes to the SDK only while the manager's activity exists and is not
                // finishing. The caller is notified either way.
                Activity mActivity = InterstitialNativeManager.getInstance().getActivity();
                if(null != mAdxAdNativeSDK && null !=mActivity && !mActivity.isFinishing()){
                    mAdxAdNativeSDK.onAdClick(mActivity,mNativeAdBeanPro);
                }

                if (null != mInterstitialAdEventListener) {
                    mInterstitialAdEventListener.onAdClick(adBlockId);
                }
            }

            @Override
            public void onAdClose(String adBlockId) {
                LogUtil.d(TAG, "onAdClose");
                if(null != mAdxAdNativeSDK){
                    mAdxAdNativeSDK.onAdClose(mNativeAdBeanPro);
                }
                if (null != mInterstitialAdEventListener) {
                    mInterstitialAdEventListener.onAdClose(adBlockId);
                }
            }

            @Override
            public void onAdFailed(String adBlockId, ValretixAdsError error, String message) {
                // Display failures pass on the manager's adBlockId, unlike SDK failures, which use
                // mOurBlockId.
                mStatusCode = 4;
                if (null != mInterstitialAdEventListener) {
                    mInterstitialAdEventListener.onAdFailed(adBlockId, error, message);
                }
            }

            // Readiness is signalled during preload, so this callback from the manager is ignored.
            @Override
            public void onCacheReady(String adBlockId) {

            }
        });
    }

    @Override
    public int getStatusCode(String blockId) {
        LogUtil.i(TAG, "Valretix_YSInterstitial getStatusCode: " + mStatusCode);
        // The blockId argument is ignored; the single per-instance status is returned.
        return mStatusCode;
    }

    @Override
    public boolean isSDKIncluded() {
        return true;
    }
}
