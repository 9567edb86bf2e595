/*
 * Loads one native ad through the GDT NativeAD SDK and shows it as a splash screen rendered from a
 * downloaded HTML5 template, reporting each stage as it goes. preload checks its inputs, reads the
 * display time and template URL from the appSecret JSON, and then starts the ad request and the
 * template fetch side by side. The ad path sets isAdLoadOk once its images are downloaded and
 * their average colour is worked out. The template path sets isTemplateDownloadOk once the zip is
 * unpacked, and callbackAdReady reports ready only when both flags are set. show then renders
 * through SplashNativeView on the main thread, and InnerSplashAdListener passes exposure, click,
 * dismiss and skip events to the SDK, the reporter and the caller, while mStatusCode goes 0
 * (idle), 1 (loading), 2 (ready), 3 (presented), 4 (failed).
 */
package com.valretix.platform.splash;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adx.download.NativeDownloadManager;
import com.valretix.common.utils.IdsUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.core.config.ConfigManager;
import com.valretix.core.tasks.AsyncTaskExecutor;
import com.valretix.core.tasks.RGBAverageTask;
import com.valretix.listener.NativeDownloadListener;
import com.valretix.listener.SplashAdListener;
import com.valretix.platform.core.LogMsgConstants;
import com.valretix.platform.thirdparty.GDTAdHolder;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优量汇（原广点通）信息流开屏广告
 */
public class GDT_YSSplash extends BaseSplashPlatform
        implements NativeAD.NativeAdListener {

    private static final String TAG = "ValretixAds_GDT_YSSplash";
    /**
     * Used as the platformName in the ad bean and as the prefix of the DSP id in every report.
     */
    public static final String NAME = "GDT_YS";
    /**
     * Sent as the DSP version with every reported event.
     */
    public static final String VERSION = "4.110.980";

    /** Activity弱引用 **/
    private WeakReference<Activity> mActivity;
    /** 上下文 **/
    private Context mContext;
    /** OurBlockId **/
    private String mOurBlockId = "";
    /** BlockId **/
    private String mBlockId = "";
    /** 状态码 **/
    private int mStatusCode = 0;
    /** 优量汇SDK提供 **/
    private NativeAD nativeAD;
    /** 优量汇SDK提供 **/
    private NativeADDataRef nativeADDataRef;
    /** 聚合SDK提供 **/
    private SplashAdListener mSplashAdListener;
    /** 开屏数据实体 **/
    private NativeAdBean mNativeAdBean = null;
    /** 开屏HTML5广告数据渲染库【交互广告数据】 **/
    private SplashNativeView splashNativeView;
    /** 开屏事件监听器 **/
    private InnerSplashAdListener mInnerSplashListener;
    /** 开屏HTML5广告所需渲染参数【交互广告数据】 **/
    private String mTime = "";
    /**
     * Template zip URL taken from the "htmlUrl" key of appSecret; both template paths below are
     * derived from it.
     */
    private String mHtmlUrl = "";
    /**
     * Directory the template zip is unpacked into and the path handed to SplashNativeView; the zip
     * file sits beside it under the same root.
     */
    private String mTemplateDirPath = "";
    private String mTemplateZipPath = "";
    /**
     * Score and action label are filled in by onADLoaded and passed to the template only when show
     * runs.
     */
    private String mScore = "";
    private String mAction = "";
    /** 开屏结构化模板文件是否下载完成 **/
    private volatile boolean isTemplateDownloadOk = false;
    /** 第三方广告物料是否加载完成 **/
    private volatile boolean isAdLoadOk = false;
    /** 主线程Handler **/
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public boolean isSDKIncluded() {
        return GDTAdHolder.isSDKIncluded(ClientProperties.sApplicationContext);
    }

    /**
     * 事件上报
     *
     * @param opType Operation type
     * @param time User operate time
     */
    private void reportEvent(String opType, int time) {
        // A price level of zero or less gives the plain id "GDT_YS", while a level of 3 gives
        // "GDT_YS3".
        String dspId = platformPriceLevel <= 0 ? NAME : NAME + platformPriceLevel;
        ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(opType)
                .setDspId(dspId).setDspVersion(VERSION).setBlockId(mOurBlockId);
        // Only a positive time is attached, so the one-argument overload, which passes -1, reports
        // no user time.
        if (time > 0) {
            builder.setUserTime(time);
        }
        ReportHelper.getInstance().reportSplash(builder);
    }

    /**
     * 事件上报
     *
     * @param opType Operation type
     */
    private void reportEvent(String opType) {
        reportEvent(opType, -1);
    }

    /**
     * 失败回调
     *
     * @param code Error code
     * @param msg Error msg
     */
    private void callbackFailed(int code, String msg) {
        // Every failure path ends here, so the state is always 4 before the caller hears of it,
        // even when the caller has already set it.
        mStatusCode = 4;
        if (null != mSplashAdListener) {
            mSplashAdListener.onAdsFailure(mOurBlockId, code, msg);
        }
    }

    /**
     * 设置跳过按钮
     * <p/>
     * 传入的跳过按钮在本平台中被隐藏
     *
     * @param skipView 跳过按钮的View
     */
    @Override
    public void setSkipView(View skipView) {
        super.setSkipView(skipView);
        if (skipView != null) {
            // The visibility change is posted to the main looper so it runs on the UI thread
            // whatever thread setSkipView is called from; this platform never shows the passed-in
            // skip view.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    skipView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void preload(Activity activity, String appKey, String appSecret,
                        String thirdBlockId, String ourBlockId, SplashAdListener listener) {
        // A null block id becomes "" so that reports and the failure callback below never receive
        // null.
        mOurBlockId = ourBlockId == null ? "" : ourBlockId;
        mSplashAdListener = listener;

        LogUtil.i(TAG, "GDT_YSSplash preload: [appKey=" + appKey + ",thirdBlockId=" + thirdBlockId + "]");

        // Each missing parameter fails with 10002 and returns before the activity, context or
        // third-party block id are stored and before any request starts.
        if (null == activity) {
            String msg = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.w(TAG, msg);
            callbackFailed(10002, msg);
            return;
        }

        if (TextUtils.isEmpty(appKey)) {
            String msg = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.w(TAG, msg);
            callbackFailed(10002, msg);
            return;
        }

        if (TextUtils.isEmpty(thirdBlockId)) {
            String msg = LogMsgConstants.getParameterEmptyLogger("blockId");
            LogUtil.w(TAG, msg);
            callbackFailed(10002, msg);
            return;
        }

        if (TextUtils.isEmpty(appSecret)) {
            String msg = LogMsgConstants.getParameterEmptyLogger("appSecret");
            LogUtil.e(TAG, msg);
            callbackFailed(10002, msg);
            return;
        }

        try {
            // appSecret中携带开屏模板的展示时长和模板地址
            JSONObject jo = new JSONObject(appSecret);
            mTime = jo.getString("time");
            mHtmlUrl = jo.getString("htmlUrl");
            // An empty URL is rejected here because the template paths and the download all depend
            // on it.
            if (TextUtils.isEmpty(mHtmlUrl)) {
                String msg = LogMsgConstants.getParameterEmptyLogger("htmlUrl");
                LogUtil.w(TAG, msg);
                callbackFailed(10002, msg);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.w(TAG, "Failed to parse \"appSecret\" as a JSONObject. Exception is " +
                    e.getMessage());
            callbackFailed(10002, "Failed to parse \"appSecret\" as a " +
                    "JSONObject.");
            return;
        }

        // Only a weak reference to the activity is kept, so this holder does not keep it alive;
        // the application context is kept for the image downloads.
        mActivity = new WeakReference<>(activity);
        mContext = activity.getApplicationContext();
        mBlockId = thirdBlockId;

        // The ad request and the template fetch run independently, and whichever finishes last
        // triggers ready; a cached template may finish at once, and its early callbackAdReady is
        // then just logged and ignored.
        performLoadAd(activity, appKey, thirdBlockId);
        obtainSplashHtmlTemplate();
    }

    /**
     * 开始请求第三方广告
     */
    private void performLoadAd(Activity activity, String appKey, String thirdBlockId) {
        // A repeated preload is ignored while a request is in flight (1) or an ad is ready (2);
        // states 0, 3 and 4 allow a new request.
        if ((mStatusCode == 1) || (mStatusCode == 2)) {
            LogUtil.d(TAG, "Third-party ads are being loaded or have been loaded.");
            return;
        }
        mStatusCode = 1;
        // This object is the SDK listener, so results come back through onADLoaded, onNoAD or
        // onADError; loadAD(1) asks for a single ad.
        nativeAD = new NativeAD(activity, appKey, thirdBlockId, this);
        nativeAD.loadAD(1);
        reportEvent("03");
    }

    /**
     * 下载HTML5广告渲染模板
     */
    private void obtainSplashHtmlTemplate() {
        // The directory is named from the URL's file name and the zip from its full file name,
        // both under AD_HTML_ROOT_PATH.
        mTemplateDirPath = ValretixAdsConfig.AD_HTML_ROOT_PATH + IdsUtil.getFileNameByUrl(mHtmlUrl);
        mTemplateZipPath = ValretixAdsConfig.AD_HTML_ROOT_PATH + IdsUtil.getFileAllNameByUrl(mHtmlUrl);
        // 看看模板文件是否已经下载好
        File templateFile = new File(mTemplateZipPath);
        // A zip left by an earlier run is reused; if unpacking it fails, the code falls through
        // and downloads it again to the same path.
        if (templateFile.exists()) {
            if (IdsUtil.uncompressZip(mTemplateZipPath, mTemplateDirPath)) {
                isTemplateDownloadOk = true;
                callbackAdReady();
                return;
            }
        }
        // Download results arrive in mTemplateDownloadListener, which unpacks the zip and sets the
        // template flag.
        HttpHelper.getInstance().rangeDownload(mHtmlUrl, mTemplateZipPath, mTemplateDownloadListener);
    }

    /**
     * 广告物料和模板文件都准备好后回调广告就绪
     */
    private void callbackAdReady() {
        LogUtil.d(TAG, "Third-party ad load success? " + isAdLoadOk +
                ", splash template file is ok? " + isTemplateDownloadOk);
        // Both flags are volatile because they may be set from download or executor threads; only
        // the completion that finds both true moves the state to 2 and reports "04".
        if (isAdLoadOk && isTemplateDownloadOk) {
            mStatusCode = 2;
            reportEvent("04");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsReady(mOurBlockId);
            }
        } else {
            LogUtil.w(TAG, "The necessary conditions are not met, ignored this callback.");
        }
    }

    @Override
    public void show(ViewGroup viewContainer, String thirdBlockId, String ourBlockId) {
        LogUtil.v(TAG, "GDT_YSSplash show: " + ourBlockId);
        // The block id passed to show replaces the one from preload and is copied into the bean,
        // so rendered events carry it.
        mOurBlockId = ourBlockId;
        if (mNativeAdBean != null) {
            mNativeAdBean.ourBlockId = mOurBlockId;
        }
        // One inner listener is reused across show calls, and its container is refreshed on each
        // call so SDK exposure and click use the current view.
        if (mInnerSplashListener == null) {
            mInnerSplashListener = new InnerSplashAdListener();
        }
        mInnerSplashListener.setAdContainer(viewContainer);
        // If the activity has been collected or there is no container, nothing is rendered and the
        // caller is told the ad was dismissed with status 2.
        if (mActivity.get() != null && viewContainer != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    reportEvent("14");
                    splashNativeView = new SplashNativeView();
                    // The activity is read again inside the runnable, and the template directory,
                    // time, score and action gathered during preload are handed to the renderer
                    // together.
                    splashNativeView.showSplash(mActivity.get(), viewContainer, mNativeAdBean,
                            mTemplateDirPath, mTime, mScore, mAction, mInnerSplashListener);
                }
            });
        } else {
            LogUtil.e(TAG, "The splash activity is destroyed or view container is null.");
            if (null != mSplashAdListener)
                mSplashAdListener.onAdsDismissed(mOurBlockId, 2);
        }
    }

    @Override
    public int getStatusCode(String thirdBlockId) {
        // The block id is ignored, because each instance holds the state of a single ad.
        return mStatusCode;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /**
     * Drops the SDK references and destroys the rendered view; the listeners and the state code
     * are left as they are.
     */
    @Override
    public void onDestroy() {
        if (nativeAD != null) {
            nativeAD = null;
        }
        if (nativeADDataRef != null) {
            nativeADDataRef = null;
        }
        if (splashNativeView != null) {
            splashNativeView.onDestroy();
            splashNativeView = null;
        }
    }

    @Override
    public void reportCloseSplashAd() {
        // Reports the same "07" close event that InnerSplashAdListener.onAdsDismissed reports.
        reportEvent("07");
    }

    /****************************************************************************** NativeAD.NativeAdListener **/

    @Override
    public void onADLoaded(List<NativeADDataRef> list) {
        LogUtil.i(TAG, "Third-party ads load successfully.");
        // An empty or missing list counts as a load failure (10001), although the SDK reported
        // success.
        if (null == list || list.isEmpty()) {
            LogUtil.w(TAG, "Third-party ads response data is error!");
            callbackFailed(10001, "Third-party ads response data is " +
                    "error!");
            return;
        }
        nativeADDataRef = list.get(0);
        mNativeAdBean = new NativeAdBean();
        mNativeAdBean.platformName = NAME;
        // The bean starts with the third-party block id; show later replaces it with the block id
        // passed to show.
        mNativeAdBean.ourBlockId = mBlockId;
        mNativeAdBean.iconUrl = nativeADDataRef.getIconUrl();
        mNativeAdBean.imageUrl = nativeADDataRef.getImgUrl();
        mNativeAdBean.title = nativeADDataRef.getTitle();
        mNativeAdBean.desc = nativeADDataRef.getDesc();
        // When a global splash config exists, it supplies the app icon, name and description shown
        // with the ad.
        AggregationConfigParser.RealConfig realConfig = ConfigManager.get().getConfig(AdData.AD_TYPE_SPLASH);
        if (realConfig != null && realConfig.globalConfig != null) {
            mNativeAdBean.icon = realConfig.globalConfig.icon;
            mNativeAdBean.appName = realConfig.globalConfig.appName;
            mNativeAdBean.appDesc = realConfig.globalConfig.appDesc;
        }
        // The score is stored as text; the action label reads "free download" for app ads and
        // "open now" otherwise.
        mScore = String.valueOf(nativeADDataRef.getAPPScore());
        if (nativeADDataRef.isAPP()) {
            mAction = "免费下载";
        } else {
            mAction = "立即打开";
        }
        // 使用聚合的原生物料下载机制下载图片资源, 完成后回调到NativeImageDownloadListener
        NativeDownloadManager.getInstance().download(mContext, mBlockId, mNativeAdBean,
                new NativeImageDownloadListener());
    }

    @Override
    public void onNoAD(AdError error) {
        // The SDK's code and message are folded into the failure text, while the caller always
        // receives code 10001.
        LogUtil.w(TAG, "Third-party ads load failure, error code is " + error.getErrorCode() +
                ", error msg is " + error.getErrorMsg());
        mStatusCode = 4;
        callbackFailed(10001, "ErrorCode=" + error.getErrorCode() + ", ErrorMsg=" +
                error.getErrorMsg());
    }

    @Override
    public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
        // Status changes are only logged and do not affect mStatusCode.
        LogUtil.v(TAG, "onADStatusChanged");
    }

    @Override
    public void onADError(NativeADDataRef nativeADDataRef, AdError error) {
        LogUtil.w(TAG, "Third-party ads load failure, error code is " + error.getErrorCode() +
                ", error msg is " + error.getErrorMsg());
        mStatusCode = 4;
        callbackFailed(10001, "ErrorCode=" + error.getErrorCode() + ", ErrorMsg=" +
                error.getErrorMsg());
    }

    /****************************************************************************** Inner class or interface **/

    /**
     * 厂商图片下载监听器
     */
    private class NativeImageDownloadListener implements NativeDownloadListener {
        @Override
        public void onDownloadSucceeded(final NativeAdBean nativeBean) {
            LogUtil.v(TAG, "Third-party ads load successfully, and download image or icon " +
                    "resource success.");
            // The bean's iconUrl is decoded as a local file path, and RGBAverageTask computes its
            // average colour, which is stored in the bean's red, green and blue fields.
            Bitmap bitmap = BitmapFactory.decodeFile(nativeBean.iconUrl);
            RGBAverageTask rgbAverageTask = new RGBAverageTask(bitmap, new RGBAverageTask.Callback() {
                @Override
                public void onSuccess(int r, int g, int b, int cacheType) {
                    nativeBean.red = r;
                    nativeBean.green = g;
                    nativeBean.blue = b;
                    isAdLoadOk = true;
                    mNativeAdBean = nativeBean;
                    callbackAdReady();
                }

                @Override
                public void onFailure(String msg) {
                    LogUtil.w(TAG, msg);
                    isAdLoadOk = true;
                    mNativeAdBean = nativeBean;
                    callbackAdReady();
                }
            });
            // The colour task runs on the executor, so callbackAdReady may be reached off the main
            // thread.
            AsyncTaskExecutor.getInstance().execute(rgbAverageTask);
        }

        @Override
        public void onDownloadFailed(NativeAdBean nativeBean) {
            LogUtil.w(TAG, "Third-party ads load successfully, but download image or icon " +
                    "resource failure.");
            // A failed image download fails the whole ad with 10001, and the template flag is then
            // never consulted.
            mStatusCode = 4;
            callbackFailed(10001, "Third-party ads load successfully, but " +
                    "download image or icon resource failure.");
        }
    }

    /**
     * 开屏下载HTML5广告渲染模板监听器
     */
    private DownloadListener mTemplateDownloadListener = new DownloadListener() {
        @Override
        public void onDownloadStarted() {
            LogUtil.v(TAG, "onDownloadStarted");
        }

        @Override
        public void onDownloadProcess(double v, long l) {
        }

        @Override
        public void onDownloadFailed(String s) {
            LogUtil.w("onDownloadFailed->" + s);
            // A template download failure fails the ad with 10001, even when the ad itself has
            // loaded.
            callbackFailed(10001, "onDownloadFailed->" + s);
        }

        @Override
        public void onDownloadCompleted() {
            LogUtil.i(TAG, "onDownloadCompleted");
            // The downloaded zip is unpacked before the flag is set; an unpack failure is reported
            // as 10010.
            if (IdsUtil.uncompressZip(mTemplateZipPath, mTemplateDirPath)) {
                isTemplateDownloadOk = true;
                callbackAdReady();
            } else {
                LogUtil.w(TAG, "Template file download success, but uncompress failed.");
                mStatusCode = 4;
                callbackFailed(10010, "Template file download success, but " +
                        "uncompress failed.");
            }
        }
    };

    /**
     * 内部开屏事件监听器
     */
    private class InnerSplashAdListener implements com.valretix.listener.SplashAdListener {

        /**
         * The container is passed to the SDK's exposure and click calls so they are tied to the
         * view that was shown.
         */
        private ViewGroup mAdContainer;

        public void setAdContainer(ViewGroup adContainer) {
            mAdContainer = adContainer;
        }

        @Override
        public void onAdsReady(String thirdBlockId) {
            // ignored.
        }

        @Override
        public void onAdsPresent(String thirdBlockId) {
            LogUtil.d(TAG, "Third-party splash ads are exposed successfully.");
            // The SDK is told of the exposure before the state moves to 3, event "05" is reported
            // and the caller is notified.
            if (null != nativeADDataRef) {
                nativeADDataRef.onExposured(mAdContainer);
            }
            mStatusCode = 3;
            reportEvent("05");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsPresent(thirdBlockId);
            }
        }

        @Override
        public void onAdsClick(String thirdBlockId) {
            LogUtil.d(TAG, "Third-party splash ads are clicked successfully.");
            if (null != nativeADDataRef) {
                // The click is passed to the SDK, reported as "06" and forwarded to the caller.
                nativeADDataRef.onClicked(mAdContainer);
            }
            reportEvent("06");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsClick(thirdBlockId);
            }
        }

        @Override
        public void onAdsDismissed(String thirdBlockId, int status) {
            LogUtil.d(TAG, "Third-party splash ads are closed.");
            // The dismissal is reported as "07" and forwarded with the renderer's status
            // unchanged.
            reportEvent("07");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsDismissed(thirdBlockId, status);
            }
        }

        @Override
        public void onAdSkip(long timeRemaining) {
            LogUtil.d(TAG, "Third-party splash ads are skipped by user, duration time is " +
                    timeRemaining);
            // The remaining time is cast to int and sent as the user time; reportEvent drops it
            // when it is not positive.
            reportEvent("16", (int) timeRemaining);
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdSkip(timeRemaining);
            }
        }

        @Override
        public void onAdsFailure(String thirdBlockId, int errorCode, String errorMsg) {
            LogUtil.d(TAG, "Third-party splash ads show failed, message is " + errorMsg);
            // A render failure goes through callbackFailed, so the state becomes 4 just as it does
            // for load failures.
            callbackFailed(errorCode, errorMsg);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // ignored.
        }
    }
}
