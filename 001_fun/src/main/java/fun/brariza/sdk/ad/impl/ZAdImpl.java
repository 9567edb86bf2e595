/*
 * Wires the TT ad SDK into a game host. It covers rewarded videos, a bottom express banner and
 * express interstitials, plus native banner and native interstitial paths that fill inflated
 * layouts by resource name. preInit must run first: it stores the activity, creates the Glide
 * RequestManager and overlays a full-screen RelativeLayout that holds the invisible bottom banner
 * container. init then starts the SDK, optionally starts AppLog, creates mTTAdNative and starts
 * the first rewarded-video load. Results come back through SDK listeners that cache the ad, render
 * it or reload it on a timer via AdUtils.runAfterOnMain, and most steps record a MobclickAgent
 * event. Rewarded results reach the game as a JavaScript snippet run in Cocos and Laya, and banner
 * visibility follows the two flags mBannerShown and mBannerHidden.
 */
package fun.brariza.sdk.ad.impl;

import static fun.brariza.sdk.NativeAdManager.activity;
import static fun.brariza.sdk.ad.AdUtils.makeToast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.umeng.analytics.MobclickAgent;

import fun.brariza.sdk.Config;
import fun.brariza.sdk.NativeAdManager;
import fun.brariza.sdk.NativeUtils;
import fun.brariza.sdk.ZJSDK;
import fun.brariza.sdk.ZLog;
import fun.brariza.sdk.ad.AdConstants;
import fun.brariza.sdk.ad.AdUtils;
import fun.brariza.sdk.ad.UIUtils;
import fun.brariza.sdk.ad.ZAdInterface;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance holds the state of every ad kind, and the SDK listeners below read and write these
 * fields. Most view changes are posted to the main thread through AdUtils.runOnMain or
 * runAfterOnMain.
 */
public class ZAdImpl implements ZAdInterface {
    // region ---- Fields ----
    public Activity mActivity = null;

    /**
     * Created in init, and every load method dereferences it. No load may therefore run before
     * init has been called.
     */
    private TTAdNative mTTAdNative;
    /**
     * Holds the express banner from the latest successful load and is replaced on each new load.
     */
    private TTNativeExpressAd mTTAd;
    /**
     * The express interstitial being rendered. Its onRenderSuccess shows this field rather than an
     * ad passed in, so the field must be set before render() is called.
     */
    private TTNativeExpressAd mTTExpressInsertAd;
    /**
     * Bottom-aligned child of mAdContainer. Each new banner view replaces the old one through
     * removeAllViews followed by addView.
     */
    private FrameLayout mBannerContainer;
    /**
     * Creative button of the native banner most recently bound by setAdData. mDownloadListener
     * writes download progress into it and does nothing while it is null.
     */
    private Button mCreativeButton;
    // 创建激励视频Ad
    private TTRewardVideoAd mttRewardVideoAd;
    // 激励视频请求是否成功
    private boolean mIsLoaded = false;
    // 激励视频是否完成
    private boolean mRewarded = false;
    // 当前视频位置
    private String mCurrentVideoPosition = "";

    private boolean mIsExpress = false;

    /**
     * Full-screen overlay added in preInit. Banners live inside it, above the activity's own
     * content.
     */
    private RelativeLayout mAdContainer;
    /**
     * Limits the "downloading" toast to one per download. The rewarded, express banner and express
     * interstitial download listeners all share it, and only the rewarded listener's onIdle clears
     * it.
     */
    private boolean mHasShowDownloadActive = false;
    /**
     * Timestamp taken just before an express render, used to log render time in milliseconds.
     * Banner and interstitial loads both overwrite it.
     */
    private long startTime = 0L;

    /**
     * Built in preInit from Glide.with(mActivity). The native interstitial uses it to load its
     * logo and image.
     */
    private RequestManager mRequestManager;

    // Banner 是否已显示，当点击“取消”时，不会调用 closeBanner，显示时、手动重新显示时都需要使用
    private boolean mBannerShown = false;
    // Banner 是否被手动隐藏
    private boolean mBannerHidden = false;
    // 是否已初始化巨量引擎
    private boolean juliangInited = false;

    // endregion

    // region （勿动）预加载

    /**
     * 预加载
     */
    @Override
    public void preInit(Activity activity) {
        mActivity = activity;
        // Bound to mActivity, so every image request made through it follows that activity's
        // lifecycle.
        mRequestManager = Glide.with(mActivity);

        // 在 activity 上 使用 addContentView 方式加入一个和 activity 一样大小的 RelativeLayout
        mAdContainer = new RelativeLayout(mActivity);
        mAdContainer.setContentDescription("mAdContainer");
        // MATCH_PARENT in both directions makes the overlay cover the whole activity. That lets
        // RelativeLayout rules pin the banner to the bottom edge.
        ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // addContentView adds the overlay on top of the existing content instead of replacing it,
        // so the game view stays underneath.
        mActivity.addContentView(mAdContainer, layoutParam);

        // 创建底部 Banner 容器，额外声明 RelativeLayout.LayoutParams 是为了使用 addRule
        RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, // 宽度
                RelativeLayout.LayoutParams.WRAP_CONTENT  // 高度
        );
        mBannerContainer = new FrameLayout(mActivity);
        mBannerContainer.setContentDescription("mBannerContainer");
        RelativeLayout.LayoutParams bannerContainerLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        // ALIGN_PARENT_BOTTOM keeps the banner on the bottom edge whatever height the loaded ad
        // view wraps to.
        bannerContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bannerContainerLayoutParams.addRule(RelativeLayout.END_OF);
        mAdContainer.addView(mBannerContainer, bannerContainerLayoutParams);
        // Starts INVISIBLE, so nothing appears until showBannerNoDelay makes it visible. Unlike
        // GONE, INVISIBLE still lays out children, so a banner loaded while hidden keeps its size.
        mBannerContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * loadRewardedVideo passes uniqueAdId as the user ID, so when server verification is on the
     * load waits for it. The check repeats every 1000 ms with no limit until the id is non-empty.
     */
    public void checkAndLoadRewardedVideoAd() {
        if (NativeAdManager.uniqueAdId == null || NativeAdManager.uniqueAdId.isEmpty()) {
            // uniqueAdId 尚未获取到，1 秒后重试
            ZLog.log("NativeAdManager.uniqueAdId is empty, check after 1s");
            // Each retry posts to a Handler on the main looper, so the recursive call and the
            // eventual load both run on the main thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAndLoadRewardedVideoAd();
                }
            }, 1000);
        } else {
            // 加载激励视频
            loadRewardedVideo();
        }
    }

    /**
     * Order matters: the SDK must be initialised before createAdNative, and mTTAdNative must exist
     * before the first rewarded load at the end of this method.
     */
    @Override
    public void init(Activity activity) {
        // 穿山甲 init
        TTAdSdk.init(NativeAdManager.application, new TTAdConfig.Builder()
                .appId(AdConstants.CSJ_APP_ID)
                .useTextureView(true) //使用TextureView控件播放视频,默认为SurfaceView,当有SurfaceView冲突的场景，可以使用TextureView
                .appName("女帝成长计划")
                .titleBarTheme(1)
                .allowShowNotify(true) //是否允许sdk展示通知栏提示
                .debug(Config.LOG_DEBUG) //测试阶段打开，可以通过日志排查问题，上线时去除该调用
                .directDownloadNetworkType(4) //允许直接下载的网络状态集合
                .supportMultiProcess(true)//是否支持多进程，true支持
                .asyncInit(true)
                .build());

        // 巨量引擎 init
        if (AdConstants.RANGERS_APP_LOG_APP_ID != null && !AdConstants.RANGERS_APP_LOG_APP_ID.isEmpty()
                && !this.juliangInited) {
            // The juliangInited flag lets this block run at most once per instance, even if init
            // is called again. A null or empty AppLog id skips it entirely.
            makeToast("初始化巨量引擎数据上报");
            initJuliangLog(activity);
            this.juliangInited = true;
        }

        // 创建 TTAdNative 对象
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity.getApplicationContext());

        // 加载激励视频
        if (AdConstants.REWARDED_VIDEO_NEEDS_SERVER_VERIFY) {
            // With server verification on, the load is deferred until uniqueAdId exists. Otherwise
            // the else branch loads at once with whatever uniqueAdId holds, possibly null.
            checkAndLoadRewardedVideoAd();
        } else {
            loadRewardedVideo();
        }
    }

    @Override
    public Activity getActivity() {
        return this.mActivity;
    }

    /**
     * No application-level setup happens here; all SDK setup is done in init.
     */
    @Override
    public void appInit(Application application) {
    }

    /**
     * 初始化巨量引擎数据上报
     */
    public static void initJuliangLog(Activity activity) {
        // The config takes the AppLog id, channel and app name from AdConstants, and logging
        // follows Config.LOG_DEBUG. AppLog.init is called last, after the config and the global
        // switches are set.
        InitConfig config;
        config = new InitConfig(AdConstants.RANGERS_APP_LOG_APP_ID, AdConstants.RANGERS_APP_LOG_CHANNEL);
        config.setUriConfig(0);
        AppLog.setEnableLog(Config.LOG_DEBUG);
        config.setAppName(AdConstants.RANGERS_APP_LOG_APP_NAME);
        config.setEnablePlay(true);
        AppLog.setEncryptAndCompress(true);
        AppLog.init(activity, config);
    }

    // endregion

    // region ---- jumpToSplash & entryFromSplash ----
    @Override
    public void jumpToSplash() {
        // Hides the banner through NativeAdManager.instance before the splash activity starts.
        // This sets mBannerHidden, and entryFromSplash later clears it through showBannerIfNeeded.
        NativeAdManager.instance.hideBanner();
        // The splash is a separate activity started from mActivity, so the banner overlay stays
        // with the game activity underneath.
        Intent intent = new Intent(mActivity, CSJSplashActivity.class);
        mActivity.startActivity(intent);
    }

    /**
     * First re-shows a banner that was requested before the splash, then after 1000 ms loads a
     * fresh express banner into the same container.
     */
    @Override
    public void entryFromSplash() {
        // 显示底部 banner
        showBannerIfNeeded();
        // 延迟再显示
        AdUtils.runAfterOnMain(new Runnable() {
            @Override
            public void run() {
                // The screen width in dp is truncated to int, and the height is 15 percent of it.
                // For example, 360 dp gives (int)(360 × 0.15) = 54 dp; 0.15 equals the 90:600
                // ratio.
                float dpWidthScale = UIUtils.getScreenWidthDp(NativeAdManager.instance.getActivity());
                int screenWidth = (int) dpWidthScale;

                // A missing banner id skips the load. The same check makes showBannerNoDelay
                // return early.
                if (AdConstants.CSJ_BANNER_600_90_ID != null && !AdConstants.CSJ_BANNER_600_90_ID.isEmpty()) {
                    loadExpressBannerAd(AdConstants.CSJ_BANNER_600_90_ID, screenWidth, (int) (screenWidth * 0.15f));
                    makeToast("屏幕宽度: " + screenWidth);
                }
            }
        }, 1000);
    }
    // endregion

    // region ---- RewardedVideo ----
    /**
     * 加载激励视频
     */
    @Override
    public void loadRewardedVideo() {
        // Each call starts a new request. mIsLoaded is cleared before the request goes out, so
        // rewardVideoReady reports false until a callback sets it again.
        ZLog.log("Reward uniqueAdId: " + NativeAdManager.uniqueAdId);
        MobclickAgent.onEvent(activity, "ZJ", "CSJLoadRewardedVideo");
        // The user ID comes from NativeAdManager.uniqueAdId and may be null when init skipped the
        // verification wait. The reward name and amount come from AdConstants.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdConstants.CSJ_REWARDED_VIDEO_ID)
                .setSupportDeepLink(true)
                .setAdCount(2)
                .setExpressViewAcceptedSize(500.0f, 500.0f)
                .setImageAcceptedSize(1080, 1920)
                .setRewardName(AdConstants.CSJ_REWARDED_VIDEO_REWARD_NAME)
                .setRewardAmount(AdConstants.CSJ_REWARDED_VIDEO_REWARD_AMOUNT)
                .setUserID(NativeAdManager.uniqueAdId) // 如果要开启服务器校验，奖励发放时通过这个 uniqueId 找到用户
                .setOrientation(TTAdConstant.VERTICAL) // 设置屏幕方向
                .setMediaExtra("media_extra") //用户透传的信息, media_extra
                .build();
       
        mIsLoaded = false;

        //请求广告
        mTTAdNative.loadRewardVideoAd(adSlot, rewardVideoAdListener);

    }

    /**
     * One listener serves every rewarded load. Its error path reloads after
     * Config.REWARDED_VIDEO_AD_FAIL_RETRY_INTERVAL, with no cap on retries.
     */
    private TTAdNative.RewardVideoAdListener rewardVideoAdListener = new TTAdNative.RewardVideoAdListener() {
        @Override
        public void onError(int code, String message) {
            // Cleared on error, so a show request made before the retry succeeds falls into the
            // "load first" branch of showRewardedVideo.
            mIsLoaded = false;
            makeToast("RewardVideoAdListener onError, Code: " + code + " Msg: " + message);
            MobclickAgent.onEvent(activity, "ZJ", "onCSJRewardedVideoAdError");

            // 出错时重试
            AdUtils.runAfterOnMain(new Runnable() {
                @Override
                public void run() {
                    loadRewardedVideo();
                }
            }, Config.REWARDED_VIDEO_AD_FAIL_RETRY_INTERVAL);
        }

        @Override
        public void onRewardVideoCached() {
            makeToast("RewardVideoAdListener onRewardVideoCached");
            MobclickAgent.onEvent(activity, "ZJ", "onCSJRewardedVideoAdCached");
            // Either this callback or onRewardVideoAdLoad sets mIsLoaded. The ad therefore counts
            // as ready as soon as the load callback arrives, even before caching finishes.
            mIsLoaded = true;
        }

        // The overload that carries the ad does nothing; readiness is handled by the overload
        // without arguments.
        @Override
        public void onRewardVideoCached(TTRewardVideoAd ad) {
        }

        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
            makeToast("RewardVideoAdListener onRewardVideoAdLoad");
            // getAdType turns the numeric reward ad type into the label shown in this toast.
            makeToast("rewardVideoAd loaded " + "广告类型：" + getAdType(ad.getRewardVideoAdType()));
            MobclickAgent.onEvent(activity, "ZJ", "onCSJRewardedVideoAdLoad");

            mIsLoaded = true;
            // Keeps the ad and attaches the interaction and download listeners here, before
            // showRewardedVideo can display it.
            mttRewardVideoAd = ad;
            mttRewardVideoAd.setRewardAdInteractionListener(rewardAdInteractionListener);
            mttRewardVideoAd.setDownloadListener(rewardAdDownloadListener);
        }
    };

    /**
     * Shared by every rewarded ad. The sequence is show, then complete or verify, then close;
     * close sends mRewarded to the game and reloads.
     */
    private TTRewardVideoAd.RewardAdInteractionListener rewardAdInteractionListener = new TTRewardVideoAd.RewardAdInteractionListener() {
        @Override
        public void onAdShow() {
            // Reset on every show, so a reward earned by an earlier video cannot leak into this
            // one.
            mRewarded = false;
            makeToast("rewardVideoAd show");
            MobclickAgent.onEvent(activity, "ZJ", "onCSJRewardedVideoAdShow");
        }

        @Override
        public void onAdVideoBarClick() {
            makeToast("rewardVideoAd bar click");
            MobclickAgent.onEvent(activity, "ZJ", "onCSJRewardedVideoAdClick");
        }

        @Override
        public void onAdClose() {
            // Cocos / Laya 回调
            String jsCode = "setTimeout(()=>{\n" +
                    "    if (window[\"NativeAdCallback\"] != null) {\n" +
                    "        window[\"NativeAdCallback\"](" + mRewarded + ");\n" +
                    "    }}, 0);";
            Log.d("ZJSDK", jsCode);
            // The same snippet goes to both the Cocos and the Laya bridge in NativeUtils.
            NativeUtils.invokeCocosJS(mActivity, jsCode);
            NativeUtils.invokeLayaJS(mActivity, jsCode);

            makeToast("rewardVideoAd close");
            MobclickAgent.onEvent(activity, "ZJ", "onCSJRewardedVideoAdClose");
            // Preloads the next video after close, using the finish interval rather than the
            // failure interval.
            AdUtils.runAfterOnMain(new Runnable() {
                @Override
                public void run() {
                    loadRewardedVideo();
                }
            }, Config.REWARDED_VIDEO_AD_FINISH_RETRY_INTERVAL);
        }

        @Override
        public void onVideoComplete() {
            // Reaching the end of playback alone marks the reward as earned; a later
            // onRewardVerify replaces the value with the verify result.
            mRewarded = true;
            MobclickAgent.onEvent(activity, "ZJ", "onCSJRewardedVideoAdPlayComplete");
            makeToast("rewardVideoAd complete");
        }

        @Override
        public void onVideoError() {
            makeToast("rewardVideoAd onVideoError()");
            MobclickAgent.onEvent(activity, "ZJ", "onCSJRewardedVideoAdPlayError");
            // A playback failure also schedules a fresh load with the failure interval.
            AdUtils.runAfterOnMain(new Runnable() {
                @Override
                public void run() {
                    loadRewardedVideo();
                }
            }, Config.REWARDED_VIDEO_AD_FAIL_RETRY_INTERVAL);
        }

        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg) {
            makeToast("verify:" + rewardVerify + " " + "amount:" + rewardAmount +
                    " " + "name:" + rewardName + " position: " + mCurrentVideoPosition);
            // The verify result overrides whatever completion set, and that final value is what
            // onAdClose passes to the game.
            mRewarded = rewardVerify;
            MobclickAgent.onEvent(activity, "ZJ", "onCSJRewardedVideoAdRewarded");
            // Reports the position stored by showRewardedVideo, tagged with the network name
            // "CSJ".
            ZJSDK.reportVideoWatch(mCurrentVideoPosition, "CSJ");
        }

        @Override
        public void onSkippedVideo() {
            MobclickAgent.onEvent(activity, "ZJ", "onCSJRewardedVideoAdSkipped");
        }
    };

    //激励视频下载监听
    private TTAppDownloadListener rewardAdDownloadListener = new TTAppDownloadListener() {
        @Override
        public void onIdle() {
            // onIdle resets the flag, so the next download in a rewarded ad shows its
            // "downloading" toast again.
            mHasShowDownloadActive = false;
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            Log.d("DML", "onDownloadActive==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);

            // The flag limits this toast to the first progress callback of a download instead of
            // every progress update.
            if (!mHasShowDownloadActive) {
                mHasShowDownloadActive = true;
                makeToast("下载中，点击下载区域暂停");
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            Log.d("DML", "onDownloadPaused===totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
            makeToast("下载暂停，点击下载区域继续");
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            Log.d("DML", "onDownloadFailed==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
            makeToast("下载失败，点击下载区域重新下载");
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            Log.d("DML", "onDownloadFinished==totalBytes=" + totalBytes + ",fileName=" + fileName + ",appName=" + appName);
            makeToast("下载完成，点击下载区域重新下载");
        }

        @Override
        public void onInstalled(String fileName, String appName) {
            Log.d("DML", "onInstalled==" + ",fileName=" + fileName + ",appName=" + appName);
            makeToast("安装完成，点击下载区域打开");
            MobclickAgent.onEvent(activity, "ZJ", "onCSJRewardedVideoAdInstallFinished");
        }
    };

    /**
     * No second rewarded slot is kept, so this does nothing and nextRewardedVideoReady always
     * returns false.
     */
    @Override
    public void loadNextRewardedVideo() {

    }


    @Override
    public boolean nextRewardedVideoReady() {
        return false;
    }

    @Override
    public boolean rewardVideoReady() {
        // Both conditions are needed: the ad object comes from onRewardVideoAdLoad, and mIsLoaded
        // comes from either load callback.
        return mttRewardVideoAd != null && mIsLoaded;
    }

    /**
     * 展示激励视频
     */
    @Override
    public void showRewardedVideo(final String position) {
        // The position is stored before the show is posted, so onRewardVerify can report the
        // position this video was shown for.
        mCurrentVideoPosition = position;
        makeToast("native showRewardedVideo(" + position + ")");
        MobclickAgent.onEvent(activity, "ZJ", "CSJShowRewardedVideo");
        // The check and the show run on the main thread. Readiness is therefore judged when the
        // Runnable runs, not when this method is called.
        AdUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mttRewardVideoAd != null && mIsLoaded) {
                    // The field is nulled right after showing, so one ad object is shown at most
                    // once. The next ad comes from the reload in onAdClose or onVideoError.
                    mttRewardVideoAd.showRewardVideoAd(mActivity, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
                    mttRewardVideoAd = null;
                } else {
                    makeToast("请先加载广告");
                    // When no ad is ready, the show request is dropped, not queued, and a load is
                    // scheduled 5000 ms later.
                    AdUtils.runAfterOnMain(new Runnable() {
                        @Override
                        public void run() {
                            loadRewardedVideo();
                        }
                    }, 5000);
                }
            }
        });
    }

    @Override
    public void showNextRewardedVideo() {
        
    }
    // endregion

    // region ---- Express Banner ----

    /**
     * 加载Express横幅广告
     */
    private void loadExpressBannerAd(String codeId, int expressViewWidth, int expressViewHeight) {
        // Clears the container before requesting, so the old banner disappears even if this load
        // fails.
        MobclickAgent.onEvent(activity, "ZJ", "CSJLoadExpressBanner");
        //step4:创建广告请求参数AdSlot
        mBannerContainer.removeAllViews();
        // The accepted size is in dp, for example 360 × 54 when entryFromSplash passes a 360 dp
        // screen.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight) //期望模版广告view的size,单位dp
                .build();
        //step5:请求广告，对请求回调的广告作渲染处理
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                makeToast("load error : " + code + ", " + message);
                MobclickAgent.onEvent(activity, "ZJ", "onCSJLoadExpressBannerLoadError");
                mBannerContainer.removeAllViews();
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty result leaves the container empty, because it was already
                // cleared above.
                if (ads == null || ads.size() == 0) {
                    return;
                }
                // Takes the first ad and renders it on the main thread. render() reports back
                // through the listener bound just before it.
                AdUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        mTTAd = ads.get(0);
                        // Sets a carousel interval of 30 × 1000 = 30000 ms for a rotating banner.
                        mTTAd.setSlideIntervalTime(30 * 1000);
                        bindAdListener(mTTAd);
                        startTime = System.currentTimeMillis();
                        mTTAd.render();
                    }
                });
            }
        });
    }

    /**
     * Attaches the render, dislike and, for download-type ads only, download callbacks to an
     * express banner.
     */
    private void bindAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                makeToast("广告被点击");
            }

            @Override
            public void onAdShow(View view, int type) {
                makeToast("广告展示");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e("ExpressView", "render fail:" + (System.currentTimeMillis() - startTime));
                makeToast(msg + " code:" + code);
            }

            @Override
            public void onRenderSuccess(final View view, float width, float height) {
                //渲染成功
                Log.e("ExpressView", "render suc:" + (System.currentTimeMillis() - startTime));
                // Puts the rendered view into the container on the main thread, replacing any
                // earlier banner view. Visibility is still governed by the banner flags.
                AdUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        makeToast("渲染成功");
                        mBannerContainer.removeAllViews();
                        mBannerContainer.addView(view);
                    }
                });
            }
        });

        // The dislike callback is always bound. The early return below skips the download listener
        // for every interaction type except download.
        bindDislike(ad, false);
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return;
        }
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
                makeToast("点击开始下载");
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                // Shares mHasShowDownloadActive with the other listeners, and this listener's
                // onIdle does not clear it.
                if (!mHasShowDownloadActive) {
                    mHasShowDownloadActive = true;
                    makeToast("下载中，点击暂停");
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                makeToast("下载暂停，点击继续");
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                makeToast("下载失败，点击重新下载");
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                makeToast("安装完成，点击图片打开");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                makeToast("点击安装");
            }
        });
    }

    /**
     * 设置模板广告的不喜欢回调，用户选择原因后移除 Banner 容器中的广告
     */
    private void bindDislike(TTNativeExpressAd ad, boolean customStyle) {
        // When the user picks a reason, mBannerContainer is emptied. Cancelling leaves the current
        // ad in place.
        ad.setDislikeCallback(mActivity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value, boolean enforce) {
                makeToast("点击 " + value);
                //用户选择不喜欢原因后，移除广告展示
                mBannerContainer.removeAllViews();
            }

            @Override
            public void onCancel() {
                makeToast("点击取消 ");
            }

            @Override
            public void onShow() {
            }
        });
    }

    /**
     * 加载横幅广告
     */
    private void loadNativeBannerAd(String codeId) {
        // Requests a single native banner with a 600 × 257 image size. The view is built from the
        // native_ad layout rather than rendered by the SDK.
        MobclickAgent.onEvent(activity, "ZJ", "CSJLoadNativeBanner");
        //step4:创建广告请求参数AdSlot
        final AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(600, 257)
                .setNativeAdType(AdSlot.TYPE_BANNER)
                .setAdCount(1)
                .build();

        //step5:请求广告
        mTTAdNative.loadNativeAd(adSlot, new TTAdNative.NativeAdListener() {
            @Override
            public void onError(int code, String message) {
                makeToast("Native banner load error : " + code + ", " + message);
            }

            @Override
            public void onNativeAdLoad(List<TTNativeAd> ads) {
                // Only the first element is checked and used.
                if (ads.get(0) == null) {
                    return;
                }

                // Inflating with mBannerContainer as parent but attachToRoot false gives correct
                // layout params; the view is then added by hand after the container is cleared.
                View adView = LayoutInflater.from(mActivity).inflate(AdUtils.getResByName("layout", "native_ad"), mBannerContainer, false);
                if (adView == null) {
                    return;
                }
                // Dropping the old reference stops mDownloadListener from writing into the
                // previous ad's button until setAdData binds the new one.
                if (mCreativeButton != null) {
                    mCreativeButton = null;
                }

                mBannerContainer.removeAllViews();
                mBannerContainer.addView(adView);
                // The view is bound after it is added, so the button found in setAdData belongs to
                // the visible banner.
                setAdData(adView, ads.get(0));
            }
        });
    }

    // 原生 Banner 创意按钮的下载状态显示
    private final TTAppDownloadListener mDownloadListener = new TTAppDownloadListener() {
        @Override
        public void onIdle() {
            if (mCreativeButton != null) {
                mCreativeButton.setText("开始下载");
            }
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            if (mCreativeButton != null) {
                // A total of zero or less shows 0, which avoids dividing by zero. Otherwise the
                // percent is integer division, for example 2,500,000 of 10,000,000 bytes gives 25.
                if (totalBytes <= 0L) {
                    mCreativeButton.setText("下载中 percent: 0");
                } else {
                    mCreativeButton.setText("下载中 percent: " + (currBytes * 100 / totalBytes));
                }
            }
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            if (mCreativeButton != null) {
                if (totalBytes <= 0L) {
                    mCreativeButton.setText("下载暂停 percent: 0");
                } else {
                    // Uses the same percent rule as onDownloadActive, with the paused label.
                    mCreativeButton.setText("下载暂停 percent: " + (currBytes * 100 / totalBytes));
                }
            }
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            if (mCreativeButton != null) {
                mCreativeButton.setText("重新下载");
            }
        }

        @Override
        public void onInstalled(String fileName, String appName) {
            if (mCreativeButton != null) {
                mCreativeButton.setText("点击打开");
            }
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            if (mCreativeButton != null) {
                mCreativeButton.setText("点击安装");
            }
        }
    };

    /**
     * Every view id is resolved by name through AdUtils.getResByName, so the native_ad layout must
     * define these ids.
     */
    private void setAdData(View adView, TTNativeAd ad) {
        //设置广告标题
        TextView titleView = (TextView) adView.findViewById(AdUtils.getResByName("id", "tv_native_ad_title"));
        titleView.setText(ad.getTitle());

        //设置广告描述
        TextView descView = (TextView) adView.findViewById(AdUtils.getResByName("id","tv_native_ad_desc"));
        descView.setText(ad.getDescription());

        //设置点击关闭按钮dislike后消失
        ImageView imageViewDislike = (ImageView) adView.findViewById(AdUtils.getResByName("id", "img_native_dislike"));
        // Binds the dislike dialog to the close image, and the same image is also passed as the
        // dislike view in registerViewForInteraction.
        bindDislikeAction(ad, imageViewDislike);

        //展示广告图像的视图
        List<View> imageViewList = new ArrayList<>();
        List<TTImage> imageList = ad.getImageList();
        // Only the first image is used, and only when it is valid. Otherwise imageViewList stays
        // empty and iv_native_image is left untouched.
        if (imageList != null && !imageList.isEmpty()) {
            TTImage image = imageList.get(0);
            if (image != null && image.isValid()) {
                ImageView imageView = (ImageView) adView.findViewById(AdUtils.getResByName("id", "iv_native_image"));
                imageViewList.add(imageView);

                // Loads through a fresh Glide.with(mActivity) rather than mRequestManager; both
                // are bound to the same activity.
                Glide.with(mActivity).load(image.getImageUrl()).into(imageView);
            }
        }

        TTImage icon = ad.getIcon();
        if (icon != null && icon.isValid()) {
            ImageView iconView = (ImageView) adView.findViewById(AdUtils.getResByName("id", "iv_native_icon"));
            Glide.with(mActivity).load(icon.getImageUrl()).into(iconView);
        }

        //设置广告的交互类型(根据广告的交互类型动态展示不同的按钮文案比如【立即下载】、【查看详情】等)
        mCreativeButton = (Button) adView.findViewById(AdUtils.getResByName("id", "btn_native_creative"));
        int interactionType = ad.getInteractionType();
        // Browser and landing-page ads share the "details" label, and dial ads get a call label.
        // Download ads keep the layout's text until the download listener writes progress. Any
        // other type hides the button.
        switch (interactionType) {
            case TTAdConstant.INTERACTION_TYPE_BROWSER:
            case TTAdConstant.INTERACTION_TYPE_LANDING_PAGE:
                mCreativeButton.setVisibility(View.VISIBLE);
                mCreativeButton.setText("查看详情");
                break;
            case TTAdConstant.INTERACTION_TYPE_DOWNLOAD:
                //如果初始化ttAdManager.createAdNative(getApplicationContext())没有传入activity 则需要在此传activity
                ad.setActivityForDownloadApp(mActivity);
                mCreativeButton.setVisibility(View.VISIBLE);
                ad.setDownloadListener(mDownloadListener); // 注册下载监听器
                break;
            case TTAdConstant.INTERACTION_TYPE_DIAL:
                mCreativeButton.setVisibility(View.VISIBLE);
                mCreativeButton.setText("立即拨打");
                break;
            default:
                mCreativeButton.setVisibility(View.GONE);
                makeToast("交互类型异常");
                break;
        }
        //可以被点击的view
        List<View> clickViewList = new ArrayList<>();
        // The whole ad view counts as a normal click area, while only the creative button triggers
        // the creative action.
        clickViewList.add(adView);

        //触发创意广告的view（点击下载或拨打电话）
        List<View> creativeViewList = new ArrayList<>();
        creativeViewList.add(mCreativeButton);

        // Registers the views with the SDK so it can track shows and clicks and report them to
        // this listener.
        ad.registerViewForInteraction((ViewGroup) adView, imageViewList, clickViewList, creativeViewList, imageViewDislike, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
                if (ad != null) {
                    makeToast("广告" + ad.getTitle() + "被点击");
                }
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                if (ad != null) {
                    makeToast("广告" + ad.getTitle() + "被创意按钮被点击");
                }
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                if (ad != null) {
                    makeToast("广告" + ad.getTitle() + "展示");
                }
            }
        });
    }

    /**
     * 设置dislike弹窗按钮点击之后的状态
     */
    private void bindDislikeAction(TTNativeAd ad, View dislikeView) {
        // The dialog may be null. The click listener is still attached, but then a tap does
        // nothing.
        TTAdDislike ttAdDislike = ad.getDislikeDialog(mActivity);
        if (ttAdDislike != null) {
            ttAdDislike.setDislikeInteractionCallback(new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onSelected(int position, String value, boolean enforce) {
                    //点击“不喜欢”的具体原因
                    mBannerContainer.removeAllViews();
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onShow() {

                }
            });
        }

        dislikeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ttAdDislike != null)
                    ttAdDislike.showDislikeDialog();
            }
        });
    }

    @Override
    public void showBanner() {
        showBannerNoDelay();
    }

    @Override
    public void showBannerNoDelay() {
        // Without a banner id nothing changes, including mBannerShown.
        if (AdConstants.CSJ_BANNER_600_90_ID == null || AdConstants.CSJ_BANNER_600_90_ID.isEmpty()) {
            return;
        }
        makeToast("显示 Banner");
        MobclickAgent.onEvent(activity, "ZJ", "showBannerNoDelay");
        // Marks the banner as requested even while it is hidden, so a later showBannerIfNeeded can
        // restore it.
        mBannerShown = true;

        // A manual hide wins. For example, if hideBanner ran first, the flag is recorded but the
        // container stays invisible.
        if (!mBannerHidden) {
            AdUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    mBannerContainer.setVisibility(View.VISIBLE);
                }
            });
        }

    }

    @Override
    public void closeBanner() {
        makeToast("关闭 Banner");
        // Clearing mBannerShown means a later showBannerIfNeeded will not bring the banner back.
        mBannerShown = false;
        AdUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                mBannerContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void showBannerIfNeeded() {
        // Clears the hidden flag first, so showBanner can make the container visible. Example:
        // showBanner, then hideBanner, then this call makes it visible again; after closeBanner it
        // stays invisible.
        mBannerHidden = false;
        if (mBannerShown) {
            showBanner();
        }
    }

    @Override
    public void hideBanner() {
        makeToast("隐藏 Banner");
        // mBannerShown is left unchanged here; only closeBanner clears it.
        mBannerHidden = true;

        AdUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                mBannerContainer.setVisibility(View.INVISIBLE);
            }
        });
    }
    // endregion

    // region ---- 加载展示穿山甲插屏广告 ----

    private void loadNativeInteractionAd(String codeId) {
        // Requests a native interstitial with a 1080 × 1920 image size and, once loaded, builds
        // and shows it as a dialog.
        MobclickAgent.onEvent(activity, "ZJ", "CSJLoadNativeInteraction");
        // 创建 AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .setNativeAdType(AdSlot.TYPE_INTERACTION_AD)
                .build();
        // 请求广告
        mTTAdNative.loadNativeAd(adSlot, new TTAdNative.NativeAdListener() {
            @Override
            public void onError(int code, String message) {
                makeToast("Native insert load error : " + code + ", " + message);
            }

            @Override
            public void onNativeAdLoad(List<TTNativeAd> ads) {
                // Only the first element is checked before it is passed on to build the dialog.
                if (ads.get(0) == null) {
                    return;
                }
                showNativeInsertAd(ads.get(0));
            }
        });

    }

    /**
     * The dialog and its views come from the latest showNativeInsertAd and are overwritten on each
     * call; the bind methods read them through these fields.
     */
    private Dialog mNativeInsertAdDialog;
    private ViewGroup mNativeInsertAdRootView;
    private ImageView mNativeInsertAdImageView;
    private ImageView mNativeInsertCloseImageView;
    private TextView mNativeInsertDislikeView;
    /**
     * Builds and binds the dialog but does not show it. loadNativeInsertAdImage shows it once the
     * image has loaded.
     */
    private void showNativeInsertAd(TTNativeAd ad) {
        mNativeInsertAdDialog = new Dialog(mActivity, AdUtils.getResByName("style", "native_insert_dialog"));
        // Not cancelable, so back presses do not close it; only the close icon or a dislike reason
        // dismisses it.
        mNativeInsertAdDialog.setCancelable(false); // 设置为不可取消
        mNativeInsertAdDialog.setContentView(AdUtils.getResByName("layout", "native_insert_ad_layout"));
        mNativeInsertAdRootView = (ViewGroup) mNativeInsertAdDialog.findViewById(AdUtils.getResByName("id", "native_insert_ad_root"));
        mNativeInsertAdImageView = mNativeInsertAdDialog.findViewById(AdUtils.getResByName("id", "native_insert_ad_img"));
        // The sizes come from the screen width in pixels. For example, 1080 gives a minimum width
        // and height of 1080 / 3 = 360 px and a maximum width of 1080. Null metrics leave every
        // size at 0.
        DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
        int w = 0;
        if (displayMetrics != null)
            w = displayMetrics.widthPixels;

        int customWidth = w / 3;
        mNativeInsertAdImageView.setMaxWidth(w);
        mNativeInsertAdImageView.setMinimumWidth(customWidth);
        mNativeInsertAdImageView.setMinimumHeight(customWidth);

        mNativeInsertCloseImageView = (ImageView) mNativeInsertAdDialog.findViewById(AdUtils.getResByName("id", "native_insert_close_icon_img"));
        mNativeInsertDislikeView = mNativeInsertAdDialog.findViewById(AdUtils.getResByName("id", "native_insert_dislike_text"));
        ImageView adLogo = mNativeInsertAdDialog.findViewById(AdUtils.getResByName("id", "native_insert_ad_logo"));
        // 加载 AdLogo
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            ad.getAdLogo().compress(Bitmap.CompressFormat.PNG, 100, stream);
            mRequestManager.load(stream.toByteArray()).asBitmap().into(adLogo);

        } catch (Exception e) {
        } finally {
            // The stream is closed in finally, on both the success and the failure path.
            try {
                stream.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // 广告主动点击关闭按钮处理
        bindNativeInsertAdCloseAction();
        // 不喜欢按钮处理
        bindNativeInsertAdDislikeAction(ad);
        // 绑定广告展示或点击监听
        bindNativeInsertAdViewInteraction(ad);
        // 加载图片，加载完成后显示
        loadNativeInsertAdImage(ad);
    }

    /**
     * The close icon only dismisses the dialog; it does not request a new ad.
     */
    private void bindNativeInsertAdCloseAction() {
        MobclickAgent.onEvent(activity, "ZJ", "onCSJLoadNativeInteractionClose");
        mNativeInsertCloseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNativeInsertAdDialog.dismiss();
            }
        });
    }

    private void bindNativeInsertAdDislikeAction(TTNativeAd ad) {
        MobclickAgent.onEvent(activity, "ZJ", "onCSJLoadNativeInteractionDislike");
        // Declared final so the click listener below can capture it; a null dialog makes the tap
        // do nothing.
        final TTAdDislike ttAdDislike = ad.getDislikeDialog(mActivity);
        if (ttAdDislike != null) {
            ttAdDislike.setDislikeInteractionCallback(new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onSelected(int position, String value, boolean enforce) {
                    // 用户选择不喜欢原因后，移除广告展示
                    mNativeInsertAdDialog.dismiss();
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onShow() {

                }
            });
        }

        mNativeInsertDislikeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ttAdDislike != null)
                    ttAdDislike.showDislikeDialog();
            }
        });
    }

    /**
     * Separate from mHasShowDownloadActive, so the native interstitial's "downloading" toast is
     * tracked apart from the other ads.
     */
    boolean mNativeInsertAdHasShowDownloadActive = false;
    private void bindNativeInsertAdViewInteraction(TTNativeAd ad) {
        // The single image view serves as the image, the click area and the creative view.
        List<View> clickViews = new ArrayList<>();
        clickViews.add(mNativeInsertAdImageView);
        List<View> creativeViews = new ArrayList<>();
        creativeViews.add(mNativeInsertAdImageView);
        List<View> imgVs = new ArrayList<>();
        imgVs.add(mNativeInsertAdImageView);

        // The dislike text view is passed as the dislike view, next to the click listener set in
        // bindNativeInsertAdDislikeAction.
        ad.registerViewForInteraction(mNativeInsertAdRootView, imgVs, clickViews, creativeViews, mNativeInsertDislikeView, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
                if (ad != null) {
                    makeToast("广告" + ad.getTitle() + "被点击");
                    MobclickAgent.onEvent(activity, "ZJ", "onCSJLoadNativeInteractionClick");
                }
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                if (ad != null) {
                    makeToast("广告" + ad.getTitle() + "被创意按钮被点击");
                    MobclickAgent.onEvent(activity, "ZJ", "onCSJLoadNativeInteractionAdCreativeClick");
                }
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                if (ad != null) {
                    makeToast("广告" + ad.getTitle() + "展示");
                    MobclickAgent.onEvent(activity, "ZJ", "onCSJLoadNativeInteractionShow");
                }
            }
        });
        // Mirrors the rewarded download listener but uses its own flag and its own install event.
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
                mNativeInsertAdHasShowDownloadActive = false;
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                Log.d("DML", "onDownloadActive==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);

                if (!mNativeInsertAdHasShowDownloadActive) {
                    mNativeInsertAdHasShowDownloadActive = true;
                    makeToast("下载中，点击下载区域暂停");
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                Log.d("DML", "onDownloadPaused===totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                makeToast("下载暂停，点击下载区域继续");
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                Log.d("DML", "onDownloadFailed==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                makeToast("下载失败，点击下载区域重新下载");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                Log.d("DML", "onDownloadFinished==totalBytes=" + totalBytes + ",fileName=" + fileName + ",appName=" + appName);
                makeToast("下载完成，点击下载区域重新下载");
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                Log.d("DML", "onInstalled==" + ",fileName=" + fileName + ",appName=" + appName);
                makeToast("安装完成，点击下载区域打开");
                MobclickAgent.onEvent(activity, "ZJ", "onCSJLoadNativeInteractionInstalled");
            }
        });
    }

    /**
     * Without an image, the method returns before showNativeInsertAd(), so the dialog is never
     * shown.
     */
    private void loadNativeInsertAdImage(TTNativeAd ad) {
        if (ad.getImageList() == null || ad.getImageList().isEmpty()) {
            return;
        }
        TTImage firstImage = ad.getImageList().get(0);
        // The first request fills the image view directly. The SimpleTarget request below sets the
        // drawable again and is the one that opens the dialog.
        if (firstImage != null && firstImage.isValid()) {
            mRequestManager.load(firstImage.getImageUrl()).into(mNativeInsertAdImageView);
        }
        if (firstImage == null) {
            return;
        }
        // 显示控制
        firstImage.getWidth();

        String imageUrl = firstImage.getImageUrl();
        // onResourceReady runs on the main thread, which satisfies the thread check in
        // showNativeInsertAd().
        mRequestManager.load(imageUrl).into(new SimpleTarget<GlideDrawable>() {
            @Override
            public void onResourceReady(GlideDrawable glideDrawable, GlideAnimation<? super GlideDrawable> glideAnimation) {
                if (mNativeInsertAdImageView != null) {
                    mNativeInsertAdImageView.setImageDrawable(glideDrawable);
                    showNativeInsertAd();
                }
            }
        });
    }

    /**
     * Skips the show when the activity is finishing, because opening a dialog there would fail.
     * Calls from any thread other than the main thread throw.
     */
    private void showNativeInsertAd() {
        if (mActivity.isFinishing()) {
            return;
        }
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("不能在子线程调用 TTInteractionAd.showInteractionAd");
        }

        mNativeInsertAdDialog.show();
    }

    /**
     * 加载Express插屏广告
     */
    private void loadExpressInsertAd(String codeId, int width, int height) {
        // Each call requests and renders a new express interstitial; nothing is preloaded.
        MobclickAgent.onEvent(activity, "ZJ", "CSJLoadExpressInteractionAd");
        //step4:创建广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(width, height) //期望模版广告view的size,单位dp
                .build();
        //step5:请求广告，对请求回调的广告作渲染处理
        mTTAdNative.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                makeToast("Express insert load error : " + code + ", " + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.size() == 0) {
                    return;
                }
                // Stored in the field before render(), because onRenderSuccess shows the ad
                // through this field.
                mTTExpressInsertAd = ads.get(0);
                bindExpressInsertAdListener(mTTExpressInsertAd);
                startTime = System.currentTimeMillis();
                mTTExpressInsertAd.render();
            }
        });
    }

    private void bindExpressInsertAdListener(TTNativeExpressAd ad) {
        // The interstitial is shown only from onRenderSuccess, and a render failure only logs and
        // shows a toast.
        ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
            @Override
            public void onAdDismiss() {
                makeToast("Express插屏广告关闭");
            }

            @Override
            public void onAdClicked(View view, int type) {
                makeToast("Express插屏广告被点击");
            }

            @Override
            public void onAdShow(View view, int type) {
                makeToast("Express插屏广告展示");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e("ExpressView", "Express Insert render fail:" + (System.currentTimeMillis() - startTime));
                makeToast(msg + " code:" + code);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                // Logs the render time since startTime, then shows the ad over mActivity.
                Log.e("ExpressView", "Express Insert render suc:" + (System.currentTimeMillis() - startTime));
                makeToast("Express插屏渲染成功");

                //在渲染成功回调时展示广告
                mTTExpressInsertAd.showInteractionExpressAd(mActivity);
            }
        });
        // Uses the same dislike binder as the banner, whose callback empties mBannerContainer.
        bindDislike(ad, false);
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return;
        }
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
                makeToast("点击开始下载");
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                // Shares mHasShowDownloadActive with the banner and rewarded download listeners.
                if (!mHasShowDownloadActive) {
                    mHasShowDownloadActive = true;
                    makeToast("下载中，点击暂停");
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                makeToast("下载暂停，点击继续");
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                makeToast("下载失败，点击重新下载");
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                makeToast("安装完成，点击图片打开");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                makeToast("点击安装");
            }
        });
    }
    // endregion

    // region ---- Interstitial ----

    @Override
    public void closeInterstitial() {

    }

    /**
     * 展示插屏广告
     */
    @Override
    public void showInterstitial() {
        // Delegates with no delay.
        showInterstitialNoDelay();
    }

    @Override
    public void showInterstitialNoDelay() {
        // Requests a square ad sized to the screen width, for example 360 dp gives 360 × 360 dp.
        MobclickAgent.onEvent(activity, "ZJ", "CSJShowInterstitialNoDelay");
        int widthDp = (int) UIUtils.getScreenWidthDp(mActivity);
        loadExpressInsertAd(AdConstants.CSJ_INTERACTION_ID, widthDp, widthDp);
    }
    // endregion

    // region ---- Native Banner ----

    @Override
    public void showNative() {

    }


    /**
     * This overload, like the other native and fullscreen entry points nearby, does nothing.
     */
    @Override
    public void showNative(int num) {

    }

    @Override
    public void showNative(float showTimeout, float autoCloseTimeout) {
    }

    @Override
    public void closeNative() {
    }

    @Override
    public void showFullscreenAd() {
    }

    // endregion
    
    //广告类型
    private String getAdType(int type) {
        // Maps the reward ad type to the label used in the load toast. Values 0 to 2 have labels,
        // any other value gets the unknown label, and the raw number is appended in every case.
        switch (type) {
            case 0:
                return "普通激励视频，type=" + type;
            case 1:
                return "Playable激励视频，type=" + type;
            case 2:
                return "纯Playable，type=" + type;
            default:
                return "未知类型+type=" + type;
        }
    }
}
