/*
 * Coordinates native ad loading for each ad block across several third-party ad SDKs, and hands
 * ready ad data to the caller. It runs in this order: init or a connectivity change calls
 * preloadAllBlock, which fetches the aggregation config asynchronously if needed. onComplete then
 * builds the block-to-platform tables, and scheduleBlockPreload starts one platform load per
 * platform key. Each PlatformWrapper turns SDK callbacks into PlatformStatus events, and onReceive
 * translates them into user listener calls. getAdData marks the wrapper whose data it returns in
 * mMarkedBlockPlatform, and that mark stays until onAdClose. A per-block AtomicBoolean lets
 * onAdLoaded fire once per block until an exposure re-arms it.
 */
package com.valretix.core.strategy;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;
import com.valretix.ValretixNativeAd;
import com.valretix.ads.checker.CheckPlugin;
import com.valretix.adutil.NativeCacheManager;
import com.valretix.adutil.collect.ADTransportManager;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.adutil.parser.ShowLimit;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.ErrorConstants;
import com.valretix.core.RequestCallback;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.NativeConfigManager;
import com.valretix.core.factory.NativeFactory;
import com.valretix.core.helper.ShowLimitHelper;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.core.Utils;
import com.valretix.platform.nativead.BaseNativePlatform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Process-wide coordinator for native ads. It is the RequestCallback that receives the config
 * fetch result, and the PlatformStatusReceiver that each wrapper reports to. All tables below are
 * rebuilt on each successful config load.
 */
public final class NativeAdStrategy implements RequestCallback, PlatformStatusReceiver {

    private static final String TAG = "ValretixAds_NativeAdStrategy";
    private int mPriorRetryCount = 0;
    /**
     * Becomes true after the first init call finishes its preload request. Until then
     * onMessageReceived ignores broadcasts, and init uses the false value to send event "15" only
     * once.
     */
    private boolean invokedInit = false;
    /**
     * Read once in the constructor from NativeFactory. It is passed to every config sync request
     * and logged on init.
     */
    private String adPlatformList;

    public void onMessageReceived(String s) {
        // Both gates must pass before a connectivity broadcast can trigger loading, so broadcasts
        // that arrive before init are dropped rather than queued.
        if (!ValretixAds.isSdkReady()) {
            LogUtil.e(TAG, "ValretixAds onMessageReceived is not initialized");
            return;
        }
        if (!invokedInit){
            LogUtil.d(TAG, "ValretixNativeAd onMessageReceived is not initialized");
            return;
        }
        if (null != s) {
            // Only the connectivity-change action while the device is connected re-runs
            // preloading. Any other non-null action is ignored silently.
            if (s.equals(ConnectivityManager.CONNECTIVITY_ACTION) && NetworkUtil.isConnected(ClientProperties.sApplicationContext)) {
                preloadAllBlock();
            }
        } else {
            LogUtil.w(TAG, "onMessageReceived params error!!!");
        }
    }

    /**
     * Holder class: the JVM initialises it, and so builds the single instance, on the first call
     * to get(). Class initialisation makes that creation happen only once, even across threads.
     */
    private static class InnerInstance {
        static final NativeAdStrategy instance = new NativeAdStrategy();
    }

    /**
     * 静态内部类单例
     */
    public static NativeAdStrategy get() {
        return InnerInstance.instance;
    }

    static class PriorityComparator implements Comparator<PlatformWrapper> {
        /**
         * Orders wrappers by ascending priorityLevel, which comes from the prior config index. For
         * example, indexes 2, 0, 1 sort to 0, 1, 2, so getAdData takes the lowest index first.
         */
        @Override
        public int compare(PlatformWrapper o1, PlatformWrapper o2) {
            // Ties and nulls compare as equal. Collections.sort is stable, so tied wrappers keep
            // the order in which they were collected from the block's HashSet.
            if (null == o1 || null == o2 || o1.equals(o2) || o1.priorityLevel == o2.priorityLevel) {
                /**
                 * Equality of priority.
                 */
                return 0;
            }
            return o1.priorityLevel > o2.priorityLevel ? 1 : -1;
        }
    }

    public void release() {

    }

    /**
     * One wrapper per platform key in a pool. It holds the third-party credentials, the preload
     * state and the ad data taken from NativeCacheManager. It forwards each SDK callback to the
     * receiver as a PlatformStatus carrying its blockId and platformId.
     */
    private static class PlatformWrapper implements InterstitialAdEventListener {

        /**
         * Priority variant: priorityLevel comes from the config index and probability stays 0. The
         * weighted random pick never sees this wrapper, because only generic wrappers reach it.
         */
        public PlatformWrapper(String blockId, String appkey, String appsecret, ThirdPartyBlockInfo.PriorBlockConfig priorConfig) {
            this.blockId = blockId;
            this.thirdPartyAppKey = appkey;
            this.thirdPartyAppSecret = appsecret;
            this.platformName = priorConfig.getThirdPartyName();
            this.thirdPartyBlockId = priorConfig.getThirdPartyBlockId();
            this.priorityLevel = priorConfig.getIndex();
            this.frequencyLimit = priorConfig.getShowNumber();
            // Built with the same generateUniquePlatformKey call the pool-filling code uses for
            // map keys. So the platformId equals the key this wrapper is stored under.
            this.platformId = Utils.generateUniquePlatformKey(platformName, thirdPartyBlockId);
            this.hasPriority = true;
        }

        /**
         * Generic variant: probability comes from the config rate and drives pickGenericPlatform.
         * priorityLevel stays 0 and is unused for these wrappers.
         */
        public PlatformWrapper(String blockId, String appkey, String appsecret, ThirdPartyBlockInfo.BlockConfig blockConfig) {
            this.blockId = blockId;
            this.thirdPartyAppKey = appkey;
            this.thirdPartyAppSecret = appsecret;
            this.platformName = blockConfig.getThirdPartyName();
            this.thirdPartyBlockId = blockConfig.getThirdBlockId();
            this.probability = blockConfig.getRate();
            this.frequencyLimit = blockConfig.getShowNumber();
            this.platformId = Utils.generateUniquePlatformKey(platformName, thirdPartyBlockId);
            this.hasPriority = false;
        }

        /**
         * Volatile because SDK callbacks write it and the strategy's scheduling and failure
         * counting read it, possibly on different threads.
         */
        private volatile int statusPreload = STATUS_IDLE;
        /**
         * 广告状态管理
         */
        private static final int STATUS_IDLE = 0;
        private static final int STATUS_LOADING = 11;
        private static final int STATUS_LOAD_COMPLETED = 12;
        private static final int STATUS_LOAD_FAILED = 13;
        /**
         * 3 * 60 * 1000 = 180000 ms. A wrapper still LOADING after this long no longer counts as
         * pending when onReceive decides whether the whole block failed.
         */
        private static final long PRELOAD_TIMEOUT_MILLIS = 3 * 60 * 1000L;
        private String blockId;
        private String thirdPartyAppKey;
        private String thirdPartyAppSecret;
        private String thirdPartyBlockId;
        private String platformId;
        private String platformName;
        private int priorityLevel;
        private double probability;
        /**
         * Set only when a real preload starts, and read only by isTimeout.
         */
        private long lastPreloadTime;
        /**
         * Maximum impressions. 0 means unlimited in both filters. A positive value is compared
         * against the ShowLimit impression count for this wrapper's platform-level key.
         */
        private int frequencyLimit;
        private boolean hasPriority;
        private int generation;
        private int adsVersion;
        /**
         * Always the strategy singleton in this file, set when the wrapper is created in the
         * handle*BlockConfig methods.
         */
        private PlatformStatusReceiver mPlatformStatusReceiver;
        private BaseNativePlatform mNativePlatform;
        /**
         * Non-null only between a successful lock() and the next unlock(). getAdData and the
         * exposure and click checks compare beans against this field.
         */
        private NativeAdBeanPro mNativeAdData;

        public void setPlatform(BaseNativePlatform mNativePlatform) {
            this.mNativePlatform = mNativePlatform;
        }


        void setResultReceiver(PlatformStatusReceiver mPlatformStatusReceiver) {
            this.mPlatformStatusReceiver = mPlatformStatusReceiver;
        }

        void setAdsVersion(int adsVersion) {
            this.adsVersion = adsVersion;
        }

        public void preload(Activity activity) {
            // Without a platform instance the wrapper marks itself failed and still emits status
            // 12. That way onReceive can count this wrapper as failed and decide whether to report
            // a block failure.
            if (mNativePlatform == null) {
                LogUtil.e(TAG, "Are you forget to set BasePlatform?");
                statusPreload = STATUS_LOAD_FAILED;
                CheckPlugin.get().reportCache(mNativePlatform, "失败", "The platform " + platformName + "'s instance is null." );
                if (mPlatformStatusReceiver != null) {
                    mPlatformStatusReceiver.onReceive(new PlatformStatus(blockId, 12, platformId));
                }
                return;
            }
            // State and timestamp are set before the SDK call. If the SDK reports failure or
            // readiness synchronously inside preload, that callback's state then wins instead of
            // being overwritten with LOADING.
            statusPreload = STATUS_LOADING;
            lastPreloadTime = System.currentTimeMillis();
            mNativePlatform.preload(activity, thirdPartyAppKey, thirdPartyBlockId, thirdPartyAppSecret, blockId, this);
        }

        public boolean isReady() {
            boolean isReadyFact = statusPreload == STATUS_LOAD_COMPLETED;
            // Also trusts the platform's own status code 2, which platformPreload treats as a
            // ready cache. It copies that into statusPreload so failure counting in onReceive sees
            // this wrapper as completed.
            if (mNativePlatform != null && mNativePlatform.getStatusCode(blockId) == 2) {
                isReadyFact = true;
                statusPreload = STATUS_LOAD_COMPLETED;
            }
            return isReadyFact;
        }

        /**
         * 判断加载是否超时
         */
        public boolean isTimeout() {
            // True only while LOADING. A completed or failed wrapper never times out, however old
            // lastPreloadTime is.
            return statusPreload == STATUS_LOADING && (System.currentTimeMillis() - lastPreloadTime) >= PRELOAD_TIMEOUT_MILLIS;
        }

        /**
         * Fetches cached ad data lazily from NativeCacheManager by block id and platform name. It
         * keeps that data until unlock, so repeated calls return the same bean. Any Throwable from
         * the cache yields false, and getAdData then falls back to preloading.
         */
        public synchronized boolean lock() {
            try {
                if (mNativeAdData == null) {
                    LogUtil.e(TAG, "获取原生数据");
                    mNativeAdData = NativeCacheManager.getInstance().getNativeCache(blockId, platformName);
                }
                return mNativeAdData != null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Dropping the data means the next lock() takes a fresh entry from NativeCacheManager.
         * onAdClose calls this after removing the block's mark.
         */
        public synchronized void unlock() {
            LogUtil.e(TAG, "重置原生数据");
            mNativeAdData = null;
        }

        @Override
        public void onAdClick(String blockId) {
            // Status 30 becomes onAdClicked for the block in onReceive.
            LogUtil.d(TAG, "onAdClick:" + blockId);
            if (mPlatformStatusReceiver != null) {
                mPlatformStatusReceiver.onReceive(new PlatformStatus(blockId, 30, platformId));
            }
        }

        @Override
        public void onAdShow(String blockId, String extra) {
            LogUtil.d(TAG, "onAdShow:" + blockId);
            // Two counters are bumped: one keyed by the block id and one per platform. The
            // platform key format ("native" + name, plus "priorit" for priority wrappers) must
            // match what hasReadyPlatform and isOverShowLimit read.
            ShowLimitHelper.updateShowLimit(blockId);
            ShowLimitHelper.updateShowLimit((hasPriority ? "native" + platformName + "priorit" : "native" + platformName));
            if (mPlatformStatusReceiver != null) {
                mPlatformStatusReceiver.onReceive(new PlatformStatus(blockId, 20, platformId));
            }
        }

        @Override
        public void onAdFailed(String blockId, ValretixAdsError error, String errorMessage) {
            // Besides SDK failures, platformPreload and the show-limit branch of
            // scheduleBlockPreload call this directly to push a failure through the same status 12
            // path.
            LogUtil.d(TAG, "onAdFailed:" + blockId + "   " + error + "   " + errorMessage);
            statusPreload = STATUS_LOAD_FAILED;
            CheckPlugin.get().reportCache(mNativePlatform, "失败", errorMessage);
            if (mPlatformStatusReceiver != null) {
                mPlatformStatusReceiver.onReceive(new PlatformStatus(blockId, 12, platformId));
            }
        }

        @Override
        public void onAdClose(String blockId) {
            // Status 22 is only logged by onReceive.
            LogUtil.d(TAG, "onAdClosed:" + blockId);
            if (mPlatformStatusReceiver != null) {
                mPlatformStatusReceiver.onReceive(new PlatformStatus(blockId, 22, platformId));
            }
        }

        @Override
        public void onCacheReady(String blockId) {
            LogUtil.d(TAG, "onCacheReady:" + blockId);
            // Status 11 makes onReceive fire onAdLoaded, but only while the block's callback flag
            // is still armed.
            statusPreload = STATUS_LOAD_COMPLETED;
            CheckPlugin.get().reportCache(mNativePlatform, "就绪");
            if (mPlatformStatusReceiver != null) {
                mPlatformStatusReceiver.onReceive(new PlatformStatus(blockId, 11, platformId));
            }
        }

    }

    /**
     * When false, a miss in getAdData and every exposure stop re-triggering preloadAllBlock. Only
     * connectivity broadcasts and init then start loads.
     */
    private boolean allowPreload = true;

    protected void setAllowPreload(boolean allowPreload) {
        this.allowPreload = allowPreload;
    }

    private ValretixNativeAd.NativeAdListener mUserAdListener;
    private NativeConfigManager mNativeConfigManager;
    private PriorityComparator mPriorityComparator;
    private WeakReference<Activity> mCurrentActivityWr;
    /**
     * Block id to the set of platform keys usable for that block. The keys index both pools, and
     * the LinkedHashMap keeps the config's block order for scheduling and logging.
     */
    private HashMap<String, HashSet<String>> mBlockPlatformTable;
    private HashMap<String, PlatformWrapper> mPriorPlatformPool;
    /**
     * Keyed only by platform key. A key already added while processing an earlier block is skipped
     * for later blocks, so each wrapper's blockId is the first block that listed it.
     */
    private HashMap<String, PlatformWrapper> mGenericPlatformPool;
    /**
     * Per block: true means the next load result may reach the listener. A ready event flips it to
     * false, and lockShowingPlatform sets it back to true on exposure.
     */
    private HashMap<String, AtomicBoolean> blockCallbackLockMap = new HashMap<>();
    /**
     * Block id to the wrapper whose ad data getAdData handed out. While present, getAdData returns
     * the same data and show or click are accepted for it. onAdClose removes it.
     */
    private HashMap<String, PlatformWrapper> mMarkedBlockPlatform;

    /**
     * 加载广告配置状态
     */
    private static final int STATUS_CODE_IDLE = 0;
    /**
     * Config state values shared with mConfigStatus. LOADING blocks re-entry into preloadAllBlock,
     * and IDLE or FAILED force a new fetch.
     */
    private static final int STATUS_CODE_CONFIG_LOADING = 11;
    private static final int STATUS_CODE_CONFIG_LOAD_COMPLETED = 12;
    private static final int STATUS_CODE_CONFIG_LOAD_FAILED = 13;
    /**
     * Written only through the synchronized setter and read without locking, hence volatile.
     */
    private volatile int mConfigStatus = STATUS_CODE_IDLE;
    /**
     * Cached non-null check of mUserAdListener. Every listener call is guarded by this flag rather
     * than by a null test.
     */
    private boolean hasListener;

    private NativeAdStrategy() {
        adPlatformList = NativeFactory.getInstance().getPlatformList();
        mPriorityComparator = new PriorityComparator();
        mBlockPlatformTable = new LinkedHashMap<>();
        mPriorPlatformPool = new LinkedHashMap<>();
        mGenericPlatformPool = new LinkedHashMap<>();
        mMarkedBlockPlatform = new HashMap<>();
    }

    public void setAdListener(ValretixNativeAd.NativeAdListener listener) {
        // The new listener replaces the old one for all blocks. Passing null silences every
        // callback, because hasListener becomes false.
        mUserAdListener = listener;
        hasListener = listener != null;
    }

    /**
     * 预初始化
     *
     * @param currentActivity 当前活动页
     */
    public void init(Activity currentActivity, ValretixNativeAd.NativeAdListener listener) {
        LogUtil.i(TAG, "Version:4.7.5.0, productName:ValretixNativeAd");
        LogUtil.i(TAG, "----------ValretixNativeAd INIT----------");
        LogUtil.i(TAG, "Native ads platform List : " + adPlatformList);
        // The activity and listener are stored before preloading, so a config failure raised
        // during this call already reaches the new listener.
        updateCurrentActivity(currentActivity);
        setAdListener(listener);
        // Event "15" is sent only on the first init. Later init calls just swap the activity and
        // listener and re-run preloadAllBlock.
        if (!invokedInit){
            reportConfigEvent("15");
        }
        preloadAllBlock(); // 预加载广告
        if (!invokedInit){
            invokedInit = true;
        }
    }

    private void updateCurrentActivity(Activity currentActivity) {
        // Held weakly so the strategy singleton does not keep a finished activity alive.
        // platformPreload checks get() for null before starting an SDK load.
        if (mCurrentActivityWr != null) {
            mCurrentActivityWr.clear();
        }
        mCurrentActivityWr = new WeakReference<>(currentActivity);
    }

    private void reportConfigEvent(String eventCode) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventCode);
        ReportHelper.getInstance().reportNative(builder);
    }

    private void reportEvent(String eventCode, String blockId) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventCode);
        // The block id is attached only when non-empty. Config-level events go through
        // reportConfigEvent instead and never carry one.
        if (!TextUtils.isEmpty(blockId)) {
            builder.setBlockId(blockId); //ours
        }
        ReportHelper.getInstance().reportNative(builder);
    }

    private void preloadAllBlock() {
        /**
         * 再次获取配置
         */
        if (mConfigStatus != STATUS_CODE_CONFIG_LOADING) {
            // A refresh is asynchronous, and scheduling then continues from onComplete. Without a
            // refresh, blocks are scheduled at once with the current tables.
            if (needRefreshConfig()) {
                setLoadConfigStatus(STATUS_CODE_CONFIG_LOADING);
                loadNativeAdAggregationConfig();
            } else {
                scheduleBlockPreload();
            }
        } else {
            LogUtil.d(TAG, "Native ads config are loading, do nothing.");
        }
    }

    private boolean needRefreshConfig() {
        // Even after a COMPLETED load, any missing or empty part of the config (block info,
        // third-party blocks, app info or global config) forces another fetch on the next preload.
        return mConfigStatus == STATUS_CODE_IDLE || mConfigStatus == STATUS_CODE_CONFIG_LOAD_FAILED
                || null == mNativeConfigManager || null == mNativeConfigManager.getAppBlockInfo()
                || mNativeConfigManager.getAppBlockInfo().isEmpty()
                || null == mNativeConfigManager.getThirdPartyBlockInfos()
                || mNativeConfigManager.getThirdPartyBlockInfos().isEmpty()
                || null == mNativeConfigManager.getThirdPartyAppInfo()
                || mNativeConfigManager.getThirdPartyAppInfo().isEmpty()
                || null == mNativeConfigManager.getGlobalConfig();
    }

    private void loadNativeAdAggregationConfig() {
        reportConfigEvent("01");
        // Result arrives in onComplete or onError. Both end the LOADING state that preloadAllBlock
        // set before calling here.
        AdConfigManager.getInstance().syncAggregationConfig(AdData.AD_TYPE_NATIVE, adPlatformList, this);
    }

    private synchronized void setLoadConfigStatus(int loadStatus) {
        mConfigStatus = loadStatus;
    }

    @Override
    public void onComplete(Object... args) {
        // The callback args are ignored. The parsed config is read back from AdConfigManager, and
        // a null processor counts as a config failure reported with an empty block id.
        mNativeConfigManager = (NativeConfigManager) AdConfigManager.getInstance().getConfigProcessor(AdData.AD_TYPE_NATIVE, null);
        if (mNativeConfigManager == null) {
            /**
             * Resolve configuration error.
             */
            Log.e("tag_valretix", "Load native ad config failure.");
            setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
            if (hasListener) {
                mUserAdListener.onAdLoadFailed("", ErrorConstants.ERROR_CODE_INVALID_CONFIG, ErrorConstants.ERROR_MSG_INVALID_CONFIG);
            }
        } else {
            /**
             * 检查当前加载的配置文件是否有效
             */
            Log.d("tag_valretix", "Load native ad config successfully.");
            reportConfigEvent("02");
            // Scheduling runs only when filtering accepted the config. Otherwise filtering has
            // already set FAILED and notified the listener.
            if (platformDataFiltering()) {
                scheduleBlockPreload();
            }
        }
    }

    /**
     * 填充缓存，在此之前应该判断转为config是否有效<br>
     */
    private boolean platformDataFiltering() {
        // Validates the config, then rebuilds the block table and both pools from scratch. It
        // returns true only when at least one platform is usable, which is also the only path that
        // sets COMPLETED. Every false return sets FAILED first, so the next preloadAllBlock
        // fetches the config again.
        Map<String, ThirdPartyAppInfo> platformMap = mNativeConfigManager.getThirdPartyAppInfo();
        if (null == platformMap || platformMap.isEmpty()) {
            LogUtil.i(TAG, "[PRELOAD_ERROR] Config error, no third-party ad info.");
            setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
            if (hasListener) {
                mUserAdListener.onAdLoadFailed("", ErrorConstants.ERROR_CODE_INVALID_CONFIG, ErrorConstants.ERROR_MSG_INVALID_CONFIG);
            }
            return false;
        }
        Map<String, ThirdPartyBlockInfo> blockMap = mNativeConfigManager.getThirdPartyBlockInfos();
        if (null == blockMap || blockMap.isEmpty()) {
            LogUtil.e(TAG, "[PRELOAD_ERROR] Config error, no ad block configs.");
            setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
            if (hasListener) {
                mUserAdListener.onAdLoadFailed("", ErrorConstants.ERROR_CODE_INVALID_CONFIG, ErrorConstants.ERROR_MSG_INVALID_CONFIG);
            }
            return false;
        }
        /**
         * 先清空各表数据，确保数据完整性
         */
        mBlockPlatformTable.clear();
        // Wrappers from a previous load are dropped here. mMarkedBlockPlatform is not cleared, so
        // a block holding a handed-out ad keeps its old wrapper until onAdClose.
        mPriorPlatformPool.clear();
        mGenericPlatformPool.clear();
        for (String blockId : blockMap.keySet()) {
            ThirdPartyBlockInfo configTable = blockMap.get(blockId);
            if (null != configTable) {
                HashSet<String> readyPlatformSet = mBlockPlatformTable.get(blockId);
                if (null == readyPlatformSet) {
                    readyPlatformSet = new HashSet<>();
                }
                // The set is stored before being filled, so the handle*BlockConfig calls add keys
                // directly into the table entry.
                mBlockPlatformTable.put(blockId, readyPlatformSet);
                /**
                 * 填充优先平台程度
                 */
                List<ThirdPartyBlockInfo.PriorBlockConfig> priorBlockConfigs = configTable.getPrioritConfig();
                // Priority configs are registered first. When a key appears in both lists, it is
                // added once to the set but gets a wrapper in each pool.
                if (null != priorBlockConfigs && !priorBlockConfigs.isEmpty()) {
                    handlePriorBlockConfig(blockId, platformMap, priorBlockConfigs, readyPlatformSet);
                }
                /**
                 * 填充普通平台
                 */
                List<ThirdPartyBlockInfo.BlockConfig> blockConfigs = configTable.getConfigs();
                if (null != blockConfigs && !blockConfigs.isEmpty()) {
                    handleGenericBlockConfig(blockId, platformMap, blockConfigs, readyPlatformSet);
                }
            } else {
                LogUtil.w(TAG, "No configs to use for block " + blockId);
            }
        }
        /**
         * 输出原生广告块配置日志，如果所有配置均为空置false
         */
        StringBuilder sb = new StringBuilder();
        // The log text is built during validation but written only if the config is accepted.
        sb.append("The all native ads block size is : ").append(mBlockPlatformTable.size()).append('\n');
        if (mBlockPlatformTable.isEmpty()) {
            Log.e("tag_valretix", "Config error, no ads block config.");
            setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
            if (hasListener) {
                mUserAdListener.onAdLoadFailed("", ErrorConstants.ERROR_CODE_INVALID_CONFIG, ErrorConstants.ERROR_MSG_INVALID_CONFIG);
            }
            return false;
        } else {
            for (String p : mBlockPlatformTable.keySet()) {
                HashSet<String> lp = mBlockPlatformTable.get(p);
                sb.append("The block(").append(p).append(") platform config size is : ").append(lp.size()).append('\n');
                // A flag is created, armed, only for blocks seen for the first time. Existing
                // flags keep their state across config reloads.
                if (!blockCallbackLockMap.containsKey(p)) {
                    AtomicBoolean flag = new AtomicBoolean(true);
                    blockCallbackLockMap.put(p, flag);
                }
                // A block whose every platform lacked app info is reported as having no available
                // platform. The load as a whole still succeeds if other blocks have platforms.
                if (lp.isEmpty() && hasListener) {
                        mUserAdListener.onAdLoadFailed(p, ErrorConstants.ERROR_CODE_NO_AVAILABLE_PLATFORM, ErrorConstants.ERROR_MSG_NO_AVAILABLE_PLATFORM);
                }
            }
        }
        /**
         * 输出原生广告平台配置日志，文件条目存在，但没有有效的平台数据
         */
        if (mPriorPlatformPool.isEmpty() && mGenericPlatformPool.isEmpty()) {
            // Both pools empty means no block can load. Each block then gets an invalid-config
            // failure, and the status is set to FAILED so a later preload refetches.
            Log.e("tag_valretix", "Config error, no platform to use.");
            setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
            for (String p : mBlockPlatformTable.keySet()) {
                if (hasListener) {
                    mUserAdListener.onAdLoadFailed(p, ErrorConstants.ERROR_CODE_INVALID_CONFIG, ErrorConstants.ERROR_MSG_INVALID_CONFIG);
                }
            }
            return false;
        }
        LogUtil.d(TAG, sb.toString());
        LogUtil.d(TAG, "block callback lock map : " + blockCallbackLockMap.toString());
        setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_COMPLETED);
        // Passes all block ids from the config, including blocks whose config entry was null and
        // which got no table row.
        ADTransportManager.collectADInfo(AdData.AD_TYPE_NATIVE, blockMap.keySet().iterator());
        return true;
    }

    private void handleGenericBlockConfig(String blockId, Map<String, ThirdPartyAppInfo> platformMap,
                                          List<ThirdPartyBlockInfo.BlockConfig> blockConfigs,
                                          HashSet<String> readyPlatformSet) {
        // A config is usable only when its platform has app info with a non-empty name and app
        // key. The app secret may be empty. Configs without app info are logged and leave no key
        // in the block's set.
        for (ThirdPartyBlockInfo.BlockConfig block : blockConfigs) {
            if (null != block) {
                String platformName = block.getThirdPartyName();
                String key = Utils.generateUniquePlatformKey(platformName, block.getThirdBlockId());
                PlatformWrapper tpw;
                // A duplicate key is skipped entirely, including the readyPlatformSet.add. A
                // second block naming the same platform and third-party block gets no key for it.
                if (!mGenericPlatformPool.containsKey(key)) {
                    ThirdPartyAppInfo platformArgs = platformMap.get(platformName);
                    if (null != platformArgs && !TextUtils.isEmpty(platformArgs.getThirdPartyName())
                            && !TextUtils.isEmpty(platformArgs.getThirdPartyAppkey())) {
                        readyPlatformSet.add(key);
                        tpw = new PlatformWrapper(blockId, platformArgs.getThirdPartyAppkey(), platformArgs.getThirdPartyAppsecret(), block);
                        tpw.setAdsVersion(block.getAdsVersion());
                        tpw.setResultReceiver(this);
                        mGenericPlatformPool.put(key, tpw);
                    } else {
                        LogUtil.w(TAG, "Can not find the platform " + platformName + "'s ad info.");
                    }
                }
            }
        }
    }

    private void handlePriorBlockConfig(String blockId, Map<String, ThirdPartyAppInfo> platformMap,
                                        List<ThirdPartyBlockInfo.PriorBlockConfig> priorBlockConfigs,
                                        HashSet<String> readyPlatformSet) {
        // Mirrors the generic handler but fills mPriorPlatformPool with priority wrappers. The
        // same key may therefore exist once in each pool.
        for (ThirdPartyBlockInfo.PriorBlockConfig block : priorBlockConfigs) {
            if (null != block) {
                String platformName = block.getThirdPartyName();
                String key = Utils.generateUniquePlatformKey(platformName, block.getThirdPartyBlockId());
                PlatformWrapper tpw;
                if (!mPriorPlatformPool.containsKey(key)) {
                    ThirdPartyAppInfo platformArgs = platformMap.get(platformName);
                    if (null != platformArgs && !TextUtils.isEmpty(platformArgs.getThirdPartyName())
                            && !TextUtils.isEmpty(platformArgs.getThirdPartyAppkey())) {
                        readyPlatformSet.add(key);
                        tpw = new PlatformWrapper(blockId, platformArgs.getThirdPartyAppkey(), platformArgs.getThirdPartyAppsecret(), block);
                        tpw.setAdsVersion(block.getAdsVersion());
                        tpw.setResultReceiver(this);
                        mPriorPlatformPool.put(key, tpw);
                    } else {
                        LogUtil.w(TAG, "Can not find the platform " + platformName + "'s ad info.");
                    }
                }
            }
        }
    }

    @Override
    public void onError(int error, String errorInfo) {
        Log.e("tag_valretix", "Load native ad config failure. code=" + error);
        setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
        if (hasListener) {
            mUserAdListener.onAdLoadFailed("", ErrorConstants.ERROR_CODE_INVALID_CONFIG, ErrorConstants.ERROR_MSG_INVALID_CONFIG);
        }
    }

    private boolean isNetworkSupported() {
        // Returns true only when connected and the config either allows any network or the current
        // network is Wi-Fi. A null global config returns false without notifying the listener.
        GlobalConfig globalConfig = mNativeConfigManager.getGlobalConfig();
        if (null != globalConfig) {
            if (NetworkUtil.isConnected(ClientProperties.sApplicationContext)) {
                if (globalConfig.getSupportNetworkType() != GlobalConfig.NETWORKTYPE_ONLY_WIFI
                        || NetworkUtil.NetworkType.NETWORK_WIFI == NetworkUtil.getNetworkType(ClientProperties.sApplicationContext)) {
                    return true;
                } else {
                    Log.e("tag_valretix", "Network type mismatch.");
                    if (hasListener) {
                        mUserAdListener.onAdLoadFailed("", ErrorConstants.ERROR_CODE_NETWORK_TYPE_MISMATCH, ErrorConstants.ERROR_MSG_NETWORK_TYPE_MISMATCH);
                    }
                }
            } else {
                Log.e("tag_valretix", "Network disconnect!");
                if (hasListener) {
                    mUserAdListener.onAdLoadFailed("", ErrorConstants.ERROR_CODE_NETWORK_DISCONNECT, ErrorConstants.ERROR_MSG_NETWORK_DISCONNECT);
                }
            }
        }
        return false;
    }


    private boolean hasReadyPlatform(HashSet<String> platformIdSet) {
        // Checks whether any key of the block has a ready wrapper that is still under its show
        // limit. The prior pool is looked up first, so a key present in both pools checks only its
        // priority wrapper here.
        if (null != platformIdSet && platformIdSet.size() > 0) {
            for (String pid : platformIdSet) {
                PlatformWrapper pt;
                pt = mPriorPlatformPool.get(pid);
                if (null == pt) {
                    pt = mGenericPlatformPool.get(pid);
                    if (null != pt) {
                        ShowLimit showLimit = ShowLimitHelper.getShowLimit("native" + pt.platformName);
                        // Skips the wrapper when its limit is negative or reached. A limit of 0 is
                        // unlimited. With limit 3, an impression count of 3 skips it, while a
                        // count of 2 goes on to the readiness check.
                        if (pt.frequencyLimit != 0 && (pt.frequencyLimit <= 0 || pt.frequencyLimit <= showLimit.getImpression())) {
                            continue;
                        }
                        if (pt.mNativePlatform != null && pt.isReady()) {
                            return true;
                        }
                    }
                } else {
                    // Priority wrappers read the separate "priorit" counter that onAdShow bumps
                    // for them.
                    ShowLimit showLimit = ShowLimitHelper.getShowLimit("native" + pt.platformName + "priorit");
                    if (pt.frequencyLimit != 0 && (pt.frequencyLimit <= 0 || pt.frequencyLimit <= showLimit.getImpression())) {
                        continue;
                    }
                    if (pt.mNativePlatform != null && pt.isReady()) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    private void scheduleBlockPreload() {
        // First pass, independent of network state: blocks that already hold a ready platform get
        // a synthetic status 11, so onAdLoaded can fire before any new load. The "Anyone" platform
        // id is only logged.
        for (String blockId : mBlockPlatformTable.keySet()) {
            HashSet<String> sps = mBlockPlatformTable.get(blockId);
            if (hasReadyPlatform(sps)) {
                //Already has Ad ready?
                onReceive(new PlatformStatus(blockId, 11, "Anyone"));
            }
        }
        // Without a suitable network, no new loads start. isNetworkSupported has already notified
        // the listener when it had a reason to.
        if (!isNetworkSupported()) {
            return;
        }
        /**
         * 流程：
         * 1.对即将加载得每一个广告块进行加载
         * 2.同一广告块加载存在先后顺序
         *  a)优先平台
         *  b)普通平台
         */
        List<PlatformWrapper> shouldLoadTPSet = new ArrayList<>(1);
        // Both lists are reused for every key and cleared at the start of each iteration.
        // allPlatforms holds at most two wrappers, one per pool.
        List<PlatformWrapper> readyLoadTPSet = new ArrayList<>(1);
        for (String blockId : mBlockPlatformTable.keySet()) {
            HashSet<String> sps = mBlockPlatformTable.get(blockId);
            for (String pid : sps) {
                List<PlatformWrapper> allPlatforms = findPlatformById(pid);
                if (null == allPlatforms || allPlatforms.isEmpty()) {
                    LogUtil.w(TAG, "[PRELOAD] Can not find the third-party platform which id is " + pid);
                    continue;
                }
                shouldLoadTPSet.clear();
                readyLoadTPSet.clear();
                readyLoadTPSet.addAll(allPlatforms);
                /**
                 * 以展示次数核对，将不符合展示频率的广告平台过滤掉
                 */
                for (PlatformWrapper tp : allPlatforms) {
                    if (null != tp) {
                        if (isOverShowLimit(tp)) {
                            shouldLoadTPSet.add(tp);
                            readyLoadTPSet.remove(tp);
                        }
                    } else {
                        LogUtil.w(TAG, "[PRELOAD] platformWrapper from findPlatformById() is null");
                    }
                }
                /**
                 * Preload the first prior platform, otherwise the first generic one;
                 * if all were filtered out, report them as out of show limit.
                 */
                if (readyLoadTPSet.size() > 0) {
                    boolean loaded = false;
                    for (PlatformWrapper tp : readyLoadTPSet) {
                        if (tp.hasPriority) {
                            platformPreload(blockId, tp);
                            loaded = true;
                            break;
                        }
                    }
                    if (!loaded) {
                        for (PlatformWrapper tp : readyLoadTPSet) {
                            if (!tp.hasPriority) {
                                platformPreload(blockId, tp);
                                break;
                            }
                        }
                    }
                } else {
                    // When every wrapper of the key is over its limit, one failure per filtered
                    // wrapper is pushed through the key's first wrapper. This marks it failed and
                    // lets onReceive re-check the whole block.
                    for (PlatformWrapper tp : shouldLoadTPSet) {
                        String required = tp.hasPriority ? "-prior" : "-generic";
                        allPlatforms.get(0).onAdFailed(blockId, ValretixAdsError.OUT_OF_SHOW_LIMIT, "Impression is out of limits.");
                        LogUtil.d(TAG, "[PRELOAD] Platform " + tp.platformName + required + "'s impressions are out of limits.");
                    }
                }
            }
        }
    }

    /**
     * 展示次数显示过滤
     *
     * @return false : 满足展示，true : 超过展示限制
     */
    private boolean isOverShowLimit(PlatformWrapper tp) {
        // Only positive limits are enforced here. A limit of 0 or below never blocks preloading.
        // With limit 5 and 5 recorded impressions, the wrapper is over its limit.
        if (tp.frequencyLimit > 0) {
            String key = "native" + tp.platformName;
            if (tp.hasPriority) {
                key += "priorit";
            }
            ShowLimit showLimit = ShowLimitHelper.getShowLimit(key);
            if (showLimit.getImpression() >= tp.frequencyLimit) {
                return true;
            }
        }
        return false;
    }

    private void platformPreload(String blockId, PlatformWrapper tp) {
        // The plugin is obtained from the factory on every call and attached to the wrapper only
        // on the paths below. Wrappers never preloaded keep a null platform and are skipped by
        // readiness checks.
        BaseNativePlatform pt = NativeFactory.getInstance().obtainAdPlugin(tp.platformName, tp.thirdPartyAppKey, tp.thirdPartyAppSecret, tp.thirdPartyBlockId, tp.adsVersion);
        if (null != pt) {
            int statusCode = pt.getStatusCode(blockId);
            // Status 1 or 2 means the SDK is already busy or holds a cache. Re-attaching without
            // preloading keeps the wrapper's isReady able to see status 2.
            if (statusCode == 1 || statusCode == 2) {
                /**
                 * Already start loading or cache is ready, avoiding start repeatedly.
                 */
                tp.setPlatform(pt);
                return;
            }
            if (null != mCurrentActivityWr && mCurrentActivityWr.get() != null) {
                /**
                 * Activity should valid, because SDK preload() will use it.
                 */
                CheckPlugin.get().reportCache(pt, "加载");
                tp.setPlatform(pt);
                tp.preload(mCurrentActivityWr.get());
            } else {
                LogUtil.w(TAG, "[PRELOAD] Activity is destroyed, the platform " + tp.platformName + " preloading interrupt.");
                // Missing activity or plugin ends in onAdFailed, so the wrapper is marked failed
                // and onReceive can report a block failure once no wrapper is pending.
                tp.onAdFailed(blockId, ValretixAdsError.ACTIVITY_ERROR, "Activity is destroyed.");
            }
        } else {
            LogUtil.w(TAG, "[PRELOAD] Can not find the third-party platform " + tp.platformName + ".");
            tp.onAdFailed(blockId, ValretixAdsError.THIRD_PARTY_ERROR, "No platform be found.");
        }
    }

    public NativeAdBeanPro getAdData(String ourBlockId) {
        LogUtil.i(TAG, "----------ValretixNativeAd getNativeAdBeanPro----------");
        LogUtil.d(TAG, "[BLOCK_ID]=" + ourBlockId);
        // Gates run in order (network, config, block allow check, block impression limit, block
        // known) and each returns null. A null here does not trigger preloading; only a miss after
        // the gates does.
        if (!ContextUtil.isNetworkConnected(ClientProperties.sApplicationContext)) {
            Log.e("tag_valretix", "Network disconnect!");
            return null;
        }
        if (null == mNativeConfigManager) {
            Log.w("tag_valretix", "The configuration has not been initialize!");
            return null;
        }
        if (!mNativeConfigManager.judgeBlockIsAllow(ourBlockId)) {
            Log.w("tag_valretix", "The block probability check does not pass.");
            return null;
        }
        if (!mNativeConfigManager.impressionLimit(ourBlockId)) {
            Log.w("tag_valretix", "This block's impressions is out of limits.");
            return null;
        }
        HashSet<String> platformIdSet = mBlockPlatformTable.get(ourBlockId);
        if (null == platformIdSet || platformIdSet.isEmpty()) {
            Log.w("tag_valretix", "Block id does not exist or error.");
            return null;
        }
        NativeAdBeanPro result = null;
        // A marked wrapper's data is returned again without re-checking readiness, so callers get
        // the same bean until onAdClose removes the mark.
        PlatformWrapper readyPlatform = mMarkedBlockPlatform.get(ourBlockId);
        if (readyPlatform == null) {
            // Is null, then choose
            List<PlatformWrapper> priorPlatforms = getReadyPriorPlatform(ourBlockId);
            if (priorPlatforms.isEmpty()) {
                List<PlatformWrapper> genericReadyPt = getReadyGenericPlatforms(ourBlockId);
                LogUtil.d(TAG, "This ad block has generic platform : " + genericReadyPt.size());
                readyPlatform = pickGenericPlatform(ourBlockId, genericReadyPt);
            } else {
                LogUtil.d(TAG, "This ad block has prior platform : " + priorPlatforms.size());
                readyPlatform = priorPlatforms.get(0);
            }
            // The mark and event "1700" happen only when lock() produced data. A chosen wrapper
            // with an empty cache falls through to preloading, if allowed, and the call returns
            // null.
            if (readyPlatform != null && readyPlatform.lock()) {
                mMarkedBlockPlatform.put(ourBlockId, readyPlatform);
                result = readyPlatform.mNativeAdData;
                reportEvent("1700", ourBlockId);
            } else if (allowPreload) {
                preloadAllBlock();
            }
        } else {
            result = readyPlatform.mNativeAdData;
        }
        return result;
    }

    private List<PlatformWrapper> getReadyPriorPlatform(String ourBlockId) {
        // Returns ready priority wrappers of the block sorted by priorityLevel, or an immutable
        // shared empty list, so callers must not add to the empty result.
        HashSet<String> platformIdSet = mBlockPlatformTable.get(ourBlockId);
        if (null != platformIdSet && platformIdSet.size() > 0 && mPriorPlatformPool.size() > 0) {
            List<PlatformWrapper> allPlatform = new ArrayList<>();
            for (String pid : platformIdSet) {
                PlatformWrapper pt = mPriorPlatformPool.get(pid);
                if (null != pt && pt.hasPriority && pt.isReady()) {
                    allPlatform.add(pt);
                }
            }
            //根据设置的优先级排序
            Collections.sort(allPlatform, mPriorityComparator);
            return allPlatform;
        }
        return Collections.emptyList();
    }

    private List<PlatformWrapper> getReadyGenericPlatforms(String ourBlockId) {
        // Unlike the priority list this is unsorted. Its order follows the block's HashSet
        // iteration, which fixes which cumulative range each wrapper gets in pickGenericPlatform.
        HashSet<String> platformIdSet = mBlockPlatformTable.get(ourBlockId);
        if (null != platformIdSet && platformIdSet.size() > 0 && mGenericPlatformPool.size() > 0) {
            List<PlatformWrapper> allPlatform = new ArrayList<>();
            for (String pid : platformIdSet) {
                PlatformWrapper pt = mGenericPlatformPool.get(pid);
                if (null != pt && !pt.hasPriority && pt.isReady()) {
                    allPlatform.add(pt);
                }
            }
            return allPlatform;
        }
        return Collections.emptyList();
    }

    private PlatformWrapper pickGenericPlatform(String ourBlockId, List<PlatformWrapper> availableGenericTPs) {
        // A single ready wrapper is returned regardless of its probability, so weights matter only
        // with two or more candidates.
        if (TextUtils.isEmpty(ourBlockId) || null == availableGenericTPs || availableGenericTPs.isEmpty()) {
            LogUtil.d(TAG, "Block id is empty or ready platform set is empty.");
            return null;
        }
        if (availableGenericTPs.size() == 1) {
            return availableGenericTPs.get(0);
        }
        /**
         * 按权重随机选择一个平台
         */
        double rateSum = 0;
        // Holds the last cumulative bound, which is the upper limit for the random draw.
        int cache = 0;
        try {
            PlatformWrapper ads;
            int chooseCode;
            int size = availableGenericTPs.size();
            int[] rateArray = new int[size];
            for (int i = 0; i < size; i++) {
                ads = availableGenericTPs.get(i);
                rateSum += ads.probability;
                // Cumulative bounds in hundredths, truncated. Rates 0.3, 0.5, 0.2 give 30, 80,
                // 100, and a draw of 45 picks index 1. If the rates sum below 0.01, the bound is
                // 0, nextInt throws, and the catch returns null.
                rateArray[i] = (int) (rateSum * 100);
                cache = rateArray[i];
            }
            LogUtil.d(TAG, "The random seed：" + cache);
            int randomNum = new Random().nextInt(cache);
            LogUtil.d(TAG, "The random value：" + randomNum);
            for (int i = 0; i < size; i++) {
                if (randomNum < rateArray[i]) {
                    chooseCode = i;
                    return availableGenericTPs.get(chooseCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getReadyPlatformSet(String ourBlockId) {
        Map<String, Object> resultMap = new HashMap<>();
        List<PlatformWrapper> priorPlatforms = getReadyPriorPlatform(ourBlockId);
        // The empty result from getReadyPriorPlatform is immutable, so it is replaced before
        // generic wrappers are appended.
        if (priorPlatforms.isEmpty()) {
            priorPlatforms = new ArrayList<>();
        }
        priorPlatforms.addAll(getReadyGenericPlatforms(ourBlockId));
        if (!priorPlatforms.isEmpty()) {
            for (PlatformWrapper pw : priorPlatforms) {
                Object value = resultMap.get(pw.platformName);
                // A platform name already mapped to true is not overwritten. When several wrappers
                // share a name, one ready wrapper is enough for the name to report true.
                if (null != value && (boolean) value) {
                    continue;
                }
                resultMap.put(pw.platformName, pw.isReady());
            }
        }
        // Serialises platform name to readiness, for example {"name":true}. An empty map yields
        // "{}".
        JSONObject jsonObject = new JSONObject(resultMap);
        return jsonObject.toString();
    }

    /**
     * 广告开始展示
     */
    public void onAdExposure(View realContainer, NativeAdBeanPro nativeAdBean) {
        // Re-arms the block's callback flag before showing, so the next load result for the block
        // is reported again. The show goes ahead only when the bean equals the data marked for its
        // block. Preloading runs afterwards whether or not the show happened.
        LogUtil.i(TAG, "----------ValretixNativeAd SHOW----------");
        LogUtil.d(TAG, "[BLOCK_ID]=" + nativeAdBean);
        if (null != nativeAdBean && !TextUtils.isEmpty(nativeAdBean.ourBlockId) && !TextUtils.isEmpty(nativeAdBean.platformName)) {
            lockShowingPlatform(nativeAdBean.ourBlockId);
            PlatformWrapper pt = mMarkedBlockPlatform.get(nativeAdBean.ourBlockId);
            if (null != pt && null != pt.mNativePlatform && nativeAdBean.equals(pt.mNativeAdData)) {
                pt.mNativePlatform.show(mCurrentActivityWr.get(), nativeAdBean, realContainer);
            } else {
                Log.e("tag_valretix", "Exposure failure, the native ad data is incomplete.");
            }
        } else {
            Log.e("tag_valretix", "Exposure failure, the native ad data is incomplete.");
        }
        if (allowPreload) {
            preloadAllBlock();
        }
    }

    /**
     * 广告展示时，重置该广告块的回调锁
     */
    private synchronized void lockShowingPlatform(String blockId) {
        // A missing flag is created armed, so a later ready callback for a block never seen in
        // config can still find one.
        if (blockCallbackLockMap.containsKey(blockId)) {
            blockCallbackLockMap.get(blockId).set(true);
        } else {
            LogUtil.w(TAG, "No callback lock for block " + blockId + ", please check your code carefully!!");
            blockCallbackLockMap.put(blockId, new AtomicBoolean(true));
        }
    }

    /**
     * 广告点击
     */
    public void onAdClick(View clickView, Map<String, Float> extras, NativeAdBeanPro nativeAdBean) {
        // Forwards the click with its extras only for the bean currently marked for its block. A
        // stale bean from an earlier getAdData is rejected after onAdClose or a re-mark.
        LogUtil.i(TAG, "----------ValretixNativeAd CLICK----------");
        LogUtil.d(TAG, "[BLOCK_ID]=" + nativeAdBean);
        if (null != nativeAdBean && !TextUtils.isEmpty(nativeAdBean.ourBlockId) && !TextUtils.isEmpty(nativeAdBean.platformName)) {
            PlatformWrapper pt = mMarkedBlockPlatform.get(nativeAdBean.ourBlockId);
            if (null != pt && null != pt.mNativePlatform && nativeAdBean.equals(pt.mNativeAdData)) {
                pt.mNativePlatform.click(clickView, extras, nativeAdBean);
            } else {
                Log.e("tag_valretix", "Unknown error!");
            }
        } else {
            Log.e("tag_valretix", "The native ad data is incomplete.");
        }
    }

    @Deprecated
    public void onAdClick(View clickView, NativeAdBeanPro nativeAdBean) {
        LogUtil.i(TAG, "----------ValretixNativeAd CLICK----------");
        LogUtil.d(TAG, "[BLOCK_ID]=" + nativeAdBean);
        if (null != nativeAdBean && !TextUtils.isEmpty(nativeAdBean.ourBlockId) && !TextUtils.isEmpty(nativeAdBean.platformName)) {
            PlatformWrapper pt = mMarkedBlockPlatform.get(nativeAdBean.ourBlockId);
            if (null != pt && null != pt.mNativePlatform && nativeAdBean.equals(pt.mNativeAdData)) {
                pt.mNativePlatform.click(clickView, nativeAdBean);
            } else {
                Log.e("tag_valretix", "Unknown error!");
            }
        } else {
            Log.e("tag_valretix", "The native ad data is incomplete.");
        }
    }

    /**
     * 广告关闭
     */
    public void onAdClose(View hideView, NativeAdBeanPro nativeAdBean) {
        LogUtil.i(TAG, "----------ValretixNativeAd CLOSE----------");
        // Unlike show and click, only the block id is required. The mark is removed before
        // unlocking, so the next getAdData selects a platform afresh even if unbinding fails.
        LogUtil.d(TAG, "[BLOCK_ID]=" + nativeAdBean);
        if (null != nativeAdBean && !TextUtils.isEmpty(nativeAdBean.ourBlockId)) {
            PlatformWrapper pt = mMarkedBlockPlatform.get(nativeAdBean.ourBlockId);
            mMarkedBlockPlatform.remove(nativeAdBean.ourBlockId);
            if (null != pt) {
                pt.unlock();
                if (pt.mNativePlatform != null) {
                    pt.mNativePlatform.unbindView(hideView, nativeAdBean);
                }
            } else {
                Log.e("tag_valretix", "Unknown error!");
            }
        } else {
            Log.e("tag_valretix", "The native ad data is incomplete.");
        }
    }

    /**
     * 获取平台数据包装
     */
    private List<PlatformWrapper> findPlatformById(String platformId) {
        // Returns up to two wrappers for one key, the priority wrapper before the generic one. The
        // result is never null, only empty.
        List<PlatformWrapper> allPlatforms = new ArrayList<>();
        PlatformWrapper pt = mPriorPlatformPool.get(platformId);
        if (pt != null) {
            allPlatforms.add(pt);
        }
        pt = mGenericPlatformPool.get(platformId);
        if (pt != null) {
            allPlatforms.add(pt);
        }
        return allPlatforms;
    }

    private synchronized void handleLoadFailureCallback(String blockId, int error, String errorMsg) {
        // Reports only while the block's flag is armed and leaves it armed, so repeated failures
        // can each reach the listener. The flag must already exist for the block.
        if (blockCallbackLockMap.get(blockId).get()) {
            if (hasListener) {
                mUserAdListener.onAdLoadFailed(blockId, error, errorMsg);
            }
        }
    }

    private synchronized void handleLoadReadyCallback(String blockId) {
        // The first ready result disarms the flag, so later ready events for the same block stay
        // silent until an exposure re-arms it.
        AtomicBoolean flag = blockCallbackLockMap.get(blockId);
        if (flag.get()) {
            flag.set(false);
            blockCallbackLockMap.put(blockId, flag);
            if (hasListener) {
                mUserAdListener.onAdLoaded(blockId);
            }
        }
    }

    /**
     * ValretixAds平台回调
     *
     * @param status platform status
     */
    @Override
    public void onReceive(PlatformStatus status) {
        // Dispatches wrapper events: 11 goes to the ready path, 12 to failure counting, 20 to
        // onAdDisplayed, 30 to onAdClicked. 22 and 23 are only logged.
        LogUtil.d(TAG, "New callback: EventId=" + status.getStatus());
        switch (status.getStatus()) {
            case 11:
                LogUtil.e("原生广告加载成功：" + status.getPlatformId());
                handleLoadReadyCallback(status.getBlockId());           //回调已经加载
                break;
            case 12:
                LogUtil.e("原生广告加载失败：" + status.getPlatformId());
                synchronized (NativeAdStrategy.this) {
                    //没有更多平台加载,判断是否进行加载失败回调,最后一个加载失败加载失败
                    HashSet<String> pids = mBlockPlatformTable.get(status.getBlockId());
                    // Counts wrappers of the block that are neither failed nor timed out,
                    // including IDLE ones. The failure callback runs only at zero. For example, if
                    // a priority wrapper failed while a generic one has been LOADING for one
                    // minute, the count is 1 and nothing is reported.
                    if (null != pids && !pids.isEmpty()) {
                        int readyPlatformSize = 0;
                        for (String pid : pids) {
                            List<PlatformWrapper> allPlatforms = findPlatformById(pid);
                            if (null == allPlatforms || allPlatforms.isEmpty()) {
                                continue;
                            }
                            for (PlatformWrapper tp : allPlatforms) {
                                if (null != tp && tp.statusPreload != PlatformWrapper.STATUS_LOAD_FAILED &&
                                        !tp.isTimeout()) {
                                    readyPlatformSize++;
                                }
                            }
                        }
                        // Zero means every wrapper of the block has failed or has been loading for
                        // at least three minutes, so the block is reported as having no ad.
                        if (readyPlatformSize == 0) {
                            handleLoadFailureCallback(status.getBlockId(), ErrorConstants.ERROR_CODE_NO_AD, ErrorConstants.ERROR_MSG_NO_AD);
                        }
                    } else {
                        // An event for a block without a table entry still reaches the failure
                        // callback, reported as having no available platform.
                        LogUtil.e(TAG, "Platform already return result, but this platform did not be cached.");
                        handleLoadFailureCallback(status.getBlockId(), ErrorConstants.ERROR_CODE_NO_AVAILABLE_PLATFORM, ErrorConstants.ERROR_MSG_NO_AVAILABLE_PLATFORM);
                    }
                }
                break;
            case 20:
                LogUtil.e("原生广告展示成功：" + status.getPlatformId());
                if (hasListener) {
                    mUserAdListener.onAdDisplayed(status.getBlockId());
                }
                break;
            case 30:
                LogUtil.e("原生广告点击成功：" + status.getPlatformId());
                if (hasListener) {
                    mUserAdListener.onAdClicked(status.getBlockId());
                }
                break;
            case 22:
            case 23:
                LogUtil.e("原生广告关闭：" + status.getPlatformId());
                break;
        }
    }
}
