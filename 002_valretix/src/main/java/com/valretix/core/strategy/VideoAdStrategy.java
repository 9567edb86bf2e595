/*
 * Runs the rewarded-video ad flow as a process-wide singleton: it loads the remote config, builds
 * two pools of third-party platform wrappers (prior and generic), preloads each one, and later
 * picks a single ready platform to show for a block. Each init call stores the user listeners and
 * starts preloadAllBlock. That loads the config once, fills the pools, and then
 * scheduleBlockPreload starts each wrapper's preload. Each PlatformWrapper reports its load and
 * playback events twice: to this class through LenovoVideoListener, which forwards them to the
 * older listener types, and as PlatformStatus codes through onReceive, which drives the newer
 * AdListener. Callers are expected to call init, then isReady, then show, because show needs the
 * main-thread handler that init creates.
 */
package com.valretix.core.strategy;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.IValretixAdsLenovoListener;
import com.valretix.IValretixAdsListener;
import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;
import com.valretix.ValretixVideoAd;
import com.valretix.ads.checker.CheckPlugin;
import com.valretix.adutil.collect.ADTransportManager;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.ShowLimit;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.ErrorConstants;
import com.valretix.core.RequestCallback;
import com.valretix.core.app.LifecycleManager;
import com.valretix.core.config.AppBlockConfig;
import com.valretix.core.config.ConfigContainer;
import com.valretix.core.config.GlobalConfig;
import com.valretix.core.config.SupplierBlockInfo;
import com.valretix.core.config.VideoAdProcessor;
import com.valretix.core.factory.VideoFactory;
import com.valretix.core.helper.ShowLimitHelper;
import com.valretix.listener.LenovoVideoListener;
import com.valretix.platform.core.Utils;
import com.valretix.platform.video.BaseVideoPlatform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频广告的策略模块
 */
public final class VideoAdStrategy implements PlatformStatusReceiver, LenovoVideoListener {

    private static final String TAG = "ValretixAds_VideoAdStrategy";

    /**
     * Held weakly so the singleton does not keep a finished activity reachable; when it has been
     * cleared, downloadAdResource fails the wrapper with ACTIVITY_ERROR instead of preloading.
     */
    private WeakReference<Activity> mCurrActivityWr;
    /**
     * Created only in initHandler, which runs from init, so show must not be reached before some
     * init call or the post dereferences null.
     */
    private Handler mUIHandler;
    /**
     * Set by the first config load that yields a ConfigContainer; after priming succeeds, later
     * loads keep this instance and ignore the new callback argument.
     */
    private ConfigContainer mConfigContainer;

    /**
     * Keyed by the unique platform key (supplier name plus supplier block id). The LinkedHashMap
     * keeps config order, which is the order preloading walks and the order the generic list is
     * built in for weighted picking.
     */
    private Map<String, PlatformWrapper> mGenericPlatformPool, mPriorPlatformPool;
    /**
     * Last isReady answer per block id. show uses it to skip a fresh check and always resets the
     * entry to false, so every show either follows a true isReady or runs isReady itself.
     */
    private Map<String, Boolean> mBlockReadyMap;
    private String mVideoAdPlatformList;
    /**
     * Gates onMessageReceived and marks the first init; volatile because connectivity broadcasts
     * may read it off the thread that runs init.
     */
    private volatile boolean isInitInvoked = false;
    /**
     * True once initializePlatformPoll has succeeded; while false, each config callback tries to
     * prime the pools again.
     */
    private boolean isPrimedConfigOk = false;

    /**
     * Set only by the deprecated init, and only when the listener is not the extended subtype;
     * each such call replaces the previous value.
     */
    private IValretixAdsListener mUserAdsListener;
    /**
     * Set by the deprecated init when the listener is the extended subtype, so at most one of
     * these two legacy fields is set per call.
     */
    private IValretixAdsLenovoListener mUserAdsLenovoListener;
    /**
     * Set by the non-deprecated init; receives the load, display, click, dismiss and error events
     * routed through onReceive.
     */
    private ValretixVideoAd.AdListener mUserAdListener;
    /**
     * Window in milliseconds during which a second show call is dropped silently, with no callback
     * to any listener.
     */
    private static final long THRESHOLD_TIME_WRONG_TOUCH = 2000;
    private long lastShowingTime = 0;

    /**
     * Guards mShowingPlatform and the lock and unlock calls on wrappers, so marking and clearing
     * the showing platform never interleave.
     */
    private final Object LOCK = new Object();
    private PlatformWrapper mShowingPlatform;
    private PriorityComparator mPriorityComparator = new PriorityComparator();

    /**
     * Serialises the load-result callbacks so that two wrappers finishing together cannot both see
     * callbackLock armed.
     */
    private final Object LOCK_CALLBACK = new Object();
    /**
     * Armed (true) means the next load success may still be reported. Success disarms it; failure
     * leaves it armed. It is re-armed by each init and by each show that locks a platform.
     */
    private AtomicBoolean callbackLock = new AtomicBoolean(true);

    /**
     * The platform list is read only for logging. The maps are synchronized per call because
     * platform callbacks and the UI thread both touch them.
     */
    private VideoAdStrategy() {
        mVideoAdPlatformList = VideoFactory.getInstance().getPlatformList();
        mBlockReadyMap = Collections.synchronizedMap(new HashMap<String, Boolean>(1));
        mPriorPlatformPool = Collections.synchronizedMap(new LinkedHashMap<String, PlatformWrapper>(1));
        mGenericPlatformPool = Collections.synchronizedMap(new LinkedHashMap<String, PlatformWrapper>(4));
    }

    /**
     * Holder idiom: the JVM creates the instance on first use of get(), and class initialisation
     * makes that creation thread-safe without explicit locking.
     */
    private static final class Inner {
        private static final VideoAdStrategy instance = new VideoAdStrategy();
    }

    public static VideoAdStrategy get() {
        return Inner.instance;
    }


    public void release() {

    }

    /**
     * onMessageReceived
     *
     * @param action 消息的类型
     */
    public void onMessageReceived(String action) {

        // Broadcasts can arrive before the SDK or this module is set up; preloading then would run
        // with no activity or listeners, so both checks return early.
        if (!ValretixAds.isSdkReady()) {
            LogUtil.d(TAG, "ValretixAds onMessageReceived is not initialized");
            return;
        }
        if (!isInitInvoked) {
            LogUtil.d(TAG, "ValretixVideoAd onMessageReceived is not initialized");
            return;
        }
        if (null != action) {
            // Only a connectivity change that leaves the device connected triggers a new preload;
            // every other action string is ignored without logging.
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                // 网络断开时，不需要重复调用预加载下一次
                if (NetworkUtil.isConnected(ClientProperties.sApplicationContext)) {
                    preloadAllBlock();
                }
            }
        } else {
            LogUtil.w(TAG, "onMessageReceived params error!!!");
        }
    }

    /**
     * Lazy and idempotent: repeated init calls reuse the same main-looper handler.
     */
    private void initHandler() {
        if (mUIHandler == null) {
            mUIHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * 初始化视频广告模块
     *
     * @param activity 传activity实例
     * @param listener 回调接口，尽可能早的设置此接口
     *                 <br>
     *                 此方法已废弃（但未删除），请使用{@link #init}
     */
    @Deprecated
    public void init(Activity activity, IValretixAdsListener listener) {
        LogUtil.i(TAG, "Version:4.7.5.0, productName:ValretixVideoAd");
        LogUtil.i(TAG, "----------ValretixVideoAd init----------");
        LogUtil.i(TAG, "Video ads platform List : " + mVideoAdPlatformList);

        initHandler();
        // Re-arming here lets the first load success after this init reach the listener again,
        // even if an earlier load already disarmed it.
        callbackLock.set(true);
        updateCurrentActivity(activity);
        // The extended listener type goes into its own field so that the extra start callback
        // (onLenovoVideoStart) can reach it; a plain listener only gets the common events.
        if (listener instanceof IValretixAdsLenovoListener) {
            this.mUserAdsLenovoListener = ((IValretixAdsLenovoListener) listener);
        } else {
            this.mUserAdsListener = listener;
        }
        // The first-init report is sent once per process, because isInitInvoked is only set after
        // the first preload has been started.
        if (!isInitInvoked) {
            reportEvent("15", "");
        }
        // 先进行预加载
        preloadAllBlock();

        // Set after preloadAllBlock rather than before it, so a broadcast that arrives during the
        // first init call is still ignored.
        if (!isInitInvoked) {
            isInitInvoked = true;
        }
    }

    /**
     * 初始化视频广告模块
     *
     * @param activity 传activity实例
     * @param listener 回调接口，尽可能早的设置此接口
     */
    public void init(Activity activity, ValretixVideoAd.AdListener listener) {
        LogUtil.i(TAG, "Version:4.7.5.0, productName:ValretixVideoAd");
        LogUtil.i(TAG, "----------ValretixVideoAd init----------");
        LogUtil.i(TAG, "Video ads platform List : " + mVideoAdPlatformList);

        initHandler();
        callbackLock.set(true);
        updateCurrentActivity(activity);
        // Replaces any earlier AdListener; the legacy listener fields set by the deprecated init
        // are left as they were.
        this.mUserAdListener = listener;
        if (!isInitInvoked) {
            reportEvent("15", "");
        }
        // 先进行预加载
        preloadAllBlock();

        if (!isInitInvoked) {
            isInitInvoked = true;
        }
    }

    /**
     * Clearing the old reference first means nothing can still read an activity through a stale
     * WeakReference after the switch.
     */
    private void updateCurrentActivity(Activity activity) {
        if (mCurrActivityWr != null) {
            mCurrActivityWr.clear();
        }
        mCurrActivityWr = new WeakReference<>(activity);
    }

    /**
     * An empty or null block id is left off the report instead of being sent as an empty field.
     */
    private void reportEvent(String type, String blockId) {
        ReportHelper.Builder eventBuilder = new ReportHelper.Builder().setEventType(type);
        if (!TextUtils.isEmpty(blockId)) {
            eventBuilder.setBlockId(blockId);
        }
        ReportHelper.getInstance().reportVideo(eventBuilder);
    }

    /**
     * The legacy listeners always get CONFIG_ERROR with an empty block id whatever errorCode is;
     * only the AdListener path, through handleLoadFailureCallback, receives the specific code.
     */
    private void notifyConfigInvalidError(int errorCode, String errorMsg) {
        if (null != mUserAdsListener) {
            mUserAdsListener.onAdsFailure("", ValretixAdsError.CONFIG_ERROR, errorMsg);
        }
        if (null != mUserAdsLenovoListener) {
            mUserAdsLenovoListener.onAdsFailure("", ValretixAdsError.CONFIG_ERROR, errorMsg);
        }
        handleLoadFailureCallback(errorCode, errorMsg);
    }

    /**
     * Reports a connected network whose type the config does not allow, with an empty block id, on
     * every listener path.
     */
    private void notifyNetworkMismatch() {
        if (null != mUserAdsListener) {
            mUserAdsListener.onAdsFailure("", ValretixAdsError.NETWORK_TYPE_NO_MATCH, "Network type mismatch.");
        }
        if (null != mUserAdsLenovoListener) {
            mUserAdsLenovoListener.onAdsFailure("", ValretixAdsError.NETWORK_TYPE_NO_MATCH, "Network type mismatch.");
        }
        handleLoadFailureCallback(ErrorConstants.ERROR_CODE_NETWORK_TYPE_MISMATCH, ErrorConstants.ERROR_MSG_NETWORK_TYPE_MISMATCH);
    }

    /**
     * Same shape as notifyNetworkMismatch, but for a device with no connection at all.
     */
    private void notifyNoNetwork() {
        if (null != mUserAdsListener) {
            mUserAdsListener.onAdsFailure("", ValretixAdsError.NETWORK_ERROR, "Network disconnect");
        }
        if (null != mUserAdsLenovoListener) {
            mUserAdsLenovoListener.onAdsFailure("", ValretixAdsError.NETWORK_ERROR, "Network disconnect");
        }
        handleLoadFailureCallback(ErrorConstants.ERROR_CODE_NETWORK_DISCONNECT, ErrorConstants.ERROR_MSG_NETWORK_DISCONNECT);
    }

    /**
     * Synchronized so that overlapping triggers (init, isReady, a connectivity broadcast, an
     * unlock) each start their config load one at a time. The callback may run later, outside this
     * lock.
     */
    private synchronized void preloadAllBlock() {
        VideoAdProcessor.getInstance().loadConfig(new RequestCallback() {
            @Override
            public void onComplete(Object... args) {
                // Once the pools are primed, each later load only restarts preloading; the pools
                // are never rebuilt, so config changes after priming do not reach them.
                if (mConfigContainer != null && isPrimedConfigOk) {
                    scheduleBlockPreload();
                } else {
                    // Anything other than a ConfigContainer in the first argument is treated as an
                    // invalid config and goes through the onError path.
                    if (args[0] instanceof ConfigContainer) {
                        mConfigContainer = (ConfigContainer) args[0];
                        // A false result leaves isPrimedConfigOk false, so the next config
                        // callback tries to prime the pools again.
                        isPrimedConfigOk = initializePlatformPoll();
                        if (isPrimedConfigOk) {
                            scheduleBlockPreload();
                        } else {
                            // 若没有合适的平台，则视为No Ad拉取结束
                            Log.w("tag_valretix", "No available platform.");
                            onError(ErrorConstants.ERROR_CODE_NO_AVAILABLE_PLATFORM, ErrorConstants.ERROR_MSG_NO_AVAILABLE_PLATFORM);
                        }
                    } else {
                        onError(ErrorConstants.ERROR_CODE_INVALID_CONFIG, ErrorConstants.ERROR_MSG_INVALID_CONFIG);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                notifyConfigInvalidError(errorCode, errorMsg);
            }
        });
    }


    /**
     * Flattens the prior and generic supplier entries of every block config into one list, then
     * wraps each usable entry. It returns false only when there are no block configs or no
     * supplier entries at all; entries skipped for a missing name or app key still allow a true
     * result.
     */
    private boolean initializePlatformPoll() {
        List<AppBlockConfig> appBlockList = mConfigContainer.getAllBlockConfigs();
        if (appBlockList.isEmpty()) {
            return false;
        }
        List<String> blockIdCollector = new ArrayList<>();
        List<SupplierBlockInfo> priorOrNotBlockCollector = new ArrayList<>();
        for (AppBlockConfig config : appBlockList) {
            List<SupplierBlockInfo> superBlockInfoList = config.getPriorBlockList();
            if (superBlockInfoList != null && superBlockInfoList.size() > 0) {
                priorOrNotBlockCollector.addAll(superBlockInfoList);
            }
            superBlockInfoList = config.getGenericBlockList();
            if (superBlockInfoList != null && superBlockInfoList.size() > 0) {
                priorOrNotBlockCollector.addAll(superBlockInfoList);
            }
            // Block ids are de-duplicated before being passed to collectADInfo, so two configs
            // with the same id are reported once.
            if (!blockIdCollector.contains(config.getBlockId())) {
                blockIdCollector.add(config.getBlockId());
            }
        }
        if (priorOrNotBlockCollector.isEmpty()) {
            return false;
        }

        for (SupplierBlockInfo supplierBlockInfo : priorOrNotBlockCollector) {
            String platformName = supplierBlockInfo.getSupplierName();
            String platformUniqueKey = Utils.generateUniquePlatformKey(
                    platformName, supplierBlockInfo.getBlockId());
            // An entry with an empty supplier name or app key cannot be preloaded, so it gets no
            // wrapper and appears in neither pool.
            if (TextUtils.isEmpty(platformName) || TextUtils.isEmpty(supplierBlockInfo.getAppKey())) {
                LogUtil.w(TAG, "Can not find the platform " + platformName + "'s ad info.");
                continue;
            }
            PlatformWrapper wrapper = new PlatformWrapper(supplierBlockInfo);
            wrapper.setAdsVersion(supplierBlockInfo.getAdsVersion());
            wrapper.setVideoListener(this);
            wrapper.setResultReceiver(this);
            // The first wrapper for a key wins: a later entry with the same supplier and block id
            // is dropped, and so are entries added again when priming is retried.
            if (supplierBlockInfo.isPrior()) {
                if (!mPriorPlatformPool.containsKey(platformUniqueKey)) {
                    // 防止意外错误:重复key的误操作
                    mPriorPlatformPool.put(platformUniqueKey, wrapper);
                }
            } else {
                if (!mGenericPlatformPool.containsKey(platformUniqueKey)) {
                    mGenericPlatformPool.put(platformUniqueKey, wrapper);
                }
            }
        }

        ADTransportManager.collectADInfo(AdData.AD_TYPE_VIDEO, blockIdCollector);
        return true;
    }


    /**
     * True when any wrapper other than the one currently showing has a platform and reports ready.
     * The showing wrapper is excluded because its cached ad is being consumed.
     */
    private boolean hasReadyPlatform() {
        if (mPriorPlatformPool.size() > 0) {
            for (PlatformWrapper mVideoPlatformWrapper : mPriorPlatformPool.values()) {
                if (mShowingPlatform != null
                        && mShowingPlatform.platformId.equals(mVideoPlatformWrapper.platformId)) {
                    continue;
                }
                if (mVideoPlatformWrapper.mVideoPlatform != null && mVideoPlatformWrapper.isReady()) {
                    return true;
                }
            }
        }
        if (mGenericPlatformPool.size() > 0) {
            for (PlatformWrapper mVideoPlatformWrapper : mGenericPlatformPool.values()) {
                if (mShowingPlatform != null
                        && mShowingPlatform.platformId.equals(mVideoPlatformWrapper.platformId)) {
                    continue;
                }
                if (mVideoPlatformWrapper.mVideoPlatform != null && mVideoPlatformWrapper.isReady()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Has a side effect: when it returns false, the matching failure notifier has already run for
     * every listener path.
     */
    private boolean isNetworkSupported(GlobalConfig globalConfig) {

        boolean returnValue = false;
        if (NetworkUtil.isConnected(ClientProperties.sApplicationContext)) {
            // WIFI first or not
            if (globalConfig.getSupportNetworkType() == 0) {
                NetworkUtil.NetworkType nt = NetworkUtil.getNetworkType(ClientProperties.sApplicationContext);
                returnValue = nt == NetworkUtil.NetworkType.NETWORK_WIFI;
                if (!returnValue) {
                    Log.e("tag_valretix", "Network type mismatch.");
                    notifyNetworkMismatch();
                }
            } else {
                returnValue = true;
            }
        } else {
            Log.e("tag_valretix", "Network disconnect!");
            notifyNoNetwork();
        }
        return returnValue;
    }

    /**
     * Builds the impression-counter key. For platform "A", a prior wrapper uses "videoApriorit"
     * and a generic one uses "videoA", so the same supplier is counted separately in each pool.
     */
    private static String getShowLimitKey(String platformName, boolean isPrior) {
        return isPrior ? "video" + platformName + "priorit" : "video" + platformName;
    }

    private void scheduleBlockPreload() {
        // A platform that is already cached is reported as loaded before any new preload starts,
        // so a second init still gets onAdLoaded while the disarming rule holds.
        if (hasReadyPlatform()) {
            handleLoadSuccessCallback("Anyone");
        }
        GlobalConfig globalConfig = mConfigContainer.getGlobalConfig();
        if (!isNetworkSupported(globalConfig)) {
            return;
        }

        for (PlatformWrapper mVideoPlatformWrapper : mPriorPlatformPool.values()) {
            // A limit of 0 or below means no cap here. With limit 3 and 3 impressions recorded, 3
            // <= 3, so preload is skipped and the wrapper records a load failure, which also
            // counts toward its retry pause.
            if (mVideoPlatformWrapper.frequencyLimit > 0) {
                ShowLimit mShowLimit = ShowLimitHelper.getShowLimit(
                        getShowLimitKey(mVideoPlatformWrapper.platformName, true));
                if (mVideoPlatformWrapper.frequencyLimit <= mShowLimit.getImpression()) {
                    LogUtil.d(TAG, "[PRELOAD] Prior platform "
                            + mVideoPlatformWrapper.platformName
                            + "'s impressions are out of limits, skip preload.");
                    mVideoPlatformWrapper.onAdLoadFailed("", ValretixAdsError.OUT_OF_SHOW_LIMIT,
                            "Impression is out of limits.");
                    continue;
                }
            }
            // Prior wrappers start preloading before generic ones, following the pools' insertion
            // order.
            downloadAdResource(mVideoPlatformWrapper);
        }

        for (PlatformWrapper mVideoPlatformWrapper : mGenericPlatformPool.values()) {
            if (mVideoPlatformWrapper.frequencyLimit > 0) {
                ShowLimit mShowLimit = ShowLimitHelper.getShowLimit(
                        getShowLimitKey(mVideoPlatformWrapper.platformName, false));
                if (mVideoPlatformWrapper.frequencyLimit <= mShowLimit.getImpression()) {
                    LogUtil.d(TAG, "[PRELOAD] Generic platform "
                            + mVideoPlatformWrapper.platformName
                            + "'s impressions are out of limits, skip preload.");
                    mVideoPlatformWrapper.onAdLoadFailed("", ValretixAdsError.OUT_OF_SHOW_LIMIT,
                            "Impression is out of limits.");
                    continue;
                }
            }
            downloadAdResource(mVideoPlatformWrapper);
        }

    }

    /**
     * Resolves or creates the third-party platform, skips it when a load is already running or
     * done and not timed out, and otherwise starts the wrapper's preload with the current
     * activity.
     */
    private void downloadAdResource(PlatformWrapper mVideoPlatformWrapper) {
        String platformName = mVideoPlatformWrapper.platformName;
        String appKey = mVideoPlatformWrapper.thirdPartyAppKey;
        String appSecret = mVideoPlatformWrapper.thirdPartyAppSecret;
        String blockId = mVideoPlatformWrapper.thirdPartyBlockId;
        int adsVersion = mVideoPlatformWrapper.adsVersion;

        BaseVideoPlatform mVideoPlatform = mVideoPlatformWrapper.mVideoPlatform;
        // The factory is asked for a plugin only when the wrapper has none yet; once attached in
        // setVideoPlatform, the same instance is reused on every preload.
        if (mVideoPlatform == null) {
            mVideoPlatform = VideoFactory.getInstance().obtainAdPlugin(platformName, appKey, appSecret, blockId, adsVersion);
        }
        if (null == mVideoPlatform) {
            LogUtil.w(TAG, "[PRELOAD] Can not find third-party video AD platform, platformName is "
                    + platformName);
            mVideoPlatformWrapper.onAdLoadFailed("", ValretixAdsError.CONFIG_DATA_ERROR,
                    "No platform " + platformName);
            return;
        }
        int statusCode = mVideoPlatform.getStatusCode();
        // Status 1 or 2 skips preload unless the wrapper's own load has been running past
        // PRELOAD_TIMEOUT_MILLIS; in that case preload is started again.
        if ((statusCode == 1 || statusCode == 2)
                && (!mVideoPlatformWrapper.isTimeout())) {
            LogUtil.d(TAG, String.format("[PRELOAD] The platform %s(prior? %s) is loading "
                            + "or loaded, skip preload.",
                    mVideoPlatformWrapper.platformName, mVideoPlatformWrapper.hasPriority));
            return;
        }

        if (null != mCurrActivityWr && null != mCurrActivityWr.get()) {
            CheckPlugin.get().reportCache(mVideoPlatform, "加载");
            // For platform names ending in "_YS", the wrapper's own app secret is replaced by a
            // JSON string from createYsGlobalConfigString.
            if (platformName.endsWith("_YS")) {
                // 加载YS，AppSecret用globalconfig的字符串
                appSecret = createYsGlobalConfigString(appSecret);
            }
            mVideoPlatformWrapper.setVideoPlatform(mVideoPlatform);
            mVideoPlatformWrapper.preload(mCurrActivityWr.get(), appSecret);
        } else {
            Log.e("tag_valretix", "The current activity is destroyed!");
            LogUtil.w(TAG, "[PRELOAD] Activity is destroyed, the platform "
                    + platformName + " preloading interrupt.");
            mVideoPlatformWrapper.onAdLoadFailed("", ValretixAdsError.ACTIVITY_ERROR,
                    "Activity is destroyed.");
        }
    }

    /**
     * Packs the app secret with the template time and URL from the global config into one JSON
     * object. It returns an empty string when the global config is null or building the JSON
     * throws.
     */
    private String createYsGlobalConfigString(String appSecret) {
        GlobalConfig globalConfig = mConfigContainer.getGlobalConfig();
        String globalAppStr = "";
        if (globalConfig != null) {
            try {
                JSONObject object = new JSONObject();
                object.put("appSecret", appSecret);
                object.put("time", globalConfig.getTemplateShowTime());
                object.put("htmlUrl", globalConfig.getTemplateUrl());
                globalAppStr = object.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            LogUtil.e(TAG, "The third-party video platform is XXX_YS, but global config is null.");
        }
        return globalAppStr;
    }

    /**
     * 广告位是否有缓存广告
     *
     * @param mgBlockId 米果后台生成的广告位id
     * @return true:有缓存,false:无缓存
     */
    public boolean isReady(String mgBlockId) {
        LogUtil.i(TAG, "---------------ValretixVideoAd isReady---------------");
        LogUtil.d(TAG, "[BLOCK_ID] => " + mgBlockId);

        boolean ready = false;
        // Without the application context the network check cannot run, so the method returns
        // false without recording anything in mBlockReadyMap.
        if (null == ClientProperties.sApplicationContext) {
            Log.e("tag_valretix", "Unknown error: The global context is null.");
            return false;
        }
        if (NetworkUtil.isConnected(ClientProperties.sApplicationContext)) {
            if (mConfigContainer != null) {
                // 判断当前block在此用户上是否有权限展示
                if (VideoAdProcessor.getInstance().impressionLimitNew(mgBlockId)) {
                    if (VideoAdProcessor.getInstance().judgeBlockIsAllowNew(mgBlockId)) {
                        ready = isPlatformReady(mgBlockId);
                        if (!ready) {
                            // A miss starts a fresh preload so that a later isReady call can
                            // succeed; this call still returns false.
                            preloadAllBlock();
                        }
                    } else {
                        Log.w("tag_valretix", "The block probability check does not pass.");
                    }
                } else {
                    Log.w("tag_valretix", "This block's impressions is out of limits.");
                }
            } else {
                Log.w("tag_valretix", "The initialization of video ads module has not be completed!");
            }
        } else {
            Log.w("tag_valretix", "Network disconnect!");
        }
        // Every outcome that reaches here is recorded, including false, which makes show run
        // isReady again for this block.
        mBlockReadyMap.put(mgBlockId, ready);
        LogUtil.d(TAG, "[IS_READY] Is the block(" + mgBlockId + ") ready? " + ready);
        return ready;
    }

    /**
     * Any ready prior wrapper within its limit makes the block ready; otherwise any ready generic
     * wrapper within its limit does. Both checks use the shared pools, not a per-block set of
     * platforms.
     */
    private boolean isPlatformReady(String mgBlockId) {
        if (getReadyPriorPlatform().isEmpty()) {
            return !getReadyGenericPlatforms(mgBlockId, true).isEmpty();
        } else {
            return true;
        }
    }

    /**
     * 是否已经达到展示上限
     *
     * @param videoPlatform 平台信息
     * @return 是否达到展示上限
     */
    private boolean isOverShowLimit(PlatformWrapper videoPlatform) {
        // Here a limit of 0 or below never counts as over the limit, while getReadyPriorPlatform
        // and getReadyGenericPlatforms skip wrappers whose limit is below 0.
        if (videoPlatform.frequencyLimit > 0) {
            ShowLimit showLimit = ShowLimitHelper.getShowLimit(getShowLimitKey(videoPlatform.platformName,
                    videoPlatform.hasPriority));
            if (showLimit.getImpression() >= videoPlatform.frequencyLimit) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取缓存好的平台的集合
     *
     * @return json格式的平台集合
     */
    public String getReadyPlatformSet() {
        // Collects wrappers that are within their limit and ready, then maps platform name to
        // isReady. Wrappers with the same name for different blocks share one key, so two ready
        // "A" wrappers give {"A":true}.
        Map<String, Boolean> platformReady = new HashMap<>();
        List<PlatformWrapper> readyPlatform = new ArrayList<>();
        if (null != mPriorPlatformPool && mPriorPlatformPool.size() > 0) {
            for (PlatformWrapper mVideoPlatformWrapper : mPriorPlatformPool.values()) {
                if (!isOverShowLimit(mVideoPlatformWrapper) && mVideoPlatformWrapper.isReady()) {
                    readyPlatform.add(mVideoPlatformWrapper);
                }
            }
        }
        if (null != mGenericPlatformPool && mGenericPlatformPool.size() > 0) {
            for (PlatformWrapper mVideoPlatformWrapper : mGenericPlatformPool.values()) {
                if (!isOverShowLimit(mVideoPlatformWrapper) && mVideoPlatformWrapper.isReady()) {
                    readyPlatform.add(mVideoPlatformWrapper);
                }
            }
        }
        if (!readyPlatform.isEmpty()) {
            for (PlatformWrapper platform : readyPlatform) {
                // Once a name maps to true it is not overwritten, so a later wrapper with the same
                // name whose isReady now returns false cannot hide an earlier ready one.
                Boolean isReady = platformReady.get(platform.platformName);
                if (null != isReady && isReady) {
                    continue;
                }
                platformReady.put(platform.platformName, platform.isReady());
            }
        }
        return new JSONObject(platformReady).toString();
    }

    /**
     * 显示视频广告
     *
     * @param activity  activity
     * @param mgBlockId 米果后台广告位id
     */
    public void show(Activity activity, String mgBlockId) {

        LogUtil.i(TAG, "---------------ValretixVideoAd show---------------");
        LogUtil.d(TAG, "[BLOCK_ID] => " + mgBlockId);

        // With the last show at t=10000 ms, a call at t=11500 gives a difference of 1500 <= 2000
        // and returns at once; a call at t=12001 proceeds.
        if (System.currentTimeMillis() - lastShowingTime <= THRESHOLD_TIME_WRONG_TOUCH) {
            return;
        }
        lastShowingTime = System.currentTimeMillis();

        if (!NetworkUtil.isConnected(activity)) {
            Log.e("tag_valretix", "Network disconnect!");
            if (null != mUserAdsListener) {
                mUserAdsListener.onAdsDismissed(mgBlockId, ValretixAds.FinishState.ERROR);
            }
            if (null != mUserAdsLenovoListener) {
                mUserAdsLenovoListener.onAdsDismissed(mgBlockId, ValretixAds.FinishState.ERROR);
            }
            if (mUserAdListener != null) {
                mUserAdListener.onAdError(mgBlockId, ErrorConstants.ERROR_CODE_NETWORK_DISCONNECT, ErrorConstants.ERROR_MSG_NETWORK_DISCONNECT);
            }
            return;
        }
        // Without a recorded true, show runs isReady itself; a false result ends with a dismissed
        // ERROR on the legacy listeners and an unknown-error callback on the AdListener.
        if (!mBlockReadyMap.containsKey(mgBlockId) || !mBlockReadyMap.get(mgBlockId)) {
            LogUtil.w(TAG, "We strongly recommend calling the isReady method first!");
            if (!isReady(mgBlockId)) {
                Log.e("tag_valretix", "The video ads have not been cached.");
                if (null != mUserAdsListener) {
                    mUserAdsListener.onAdsDismissed(mgBlockId, ValretixAds.FinishState.ERROR);
                }
                if (null != mUserAdsLenovoListener) {
                    mUserAdsLenovoListener.onAdsDismissed(mgBlockId, ValretixAds.FinishState.ERROR);
                }
                if (mUserAdListener != null) {
                    mUserAdListener.onAdError(mgBlockId, ErrorConstants.ERROR_CODE_UNKNOWN_ERROR, ErrorConstants.ERROR_MSG_UNKNOWN_ERROR);
                }
                return;
            }
        }
        // Uses the same pools as isReady, so the picked wrapper may serve a different block than
        // the one that was checked.
        final PlatformWrapper wrapper = choosePlatform(mgBlockId);
        if (null != wrapper) {
            // Locking before the post means hasReadyPlatform already excludes this wrapper while
            // it plays, and the load callback is re-armed for the next preload.
            lockShowingPlatform(mgBlockId, wrapper);
            updateCurrentActivity(activity);
            LifecycleManager.get().registerVideoActivity(activity);
            // Posted to the main looper, so the third-party show call always runs on the UI
            // thread, even when show is called from another thread.
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    wrapper.showAd(activity, mgBlockId);
                }
            });
        } else {
            Log.e("tag_valretix", "Unknown error: no platform to show.");
            if (null != mUserAdsListener) {
                mUserAdsListener.onAdsDismissed(mgBlockId, ValretixAds.FinishState.ERROR);
            }
            if (null != mUserAdsLenovoListener) {
                mUserAdsLenovoListener.onAdsDismissed(mgBlockId, ValretixAds.FinishState.ERROR);
            }
            if (mUserAdListener != null) {
                mUserAdListener.onAdError(mgBlockId, ErrorConstants.ERROR_CODE_UNKNOWN_ERROR, ErrorConstants.ERROR_MSG_UNKNOWN_ERROR);
            }
        }
        // Also reached after a null choice, so every show consumes the recorded readiness for its
        // block.
        mBlockReadyMap.put(mgBlockId, false);
    }

    /**
     * 为广告展现挑选平台
     */
    private PlatformWrapper choosePlatform(String mgBlockId) {
        // The prior list is sorted by index, so the prior wrapper with the lowest index wins; only
        // when none is ready does a weighted random pick among generic wrappers decide.
        List<PlatformWrapper> priorPlatforms = getReadyPriorPlatform();
        if (priorPlatforms.isEmpty()) {
            List<PlatformWrapper> otherReadyPlatformList = getReadyGenericPlatforms(mgBlockId, false);
            PlatformWrapper platform = pickGenericPlatform(mgBlockId, otherReadyPlatformList);
            return platform;
        } else {
            return priorPlatforms.get(0);
        }
    }

    private List<PlatformWrapper> getReadyPriorPlatform() {
        if (mPriorPlatformPool.size() > 0) {
            List<PlatformWrapper> readyPlatformSet = new ArrayList<>();
            for (PlatformWrapper mVideoPlatformWrapper : mPriorPlatformPool.values()) {
                // The skip rule: limit 0 means uncapped, a negative limit always skips the
                // wrapper, and a positive limit skips it once impressions reach the limit (limit 2
                // with 2 impressions is skipped). Unlike hasReadyPlatform, the currently showing
                // wrapper is not excluded.
                ShowLimit mShowLimit = ShowLimitHelper.getShowLimit(
                        getShowLimitKey(mVideoPlatformWrapper.platformName, true));
                // 判断这个平台是否有权限策略，并判断权限
                if (mVideoPlatformWrapper.frequencyLimit != 0
                        && (mVideoPlatformWrapper.frequencyLimit <= 0
                        || (mShowLimit.getImpression() >= mVideoPlatformWrapper.frequencyLimit))) {
                    continue;
                }
                if (mVideoPlatformWrapper.hasPriority
                        && mVideoPlatformWrapper.isReady()) {
                    readyPlatformSet.add(mVideoPlatformWrapper);
                }
            }
            // PriorityComparator orders by ascending index, so index 1 comes before index 3.
            Collections.sort(readyPlatformSet, mPriorityComparator);
            return readyPlatformSet;
        }
        return Collections.emptyList();
    }

    private List<PlatformWrapper> getReadyGenericPlatforms(String mgBLockId, boolean shouldBeReady) {
        if (mGenericPlatformPool.size() > 0) {
            List<PlatformWrapper> readyPlatformSet = new ArrayList<>();
            int overLimitCount = 0;

            for (PlatformWrapper mVideoPlatformWrapper : mGenericPlatformPool.values()) {
                ShowLimit mShowLimit = ShowLimitHelper.getShowLimit(
                        getShowLimitKey(mVideoPlatformWrapper.platformName, false));
                // 判断这个平台是否有权限策略，并判断权限
                if (mVideoPlatformWrapper.frequencyLimit != 0
                        && (mVideoPlatformWrapper.frequencyLimit <= 0
                        || (mShowLimit.getImpression() >= mVideoPlatformWrapper.frequencyLimit))) {
                    if (mVideoPlatformWrapper.frequencyLimit > 0
                            && mShowLimit.getImpression() >= mVideoPlatformWrapper.frequencyLimit) {
                        overLimitCount++;
                    }
                    continue;
                }
                // The hasPriority test keeps prior wrappers out of the generic list, because it is
                // checked per wrapper and not only by which pool the wrapper is in.
                if (!mVideoPlatformWrapper.hasPriority
                        && mVideoPlatformWrapper.isReady()) {
                    readyPlatformSet.add(mVideoPlatformWrapper);
                }
            }
            return readyPlatformSet;
        }
        return Collections.emptyList();
    }

    /**
     * Returns null for an empty block id or an empty list. A single candidate is returned without
     * looking at its rate.
     */
    private PlatformWrapper pickGenericPlatform(String mgBlockId,
                                                List<PlatformWrapper> readyPlatformSet) {
        if (TextUtils.isEmpty(mgBlockId) || null == readyPlatformSet || readyPlatformSet.isEmpty()) {
            LogUtil.d(TAG, "Block id is empty or ready platform set is empty.");
            return null;
        }
        int countryMaxRate = 0;
        if (readyPlatformSet.size() == 1) {
            return readyPlatformSet.get(0);
        }
        try {
            // 加权随机算法
            double accumulation = 0;
            int size = readyPlatformSet.size();
            int[] accumulatedArr = new int[size];
            for (int i = 0; i < size; i++) {
                PlatformWrapper mSortChannelRate = readyPlatformSet.get(i);
                accumulation = accumulation + mSortChannelRate.rate;
                accumulatedArr[i] = (int) (accumulation * 100);
            }
            // The int cast truncates, so only two decimals of each rate count. If the total is 0,
            // nextInt throws IllegalArgumentException, which the catch turns into a null result.
            countryMaxRate = accumulatedArr[accumulatedArr.length - 1];
            LogUtil.d(TAG, "The random seed：" + countryMaxRate);
            Random generator = new Random();
            int randomNumber = generator.nextInt(countryMaxRate);
            LogUtil.d(TAG, "The random value：" + randomNumber);
            for (int j = 0; j < size; j++) {
                if (randomNumber < accumulatedArr[j]) {
                    return readyPlatformSet.get(j);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void lockShowingPlatform(String blockId, PlatformWrapper wrapper) {
        // Mark the wrapper as showing and re-arm the load callback
        synchronized (LOCK) {
            wrapper.lock(blockId);
            // While mShowingPlatform is set, hasReadyPlatform ignores this wrapper, so the cached
            // ad being played does not count as ready for another load report.
            mShowingPlatform = wrapper;
            callbackLock.set(true);
        }
    }

    /**
     * Triggered by status 40 from the wrapper. It clears the block lock and the showing marker so
     * that the wrapper can be preloaded and chosen again.
     */
    private void unlockShowingPlatform() {
        synchronized (LOCK) {
            if (mShowingPlatform != null) {
                mShowingPlatform.unlock();
                mShowingPlatform = null;
            }
        }
    }

    /**
     * Reports onAdLoaded only if the callback is armed, then disarms it, so several wrappers
     * finishing give one success per arming.
     */
    private void handleLoadSuccessCallback(String platformId) {
        synchronized (LOCK_CALLBACK) {
            if (callbackLock.get()) {
                callbackLock.set(false);
                LogUtil.d(TAG, "New success callback : " + platformId);

                if (null != mUserAdListener) {
                    mUserAdListener.onAdLoaded();
                }
            }
        }
    }

    /**
     * Does not disarm, so each failure while armed reaches onAdLoadFailed, and a later success can
     * still be reported after failures.
     */
    private void handleLoadFailureCallback(int errorCode, String errorMsg) {
        synchronized (LOCK_CALLBACK) {
            if (callbackLock.get()) {
                LogUtil.d(TAG, "New failure callback : " + "errorCode = "+errorCode+", errorMsg=" + errorMsg);

                if (null != mUserAdListener) {
                    mUserAdListener.onAdLoadFailed(errorCode, errorMsg);
                }
            }
        }
    }

    /**
     * Null or equal arguments compare as 0, so their relative order after sorting is not changed.
     */
    static class PriorityComparator implements Comparator<PlatformWrapper> {

        @Override
        public int compare(PlatformWrapper o1, PlatformWrapper o2) {
            if (o1 == null || o2 == null) {
                return 0;
            } else if (o1.equals(o2)) {
                return 0;
            } else {
                return o1.index == o2.index ? 0 : o1.index > o2.index ? 1 : -1;
            }
        }
    }

    /**
     * Store platform preloading status for pool management
     */
    static class PlatformWrapper implements LenovoVideoListener {
        /**
         * Local preload states; isReady corrects them against the platform's own status code, so
         * they can lag behind the platform until that check runs.
         */
        private static final int STATUS_IDLE = 0;
        private static final int STATUS_LOADING = 11;
        private static final int STATUS_LOAD_COMPLETED = 12;
        private static final int STATUS_LOAD_FAILED = 13;

        private volatile int statusPreload = STATUS_IDLE;

        /**
         * Three load failures start a pause of TIME_WAITING_FOR_RETRY (300000 ms) during which
         * preload is refused; see checkFailure.
         */
        private static final int MAX_RETRY_NUM = 3;
        private static final long TIME_WAITING_FOR_RETRY = 5 * 60 * 1000;

        private double rate;
        private String thirdPartyAppKey;
        private String thirdPartyAppSecret;
        private String thirdPartyBlockId;
        private String platformName;
        private int index;
        private int adsVersion;
        private final String platformId;
        private boolean hasPriority;

        private int generation = 0;
        private int mPreloadFailureCount = 0;
        /**
         * Time of the failure that brought the count up to MAX_RETRY_NUM; 0 after a successful
         * load.
         */
        private long mPauseToWaitingTime = 0;
        /**
         * Block id of the current show; it is sent with the load-failed, started, play-failed and
         * unlock statuses, and is null while the wrapper is not showing.
         */
        private String blockIdLock;
        private long lastPreloadTime = 0;
        /**
         * A load still in STATUS_LOADING after 180000 ms counts as timed out, which lets
         * downloadAdResource start it again and lets onReceive stop counting it as pending.
         */
        private static final long PRELOAD_TIMEOUT_MILLIS = 3 * 60 * 1000;

        private int frequencyLimit;
        private int errorCode;
        private String errorMsg;

        private BaseVideoPlatform mVideoPlatform;
        private LenovoVideoListener mParentVideoListener;
        private PlatformStatusReceiver mPlatformStatusReceiver;

        /**
         * platformId is built with the same key function the pools use, so it matches this
         * wrapper's pool key and is what hasReadyPlatform compares against the showing wrapper.
         */
        PlatformWrapper(SupplierBlockInfo mSdkChannelRes) {
            this.thirdPartyAppKey = mSdkChannelRes.getAppKey();
            this.thirdPartyAppSecret = mSdkChannelRes.getAppSecret();
            this.platformName = mSdkChannelRes.getSupplierName();
            this.thirdPartyBlockId = mSdkChannelRes.getBlockId();
            this.index = mSdkChannelRes.getIndex();
            this.rate = mSdkChannelRes.getRate();
            this.frequencyLimit = mSdkChannelRes.getShowLimit();
            this.platformId = Utils.generateUniquePlatformKey(
                    this.platformName, this.thirdPartyBlockId);
            this.hasPriority = mSdkChannelRes.isPrior();
        }

        void setAdsVersion(int adsVersion) {
            this.adsVersion = adsVersion;
        }

        void setVideoListener(LenovoVideoListener listener) {
            this.mParentVideoListener = listener;
        }

        void setResultReceiver(PlatformStatusReceiver receiver) {
            this.mPlatformStatusReceiver = receiver;
        }

        void setVideoPlatform(BaseVideoPlatform videoPlatform) {
            this.mVideoPlatform = videoPlatform;
        }

        /**
         * When the retry pause is active, the refusal goes through onAdLoadFailed, so it also
         * counts as a failure and is reported as status 12 to the strategy.
         */
        public void preload(Activity activity, final String mgAppSecret) {
            if (null != mVideoPlatform) {
                if (checkFailure()) {
                    LogUtil.w(TAG, "Too many failures, please try again later.");
                    onAdLoadFailed(thirdPartyBlockId, ValretixAdsError.INTERNAL_ERROR,
                            "Too many failures, please try again later.");
                    return;
                }
                // State and start time are set before the platform call, so a platform that calls
                // back synchronously still leaves the final state from its callback.
                statusPreload = STATUS_LOADING;
                lastPreloadTime = System.currentTimeMillis();
                mVideoPlatform.preload(activity, thirdPartyAppKey, thirdPartyBlockId, mgAppSecret, this);
            } else {
                LogUtil.w(TAG, "Third-party platform instance is null.");
                onAdLoadFailed(thirdPartyBlockId, ValretixAdsError.INTERNAL_ERROR,
                        "Third-party platform instance is null.");
            }
        }

        /**
         * With no platform attached, the show fails at once through onPlayFailed, which reports
         * status 21 with SHOW_ERROR.
         */
        public void showAd(Activity activity, String mgBlockId) {
            if (null != mVideoPlatform) {
                mVideoPlatform.show(activity, thirdPartyBlockId, mgBlockId);
            } else {
                onPlayFailed(mgBlockId);
            }
        }

        /**
         * After three failures in a row, preloading is refused for 5 minutes from the third
         * failure; the check uses >=, so failures counted past three during the pause do not
         * end the pause early.
         */
        private boolean checkFailure() {
            if (mPreloadFailureCount >= MAX_RETRY_NUM) {
                if (System.currentTimeMillis() - mPauseToWaitingTime < TIME_WAITING_FOR_RETRY) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Reconciles the local state with the platform: status code 2 is read as ready and any
         * other code as not ready, and statusPreload is rewritten to match, so calling this can
         * change a wrapper's state.
         */
        public boolean isReady() {
            if (null == mVideoPlatform) {
                return false;
            }
            boolean isReady = statusPreload == STATUS_LOAD_COMPLETED;
            if (isReady) {
                if (mVideoPlatform.getStatusCode() != 2) {
                    // If video platform is really not ready, then reset the preloading flag as "failed".
                    isReady = false;
                    statusPreload = STATUS_LOAD_FAILED;
                }
            } else {
                if (mVideoPlatform.getStatusCode() == 2) {
                    // If video platform is really ready, then reset the preloading flag as "ready".
                    isReady = true;
                    statusPreload = STATUS_LOAD_COMPLETED;
                }
            }
            return isReady;
        }

        /**
         * Only a wrapper in STATUS_LOADING can time out; idle, completed and failed wrappers
         * always return false.
         */
        public boolean isTimeout() {
            if (statusPreload == STATUS_LOADING) {
                return System.currentTimeMillis() - lastPreloadTime >= PRELOAD_TIMEOUT_MILLIS;
            }
            return false;
        }

        void lock(String blockId) {
            this.blockIdLock = blockId;
        }

        void unlock() {
            this.blockIdLock = null;
        }

        @Override
        public void onLenovoVideoStart(String mgBlockId) {
            if (mParentVideoListener != null) {
                mParentVideoListener.onLenovoVideoStart(mgBlockId);
            }
        }

        @Override
        public void onAdLoadFailed(String blockId, ValretixAdsError error, String message) {
            // Counts the failure before the state change, so this call can start the retry pause.
            recordLoadFailed();
            statusPreload = STATUS_LOAD_FAILED;
            // The error code sent on is the enum ordinal, so reordering ValretixAdsError changes the
            // codes users see.
            errorCode = error.ordinal();
            errorMsg = message;
            CheckPlugin.get().reportCache(mVideoPlatform, "失败", message);
            if (mParentVideoListener != null) {
                mParentVideoListener.onAdLoadFailed(blockId, error, message);
            }
            if (mPlatformStatusReceiver != null) {
                PlatformStatus status = new PlatformStatus(blockIdLock,
                        12, platformId, errorCode, errorMsg);
                mPlatformStatusReceiver.onReceive(status);
            }
        }

        /**
         * The pause starts only when the count reaches exactly MAX_RETRY_NUM. With failures at
         * t=0, 1000 and 2000 ms, the pause runs from 2000 ms, and checkFailure refuses preload
         * until t=302000.
         */
        private void recordLoadFailed() {
            mPreloadFailureCount++;
            if (mPreloadFailureCount == MAX_RETRY_NUM) {
                mPauseToWaitingTime = System.currentTimeMillis();
            }
        }

        /**
         * A success clears the retry count and pause time, so a later failure streak starts again
         * from zero.
         */
        @Override
        public void onAdLoaded(String mgBlockId) {
            mPreloadFailureCount = 0;
            mPauseToWaitingTime = 0;
            statusPreload = STATUS_LOAD_COMPLETED;
            CheckPlugin.get().reportCache(mVideoPlatform, "就绪");
            if (mParentVideoListener != null) {
                mParentVideoListener.onAdLoaded(mgBlockId);
            }
            if (mPlatformStatusReceiver != null) {
                PlatformStatus status = new PlatformStatus(11, platformId);
                mPlatformStatusReceiver.onReceive(status);
            }
        }

        @Override
        public void onVideoStarted(String mgBlockId, String platform) {
            // The impressions are counted when playback starts, not when it finishes, so a skipped
            // video still uses up both the block's limit and this wrapper's limit.
            updateShowNumber(mgBlockId);
            if (mParentVideoListener != null) {
                // The wrapper's own platformName is forwarded in place of the platform argument it
                // received.
                mParentVideoListener.onVideoStarted(mgBlockId, platformName);
            }
            if (mPlatformStatusReceiver != null) {
                PlatformStatus status = new PlatformStatus(blockIdLock,
                        20, platformId);
                mPlatformStatusReceiver.onReceive(status);
            }
        }

        /**
         * Increments two counters: one keyed by the block id and one keyed by getShowLimitKey for
         * this supplier and pool.
         */
        private void updateShowNumber(String mgBlockId) {
            ShowLimitHelper.updateShowLimit(mgBlockId);
            ShowLimitHelper.updateShowLimit(getShowLimitKey(this.platformName,
                    this.hasPriority));
        }

        @Override
        public void onVideoClicked(String mgBlockId) {
            if (mParentVideoListener != null) {
                mParentVideoListener.onVideoClicked(mgBlockId);
            }
            if (mPlatformStatusReceiver != null) {
                PlatformStatus status = new PlatformStatus(mgBlockId,
                        30, platformId);
                mPlatformStatusReceiver.onReceive(status);
            }
        }

        /**
         * Returning to idle after playback lets the next preload pass the status check in
         * downloadAdResource once the platform status also changes; status 22 means rewarded and
         * 23 means not rewarded.
         */
        @Override
        public void onVideoFinished(String mgBlockId, boolean isRewarded) {
            statusPreload = STATUS_IDLE;
            if (mParentVideoListener != null) {
                mParentVideoListener.onVideoFinished(mgBlockId, isRewarded);
            }
            if (mPlatformStatusReceiver != null) {
                int type = isRewarded ? 22 : 23;
                PlatformStatus status = new PlatformStatus(mgBlockId, type, platformId);
                mPlatformStatusReceiver.onReceive(status);
            }
        }

        @Override
        public void onPlayFailed(String mgBlockId) {
            // Idle rather than failed, so this wrapper still counts as pending in the all-failed
            // check of onReceive.
            statusPreload = STATUS_IDLE;
            errorCode = ValretixAdsError.SHOW_ERROR.ordinal();
            errorMsg = "Video play failed.";
            if (mParentVideoListener != null) {
                mParentVideoListener.onPlayFailed(mgBlockId);
            }
            if (mPlatformStatusReceiver != null) {
                PlatformStatus status = new PlatformStatus(blockIdLock,
                        21, platformId, errorCode, errorMsg);
                mPlatformStatusReceiver.onReceive(status);
            }
        }

        /**
         * Status 40 makes the strategy unlock the showing platform and preload again; the
         * generation value is only forwarded to the parent listener.
         */
        @Override
        public void onUnlockPlatform(int generation) {
            LogUtil.d(TAG, "The ad platform is playing or play completed, " +
                    "unlock platform and start next preload.");
            if (mParentVideoListener != null) {
                mParentVideoListener.onUnlockPlatform(generation);
            }
            if (mPlatformStatusReceiver != null) {
                PlatformStatus status = new PlatformStatus(blockIdLock,
                        40, platformId);
                mPlatformStatusReceiver.onReceive(status);
            }
        }
    }

    /**
     * Routes wrapper statuses to the AdListener: 11 load success, 12 possible overall failure, 20
     * displayed, 21 play error, 22 and 23 dismissed with and without reward, 30 clicked, 40 unlock
     * and preload again.
     */
    @Override
    public void onReceive(PlatformStatus mgResult) {
        LogUtil.d(TAG, "New callback: EventId=" + mgResult.getStatus());
        switch (mgResult.getStatus()) {
            case 11:
                LogUtil.i("视频广告加载成功：" + mgResult.getPlatformId());
                handleLoadSuccessCallback(mgResult.getPlatformId());
                break;
            case 12:

                LogUtil.w("视频广告加载失败：" + mgResult.getPlatformId());
                // Counts wrappers that are neither failed nor timed out, and idle ones count too.
                // With three wrappers, two failed and one loading, count is 1, so no failure is
                // reported yet.
                int count = 0;
                for (PlatformWrapper mVideoPlatformWrapper : mPriorPlatformPool.values()) {
                    if (mVideoPlatformWrapper.statusPreload != PlatformWrapper.STATUS_LOAD_FAILED
                            && !mVideoPlatformWrapper.isTimeout()) {
                        count++;
                    }
                }
                for (PlatformWrapper mVideoPlatformWrapper : mGenericPlatformPool.values()) {
                    if (mVideoPlatformWrapper.statusPreload != PlatformWrapper.STATUS_LOAD_FAILED
                            && !mVideoPlatformWrapper.isTimeout()) {
                        count++;
                    }
                }
                // Only when every wrapper in both pools has failed or timed out is NO_AD reported,
                // and only while callbackLock is armed.
                if (count == 0) {
                    handleLoadFailureCallback(ErrorConstants.ERROR_CODE_NO_AD, ErrorConstants.ERROR_MSG_NO_AD);
                }
                break;
            case 20:
                LogUtil.e("视频广告开始播放：" + mgResult.getPlatformId());
                if (null != mUserAdListener) {
                    mUserAdListener.onAdDisplayed(mgResult.getBlockId());
                }
                break;
            case 21:
                LogUtil.e("视频广告播放失败：" + mgResult.getPlatformId());
                if (null != mUserAdListener) {
                    mUserAdListener.onAdError(mgResult.getBlockId(),
                            mgResult.getErrorCode(), mgResult.getErrorMsg());
                }
                break;
            case 30:
                LogUtil.e("点击视频成功：" + mgResult.getPlatformId());
                if (null != mUserAdListener) {
                    mUserAdListener.onAdClicked(mgResult.getBlockId());
                }
                break;
            case 22:
                LogUtil.e("视频广告正常关闭，发放奖励：" + mgResult.getPlatformId());
                if (null != mUserAdListener) {
                    mUserAdListener.onAdDismissed(mgResult.getBlockId(), true);
                }
                break;
            case 23:
                LogUtil.e("视频广告提前关闭，无奖励：" + mgResult.getPlatformId());
                if (null != mUserAdListener) {
                    mUserAdListener.onAdDismissed(mgResult.getBlockId(), false);
                }
                break;
            case 40:
                unlockShowingPlatform();
                preloadAllBlock();
                break;
            default:
                break;
        }
    }

    /**
     * Forwards wrapper events to the legacy listeners only; the AdListener gets the same events
     * through onReceive.
     */
    @Override
    public void onAdLoaded(String mgBlockId) {
        LogUtil.d(TAG, "onAdLoaded: ourBlockId=" + mgBlockId);
        if (null != mUserAdsListener) {
            mUserAdsListener.onAdsReady(mgBlockId);
        }

        if (null != mUserAdsLenovoListener) {
            mUserAdsLenovoListener.onAdsReady(mgBlockId);
        }
    }

    @Override
    public void onAdLoadFailed(String mgBlockId, ValretixAdsError error, String message) {
        LogUtil.d(TAG, "onAdLoadFailed: ourBlockId=" + mgBlockId
                + ", error=" + error + ", message=" + message);
        if (null != mUserAdsListener) {
            mUserAdsListener.onAdsFailure(mgBlockId, error, message);
        }

        if (null != mUserAdsLenovoListener) {
            mUserAdsLenovoListener.onAdsFailure(mgBlockId, error, message);
        }
    }

    @Override
    public void onLenovoVideoStart(String mgBlockId) {
        LogUtil.d(TAG, "onLenovoVideoStart: ourBlockId=" + mgBlockId);
        if (null != mUserAdsLenovoListener) {
            mUserAdsLenovoListener.onLenovoStart(mgBlockId);
        }
    }

    @Override
    public void onVideoStarted(String mgBlockId, String platformId) {
        LogUtil.d(TAG, "onVideoStarted: ourBlockId=" + mgBlockId + ", platform=" + platformId);
        if (null != mUserAdsListener) {
            mUserAdsListener.onAdsPresent(mgBlockId);
        }
        if (null != mUserAdsLenovoListener) {
            mUserAdsLenovoListener.onAdsPresent(mgBlockId);
        }

    }

    @Override
    public void onVideoFinished(String mgBlockId, boolean isRewarded) {
        LogUtil.d(TAG, "onVideoFinished: ourBlockId=" + mgBlockId + ", reward=" + isRewarded);
        if (null != mUserAdsListener) {
            if (isRewarded) {
                mUserAdsListener.onAdsDismissed(mgBlockId, ValretixAds.FinishState.COMPLETED);
            } else {
                mUserAdsListener.onAdsDismissed(mgBlockId, ValretixAds.FinishState.SKIPPED);
            }
        }
        if (null != mUserAdsLenovoListener) {
            if (isRewarded) {
                mUserAdsLenovoListener.onAdsDismissed(mgBlockId, ValretixAds.FinishState.COMPLETED);
            } else {
                mUserAdsLenovoListener.onAdsDismissed(mgBlockId, ValretixAds.FinishState.SKIPPED);
            }
        }
    }

    @Override
    public void onVideoClicked(String mgBlockId) {
        LogUtil.d(TAG, "onVideoClicked: ourBlockId=" + mgBlockId);
        if (null != mUserAdsListener) {
            mUserAdsListener.onAdsClick(mgBlockId);
        }
        if (null != mUserAdsLenovoListener) {
            mUserAdsLenovoListener.onAdsClick(mgBlockId);
        }
    }

    @Override
    public void onPlayFailed(String mgBlockId) {
        LogUtil.e(TAG, "onPlayFailed: ourBlockId=" + mgBlockId);
        if (null != mUserAdsListener) {
            mUserAdsListener.onAdsDismissed(mgBlockId, ValretixAds.FinishState.ERROR);
        }
        if (null != mUserAdsLenovoListener) {
            mUserAdsLenovoListener.onAdsDismissed(mgBlockId, ValretixAds.FinishState.ERROR);
        }
    }

    @Override
    public void onUnlockPlatform(int generation) {
        // Not in use
    }
}
