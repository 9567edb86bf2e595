/*
 * Picks one third-party platform's splash ad for an aggregation block, preloads it and shows it
 * once it is ready, forwarding the platform's callbacks to the caller's listener. chooseAndShow
 * stores its arguments and runs a chain of checks: block id, network, block config and show limit,
 * then app info. Each failing check reports onAdsFailure itself and stops the chain. The chain
 * then looks up the block's platform config, tries the prior list before a weighted random draw
 * from the general list, and starts a preload through loadSplashAd. The preload's ready and
 * failure callbacks race a 2700 ms timeout through the shared preloadFinished flag, and only the
 * first of them decides whether the ad is shown.
 */
package com.valretix.core.strategy;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.ads.checker.CheckPlugin;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.core.cache.CacheManager;
import com.valretix.core.factory.SplashFactory;
import com.valretix.listener.SplashAdListener;
import com.valretix.platform.core.IPlatform;
import com.valretix.platform.splash.BaseSplashPlatform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Choose and show third-party platform's splash AD.
 */
class SplashAdDispatcher {

    private final static String TAG = "ValretixAds_SplashAdDispatcher";

    /* Account for splash prior platform in cache */
    private static final String KEY_PREFIX_SPLASH_PRIOR_PLATFORM = "__sp_prior_ad_";
    /* 第三方平台预加载的超时时间，超过时间直接认为加载失败 */
    private static final long MAX_TIME_THIRD_PARTY_RELOAD = 2700;

    /**
     * Parsed config that every lookup reads: block list, third-party block list, app info and the
     * global network and template settings.
     */
    private AggregationConfigParser.RealConfig mSplashAdConfig;
    /**
     * Set only after a platform plugin is obtained in loadSplashAd, and cleared at the start of
     * each chooseAndShow, so it stays null whenever selection fails before that point.
     */
    private BaseSplashPlatform mCurrentPlatform;
    private String mCurrentPlatformName;
    private SplashAdListener mSplashAdListener;
    /**
     * Activity, container and skip view are held weakly; get() may return null by the time preload
     * or show runs, and that null is passed on unchanged.
     */
    private WeakReference<Activity> mSplashActivityWr;
    private WeakReference<ViewGroup> mSplashViewWr;
    private WeakReference<View> mSplashSkipViewWr;
    /**
     * Bound to the main looper, so the timeout task always runs on the main thread whatever thread
     * posted it.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Becomes true once the ready, failure or timeout path claims the preload, so later paths skip
     * the work guarded by it. It is reset to false in chooseAndShow and read and written under the
     * dispatcher's monitor.
     */
    private AtomicBoolean preloadFinished = new AtomicBoolean();
    /**
     * Pending timeout runnable, or null when no countdown is running; resetCountDown removes it
     * from the handler.
     */
    private TimeoutTask mTimeoutTask;
    private String mOurBlockId;
    /**
     * Set only in the constructor, so the elapsed times logged on later chooseAndShow calls are
     * measured from construction, not from that call.
     */
    private long mStartTime;

    SplashAdDispatcher(AggregationConfigParser.RealConfig config) {
        mSplashAdConfig = config;
        mStartTime = System.currentTimeMillis();
    }

    public BaseSplashPlatform getSplashPlatform() {
        return mCurrentPlatform;
    }

    public String getSplashPlatformName() {
        return mCurrentPlatformName;
    }

    /**
     * Entry point. Each check below notifies the listener with its own error code before returning
     * false, so this method only has to stop on the first false.
     */
    public void chooseAndShow(Activity activity, ViewGroup viewContainer, View view,
                              String ourBlockId, SplashAdListener listener) {
        LogUtil.d(TAG, "Choose AD platform and show.");
        mSplashActivityWr = new WeakReference<>(activity);
        mSplashViewWr = new WeakReference<>(viewContainer);
        mSplashSkipViewWr = new WeakReference<>(view);
        mOurBlockId = ourBlockId;
        mSplashAdListener = listener;
        // Clears the previous selection so the getters do not return a platform left over from an
        // earlier call.
        mCurrentPlatform = null;
        mCurrentPlatformName = "";
        preloadFinished.set(false);

        // Checked first because checkBlockConfig calls mOurBlockId.equals, which needs a non-null
        // id.
        if(TextUtils.isEmpty(ourBlockId)) {
            LogUtil.e(TAG, "The blockId is empty.");
            if(null != mSplashAdListener) {
                mSplashAdListener.onAdsFailure("", 10002,
                        "The blockId is empty.");
            }
            return;
        }

        // checkNetwork has already sent 10006 or 10007 to the listener; only a log line is added
        // here.
        if (!checkNetwork()) {
            Log.e("tag_valretix", "Network error.");
            return;
        }
        if(!checkBlockConfig()) {
            return;
        }
        if(!checkThirdPartyAppInfo()) {
            return;
        }
        findAndShowThirdPartyPlatform();
    }

    /**
     * Fails with 10003 when there is no app info list at all; a platform missing from a non-empty
     * list is caught later in loadSplashAd.
     */
    private boolean checkThirdPartyAppInfo() {
        List<AggregationConfigParser.ThirdPartyAppInfo> infoList = mSplashAdConfig.thirdPartyAppInfo;
        if(null==infoList || infoList.isEmpty()) {
            LogUtil.w(TAG, "The third-party AD's app info is empty.");
            if(null != mSplashAdListener) {
                mSplashAdListener.onAdsFailure(mOurBlockId, 10003,
                        "The third-party AD's app info is empty.");
            }
            return false;
        }
        return true;
    }

    /**
     * Fails with 10006 when disconnected. When supportNetworkType is 0, only Wi-Fi is accepted and
     * any other type fails with 10007. Any exception, for example a null globalConfig reached on
     * the type check, is reported as 10006 "Internal error".
     */
    private boolean checkNetwork() {
        try {
            AggregationConfigParser.GlobalConfig globalConfig = mSplashAdConfig.globalConfig;
            if (!NetworkUtil.isConnected(ClientProperties.sApplicationContext)) {
                LogUtil.w(TAG, "Network disconnect!");
                if(null != mSplashAdListener) {
                    mSplashAdListener.onAdsFailure(mOurBlockId, 10006,
                            "Network disconnect!");
                }
                return false;
            } else if (globalConfig.supportNetworkType == 0 && !(NetworkUtil.getNetworkType(
                    ClientProperties.sApplicationContext) == NetworkUtil.NetworkType.NETWORK_WIFI)) {
                LogUtil.w(TAG, "Network type mismatch.");
                if(null != mSplashAdListener) {
                    mSplashAdListener.onAdsFailure(mOurBlockId, 10007,
                            "Network type mismatch.");
                }
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "Failed to check network type, error message is " + e);
            if(null != mSplashAdListener) {
                mSplashAdListener.onAdsFailure(mOurBlockId, 10006,
                        "Internal error");
            }
            return false;
        }
    }

    /**
     * Needs an entry whose ourBlockId equals the requested id, then applies the block's optional
     * show limit against the count that onAdsPresent keeps in CacheManager.
     */
    private boolean checkBlockConfig() {
        List<AggregationConfigParser.AppBlockInfo> appBlockIdList = mSplashAdConfig.appBlockIdList;
        if(null == appBlockIdList || appBlockIdList.isEmpty()) {
            LogUtil.w(TAG, "The aggregation block config is empty.");
            if(null != mSplashAdListener) {
                mSplashAdListener.onAdsFailure(mOurBlockId, 10003,
                        "The aggregation block config is empty.");
            }
            return false;
        }

        AggregationConfigParser.AppBlockInfo matchedInfo = null;
        // Stops at the first match, so a later duplicate entry for the same id is ignored.
        for(AggregationConfigParser.AppBlockInfo info : appBlockIdList) {
            if(mOurBlockId.equals(info.ourBlockId)) {
                matchedInfo = info;
                break;
            }
        }
        if(null == matchedInfo) {
            LogUtil.w(TAG, "The aggregation blockId does not match.");
            if(null != mSplashAdListener) {
                mSplashAdListener.onAdsFailure(mOurBlockId, 10002,
                        "The aggregation blockId does not match.");
            }
            return false;
        }

        // An empty or unparsable showLimit leaves -1, and zero or a negative value also counts as
        // unlimited because only showLimit > 0 is enforced.
        int showLimit = -1;
        try {
            if(!TextUtils.isEmpty(matchedInfo.showLimit)) {
                // 服务器限制的最多展示次数
                showLimit = Integer.valueOf(matchedInfo.showLimit);
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "The block show limit parse error, error message is "+e);
        }
        // Example: showLimit "5" with a cached count of 5 gives 5 >= 5, so the call fails with
        // 10008; a cached count of 4 passes.
        if(showLimit>0) {
            int cacheShowNum = CacheManager.get().getBlockShowNum(mOurBlockId);
            if (cacheShowNum >= showLimit) {
                LogUtil.w(TAG, "The block's impressions is out of limits.");
                Log.e("tag_valretix", "The block's impressions is out of limits.");
                if(null != mSplashAdListener) {
                    mSplashAdListener.onAdsFailure(mOurBlockId, 10008,
                            "The block's impressions is out of limits.");
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the platform config for this block from thirdBlockList, or null after reporting
     * 10003 when the list is empty or has no entry for the id.
     */
    private AggregationConfigParser.AppBlockConfig findBlockConfig() {
        List<AggregationConfigParser.AppBlockConfig> blockList = mSplashAdConfig.thirdBlockList;
        if (null == blockList || blockList.isEmpty()) {
            LogUtil.w(TAG, "The third-party block config is empty.");
            if(null != mSplashAdListener) {
                mSplashAdListener.onAdsFailure(mOurBlockId, 10003,
                        "The the third-party block config is empty.");
            }
            return null;
        }

        AggregationConfigParser.AppBlockConfig matchedConfig = null;
        // No break here, so if several entries share the block id, the last one in the list is
        // returned.
        for(AggregationConfigParser.AppBlockConfig config : blockList) {
            if(null != config && null != config.blockId) {
                if (config.blockId.equals(mOurBlockId)) {
                    matchedConfig = config;
                }
            }
        }
        if(null == matchedConfig) {
            LogUtil.w(TAG, "The aggregation blockId does not match.");
            if(null != mSplashAdListener) {
                mSplashAdListener.onAdsFailure(mOurBlockId, 10003,
                        "The aggregation blockId does not match.");
            }
            return null;
        }
        return matchedConfig;
    }

    /**
     * Completes the chosen BlockConfig with the platform's app key and secret, obtains the plugin,
     * starts the timeout and begins preloading. The config object itself is changed, so the appKey
     * and appSecret written here stay on it.
     */
    private void loadSplashAd(String ourBlockId, AggregationConfigParser.BlockConfig config) {
        /* 获取到要展示的平台 */
        if (null == config || TextUtils.isEmpty(config.thirdPartyName)) {
            Log.e("tag_valretix", "No platform to show.");
            LogUtil.e(TAG, "The selected platform of the splash AD is null.");
            if(null != mSplashAdListener) {
                mSplashAdListener.onAdsFailure(ourBlockId, 10003,
                        "The selected platform of the splash AD is null.");
            }
            return;
        }

        LogUtil.d(TAG, "The selected platform of the splash AD is "+config.thirdPartyName);
        List<AggregationConfigParser.ThirdPartyAppInfo> appInfoList = mSplashAdConfig.thirdPartyAppInfo;

        // 根据 blockId 的配置结果从之前获取的 app 信息列表中找到对应的平台信息（每个平台所对应的 appsecret 有可能不一样）
        boolean existAppInfo = false;
        String appSecret = "";
        // Platform names are compared exactly, and the first app info entry with the same name
        // supplies the credentials.
        for (AggregationConfigParser.ThirdPartyAppInfo appInfo : appInfoList
                ) {
            if (config.thirdPartyName.equals(appInfo.thirdPartyName)) {
                existAppInfo = true;
                config.appKey = appInfo.thirdPartyAppkey;
                config.appSecret = appInfo.thirdPartyAppsecret;
                appSecret = appInfo.thirdPartyAppsecret;

                // 如果平台名以 _YS 结尾，则以 JSON 的格式传给 SDK
                if (config.thirdPartyName.endsWith("_YS")) {
                    // For names ending in "_YS", the secret passed to preload becomes a JSON
                    // string holding the secret, the template show time and the template URL.
                    try {
                        JSONObject ysJsonObject = new JSONObject();
                        ysJsonObject.put("appSecret", appSecret);
                        ysJsonObject.put("time", mSplashAdConfig.globalConfig.templateShowTime);
                        ysJsonObject.put("htmlUrl", mSplashAdConfig.globalConfig.templateUrl);
                        appSecret = ysJsonObject.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (null != mSplashAdListener) {
                            mSplashAdListener.onAdsFailure(ourBlockId,
                                    10003, "JSON Parse exception.");
                        }
                    }
                }
                break;
            }
        }

        // 找到平台对应的 app 信息
        if (existAppInfo) {
            // 找出插件
            BaseSplashPlatform platform = SplashFactory.getInstance().obtainAdPlugin(config);
            if (platform == null) {
                LogUtil.e(TAG, "Can not find splash AD platform " +
                        config.thirdPartyName);
                if(null != mSplashAdListener) {
                    mSplashAdListener.onAdsFailure(ourBlockId, 10003,
                            "Can not find splash AD platform " + config.thirdPartyName);
                }
                return;
            }

            // Stored before preload so the getters and InnerSplashListener.onAdsReady use the
            // platform being loaded.
            mCurrentPlatform = platform;
            mCurrentPlatformName = config.thirdPartyName;
            LogUtil.i(TAG, "Splash ad choose platform " + mCurrentPlatformName +
                    ", total time : " + (System.currentTimeMillis() - mStartTime) + "ms");
            // Started before preload is called, so a callback that arrives at once still finds the
            // countdown to cancel.
            startCountdown(ourBlockId);
            CheckPlugin.get().reportCache(platform, "加载");
            // 预加载完成后通过 getStatusCode 返回的值判断是否可以展示
            platform.setSkipView(mSplashSkipViewWr.get());
            // Container and skip view are given to the platform before preload, not at show time.
            platform.setAdContainer(mSplashViewWr.get());
            // The InnerSplashListener wraps the caller's listener and is what drives the ready,
            // present and failure handling below.
            platform.preload(mSplashActivityWr.get(), config.appKey, appSecret,
                    config.thirdPartyBlockId, ourBlockId, new InnerSplashListener(
                            config, ourBlockId, platform));
        } else {
            LogUtil.e(TAG, "The third-party AD app info is null.");
            if(null != mSplashAdListener) {
                mSplashAdListener.onAdsFailure(ourBlockId, 10003,
                        "The third-party AD app info is null.");
            }
        }
    }

    /**
     * Safe to call repeatedly; the handler removes nothing if the task has already run.
     */
    private void resetCountDown() {
        if (null != mTimeoutTask) {
            mMainHandler.removeCallbacks(mTimeoutTask);
            mTimeoutTask = null;
        }
    }

    /**
     * Replaces any earlier countdown, so only one timeout per dispatcher is pending at a time.
     */
    private void startCountdown(String ourBlockdId) {
        LogUtil.v(TAG, "Start preloading countdown ...");
        resetCountDown();
        mTimeoutTask = new TimeoutTask(ourBlockdId);
        mMainHandler.postDelayed(mTimeoutTask, MAX_TIME_THIRD_PARTY_RELOAD);
    }

    /**
     * 找出一个同时符合优先权重 "和" 平台展示次数限制的平台
     * true 代表已处理，不再执行下一个策略；false 代表继续下一个策略；
     */
    private boolean findAndShowPriorPlatform(AggregationConfigParser.AppBlockConfig appBlockConfig) {
        // Returns true once a prior platform is handed to loadSplashAd, even if that load later
        // fails, so the general list is only tried when no prior entry qualifies.
        LogUtil.d(TAG, "Call find prior platform method.");
        // Collections.sort below sorts this list in place, so the order held in appBlockConfig
        // itself changes.
        List<AggregationConfigParser.BlockConfig> priorConfigs = appBlockConfig.prioritConfig;
        if (null == priorConfigs || priorConfigs.isEmpty()) {
            return false;
        }

        /* 根据优先平台的顺序对平台配置进行排序 */
        Collections.sort(priorConfigs, new NewPriorityComparator());
        AggregationConfigParser.BlockConfig matchedConfig = null;
        for (AggregationConfigParser.BlockConfig config : priorConfigs) {
            if (null == config || TextUtils.isEmpty(config.thirdPartyName)) {
                LogUtil.w(TAG, "There is a prior config error occurred, our block ID is "
                        + appBlockConfig.blockId + ".");
                continue;
            }
            // 通过 showNumber 判断是否超过最大展示次数。
            if (config.showNumber > 0) {
                // The third argument is true here and false in the general path, and each path
                // compares against the count read with its own flag.
                int cacheNumber = CacheManager.get().getPlatformShowNum("splash",
                        config.thirdPartyName, true);
                if (cacheNumber >= config.showNumber) {
                    LogUtil.w(TAG, "The impressions of platform "+config.thirdPartyName+
                            " is out of limits.");
                    continue;
                }
            } else if (config.showNumber < 0) {
                LogUtil.w(TAG, "Config error, the platform show number limit is null.");
            }
            // A showNumber of 0 passes with no limit, and a negative one passes too after a
            // warning log, so the first valid entry under its limit wins.
            matchedConfig = config;
            break;
        }
        if (null == matchedConfig) {
            return false;
        }
        loadSplashAd(appBlockConfig.blockId, matchedConfig);
        return true;
    }

    /**
     * Filters the general list by each platform's show limit, then picks one candidate at random
     * in proportion to its rate.
     */
    private void findAndShowGeneralPlatform(AggregationConfigParser.AppBlockConfig appBlockConfig) {
        LogUtil.d(TAG, "Call find general platform method.");
        List<AggregationConfigParser.BlockConfig> generalConfigs = appBlockConfig.generalConfigs;
        if (null == generalConfigs || generalConfigs.isEmpty()) {
            LogUtil.e(TAG, "The third-party ads config is empty, our block id is "+
                    mOurBlockId + ".");
            if(null != mSplashAdListener) {
                mSplashAdListener.onAdsFailure(mOurBlockId, 10003,
                        "The third-party ads config is empty.");
            }
            return;
        }

        /* 找出不符合全局平台展示次数限制的平台，剩余的就是可以展示的 */
        List<AggregationConfigParser.BlockConfig> candidateConfigs = new ArrayList<AggregationConfigParser.BlockConfig>();
        // Skipping rules match the prior path: null or unnamed entries are dropped, and a
        // showNumber above 0 is enforced against the cached count.
        for (AggregationConfigParser.BlockConfig config : generalConfigs) {
            if (null == config || TextUtils.isEmpty(config.thirdPartyName)) {
                LogUtil.w(TAG, "There is a general config error occurred, our block ID is "
                        + appBlockConfig.blockId + ".");
                continue;
            }
            // 通过 showNumber 判断是否超过最大展示次数。
            if (config.showNumber > 0) {
                int cacheNumber = CacheManager.get().getPlatformShowNum("splash",
                        config.thirdPartyName, false);
                if (cacheNumber >= config.showNumber) {
                    LogUtil.w(TAG, "The impressions of platform "+config.thirdPartyName+
                            " is out of limits.");
                    continue;
                }
            } else if (config.showNumber < 0) {
                LogUtil.w(TAG, "Config error, showNumber is null.");
            }
            candidateConfigs.add(config);
        }

        if (candidateConfigs.isEmpty()) {
            LogUtil.e(TAG, "The third-party platform list is empty(prior list and general list).");
            if(null != mSplashAdListener) {
                mSplashAdListener.onAdsFailure(mOurBlockId, 10003,
                        "The third-party platform list is empty(prior list and general list).");
            }
        } else {
            /* 从一般平台中按照广告平台的选择权重随机决定展示哪个广告 */
            int listSize = candidateConfigs.size();
            // A single candidate is taken directly with no draw, whatever its rate.
            double totalRate = 0;
            AggregationConfigParser.BlockConfig matchedConfig = null;
            if (1 == listSize) {
                matchedConfig = candidateConfigs.get(0);
            } else {
                // probs holds the running total of rates times 100, truncated to int, and range
                // ends as the last total. Example: rates 0.25, 0.5, 0.25 give probs 25, 75, 100
                // and range 100.
                int[] probs = new int[listSize];
                int range = 0;
                for (int i = 0; i < listSize; i++) {
                    totalRate += candidateConfigs.get(i).rate;
                    probs[i] = (int) (totalRate * 100);
                    range = probs[i];
                }
                // The draw is uniform in [0, range). Continuing the example, a luckyRate of 30 is
                // not below 25 but is below 75, so the second candidate is chosen.
                int luckyRate = range > 0 ? new Random().nextInt(range) : 0;
                // If every rate is zero, or small enough to truncate to 0, range is 0 and
                // luckyRate is 0. No prob is then above 0, and matchedConfig stays null.
                for (int i = 0; i < probs.length; i++) {
                    if (luckyRate < probs[i]) {
                        matchedConfig = candidateConfigs.get(i);
                        break;
                    }
                }
            }
            if (null == matchedConfig) {
                Log.e("tag_valretix", "Random selection missed.");
            }
            // A null matchedConfig is still passed on, and loadSplashAd reports 10003 "No
            // platform" for it.
            loadSplashAd(appBlockConfig.blockId, matchedConfig);
        }
    }

    /**
     * findBlockConfig reports its own failure, so a null return just stops the chain here.
     */
    private void findAndShowThirdPartyPlatform() {
        AggregationConfigParser.AppBlockConfig appBlockConfig = findBlockConfig();
        if(null == appBlockConfig) {
            return;
        }
        if (findAndShowPriorPlatform(appBlockConfig)) {
            return;
        }
        findAndShowGeneralPlatform(appBlockConfig);
    }

    /**
     * Posted 2700 ms after preload starts. If neither ready nor failure has claimed the preload by
     * then, it claims it and reports 10005.
     */
    private class TimeoutTask implements Runnable {
        private String ourBlockId;
        private long startTime;

        public TimeoutTask(String ourBlockId) {
            this.ourBlockId = ourBlockId;
            this.startTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            // Locks on the dispatcher, the same monitor as onAdsReady, so only one of them can go
            // from false to true on preloadFinished.
            synchronized (SplashAdDispatcher.this) {
                LogUtil.v(TAG, "Third-party ads preload duration time is " +
                        (System.currentTimeMillis() - startTime));
                if (!preloadFinished.get()) {
                    preloadFinished.set(true);
                    // 超时时预加载仍未完成，则认为加载失败
                    if(null !=  mSplashAdListener) {
                        mSplashAdListener.onAdsFailure(ourBlockId, 10005,
                                "The third-party AD platform preload time out.");
                    }
                }
            }
        }
    }

    /**
     * Bridges platform callbacks to the caller's listener, always reporting the aggregation block
     * id captured at preload rather than the blockId the platform passes in.
     */
    private class InnerSplashListener implements SplashAdListener {
        private AggregationConfigParser.BlockConfig platformConfig;
        private String ourBlockId;
        private IPlatform finalPlatform;

        public InnerSplashListener(AggregationConfigParser.BlockConfig config,
                                   String blockId, IPlatform platform) {
            this.platformConfig = config;
            this.ourBlockId = blockId;
            this.finalPlatform = platform;
        }

        @Override
        public void onAdSkip(long timestamp) {
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdSkip(timestamp);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (null != mSplashAdListener) {
                mSplashAdListener.onTick(millisUntilFinished);
            }
        }

        /**
         * Cancels the countdown first. If the timeout already claimed the preload, the ad is
         * neither reported ready nor shown.
         */
        @Override
        public void onAdsReady(String blockId) {
            CheckPlugin.get().reportCache(finalPlatform, "就绪");
            LogUtil.d(TAG, "The third-party platform preload successfully." +
                    preloadFinished);
            resetCountDown();
            synchronized (SplashAdDispatcher.this) {
                // The caller is told ready before the status check, so a status code other than 2
                // produces onAdsReady followed by onAdsFailure 10001.
                if (!preloadFinished.get()) {
                    preloadFinished.set(true);
                    if(null != mSplashAdListener) {
                        mSplashAdListener.onAdsReady(ourBlockId);
                    }
                    // 状态码为 2 时展示广告，否则回调失败
                    if(mCurrentPlatform.getStatusCode(ourBlockId)== 2) {
                        LogUtil.d(TAG, "Time choose platform : " +
                                (System.currentTimeMillis() - mStartTime) + "ms");
                        // Shows in the container saved at chooseAndShow, using the
                        // thirdPartyBlockId of the chosen config.
                        mCurrentPlatform.show(mSplashViewWr.get(), platformConfig.thirdPartyBlockId, ourBlockId);
                    } else {
                        if(null != mSplashAdListener) {
                            mSplashAdListener.onAdsFailure(ourBlockId, 10001,
                                    "not ready");
                        }
                    }
                }
            }
        }

        @Override
        public void onAdsPresent(String blockId) {
            // Both counters are read and written under the dispatcher's lock, so two present
            // callbacks cannot both read the same old value.
            synchronized (SplashAdDispatcher.this) {
                // Block count checked later by checkBlockConfig against showLimit.
                int blockCacheShowNumber = CacheManager.get().getBlockShowNum(ourBlockId);
                CacheManager.get().saveBlockShowNum(ourBlockId, blockCacheShowNumber + 1);

                // Platform count checked by the prior and general filters. It is keyed by the
                // current platform name and this config's isPriorConfig flag.
                int cacheShowNumber = CacheManager.get().getPlatformShowNum(
                        "splash", mCurrentPlatformName,
                        platformConfig.isPriorConfig);
                CacheManager.get().savePlatformShowNum("splash",
                        mCurrentPlatformName, platformConfig.isPriorConfig, cacheShowNumber + 1);
            }
            if(null != mSplashAdListener) {
                mSplashAdListener.onAdsPresent(ourBlockId);
            }
        }

        @Override
        public void onAdsClick(String blockId) {
            if(null != mSplashAdListener) {
                mSplashAdListener.onAdsClick(ourBlockId);
            }
        }

        @Override
        public void onAdsDismissed(String blockId, int closeType) {
            if(null != mSplashAdListener) {
                mSplashAdListener.onAdsDismissed(ourBlockId, closeType);
            }
        }

        /**
         * Cancels the countdown and marks the preload finished, so a timeout or a late ready that
         * comes after it is ignored.
         */
        @Override
        public void onAdsFailure(String blockId, int code, String msg) {
            CheckPlugin.get().reportCache(finalPlatform, "失败", msg);
            resetCountDown();
            synchronized (SplashAdDispatcher.this) {
                if (!preloadFinished.get()) {
                    preloadFinished.set(true);
                }
                // The failure is forwarded whether or not the preload had already been marked
                // finished.
                if(null !=  mSplashAdListener) {
                    mSplashAdListener.onAdsFailure(ourBlockId, code, msg);
                }
            }
        }
    }
}
