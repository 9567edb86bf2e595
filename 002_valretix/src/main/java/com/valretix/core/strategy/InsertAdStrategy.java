/*
 * Runs interstitial ad mediation through one lazily built instance. It fetches an aggregation
 * config and turns it into a set of third-party platform ids per block, backed by two wrapper
 * pools (priority and generic). It preloads one platform per id and picks a ready platform when an
 * ad is shown. Control flows from init through preloadAllBlock, loadConfig, onComplete or onError,
 * and platformDataFiltering to scheduleBlockPreload and platformPreload; preloadAllBlock is
 * entered again from isReady, from show-end events and from connectivity changes. Each
 * PlatformWrapper relays its platform callbacks as numeric PlatformStatus events to onReceive,
 * which turns them into calls on the load listener and on the latest show listener.
 */
package com.valretix.core.strategy;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.ValretixInterstitialAd;
import com.valretix.ads.checker.CheckPlugin;
import com.valretix.adutil.collect.ADTransportManager;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.ErrorConstants;
import com.valretix.core.RequestCallback;
import com.valretix.core.app.LifecycleManager;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.InterstitialConfigManager;
import com.valretix.core.factory.InterstitialFactory;
import com.valretix.core.helper.ShowLimitHelper;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.core.Utils;
import com.valretix.platform.interstitial.BaseInsertPlatform;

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
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插屏广告策略
 */
public final class InsertAdStrategy implements RequestCallback, PlatformStatusReceiver {

    private static final String TAG = "ValretixAds_InsertAdStrategy";

    /**
     * Holder-class singleton: the JVM builds INSTANCE on the first call to get(), so construction
     * happens once and needs no explicit locking.
     */
    public static InsertAdStrategy get() {
        return Inner.INSTANCE;
    }

    /**
     * The platform list is read from the factory only here and mInsertAdsList is never reassigned.
     * The Handler is bound to the main looper, so shows posted through it run on the UI thread
     * whatever thread calls showAd.
     */
    private InsertAdStrategy() {
        mInsertAdsList = InterstitialFactory.getInstance().getPlatformList();
        mBlockPlatformTable = new LinkedHashMap<>();
        mPriorPlatformPool = new LinkedHashMap<>();
        mGenericPlatformPool = new LinkedHashMap<>();
        mUserInteractionListenerMap = new HashMap<>();
        mUIHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * IDLE means no load has run yet. LOADING covers the time syncAggregationConfig is in flight.
     * COMPLETED is set only after platformDataFiltering succeeds, and FAILED after any error or
     * empty config. IDLE and FAILED both make needRefreshConfig ask for a new load.
     */
    private static final int STATUS_CODE_IDLE = 0;
    private static final int STATUS_CODE_CONFIG_LOADING = 11;
    private static final int STATUS_CODE_CONFIG_LOAD_COMPLETED = 12;
    private static final int STATUS_CODE_CONFIG_LOAD_FAILED = 13;

    /**
     * Set on the first init() and never cleared; it makes the init report fire once and lets
     * onMessageReceived act.
     */
    private boolean isInitInvoked;
    private String mInsertAdsList;//聚合配置接口上传的广告平台列表
    private InterstitialConfigManager mInsertConfigManager;

    /**
     * volatile because isReady and showAd read it without the lock that preloadAllBlock and
     * setLoadConfigStatus hold.
     */
    private volatile int statusLoadConfig = STATUS_CODE_IDLE;

    /****
     * 存储模块和平台的对应关系：
     *
     * Key:模块ID
     * Value：模块里对应的平台ID列表（这里的平台ID 由平台名称和第三方广告模块ID 生成）
     */
    private HashMap<String, HashSet<String>> mBlockPlatformTable;

    /******
     * 存储平台和平台实例包装类的对应关系：
     * Key：平台ID （这里的平台ID 由平台名称和第三方广告模块ID 生成）
     * Value：平台包装类，包装类存有平台名称等详细信息，这是一个代理类，真正的平台实例由 InterstitialFactory 提供
     *
     * PlatformWrapper 包装类存储的基本信息是从聚合配置获取的
     *
     */
    private HashMap<String, PlatformWrapper> mPriorPlatformPool;
    /**
     * Uses the same key scheme as mPriorPlatformPool but holds wrappers built from generic
     * configs. One platform id can have an entry in both pools, which is why findPlatformById and
     * hasReadyPlatform look in each.
     */
    private HashMap<String, PlatformWrapper> mGenericPlatformPool;

    /*****
     * 当前正在显示的平台
     */
    private PlatformWrapper mShowingPlatform;

    /*****
     * 记录上次收到显示广告请求的时间，对于连续多次点击过滤
     */
    private static final long THRESHOLD_TIME_WRONG_TOUCH = 2000;//毫秒
    /**
     * Time of the last accepted showAd call. It is set before any other check, so even a show that
     * then fails opens a new 2000 ms window.
     */
    private long lastShowingTime;

    /**
     * Per-block gate for load callbacks. While true, the next ready event fires onAdLoaded and
     * closes the gate, and failure events pass through. lockShowingPlatform opens it again for the
     * block being shown.
     */
    private HashMap<String, AtomicBoolean> blockCallbackLockMap = new HashMap<>();

    /**
     * Single app-wide load listener, replaced on every init(). hasLoadListener mirrors whether it
     * is non-null and is checked before every call to it.
     */
    private ValretixInterstitialAd.AdLoadListener mAdLoadListener;
    private boolean hasLoadListener;

    /**
     * Sorts priority wrappers by ascending priorityLevel, so the lowest level comes first.
     */
    private PriorityComparator mPriorityComparator = new PriorityComparator();

    /**
     * Listener from the most recent showAd; onReceive sends display, click, error and dismiss
     * events to it whatever block the event came from.
     */
    private ValretixInterstitialAd.AdInteractionListener mAdInteractionListener;
    private HashMap<String, ValretixInterstitialAd.AdInteractionListener> mUserInteractionListenerMap;

    /**
     * Weak reference so this long-lived instance does not keep a finished Activity alive. Once it
     * is cleared, platformPreload fails the wrapper with ACTIVITY_ERROR.
     */
    private WeakReference<Activity> mCurrentActivityWr;
    private Handler mUIHandler;

    public void release() {
    }

    /**
     * Remembers the activity and listener, reports the init event on the first call only, then
     * starts or continues loading. Repeated calls are allowed and replace both the activity and
     * the load listener.
     */
    public void init(Activity activity, ValretixInterstitialAd.AdLoadListener listener) {
        LogUtil.i(TAG, "Version:4.7.5.0, productName:ValretixInterstitialAd");
        LogUtil.i(TAG, "---------------ValretixInterstitialAd init---------------");
        LogUtil.d(TAG, "Insert ads platform list : " + mInsertAdsList);
        updateCurrentActivity(activity);
        setAdLoadListener(listener);
        if (!isInitInvoked) {
            reportConfigEvent("15");
            isInitInvoked = true;
        }
        preloadAllBlock();
    }

    /**
     * The old reference is dropped before the new activity is wrapped. Passing null leaves a
     * reference whose get() is null, which later preloads treat as a destroyed activity.
     */
    private void updateCurrentActivity(Activity activity) {
        if (mCurrentActivityWr != null) {
            mCurrentActivityWr.clear();
            mCurrentActivityWr = null;
        }
        mCurrentActivityWr = new WeakReference<>(activity);
    }

    private void setAdLoadListener(ValretixInterstitialAd.AdLoadListener listener) {
        hasLoadListener = listener != null ? true : false;
        mAdLoadListener = listener;
    }

    private void reportConfigEvent(String eventType) {
        ReportHelper.Builder builder =
                new ReportHelper.Builder().setEventType(eventType);
        ReportHelper.getInstance().reportInterstitial(builder);
    }

    /**
     * synchronized so two callers cannot both see a non-LOADING status and start two config loads.
     * A load in flight is left alone. A missing or failed config triggers loadConfig, and a
     * complete config goes straight to block preloading.
     */
    private synchronized void preloadAllBlock() {
        //如果在加载配置就禁止再次加载
        if (statusLoadConfig == STATUS_CODE_CONFIG_LOADING) {
            LogUtil.d(TAG, "Insert ads config are loading, do nothing.");
        } else if (needRefreshConfig()) {//第一次进来的时候，需要刷新配置
            loadConfig();
        } else {
            LogUtil.i(TAG, "聚合配置已装载，且有效，下载广告资源...");
            scheduleBlockPreload();
        }
    }

    //配置页未加载过 或者 加载配置失败 或者 配置信息为空的时候 都需去加载新的配置
    private boolean needRefreshConfig() {
        // True when no load has run, the last one failed, or any of the four config parts (app
        // blocks, third-party block infos, third-party app info, global config) is null or empty.
        return statusLoadConfig == STATUS_CODE_IDLE
                || statusLoadConfig == STATUS_CODE_CONFIG_LOAD_FAILED
                || null == mInsertConfigManager
                || null == mInsertConfigManager.getAppBlockInfo() || mInsertConfigManager.getAppBlockInfo().isEmpty()
                || null == mInsertConfigManager.getThirdPartyBlockInfos() || mInsertConfigManager.getThirdPartyBlockInfos().isEmpty()
                || null == mInsertConfigManager.getThirdPartyAppInfo() || mInsertConfigManager.getThirdPartyAppInfo().isEmpty()
                || null == mInsertConfigManager.getGlobalConfig();
    }

    /**
     * Writes go through this synchronized setter so they are ordered with preloadAllBlock's
     * check-then-load step.
     */
    private synchronized void setLoadConfigStatus(int configStatus) {
        statusLoadConfig = configStatus;
    }

    /**
     * LOADING is marked before the request so concurrent preloadAllBlock calls back off. The
     * result arrives through onComplete or onError on this object.
     */
    private void loadConfig() {
        setLoadConfigStatus(STATUS_CODE_CONFIG_LOADING);
        //上传加载聚合配置事件
        reportConfigEvent("01");
        AdConfigManager.getInstance().syncAggregationConfig(AdData.AD_TYPE_INTERSTITIAL, mInsertAdsList, this);
    }

    /**
     * Success path of the config request: it fetches the parsed interstitial config, and
     * preloading starts only if the config exists and passes platformDataFiltering. A null config
     * counts as a failure and is reported to the load listener with an empty block id.
     */
    @Override
    public void onComplete(Object... obj) {
        mInsertConfigManager =
                (InterstitialConfigManager) AdConfigManager.getInstance().getConfigProcessor(AdData.AD_TYPE_INTERSTITIAL, null);
        if (mInsertConfigManager != null) {
            Log.d("tag_valretix", "Load insert ad config successfully.");

            reportConfigEvent("02");

            // platformDataFiltering sets COMPLETED or FAILED on every return path, so the status
            // does not stay LOADING after this callback.
            if (platformDataFiltering()) {
                scheduleBlockPreload();
            }
        } else {
            Log.e("tag_valretix", "Load insert ad config failure.");

            setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
            if (hasLoadListener) {
                mAdLoadListener.onAdLoadFailed("", ErrorConstants.ERROR_CODE_INVALID_CONFIG, ErrorConstants.ERROR_MSG_INVALID_CONFIG);
            }
        }
    }

    /**
     * Failure path of the config request: it marks FAILED so the next preloadAllBlock retries the
     * load, and tells the load listener with an empty block id.
     */
    @Override
    public void onError(int errCode, String errMsg) {
        Log.e("tag_valretix", "Load insert ad config failure. code=" + errCode);

        setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
        if (hasLoadListener) {
            mAdLoadListener.onAdLoadFailed("", ErrorConstants.ERROR_CODE_INVALID_CONFIG, ErrorConstants.ERROR_MSG_INVALID_CONFIG);
        }
    }

    /**
     * Rebuilds mBlockPlatformTable and both wrapper pools from the loaded config and returns
     * whether preloading may start. It marks FAILED and notifies the listener when app info or
     * block infos are missing, when no block is left, or when neither pool got a wrapper. On
     * success it marks COMPLETED and hands the block ids to ADTransportManager.
     */
    private boolean platformDataFiltering() {
        Map<String, ThirdPartyAppInfo> thirdPartyAppInfoMap = mInsertConfigManager.getThirdPartyAppInfo();
        if (null == thirdPartyAppInfoMap || thirdPartyAppInfoMap.isEmpty()) {
            LogUtil.i(TAG, "[PRELOAD_ERROR] Config error, no third-party ad info.");

            setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
            if (hasLoadListener) {
                mAdLoadListener.onAdLoadFailed("", ErrorConstants.ERROR_CODE_INVALID_CONFIG, ErrorConstants.ERROR_MSG_INVALID_CONFIG);
            }
            return false;
        }

        Map<String, ThirdPartyBlockInfo> thirdPartyBlockInfoMap = mInsertConfigManager.getThirdPartyBlockInfos();
        if (null == thirdPartyBlockInfoMap || thirdPartyBlockInfoMap.isEmpty()) {
            LogUtil.e(TAG, "[PRELOAD_ERROR] Config error, no ad block configs.");

            setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
            if (hasLoadListener) {
                mAdLoadListener.onAdLoadFailed("", ErrorConstants.ERROR_CODE_INVALID_CONFIG, ErrorConstants.ERROR_MSG_INVALID_CONFIG);
            }
            return false;
        }

        // Clearing all three tables first makes a reload replace the previous mapping entirely.
        // The new wrappers start with no platform set and IDLE status.
        mBlockPlatformTable.clear();
        mPriorPlatformPool.clear();
        mGenericPlatformPool.clear();
        Set<String> blocks = thirdPartyBlockInfoMap.keySet();
        for (String blockid : blocks) {
            ThirdPartyBlockInfo blockInfoBean = thirdPartyBlockInfoMap.get(blockid);
            if (null == blockInfoBean) {
               LogUtil.w(TAG, "No configs to use for block " + blockid);
               continue;
            }

            //每个广告位ID里，所对应的平台ID 列表
            HashSet<String> thisBlockPlatformIdList = mBlockPlatformTable.get(blockid);//每个广告模块的平台列表
            if (null == thisBlockPlatformIdList) {
                thisBlockPlatformIdList = new HashSet<>();
            }
            // The block is registered before its configs are read, so a block whose configs are
            // all null or empty still appears with an empty id set. That block later gets the
            // NO_AVAILABLE_PLATFORM callback.
            mBlockPlatformTable.put(blockid, thisBlockPlatformIdList);//每个广告模块的平台列表

            //有优先级的插屏广告第三方，先存起来底下有用
            List<ThirdPartyBlockInfo.PriorBlockConfig> priorConfigs = blockInfoBean.getPrioritConfig();
            if (null != priorConfigs && !priorConfigs.isEmpty()) {
             // Priority configs are handled before generic ones and both add to the same id set.
             // An id listed in both is stored once in the set but can get a wrapper in each pool.
             handlePriorBlockConfig(
                        blockid, thirdPartyAppInfoMap, priorConfigs,
                        thisBlockPlatformIdList);
            }

            List<ThirdPartyBlockInfo.BlockConfig> configs = blockInfoBean.getConfigs();
            if (null != configs && !configs.isEmpty()) {
                handleGenericBlockConfig(
                        blockid, thirdPartyAppInfoMap, configs, thisBlockPlatformIdList
                );
            }
        }

        //处理完之后再对数据校验
        StringBuilder sb = new StringBuilder();
        sb.append("The all insert ads block size is : ").append(mBlockPlatformTable.size()).append('\n');

        if (mBlockPlatformTable.isEmpty()) {//校验广告位是否为空
            setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
            if (hasLoadListener) {
              mAdLoadListener.onAdLoadFailed("", ErrorConstants.ERROR_CODE_INVALID_CONFIG, ErrorConstants.ERROR_MSG_INVALID_CONFIG);
            }
            return false;
        }

        Set<String> blockSet = mBlockPlatformTable.keySet();
        for (String blockId : blockSet) {

            HashSet<String> platformIdSet = mBlockPlatformTable.get(blockId);

            sb.append("The block(").append(blockId).append(") platform config size is : ")
                .append(platformIdSet.size()).append('\n');

            // A new block starts with its gate open. An existing gate keeps its value across
            // reloads, because blockCallbackLockMap is not cleared here.
            if (!blockCallbackLockMap.containsKey(blockId)) {
                blockCallbackLockMap.put(blockId, new AtomicBoolean(true));
            }

            // The listener hears about an empty block individually, but the block stays in the
            // table.
            if (platformIdSet.isEmpty() && hasLoadListener) {
               mAdLoadListener.onAdLoadFailed(blockId, ErrorConstants.ERROR_CODE_NO_AVAILABLE_PLATFORM, ErrorConstants.ERROR_MSG_NO_AVAILABLE_PLATFORM);
            }
        }


        // Checked after the per-block loop, so a block with an empty id set can receive
        // NO_AVAILABLE_PLATFORM and then INVALID_CONFIG from the same load.
        if (mPriorPlatformPool.isEmpty() && mGenericPlatformPool.isEmpty()) {
            Log.e("tag_valretix", "Config error, no platform to use.");

            setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);

            for (String blockId : blockSet) {
              if (hasLoadListener) {
                mAdLoadListener.onAdLoadFailed(blockId, ErrorConstants.ERROR_CODE_INVALID_CONFIG, ErrorConstants.ERROR_MSG_INVALID_CONFIG);
              }
            }
            return false;
        }

        LogUtil.d(TAG, sb.toString());
        LogUtil.d(TAG, "block callback lock map : " + blockCallbackLockMap.toString());

        sb = null;

        // This is the only place COMPLETED is set. scheduleBlockPreload, isReady and showAd all
        // require it.
        setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_COMPLETED);

        // blocks is the key set of the config's block-info map, so it also includes block ids that
        // were skipped above for a null info.
        ADTransportManager.collectADInfo(AdData.AD_TYPE_INTERSTITIAL, blocks.iterator());

        return true;
    }

    /**
     * Adds each priority config's platform id to the block's set and creates a priority wrapper
     * the first time that id is seen in any block. Null entries are skipped.
     */
    private void handlePriorBlockConfig(
            String blockId, Map<String, ThirdPartyAppInfo> thirdPartyAppInfoMap,
            List<ThirdPartyBlockInfo.PriorBlockConfig> priorBlockConfigList,
            HashSet<String> thisBlockPlatformIdList) {
        for (ThirdPartyBlockInfo.PriorBlockConfig priorBlockConfig : priorBlockConfigList) {
          if (null == priorBlockConfig) {
              continue;
          }
            final String priorityPlatformName = priorBlockConfig.getThirdPartyName();
            String priorityPlatformId = Utils.generateUniquePlatformKey(priorityPlatformName,
                    priorBlockConfig.getThirdPartyBlockId());
            thisBlockPlatformIdList.add(priorityPlatformId);
            // The pool is keyed by platform id alone, so blocks that list the same id share the
            // wrapper built for the first of them. preload() and show() later overwrite its
            // blockId with the block being served.
            if (!mPriorPlatformPool.containsKey(priorityPlatformId)) {
                ThirdPartyAppInfo appInfoBean = thirdPartyAppInfoMap.get(priorityPlatformName);
                // A wrapper needs app info with a non-empty name and app key. Without it the id
                // stays in the block's set but has no wrapper, and scheduleBlockPreload logs it as
                // not found.
                if (null != appInfoBean && !TextUtils.isEmpty(appInfoBean.getThirdPartyName())
                        && !TextUtils.isEmpty(appInfoBean.getThirdPartyAppkey())) {
                    PlatformWrapper pw = new PlatformWrapper(
                            blockId,
                            appInfoBean.getThirdPartyAppkey(),
                            appInfoBean.getThirdPartyAppsecret(),
                            priorBlockConfig
                    );
                    pw.setResultReceiver(this);
                    mPriorPlatformPool.put(priorityPlatformId, pw);
                } else {
                    LogUtil.w(TAG, "Can not find the platform " + priorityPlatformName + "'s ad info.");
                }
            }
        }
    }

    /**
     * Generic counterpart of handlePriorBlockConfig, with the same sharing and app-info rules. Its
     * wrappers carry the config's rate as a selection weight and have no priority level.
     */
    private void handleGenericBlockConfig(String blockId,
                                          Map<String, ThirdPartyAppInfo> thirdPartyAppInfoMap,
                                          List<ThirdPartyBlockInfo.BlockConfig> blockConfigList,
                                          HashSet<String> thisBlockPlatformIdList) {
        for (ThirdPartyBlockInfo.BlockConfig normalBlockConfig : blockConfigList) {
            if (null == normalBlockConfig) {
                continue;
            }
            final String genericPlatformName = normalBlockConfig.getThirdPartyName();
            String genericPlatformId = Utils.generateUniquePlatformKey(
                    genericPlatformName,
                    normalBlockConfig.getThirdBlockId()
            );
            thisBlockPlatformIdList.add(genericPlatformId);
            if (!mGenericPlatformPool.containsKey(genericPlatformId)) {
                ThirdPartyAppInfo appInfoBean = thirdPartyAppInfoMap.get(genericPlatformName);
                if (null != appInfoBean && !TextUtils.isEmpty(appInfoBean.getThirdPartyName())
                        && !TextUtils.isEmpty(appInfoBean.getThirdPartyAppkey())) {
                    PlatformWrapper pw = new PlatformWrapper(
                            blockId,
                            appInfoBean.getThirdPartyAppkey(),
                            appInfoBean.getThirdPartyAppsecret(),
                            normalBlockConfig
                    );
                    pw.setResultReceiver(this);
                    mGenericPlatformPool.put(genericPlatformId, pw);
                } else {
                    LogUtil.w(TAG, "Can not find the platform " + genericPlatformName + "'s ad info.");
                }
            }
        }
    }

    /**
     * Returns true only when a global config exists, a connection is up, and the config either has
     * no wifi-only rule or the network is wifi. No network or a wifi-only mismatch notifies the
     * load listener with an empty block id; a null global config just returns false.
     */
    private boolean isNetworkSupported() {
        GlobalConfig globalConfig = mInsertConfigManager.getGlobalConfig();
        if (null != globalConfig) {
           if (NetworkUtil.isConnected(ClientProperties.sApplicationContext)) {
                if (globalConfig.getSupportNetworkType() != GlobalConfig.NETWORKTYPE_ONLY_WIFI
                        || NetworkUtil.NetworkType.NETWORK_WIFI
                        == NetworkUtil.getNetworkType(ClientProperties.sApplicationContext)) {
                    return true;
                } else {
                    LogUtil.w(TAG, "[PRELOAD_ERROR] Network type mismatch.");
                    if (hasLoadListener) {
                      mAdLoadListener.onAdLoadFailed("", ErrorConstants.ERROR_CODE_NETWORK_TYPE_MISMATCH,
                            ErrorConstants.ERROR_MSG_NETWORK_TYPE_MISMATCH);
                    }
                }
            } else {
                LogUtil.w(TAG, "[PRELOAD_ERROR] No network connection.");
                if (hasLoadListener) {
                  mAdLoadListener.onAdLoadFailed("", ErrorConstants.ERROR_CODE_NETWORK_DISCONNECT, ErrorConstants.ERROR_MSG_NETWORK_DISCONNECT);
                }
            }
        }
        return false;
    }

    /**
     * Preloads every block, one wrapper per platform id. Among that id's wrappers still under
     * their show limit, the priority one is taken first, otherwise the first generic one. If every
     * wrapper of the id is over its limit, each is failed with OUT_OF_SHOW_LIMIT and reaches
     * onReceive as a load failure.
     */
    private void scheduleBlockPreload() {

        if (statusLoadConfig != STATUS_CODE_CONFIG_LOAD_COMPLETED) {
            return;
        }
        //预加载前校验联网类型
        if (!isNetworkSupported()) {
            LogUtil.w(TAG, "Insert AD download failed. [The isNetworkSupported return false]");
            return;
        }

        Set<String> blockSet = mBlockPlatformTable.keySet();
        // Scratch lists reused for every platform id; they are cleared at the start of each id, so
        // results never carry over between ids.
        List<PlatformWrapper> overLimitPlatform = new ArrayList<>(1);
        List<PlatformWrapper> normalPlatform = new ArrayList<>(1);
        for (String blockId : blockSet) {
            LogUtil.d(TAG, "Start preload the ad block " + blockId);
            HashSet<String> platformId = mBlockPlatformTable.get(blockId);//获取每个广告模块的平台ID
            for (String platformIdKey : platformId) {//循环所有广告模块的平台ID
                // Returns zero, one or two wrappers; when both pools hold the id, the priority
                // wrapper comes first.
                List<PlatformWrapper> platformWrapper = findPlatformById(platformIdKey);//根据平台ID获取配置的广告平台
                if (null != platformWrapper
                        && !platformWrapper.isEmpty()) {
                    overLimitPlatform.clear();
                    normalPlatform.clear();
                    normalPlatform.addAll(platformWrapper);

                    for (PlatformWrapper wrapper : platformWrapper) {
                        if (null != wrapper) {
                            if (isOverShowLimit(wrapper)) {
                                overLimitPlatform.add(wrapper);
                                normalPlatform.remove(wrapper);
                            }
                        } else {
                            LogUtil.w(TAG, "[PRELOAD] platformWrapper from findPlatformById() is null");
                        }
                    }

                    // Example: id X has a priority wrapper with limit 2 and 2 impressions, and a
                    // generic wrapper with no limit. The priority wrapper moves to
                    // overLimitPlatform, normalPlatform keeps the generic one, and that one is
                    // preloaded.
                    if (normalPlatform.size() > 0) {
                        boolean hasDoPriorityPreload = false;
                        for (PlatformWrapper prWrapper : normalPlatform) {
                            if (prWrapper.hasPriority) {//优先下载有优先级的广告
                                LogUtil.d(TAG, "Do preload priority platform " + platformIdKey);
                                hasDoPriorityPreload = true;
                                platformPreload(blockId, prWrapper);
                                break;
                            }
                        }
                        if (!hasDoPriorityPreload) {//没有优先级的广告就下载第一个一般广告
                            for (PlatformWrapper genWrapper : normalPlatform) {
                                if (!genWrapper.hasPriority) {
                                    LogUtil.d(TAG, "Do preload generic platform " + platformIdKey);
                                    platformPreload(blockId, genWrapper);
                                    break;
                                }
                            }
                        }
                    } else {
                        LogUtil.d(TAG, "The platform " + platformIdKey + " is out of display limit.");
                        // Failing these wrappers sets their statusPreload to LOAD_FAILED and sends
                        // status 12, so onReceive can decide whether the whole block has failed.
                        for (PlatformWrapper outWrapper : overLimitPlatform) {
                            outWrapper.onAdFailed(blockId,
                                    ValretixAdsError.OUT_OF_SHOW_LIMIT,
                                    "Impression is out of limits.");
                            LogUtil.d(TAG, "[PRELOAD] Platform " + outWrapper.platformName + "'s(isPrior?"
                                    + outWrapper.hasPriority + ") impressions are out of limits.");
                        }
                    }
                } else {
                    LogUtil.w(TAG, "[PRELOAD] Can not find the third-party platform which id is " + platformIdKey);
                    LogUtil.w(TAG, "[PRELOAD] May be ad platform info error, may be import error.");
                }
            }
        }

        blockSet = null;
        normalPlatform = null;
        overLimitPlatform = null;
    }

    /**
     * Show-limit counter key, kept separate for priority and generic use. For a platform named P
     * it is "interstitialPpriorit" or "interstitialP". onAdShow increments the same key, so both
     * sides must build it the same way.
     */
    private static String getShowLimitKey(String platformName, boolean isPriority) {
        return isPriority ? "interstitial" + platformName + "priorit" : "interstitial" + platformName;
    }

    /**
     * A limit of zero or less means no limit. Otherwise the count is compared with >=, so with a
     * limit of 3 the platform is over after its third impression.
     */
    private boolean isOverShowLimit(PlatformWrapper platformWrapper) {
        if (platformWrapper.frequencyLimit > 0) {
            return ShowLimitHelper.getShowLimit(getShowLimitKey(platformWrapper.platformName, platformWrapper.hasPriority))
              .getImpression() >= platformWrapper.frequencyLimit;
        }
        return false;
    }

    /******
     * 检查是否有可用的广告
     * @return 如果有（不被曝光频次限制）
     *         且加载完成
     *         也成功返回
     */
    private boolean hasReadyPlatform(String blockId) {
        // True as soon as any platform id of the block has a wrapper, in either pool, that is
        // under its show limit and whose platform reports ready. Each isReady call also rewrites
        // that wrapper's statusPreload. An unknown block or one with no ids gives false.
        HashSet<String> platformIdList = mBlockPlatformTable.get(blockId);
        if (null != platformIdList && platformIdList.size() > 0) {
            for (String platformId : platformIdList) {
                PlatformWrapper prWrapper = mPriorPlatformPool.get(platformId);
                if (prWrapper != null) {
                    if (!isOverShowLimit(prWrapper) && prWrapper.isReady()) {
                        return true;
                    }
                }
                //同一平台可能同时出现在带优先级和一般广告配置中，两个池都要检查
                PlatformWrapper genWrapper = mGenericPlatformPool.get(platformId);
                if (genWrapper != null) {
                    if (!isOverShowLimit(genWrapper) && genWrapper.isReady()) {
                        return true;
                    }
                }
            }
        } else {
            Log.e("tag_valretix", "Block id does not exist or error.");
        }
        return false;
    }

    /******
     * 预加载单个平台的广告
     */
    private void platformPreload(String blockId, PlatformWrapper platformWrapper) {

        // Gets the platform instance from the factory and starts its preload, unless the instance
        // already reports loading (1) or ready (2) for this block; this avoids duplicate loads
        // when preloadAllBlock runs again. A missing instance or a missing activity becomes an
        // onAdFailed call, so the status handling still receives a result.
        String realSecret = platformWrapper.thirdPartyAppSecret;

        BaseInsertPlatform insertPlatform = InterstitialFactory.getInstance()
                .obtainAdPlugin(platformWrapper.platformName, platformWrapper.thirdPartyAppKey,
                        platformWrapper.thirdPartyAppSecret, platformWrapper.thirdPartyBlockId,platformWrapper.adsVersion);
        if (null != insertPlatform) {
            platformWrapper.setPlatform(insertPlatform);
            int previousStatusCode = insertPlatform.getStatusCode(blockId);
            // 1: 加载中, 2: 已就绪
            if (previousStatusCode == 1
                    || previousStatusCode == 2) {
                LogUtil.w(TAG, "[PRELOAD] The ad platform " + platformWrapper.platformId + " is in preload or ready.");
                return;
            }
            // The activity is passed only while the weak reference still holds it. A collected
            // activity fails the wrapper with ACTIVITY_ERROR instead.
            if (null != mCurrentActivityWr && null != mCurrentActivityWr.get()) {
                // Platforms whose name ends with _YS receive a JSON string built from the global
                // config in place of the raw secret. All other platforms get the configured secret
                // unchanged.
                if (platformWrapper.platformName.endsWith("_YS")) {
                    realSecret = createYsGlobalConfigString(realSecret);
                }
                platformWrapper.preload(mCurrentActivityWr.get(), blockId, realSecret);
            } else {
                LogUtil.w(TAG, "[PRELOAD] Activity is destroyed, the platform " + platformWrapper.platformName + " preloading interrupt.");
                platformWrapper.onAdFailed(blockId, ValretixAdsError.ACTIVITY_ERROR, "Activity is destroyed.");
            }

        } else {
            LogUtil.w(TAG, "[PRELOAD] Can not find the third-party platform " + platformWrapper.platformName);
            platformWrapper.onAdFailed(blockId, ValretixAdsError.THIRD_PARTY_ERROR, "No platform be found.");
        }
    }

    /**
     * Builds a JSON object with appSecret, time and htmlUrl taken from the global config. It
     * returns an empty string when the global config is null or the JSON build throws, so the
     * platform then gets an empty secret.
     */
    private String createYsGlobalConfigString(String appSecret) {
        GlobalConfig globalConfig = mInsertConfigManager.getGlobalConfig();
        if (null != globalConfig) {
            try {
                JSONObject jsStr = new JSONObject();
                jsStr.put("appSecret", appSecret);
                //需要客户端传递的配置属性自行拼接
                //时间单位：秒，是从广告完全加载出来之后，显示多少秒可以点击关闭按钮
                jsStr.put("time", globalConfig.getTemplateShowTime());
                //配置需要显示的 HTML 文件路径
                jsStr.put("htmlUrl", globalConfig.getTemplateUrl());
                return jsStr.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.e(TAG, "[PRELOAD] The third-party insert ads platform is xxx_YS, but global config is null.");
        }
        return "";
    }


    /**
     * Last isReady result per block, written only when isReady reached hasReadyPlatform. showAd
     * trusts a stored true and skips its own readiness check, and resets the entry to false when
     * no platform could be chosen.
     */
    private HashMap<String, Boolean> hashMap = new HashMap<>();//保存某个blockId此时是否有广告可以显示的状态

    /*****
     * 判断某个模块是否有广告可以显示
     * @param checkProbability 是否进行概率校验
     */
    public boolean isReady(String blockId, boolean checkProbability) {
        // Requires the app context, a network connection, a complete config, the block's
        // impression limit not yet reached and, when checkProbability is set, the block's
        // probability check passing. A false result with context and network present triggers
        // preloadAllBlock, so polling this also drives reloading. A missing context or network
        // returns false without preloading.
        LogUtil.i(TAG, "---------------isReady getCacheReady---------------");
        LogUtil.d(TAG, "[BLOCK_ID]=" + blockId);
        boolean isReady = false;
        if (null == ClientProperties.sApplicationContext) {
            Log.w("tag_valretix", "Unknown error: The global context is null.");
        } else if (!ContextUtil.isNetworkConnected(ClientProperties.sApplicationContext)) {
            Log.w("tag_valretix", "Network disconnect!");
        } else {
            if (statusLoadConfig == STATUS_CODE_CONFIG_LOAD_COMPLETED
                    && null != mInsertConfigManager
                    && null != mInsertConfigManager.getAppBlockInfo() && !mInsertConfigManager.getAppBlockInfo().isEmpty()
                    && null != mInsertConfigManager.getThirdPartyAppInfo() && !mInsertConfigManager.getThirdPartyAppInfo().isEmpty()
                    && null != mInsertConfigManager.getThirdPartyBlockInfos()
                    && !mInsertConfigManager.getThirdPartyBlockInfos().isEmpty()
                    && null != mInsertConfigManager.getGlobalConfig()) {
                // impressionLimit returning true means the block may still be shown. On false,
                // isReady stays false and the cached entry is not updated.
                if (mInsertConfigManager.impressionLimit(blockId)) {
                    if (checkProbability && !mInsertConfigManager.judgeBlockIsAllow(blockId)) {
                        Log.w("tag_valretix", "The block probability check does not pass.");
                    } else {
                        isReady = hasReadyPlatform(blockId);

                        if (!isReady) {
                            Log.w("tag_valretix", "No ad or loading is not done yet.");
                        }
                       hashMap.put(blockId, isReady);
                    }
                } else {
                    Log.w("tag_valretix", "This block's impressions is out of limits.");
                }
            } else {
                Log.w("tag_valretix", "The configuration has not been initialize!");
            }
            if (!isReady) {
                preloadAllBlock();
            }
        }
        LogUtil.d(TAG, "[IS_READY] Is the block(" + blockId + ") ready? " + isReady);
        return isReady;
    }

    /**
     * Returns a JSON object mapping each ready platform's name to its readiness for the block, for
     * example {"P":true}. Only wrappers that were ready when collected are listed. A name already
     * mapped to true is not overwritten by a second wrapper with the same name. An unknown block
     * gives "{}".
     */
    public String getReadyPlatformSet(String blockId) {
        String result = "";
        if(mBlockPlatformTable!=null){
            HashSet<String> platformIdSet = mBlockPlatformTable.get(blockId);
            Map<String, Boolean> readyPlatformMap = new HashMap<>();
            List<PlatformWrapper> readyPlatformList = getReadyPriorPlatform(platformIdSet);
            // The empty result may be the immutable Collections.emptyList(), which would throw on
            // the addAll below, so it is replaced with a new list.
            if (null == readyPlatformList || readyPlatformList.isEmpty()) {
                readyPlatformList = new ArrayList<>();
            }
            readyPlatformList.addAll(getReadyGenericPlatforms(platformIdSet));

            if (null != readyPlatformList && !readyPlatformList.isEmpty()) {
                for (PlatformWrapper wrapper : readyPlatformList) {
                    Boolean reported = readyPlatformMap.get(wrapper.platformName);
                    if (null == reported || !reported) {
                        readyPlatformMap.put(wrapper.platformName, wrapper.isReady());
                    }
                }
            }
            readyPlatformList = null;
            result = new JSONObject(readyPlatformMap).toString();
            readyPlatformMap = null;
        }
        return result;
    }

    /**
     * Every refusal is reported through the listener's onAdError, except the debounce, which
     * returns silently. Checks run in this order: debounce, storing the activity and listener,
     * network, complete config, cached or fresh readiness, block impression limit, platform
     * choice. The chosen platform's show runs later on the main thread.
     */
    public void showAd(final Activity activity, final String blockId,
                       ValretixInterstitialAd.AdInteractionListener listener) {
        LogUtil.i(TAG, "---------------ValretixInterstitialAd show---------------");
        LogUtil.d(TAG, "[BLOCK_ID]=" + blockId);

        // Example: an accepted call at t=10000 ms blocks calls up to t=12000. A call at 11500 is
        // dropped without any callback, and one at 12001 goes through.
        if ((System.currentTimeMillis() - lastShowingTime) <= THRESHOLD_TIME_WRONG_TOUCH) {
            //连续快速点击，丢弃后续点击
            return;
        }

        lastShowingTime = System.currentTimeMillis();

        updateCurrentActivity(activity);

        // Stored before any check, so status events from this point on go to this caller even if
        // an earlier show is still on screen.
        mAdInteractionListener = listener;
        mUserInteractionListenerMap.put(blockId, listener);

        if (!ContextUtil.isNetworkConnected(ClientProperties.sApplicationContext)) {
            Log.e("tag_valretix", "Network disconnect!");
            callbackShowError(listener, ErrorConstants.ERROR_CODE_NETWORK_DISCONNECT, ErrorConstants.ERROR_MSG_NETWORK_DISCONNECT);
            return;
        }

        if (statusLoadConfig != STATUS_CODE_CONFIG_LOAD_COMPLETED
                || null == mInsertConfigManager
                || null == mInsertConfigManager.getAppBlockInfo() || mInsertConfigManager.getAppBlockInfo().isEmpty()
                || null == mInsertConfigManager.getThirdPartyAppInfo() || mInsertConfigManager.getThirdPartyAppInfo().isEmpty()
                || null == mInsertConfigManager.getThirdPartyBlockInfos() || mInsertConfigManager.getThirdPartyBlockInfos().isEmpty()
                || null == mInsertConfigManager.getGlobalConfig()) {
            Log.e("tag_valretix", "The configuration has not been initialize!");
            callbackShowError(listener, ErrorConstants.ERROR_CODE_INVALID_CONFIG, ErrorConstants.ERROR_MSG_INVALID_CONFIG);
            return;
        }
        // Only a stored true skips this branch. A missing or false entry runs isReady without the
        // probability check, which also preloads when nothing is ready.
        if(!hashMap.containsKey(blockId) || !hashMap.get(blockId)==true){
            LogUtil.w(TAG, "We strongly recommend calling the getCacheReady method before the show method!");
            boolean isCacheReady = isReady(blockId, false);//此方法中会再次预加载广告
            if (!isCacheReady) {
                callbackShowError(listener, ErrorConstants.ERROR_CODE_NO_AD, ErrorConstants.ERROR_MSG_NO_AD);
                return;
            }
        }
        // Checked again because a cached true from an earlier isReady may be stale after later
        // impressions.
        if (!mInsertConfigManager.impressionLimit(blockId)) {
            Log.e("tag_valretix", "This block's impressions is out of limits.");
            callbackShowError(listener, ErrorConstants.ERROR_CODE_DISPLAY_TIMES_EXCEEDED_LIMITS,
                    ErrorConstants.ERROR_MSG_DISPLAY_TIMES_EXCEEDED_LIMITS);
            return;
        }

        // Before posting, the block's gate is reopened and the chosen wrapper is recorded as
        // showing. Posting with no delay queues show() behind the current main-thread work instead
        // of running it inline.
        final PlatformWrapper choosePlatform = choosePlatform(blockId);
        if (choosePlatform != null) {
            LifecycleManager.get().registerInsertActivity(activity);
            lockShowingPlatform(blockId, choosePlatform);
            mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    choosePlatform.show(activity, blockId);
                }
            }, 0);
        } else {
            Log.e("tag_valretix", "Unknown error: No platform to show.");
            callbackShowError(listener, ErrorConstants.ERROR_CODE_UNKNOWN_ERROR, ErrorConstants.ERROR_MSG_UNKNOWN_ERROR);
            hashMap.put(blockId, false);//没有可显示的平台，清除该模块的就绪状态
        }
    }

    /**
     * Records the showing wrapper and reopens the block's load gate, so the next ready event for
     * the block again produces onAdLoaded. A block without a gate gets one here.
     */
    private synchronized void lockShowingPlatform(String blockId, PlatformWrapper platformWrapper) {
        mShowingPlatform = platformWrapper;
        if (blockCallbackLockMap.containsKey(blockId)) {
            blockCallbackLockMap.get(blockId).set(true);
        } else {
            LogUtil.w(TAG, "No callback lock for block "
                 + blockId + ", please check your code carefully!!");
            blockCallbackLockMap.put(blockId, new AtomicBoolean(true));
        }
    }

    /**
     * Clears only the showing wrapper; the block's callback gate is left as it is.
     */
    private synchronized void unlockShowingPlatform() {
        if (null != mShowingPlatform) {
            mShowingPlatform = null;
        }
    }

    /**
     * Ready priority wrappers win, lowest priorityLevel first. Only when none is ready is a
     * generic wrapper drawn at random by weight. Returns null when the block has no ready wrapper
     * in either pool.
     */
    private PlatformWrapper choosePlatform(String blockId) {

        HashSet<String> platformIdList = mBlockPlatformTable.get(blockId);
        List<PlatformWrapper> readyPriorPlatformList = getReadyPriorPlatform(platformIdList);
        if (null == readyPriorPlatformList || readyPriorPlatformList.isEmpty()) {
            List<PlatformWrapper> readyGenericPlatformList = getReadyGenericPlatforms(platformIdList);
            return pickGenericPlatform(blockId, readyGenericPlatformList);
        } else {
            return readyPriorPlatformList.get(0);
        }
    }

    /**
     * Collects the priority-pool wrappers of the given ids that are ready now and sorts them with
     * PriorityComparator. Null or empty input gives an immutable empty list.
     */
    private List<PlatformWrapper> getReadyPriorPlatform(HashSet<String> platformIdSet) {
        if (null != platformIdSet && platformIdSet.size() > 0) {
            List<PlatformWrapper> prioritList = new ArrayList<>();
            for (String platformId : platformIdSet) {
                PlatformWrapper prWrapper = mPriorPlatformPool.get(platformId);
                if (null != prWrapper && prWrapper.hasPriority && prWrapper.isReady()) {
                    prioritList.add(prWrapper);
                }
            }

            Collections.sort(prioritList, mPriorityComparator);
            return prioritList;
        }
        return Collections.emptyList();
    }

    /**
     * Generic-pool counterpart of getReadyPriorPlatform, left unsorted; its order follows the
     * HashSet iteration of the ids.
     */
    private List<PlatformWrapper> getReadyGenericPlatforms(HashSet<String> platformIdSet) {
        if (null != platformIdSet && platformIdSet.size() > 0) {
            List<PlatformWrapper> readyPlatformList = new ArrayList<>();
            for (String platformId : platformIdSet) {
                PlatformWrapper genWrapper = mGenericPlatformPool.get(platformId);
                if (null != genWrapper && !genWrapper.hasPriority && genWrapper.isReady()) {
                    readyPlatformList.add(genWrapper);
                }
            }
            return readyPlatformList;
        }
        return Collections.emptyList();
    }

    /**
     * Weighted random choice among ready generic wrappers, with each wrapper's probability as its
     * weight; a single wrapper is returned without a draw. Example: weights 0.3 and 0.5 give
     * bounds 30 and 80, and a draw in [0,80) picks the first below 30 and the second from 30 to
     * 79. A scaled total of 0 or less makes nextInt throw, which is caught and yields null.
     */
    private PlatformWrapper pickGenericPlatform(String blockId,
                                                List<PlatformWrapper> readyGenericPlatformSet) {

        if (TextUtils.isEmpty(blockId) || null == readyGenericPlatformSet || readyGenericPlatformSet.isEmpty()) {
            LogUtil.d(TAG, "Block id is empty or ready platform set is empty.");
            return null;
        }

        if (readyGenericPlatformSet.size() == 1) {
            return readyGenericPlatformSet.get(0);
        }

        double rateProb = 0;
        int rateSum = 0;

        try {

            final int listSize = readyGenericPlatformSet.size();

            int[] rateArray = new int[listSize];
            for (int i = 0; i < listSize; i++) {
                PlatformWrapper wrap = readyGenericPlatformSet.get(i);
                rateProb += wrap.probability;
                // The running sum is truncated after scaling, so 0.333 becomes 33. The last bound
                // is the total used for the draw.
                rateArray[i] = (int) (rateProb * 100);

                rateSum = rateArray[i];
            }

            LogUtil.d(TAG, "The random seed：" + rateSum);

            Random rand = new Random();
            int randomRate = rand.nextInt(rateSum);

            LogUtil.d(TAG, "The random value：" + randomRate);

            for (int i = 0; i < listSize; i++) {
                if (randomRate < rateArray[i]) {
                    return readyGenericPlatformSet.get(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Accepts a null listener, so the refusal paths in showAd need no listener check.
     */
    private void callbackShowError(
            ValretixInterstitialAd.AdInteractionListener listener, int valretixCode, String msg) {
        if (null != listener) {
            listener.onAdError(valretixCode, msg);
        }
    }

    /*****
     * 根据平台ID 从优先级池和一般池中查找平台包装类
     */
    private List<PlatformWrapper> findPlatformById(String platformId) {
        // Returns a new list, empty when neither pool has the id, so callers can always iterate
        // it.
        List<PlatformWrapper> list = new ArrayList<>();
        PlatformWrapper prioritWrapper = mPriorPlatformPool.get(platformId);
        if (null != prioritWrapper) {
            list.add(prioritWrapper);
        }
        PlatformWrapper genericWrapper = mGenericPlatformPool.get(platformId);
        if (null != genericWrapper) {
            list.add(genericWrapper);
        }
        return list;
    }

    /**
     * Passes a load failure to the listener only while the block's gate is open. Unlike the ready
     * path, it leaves the gate open, so repeated failures can each be reported.
     */
    private synchronized void handleLoadFailureCallback(String blockId, int errorCode, String errorMsg) {
        AtomicBoolean lockCallbackFlag = blockCallbackLockMap.get(blockId);
        if (lockCallbackFlag.get() && hasLoadListener) {
          mAdLoadListener.onAdLoadFailed(blockId, errorCode, errorMsg);
        }
    }

    /**
     * Fires onAdLoaded at most once per gate opening. The first ready event for a block closes the
     * gate, and later ones are ignored until lockShowingPlatform reopens it on the next show.
     */
    private synchronized void handleLoadReadyCallback(String blockId) {
        AtomicBoolean lockCallbackFlag = blockCallbackLockMap.get(blockId);
        if (lockCallbackFlag.get()) {
            lockCallbackFlag.set(false);
            blockCallbackLockMap.put(blockId, lockCallbackFlag);
            if (hasLoadListener) {
              mAdLoadListener.onAdLoaded(blockId);
            }
        }
    }

    /**
     * Codes: 11 ready, 12 load failure, 20 shown, 30 clicked, 21 show failure, 22 and 23 closed.
     * Load events go to the load listener through the per-block gate, and show events go to the
     * most recent showAd listener. After a show ends or fails, the showing wrapper is cleared and
     * preloading restarts to refill blocks.
     */
    @Override
    public void onReceive(PlatformStatus result) {
        LogUtil.d(TAG, "New callback: EventId=" + result.getStatus()
                + ", platformId=" + result.getPlatformId());
        switch (result.getStatus()) {
            case 11://加载就绪
                handleLoadReadyCallback(result.getBlockId());
                break;
            case 12://加载结束（失败）
                synchronized (this) {
                    // NO_AD is reported only when no wrapper of the block is still counted,
                    // meaning each one has LOAD_FAILED status or a LOADING state older than the
                    // timeout. Example: one failed wrapper plus one loading for a minute gives a
                    // count of 1 and no callback yet. Once the second one fails, the count is 0
                    // and the listener is told.
                    HashSet<String> platformIdList = mBlockPlatformTable.get(result.getBlockId());
                    if (null != platformIdList && !platformIdList.isEmpty()) {
                        int failureCount = 0;
                        for (String platformId : platformIdList) {
                            List<PlatformWrapper> platformList = findPlatformById(platformId);
                            if (null != platformList && !platformList.isEmpty()) {
                                for (PlatformWrapper prWrapper : platformList) {
                                    if (null != prWrapper) {
                                        if (prWrapper.statusPreload != PlatformWrapper.STATUS_LOAD_FAILED && !prWrapper.isTimeout()) {
                                            failureCount++;
                                        }
                                    }
                                }
                            }
                        }

                        if (failureCount == 0) {
                            handleLoadFailureCallback(result.getBlockId(),
                                    ErrorConstants.ERROR_CODE_NO_AD,
                                    ErrorConstants.ERROR_MSG_NO_AD);
                        }
                    } else {
                        LogUtil.e(TAG,
                                "Platform already return result, but this platform did not be cached.");
                        handleLoadFailureCallback(
                                result.getBlockId(),
                                ErrorConstants.ERROR_CODE_NO_AVAILABLE_PLATFORM,
                                ErrorConstants.ERROR_MSG_NO_AVAILABLE_PLATFORM);
                    }
                }
                break;
            case 20://开始显示
                if (null != mAdInteractionListener) {
                    mAdInteractionListener.onAdDisplayed();
                }
                break;
            case 30://点击
                if (null != mAdInteractionListener) {
                    mAdInteractionListener.onAdClicked();
                }
                break;
            case 21://显示失败
                unlockShowingPlatform();
                preloadAllBlock();
                if (null != mAdInteractionListener) {
                    mAdInteractionListener.onAdError(
                            result.getErrorCode(), result.getErrorMsg());
                }
                break;
            case 22://关闭
            case 23:
                unlockShowingPlatform();
                preloadAllBlock();
                if (null != mAdInteractionListener) {
                    mAdInteractionListener.onAdDismissed();
                }
                break;
        }
    }

    /******
     * 获取时保证platformId 是唯一标识符（平台名称和第三方广告位ID 的混合码）
     * 但是解析时存在有两个相同平台ID 的对象，这里建立两个不同的池
     *
     */
    static class PlatformWrapper implements InterstitialAdEventListener {

        /**
         * Holds one config entry and the third-party platform instance behind it. It tracks its
         * own preload status and turns the platform's callbacks into PlatformStatus events for the
         * receiver set after construction. The instance arrives only through setPlatform in
         * platformPreload; without it, preload reports a failure and show reports SHOW_ERROR.
         */
        private static final int STATUS_IDLE = 0;
        private static final int STATUS_LOADING = 11;
        private static final int STATUS_LOAD_COMPLETED = 12;
        private static final int STATUS_LOAD_FAILED = 13;

        /**
         * Three minutes; isTimeout treats a preload still LOADING after this long as dead when
         * onReceive counts live wrappers.
         */
        private static final long PRELOAD_TIMEOUT_MILLIS = 3 * 60 * 1000;

        private String blockId;
        private String platformId;
        private String platformName;
        private String thirdPartyAppKey;
        private String thirdPartyAppSecret;
        private String thirdPartyBlockId;//第三方广告ID
        private int adsVersion;//广告版本
        private int timeoutLoading;
        /**
         * Selection weight from a generic config's rate; it stays 0 for priority wrappers.
         */
        private double probability;
        /**
         * Index from a priority config, where lower values win in PriorityComparator; it stays 0
         * for generic wrappers.
         */
        private int priorityLevel;
        private boolean hasPriority;
        /**
         * Per-platform impression cap from the config; 0 or less means no cap, as isOverShowLimit
         * checks.
         */
        private int frequencyLimit;
        private int generation;

        private BaseInsertPlatform mInsertPlatform;
        private PlatformStatusReceiver mPlatformStatusReceiver;

        /**
         * Written by preload, the platform callbacks, isReady and onAdFailed; it is read by
         * isTimeout and by the failure count in onReceive.
         */
        private volatile int statusPreload = STATUS_IDLE;

        /**
         * Start time of the latest preload, read only by isTimeout.
         */
        private long lastPreloadTime;

        /*****
         * @param config 优先级广告配置
         */
        public PlatformWrapper(String blockId, String appkey, String appsecret, ThirdPartyBlockInfo.PriorBlockConfig config) {

            // Sets priorityLevel from the config index and marks hasPriority. The platform id is
            // derived from name and third-party block id exactly as in handlePriorBlockConfig, so
            // it matches the pool key.
            this.blockId = blockId;
            thirdPartyAppKey = appkey;
            thirdPartyAppSecret = appsecret;

            platformName = config.getThirdPartyName();
            thirdPartyBlockId = config.getThirdPartyBlockId();
            priorityLevel = config.getIndex();
            frequencyLimit = config.getShowNumber();
            timeoutLoading = config.getLimitTime();
            adsVersion = config.getAdsVersion();

            platformId = Utils.generateUniquePlatformKey(platformName, thirdPartyBlockId);
            hasPriority = true;
        }

        public PlatformWrapper(String blockId, String appkey, String appsecret, ThirdPartyBlockInfo.BlockConfig config) {

            // Takes the config's rate as probability and leaves hasPriority false. The id is
            // derived the same way as in handleGenericBlockConfig.
            this.blockId = blockId;
            thirdPartyAppKey = appkey;
            thirdPartyAppSecret = appsecret;

            platformName = config.getThirdPartyName();
            thirdPartyBlockId = config.getThirdBlockId();
            probability = config.getRate();
            frequencyLimit = config.getShowNumber();
            timeoutLoading = config.getLimitTime();
            adsVersion = config.getAdsVersion();

            platformId = Utils.generateUniquePlatformKey(platformName, thirdPartyBlockId);
            hasPriority = false;
        }

        public void setResultReceiver(PlatformStatusReceiver statusReceiver) {
            mPlatformStatusReceiver = statusReceiver;
        }

        public void setPlatform(BaseInsertPlatform platform) {
            mInsertPlatform = platform;
        }

        /**
         * Marks LOADING and stamps the time before calling the platform, then passes itself as the
         * callback. Without a platform it marks LOAD_FAILED and emits status 12 directly. The
         * blockId argument replaces the stored one, so callbacks are tagged with the block now
         * being served.
         */
        public void preload(Activity context, String blockId, String thirdPartyAppSecret) {
            this.blockId = blockId;

            if (mInsertPlatform != null) {
                //测试工具用 需要获取到那个广告平台，begin+++++++
                CheckPlugin.get().reportCache(mInsertPlatform,"加载");
                //测试工具用 需要获取到那个广告平台，end+++++++


                statusPreload = STATUS_LOADING;
                lastPreloadTime = System.currentTimeMillis();

                mInsertPlatform.preload(context, thirdPartyAppKey, thirdPartyBlockId, thirdPartyAppSecret, blockId, this);
            } else {
                statusPreload = STATUS_LOAD_FAILED;

                LogUtil.e(TAG, "Are you forget to set BasePlatform?");

                //测试工具用 需要获取到那个广告平台，begin------------
                CheckPlugin.get().reportCache(mInsertPlatform,"失败","The platform "+platformName+"\'s instance is null.");
                //测试工具用 需要获取到那个广告平台，end------------

                if (null != mPlatformStatusReceiver) {
                    mPlatformStatusReceiver.onReceive(new PlatformStatus(blockId,
                            12, platformId));
                }
            }
        }

        /**
         * Asks the platform for its status on the current blockId; 2 means ready and sets
         * LOAD_COMPLETED. Any other answer, or no platform, resets statusPreload to IDLE. That
         * also overwrites LOADING or LOAD_FAILED and so changes what isTimeout and onReceive see.
         */
        public boolean isReady() {
            if (null != mInsertPlatform) {
                if (mInsertPlatform.getStatusCode(blockId) == 2) {
                    statusPreload = STATUS_LOAD_COMPLETED;
                    return true;
                }
            }
            statusPreload = STATUS_IDLE;
            return false;
        }

        /**
         * Example: a preload started at t=0 counts as timed out from t=180000 ms on if it is still
         * LOADING. No other status ever counts as a timeout.
         */
        public boolean isTimeout() {
            if (statusPreload == STATUS_LOADING &&
                    (System.currentTimeMillis() - lastPreloadTime) >= PRELOAD_TIMEOUT_MILLIS) {
                return true;
            }
            return false;
        }

        /**
         * Shows through the platform using the third-party block id. Without a platform it reports
         * SHOW_ERROR through onAdFailed, which becomes status 21.
         */
        public void show(Activity activity, String blockId) {
            this.blockId = blockId;
            if (null != mInsertPlatform) {
                mInsertPlatform.show(activity, thirdPartyBlockId, blockId);
            } else {
                onAdFailed(blockId, ValretixAdsError.SHOW_ERROR, "Platform instance is null.");
            }
        }

        @Override
        public void onCacheReady(String blockId) {
            // Marks the wrapper loaded and emits status 11, which onReceive turns into onAdLoaded
            // if the block's gate is open.
            statusPreload = STATUS_LOAD_COMPLETED;
            LogUtil.d(TAG, "onCacheReady:" + blockId);
            //测试工具用 需要获取到那个广告平台，begin+++++++
            CheckPlugin.get().reportCache(mInsertPlatform,"就绪");
            //测试工具用 需要获取到那个广告平台，end+++++++

            if (null != mPlatformStatusReceiver) {
                mPlatformStatusReceiver.onReceive(new PlatformStatus(blockId,
                        11, platformId));
            }
        }

        @Override
        public void onAdShow(String blockId, String thirdPartyBlockId) {
            // Counts the impression twice before notifying: once under the block id and once under
            // the platform's show-limit key that isOverShowLimit reads.
            LogUtil.d(TAG, "onAdShow:" + blockId);
            //增加Block的曝光频次
            ShowLimitHelper.updateShowLimit(blockId);
            //增加底层平台的曝光频次

            ShowLimitHelper.updateShowLimit(
                    getShowLimitKey(platformName, hasPriority));
            if (null != mPlatformStatusReceiver) {
                mPlatformStatusReceiver.onReceive(new PlatformStatus(blockId,
                        20, platformId));
            }
        }

        @Override
        public void onAdFailed(String blockId, ValretixAdsError error, String message) {
            LogUtil.d(TAG, "onAdFailed:" + blockId + "   " + error + "   " + message);
            // SHOW_ERROR becomes status 21 with the show-failed error code and leaves
            // statusPreload alone. Every other error counts as a load failure, sets LOAD_FAILED
            // and emits status 12.
            if (error == ValretixAdsError.SHOW_ERROR) {
                Log.e("tag_valretix", "Show error: p=" + platformName + ", reason:" + message);
                if (null != mPlatformStatusReceiver) {
                    mPlatformStatusReceiver.onReceive(new PlatformStatus(blockId,
                            21,
                            platformId, ErrorConstants.ERROR_CODE_AD_SHOW_FAILED, ErrorConstants.ERROR_MSG_AD_SHOW_FAILED));
                }
            } else {
                statusPreload = STATUS_LOAD_FAILED;
                //测试工具用 需要获取到那个广告平台，begin------------
                CheckPlugin.get().reportCache(mInsertPlatform,"失败",message);
                //测试工具用 需要获取到那个广告平台，end------------
                if (null != mPlatformStatusReceiver) {
                    mPlatformStatusReceiver.onReceive(new PlatformStatus(blockId,
                            12, platformId));
                }
            }
        }

        @Override
        public void onAdClick(String blockId) {
            // Emits status 30, which onReceive forwards as a click to the current show listener.
            LogUtil.d(TAG, "onAdClick:" + blockId);
            if (null != mPlatformStatusReceiver) {
                mPlatformStatusReceiver.onReceive(new PlatformStatus(
                        blockId, 30, platformId));
            }
        }

        @Override
        public void onAdClose(String blockId) {
            LogUtil.d(TAG, "onAdClose:" + blockId);
            // For one specific platform name, a static flag in the config class is set before the
            // close event is sent.
            if("Adview".equals(platformName)){
                ValretixAdsConfig.adviewStatus = true;
            }
            // Emits status 22, which clears the showing wrapper, restarts preloading and reports
            // the dismissal.
            if (null != mPlatformStatusReceiver) {
                mPlatformStatusReceiver.onReceive(new PlatformStatus(
                        blockId, 22, platformId));
            }
        }
    }


    /**
     * Handles system broadcast actions passed in as strings; only the connectivity-change action
     * is acted on. Preloading resumes only when the SDK is ready, init has run and a connection is
     * up again; other strings are ignored.
     */
    public void onMessageReceived(String type) {
        if(!ValretixAds.isSdkReady()){
            LogUtil.d(TAG, "ValretixAds onMessageReceived is not initialized");
            return;
        }
        if (!isInitInvoked) {
            LogUtil.d(TAG, "ValretixInterstitialAd onMessageReceived is not initialized");
            return;
        }
        if (null == type) {
            LogUtil.w(TAG, "onMessageReceived params error!!!");
            return;
        }
        switch (type) {
            case "android.net.conn.CONNECTIVITY_CHANGE":
                if (ContextUtil.isNetworkConnected(ClientProperties.sApplicationContext)) {
                    preloadAllBlock();
                }
                break;
        }
    }

    static class PriorityComparator implements Comparator<PlatformWrapper> {

        /**
         * Orders by ascending priorityLevel. The same object, either side null, or equal levels
         * all compare as 0. Example: levels 3, 1 and 2 sort to 1, 2, 3, and choosePlatform takes
         * the level-1 wrapper.
         */
        @Override
        public int compare(PlatformWrapper lhs, PlatformWrapper rhs) {
            if (null != lhs && null != rhs && !lhs.equals(rhs)) {
                if (lhs.priorityLevel == rhs.priorityLevel) {
                    return 0;
                } else {
                    return lhs.priorityLevel > rhs.priorityLevel ? 1 : -1;
                }
            }
            return 0;
        }
    }

    private static class Inner {
        private static final InsertAdStrategy INSTANCE = new InsertAdStrategy();
    }
}
