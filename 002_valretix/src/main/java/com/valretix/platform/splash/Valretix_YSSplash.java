/*
 * Loads a native ad through the Valretix ADX SDK, pairs it with a downloadable HTML template, and
 * renders both through SplashNativeView. preload checks the keys and reads time and htmlUrl from a
 * JSON appSecret. It then starts two independent tasks: performLoadAd, whose cache callback builds
 * a NativeAdBean and averages the icon colour on a worker thread, and obtainSplashHtmlTemplate,
 * which reuses or downloads the template. Whichever task finishes second raises onAdsReady through
 * the invokeCacheReady pair. show needs that bean: it builds the view on the UI thread and passes
 * the view's events on to the SDK, the reporter and the caller's listener.
 */
package com.valretix.platform.splash;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.NativeCacheManager;
import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.adx.AdxAdNativeSDK;
import com.valretix.common.utils.IdsUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.core.config.ConfigManager;
import com.valretix.core.tasks.RGBAverageTask;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.listener.SplashAdListener;
import com.valretix.platform.core.LogMsgConstants;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash adapter for the Valretix_YS platform. An ad counts as ready only when both the native ad
 * cache and the HTML template are in place; the isTemplateDownloadOk and isAdLoadOk flags record which half has arrived.
 */
public class Valretix_YSSplash extends BaseSplashPlatform {

    private static final String TAG = "ValretixAds_" + Valretix_YSSplash.class.getSimpleName();
    public static final String CLASS_NAME = "com.valretix.platform.splash.Valretix_YSSplash";
    public static final String VERSION = "4.7.5.0";
    public static final String NAME = "Valretix_YS";
    private Activity mActivity;
    private SplashAdListener mSplashAdListener;
    private AdxAdNativeSDK mAdxAdNativeSDK;
    private NativeAdBeanPro mNativeAdBeanPro;
    private NativeAdBean mNativeAdBean;

    /**
     * Progress value for getStatusCode: 1 once loading starts, 2 when both halves are ready, 3
     * after the ad is presented, 4 after a parameter, parse, load or present failure;
     * performLoadAd will not restart while it is 1 or 2.
     */
    private int mStatusCode = 0;
    private String mOurBlockId = "";
    private String mBlockId = "";
    /**
     * mTime comes from the appSecret JSON, mHtmlPath from the template URL, and mScore and mAction
     * from the cached native ad; show passes all four to SplashNativeView.
     */
    private String mTime = "";
    private String mHtmlUrl = "";
    private String mHtmlPath = "";
    private String mScore = "";
    private String mAction = "";
    /**
     * Each flag is set by its invokeCacheReady method, and each method checks the other's flag, so
     * onAdsReady fires from whichever half finishes last.
     */
    private boolean isTemplateDownloadOk = false;
    private boolean isAdLoadOk = false;

    private SplashNativeView splashNativeView;

    @Override
    public boolean isSDKIncluded() {
        return true;
    }

    /**
     * 事件上报
     */
    private void reportEvent(String what) {
        // The block id is always set; before preload succeeds it is still the initial empty
        // string.
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(what)
                .setDspId(NAME)
                .setDspVersion(VERSION)
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportSplash(builder);
    }

    @Override
    public void reportCloseSplashAd() {
        reportEvent("07");
    }

    @Override
    public void preload(Activity activity, String appKey, String appSecret, String blockId, String ourBlockId, SplashAdListener listener) {
        // Failures here go to the listener argument, because mSplashAdListener is assigned only
        // after every check has passed.
        if (null == activity) {
            mStatusCode = 4;
            String errMsg = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.e(TAG, errMsg);
            if (listener != null) {
                listener.onAdsFailure(ourBlockId, 10002, "Activity is null.");
            }
            return;
        }
        mActivity = activity;
        if (TextUtils.isEmpty(appKey)) {
            mStatusCode = 4;
            String errMsg = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.e(TAG, errMsg);
            if (listener != null) {
                listener.onAdsFailure(ourBlockId, 10002, "App key is empty.");
            }
            return;
        }
        if (TextUtils.isEmpty(blockId)) {
            mStatusCode = 4;
            String errMsg = LogMsgConstants.getParameterEmptyLogger("blockId");
            LogUtil.e(TAG, errMsg);
            if (listener != null) {
                listener.onAdsFailure(ourBlockId, 10002, "Third-party blockId is empty.");
            }
            return;
        }
        // Stored before appSecret is parsed because onCacheReady later uses it as the cache key.
        mBlockId = blockId;
        try {
            // An empty appSecret, or an empty htmlUrl below, sets status 4 and returns without a
            // listener callback.
            if (TextUtils.isEmpty(appSecret)) {
                mStatusCode = 4;
                String errMsg = LogMsgConstants.getParameterEmptyLogger("appSecret");
                LogUtil.e(TAG, errMsg);
                return;
            }
            // appSecret must be a JSON object with fields time and htmlUrl; if either is missing,
            // getString throws JSONException, which the catch reports as error 10002.
            JSONObject appSecretConfig = new JSONObject(appSecret);
            mTime = appSecretConfig.getString("time");
            mHtmlUrl = appSecretConfig.getString("htmlUrl");
            if (TextUtils.isEmpty(mHtmlUrl)) {
                mStatusCode = 4;
                String errMsg = LogMsgConstants.getParameterEmptyLogger("htmlUrl");
                LogUtil.e(TAG, errMsg);
                return;
            }
        } catch (JSONException e) {
            mStatusCode = 4;
            LogUtil.e(TAG, "Failed to parse \"appSecret\" as a JSONObject. Exception is " + e.getMessage());
            e.printStackTrace();
            if (listener != null) {
                listener.onAdsFailure(ourBlockId, 10002, "JSON syntax error.");
            }
            return;
        }
        // Assigned before both loads start, since the SDK and download callbacks read them.
        mOurBlockId = ourBlockId;
        mSplashAdListener = listener;
        LogUtil.i(TAG, "Valretix_YSSplash preload: " + appKey + " " + blockId + " " + ourBlockId);
        // The ad load and the template fetch run independently, and either may finish first.
        performLoadAd(activity, appKey, blockId);
        obtainSplashHtmlTemplate();
    }

    /**
     * load第三方广告(内部方法)
     */
    private void performLoadAd(final Activity activity, String appKey, String blockId) {
        // A second preload while status is 1 or 2 skips the ad load here, but preload still runs
        // the template fetch afterwards.
        if (mStatusCode == 1 || mStatusCode == 2) {
            LogUtil.d(TAG, "Third-party ads are being loaded or have been loaded.");
            return;
        }
        // The SDK and its listener are created once; later loads reuse them and only call loadAd
        // again.
        if (null == mAdxAdNativeSDK) {
            mAdxAdNativeSDK = new AdxAdNativeSDK();
            mAdxAdNativeSDK.init(activity, appKey, blockId, new InterstitialAdEventListener() {
                @Override
                public void onAdShow(String thirdPartyBlockId, String requestId) {
                    LogUtil.d(TAG, "onAdShow");
                }

                @Override
                public void onAdClick(String thirdPartyBlockId) {
                    LogUtil.d(TAG, "onAdClick");
                }

                @Override
                public void onAdClose(String thirdPartyBlockId) {
                    LogUtil.d(TAG, "onAdClose");
                }

                @Override
                public void onAdFailed(String thirdPartyBlockId, ValretixAdsError errorCode, String errorMsg) {
                    LogUtil.d(TAG, "onAdFailed:Code:" + errorCode + ", Reason:" + errorMsg);
                    // SDK load failures set status 4 and reach the caller as 10001, apart from the
                    // 10002 used for parameter and download errors.
                    mStatusCode = 4;
                    if (mSplashAdListener != null) {
                        mSplashAdListener.onAdsFailure(mOurBlockId, 10001, errorMsg);
                    }
                }

                @Override
                public void onCacheReady(String thirdPartyBlockId) {
                    // The cache is looked up by the third-party block id under the "Valretix" key. A
                    // miss marks the load failed but never notifies the listener.
                    mNativeAdBeanPro = NativeCacheManager.getInstance().getNativeCache(mBlockId, "Valretix");
                    if (null == mNativeAdBeanPro) {
                        mStatusCode = 4;
                        return;
                    }
                    LogUtil.d(TAG, "onCacheReady:" + mNativeAdBeanPro);
                    if (null == mNativeAdBean) {
                        mNativeAdBean = new NativeAdBean();
                    }
                    mNativeAdBean.platformName = NAME;
                    mNativeAdBean.desc = mNativeAdBeanPro.desc;
                    mNativeAdBean.iconUrl = mNativeAdBeanPro.iconUrl;
                    // Only the first image URL is kept, so the cached ad must carry at least one;
                    // an empty list makes get(0) throw.
                    mNativeAdBean.imageUrl = mNativeAdBeanPro.imageUrl.get(0);
                    mNativeAdBean.title = mNativeAdBeanPro.title;
                    mScore = String.valueOf(mNativeAdBeanPro.score);
                    mAction = mNativeAdBeanPro.actionText;
                    // The app icon, name and description come from the global part of the splash
                    // aggregation config, and stay unset when that config is absent.
                    AggregationConfigParser.RealConfig config = ConfigManager.get().getConfig(AdData.AD_TYPE_SPLASH);
                    if (config != null && config.globalConfig != null) {
                        mNativeAdBean.icon = config.globalConfig.icon;
                        mNativeAdBean.appName = config.globalConfig.appName;
                        mNativeAdBean.appDesc = config.globalConfig.appDesc;
                    }
                    // iconUrl is decoded as a local file path. The average colour is computed on a
                    // new thread, and both success and failure mark the ad half done, so a colour
                    // failure only leaves red, green and blue at their previous values.
                    Bitmap bitmap = BitmapFactory.decodeFile(mNativeAdBean.iconUrl);
                    new Thread(new RGBAverageTask(bitmap, new RGBAverageTask.Callback() {

                        @Override
                        public void onSuccess(int red, int green, int blue, int hashCode) {
                            LogUtil.v(TAG, "The average color was calculated successfully, " +
                                    "(r, g, b) -> (" + red + ", " + green + ", " + blue + ").");
                            mNativeAdBean.red = red;
                            mNativeAdBean.green = green;
                            mNativeAdBean.blue = blue;
                            invokeCacheReadyIfHtmlOk(mNativeAdBean);
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            LogUtil.w(TAG, "Failed to calculate the average color, error msg is " + errorMsg);
                            invokeCacheReadyIfHtmlOk(mNativeAdBean);
                        }
                    })).start();
                }
            });
            mAdxAdNativeSDK.loadAd();
        } else {
            mAdxAdNativeSDK.loadAd();
        }
        // In both branches, status 1 and event 03 are set after loadAd returns.
        mStatusCode = 1;
        reportEvent("03");
    }

    /**
     * 开屏html模板(内部方法)
     */
    private void obtainSplashHtmlTemplate() {
        // The file is checked and downloaded under the full name taken from the URL, while
        // mHtmlPath, which is handed to the view, uses IdsUtil.getFileNameByUrl instead.
        final String fileName = IdsUtil.getFileAllNameByUrl(mHtmlUrl);
        final String desPath = ValretixAdsConfig.AD_HTML_ROOT_PATH + fileName;
        File file = new File(desPath);
        mHtmlPath = ValretixAdsConfig.AD_HTML_ROOT_PATH + IdsUtil.getFileNameByUrl(mHtmlUrl);
        // If the file already exists, the download is skipped, so a template fetched by an earlier
        // preload is reused at once.
        if (file.exists()) {
            invokeCacheReadyIfAdOk();
        } else {
            HttpHelper.getInstance().rangeDownload(
                    mHtmlUrl, desPath, new DownloadListener() {

                        @Override
                        public void onDownloadStarted() {
                        }

                        @Override
                        public void onDownloadProcess(double length, long fileSize) {
                        }

                        // A download failure notifies the listener with 10002 but leaves
                        // mStatusCode and isTemplateDownloadOk unchanged.
                        @Override
                        public void onDownloadFailed(String errorInfo) {
                            if (mSplashAdListener != null) {
                                mSplashAdListener.onAdsFailure(mOurBlockId, 10002, errorInfo);
                            }
                        }

                        @Override
                        public void onDownloadCompleted() {
                            invokeCacheReadyIfAdOk();
                        }
                    });
        }
    }

    /**
     * 调用开屏资源加载成功(内部方法)
     */
    private void invokeCacheReadyIfAdOk() {
        // Marks the template half done and calls IdsUtil.gunzip on the template URL; if the ad
        // half has already finished, this second arrival sets status 2, reports 04 and calls
        // onAdsReady.
        isTemplateDownloadOk = true;
        IdsUtil.gunzip(mHtmlUrl);
        if (isAdLoadOk) {
            mStatusCode = 2;
            reportEvent("04");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsReady(mOurBlockId);
            }
        }
    }

    /**
     * 调用开屏资源加载成功(内部方法)
     */
    private void invokeCacheReadyIfHtmlOk(NativeAdBean nativeAdBean) {
        // The ad-half counterpart of invokeCacheReadyIfAdOk. Example: when the template is already
        // on disk, isTemplateDownloadOk becomes true during preload, and the colour thread that
        // finishes later calls this method and raises onAdsReady.
        isAdLoadOk = true;
        this.mNativeAdBean = nativeAdBean;
        if (isTemplateDownloadOk) {
            mStatusCode = 2;
            reportEvent("04");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsReady(mOurBlockId);
            }
        }
    }

    @Override
    public void show(final ViewGroup container, String thirdPartyBlockId, String ourBlockId) {
        LogUtil.i(TAG, "Valretix_YSSplash show: " + ourBlockId);
        mOurBlockId = ourBlockId;
        // mNativeAdBean is built only in onCacheReady, so show must come after onAdsReady; called
        // earlier, this line throws NullPointerException.
        mNativeAdBean.ourBlockId = mOurBlockId;
        // mActivity is the strong reference kept by preload; the view is built on the UI thread,
        // and its events pass through the anonymous listener below.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reportEvent("14");
                splashNativeView = new SplashNativeView();
                splashNativeView.showSplash(mActivity, container, mNativeAdBean, mHtmlPath, mTime, mScore, mAction, new SplashAdListener() {
                    @Override
                    public void onAdSkip(long remainingTime) {
                        // A skip reports event 16 with the remaining time cast to int, then
                        // forwards it to the caller.
                        ReportHelper.Builder builder = new ReportHelper.Builder()
                                .setEventType("16")
                                .setDspId(Valretix_YSSplash.NAME)
                                .setDspVersion(Valretix_YSSplash.VERSION)
                                .setBlockId(mOurBlockId)
                                .setUserTime((int) remainingTime);
                        ReportHelper.getInstance().reportSplash(builder);
                        if (null != mSplashAdListener)
                            mSplashAdListener.onAdSkip(remainingTime);
                    }

                    @Override
                    public void onTick(long remainingTime) {

                    }

                    @Override
                    public void onAdsReady(String s) {

                    }

                    @Override
                    public void onAdsPresent(String ourBlockId) {
                        // Presentation sets status 3 and records an exposure of the cached native
                        // ad on the SDK before the caller is told.
                        mStatusCode = 3;
                        reportEvent("05");
                        if (null != mAdxAdNativeSDK)
                            mAdxAdNativeSDK.onAdExposure(mNativeAdBeanPro);
                        if (null != mSplashAdListener)
                            mSplashAdListener.onAdsPresent(ourBlockId);
                    }

                    @Override
                    public void onAdsClick(String ourBlockId) {
                        reportEvent("06");
                        if (null != mAdxAdNativeSDK)
                            mAdxAdNativeSDK.onAdClick(mActivity, mNativeAdBeanPro);
                        if (null != mSplashAdListener)
                            mSplashAdListener.onAdsClick(ourBlockId);
                        // After a click the splash is dismissed with reason 0 unless the ad's jump
                        // type is JUMP_TYPE_DIY_BROWSER; a null adInfo also leaves it open, while
                        // any exception during the lookup dismisses it.
                        try {
                            if (null != mAdxAdNativeSDK) {
                                AdData.AdInfo adInfo = mAdxAdNativeSDK.getAdInfo(mNativeAdBeanPro.adId);
                                if (null != adInfo && adInfo.getBasicInfo().getJumpType() != AdData.JUMP_TYPE_DIY_BROWSER) {
                                    onAdsDismissed(ourBlockId, 0);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            onAdsDismissed(ourBlockId, 0);
                        }
                    }

                    @Override
                    public void onAdsDismissed(String ourBlockId, int reason) {
                        // Closes the ad on the SDK side, forwards the dismissal and reports 07;
                        // the click handler above also takes this path.
                        if (null != mAdxAdNativeSDK)
                            mAdxAdNativeSDK.onAdClose(mNativeAdBeanPro);
                        if (null != mSplashAdListener)
                            mSplashAdListener.onAdsDismissed(ourBlockId, reason);
                        reportEvent("07");
                    }

                    @Override
                    public void onAdsFailure(String s, int i, String s1) {
                        // A failure inside the view sets status 4 and passes its arguments through
                        // unchanged.
                        mStatusCode = 4;
                        if (null != mSplashAdListener)
                            mSplashAdListener.onAdsFailure(s, i, s1);
                    }
                });
            }
        });

    }

    @Override
    public int getStatusCode(String thirdPartyBlockId) {
        // The block id argument is ignored; each instance tracks a single status.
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
        // Releases the activity, lets the view clean up and drops the SDK object; show must not
        // follow, since it uses mActivity.
        mActivity = null;
        if (splashNativeView != null) {
            splashNativeView.onDestroy();
        }
        if (mAdxAdNativeSDK != null) {
            mAdxAdNativeSDK = null;
        }
    }

}
