/*
 * Coordinates loading of feed ads for app ad blocks across several third-party platforms, using a
 * server config that maps each block to an ordered list of platform traffic entries. `init` starts
 * an asynchronous config fetch whose outcome arrives as messages on a main-looper handler and
 * lands in `mLoadConfigStatus`. `loadAd` first serves any ads cached for the block; otherwise it
 * schedules the block's platforms at once when config is ready, or hands off to a background task
 * that waits for the fetch to settle. Per block, the first platform success is passed to the
 * listener and later successes are cached for the next call. Failures are counted and their
 * reasons joined, so the listener hears a single error once every started platform has failed.
 */
package com.valretix.core.strategy;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.ads.api.FeedAdLoadListener;
import com.valretix.ads.api.FeedAdParams;
import com.valretix.ads.api.ValretixFeedAd;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.ErrorConstants;
import com.valretix.core.RequestCallback;
import com.valretix.core.app.WeakHandler;
import com.valretix.core.bean.AdRequest;
import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.core.config.ConfigManager;
import com.valretix.core.factory.FeedAdFactory;
import com.valretix.platform.core.Utils;
import com.valretix.platform.feed.BaseFeedAdAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Used as a process-wide singleton; all of its message handling runs on the main looper thread.
 */
public class FeedAdStrategy implements WeakHandler.HandlerCallback {
    private final static String TAG = "ValretixAds_FeedAdStrategy";

    /**
     * Milliseconds a config fetch may run before the timeout task marks it failed.
     */
    private static final long THRESHOLD_LOAD_CONFIG_TIMEOUT = 5000;
    private static final long THRESHOLD_LOAD_INTERVAL = 7000;

    /**
     * Timeout runnable for the fetch in flight; both fetch callbacks and the task itself remove it
     * and null it, so a new fetch never leaves an old timeout queued.
     */
    private Runnable mConfigTimeoutTask;
    private Handler mMainHandler;
    private Context mContext;

    /**
     * Guards the once-only platform log and report in `init`; `startTime` is reset at each fetch
     * and feeds the elapsed-time logs.
     */
    private boolean isInitInvoked = false;
    private long startTime;

    /**
     * 加载广告配置状态
     */
    private AtomicInteger mLoadConfigStatus = new AtomicInteger(0);
    /**
     * Error code and message from the most recent failed or timed-out fetch; waiting block tasks
     * copy them into the block's failure.
     */
    private int mLoadConfigErrCode = ErrorConstants.ERROR_CODE_UNKNOWN_ERROR;
    private String mLoadConfigErrMsg = ErrorConstants.ERROR_MSG_UNKNOWN_ERROR;

    /**
     * 服务器返回的广告配置
     */
    private AggregationConfigParser.RealConfig mAdsConfig;

    /**
     * 存储当前app的广告位信息
     */
    private Map<String, AggregationConfigParser.AppBlockInfo> mAppBlockInfoMap;

    /**
     * 存储三方参数设置的信息
     */
    private Map<String, AggregationConfigParser.ThirdPartyAppInfo> mThirdPartyAppInfoMap;

    /**
     * 存储广告类型配置的分流表
     */
    private Map<String, List<AggregationConfigParser.BlockConfig>> mAdTrafficConfigTable;

    /**
     * 存储广告位可用的平台列表
     */
    private Map<String, Set<String>> mBlockPlatformTable;

    /**
     * 存储可重用的广告平台
     */
    private Map<String, BaseFeedAdAdapter> mPlatformPool;

    /**
     * 配置加载事件
     */
    private static final int EVENT_CONFIG_LOAD = 0x100;
    private static final int EVENT_CONFIG_LOAD_SUCCESS = EVENT_CONFIG_LOAD + 1;
    private static final int EVENT_CONFIG_LOAD_FAILED = EVENT_CONFIG_LOAD + 2;
    private static final int EVENT_CONFIG_LOAD_TIMEOUT = EVENT_CONFIG_LOAD + 3;

    /**
     * 广告加载事件
     */
    private static final int EVENT_LOAD_ADS = 0x200;
    private static final int EVENT_LOAD_ADS_SUCCESS = EVENT_LOAD_ADS + 1;
    private static final int EVENT_LOAD_ADS_FAILED = EVENT_LOAD_ADS + 2;

    /**
     * These values are also compared against each adapter's `getStatusCode()` in
     * `requestPlatformPreload`.
     */
    private static final int STATUS_CODE_IDLE = 0x0;       //空闲状态，未开始加载
    private static final int STATUS_CODE_LOADING = 0x1;     //加载中
    private static final int STATUS_CODE_SUCCESS = 0x2;     //加载成功
    private static final int STATUS_CODE_FAILED = 0x3;      //加载失败

    /**
     * 获取广告最大数量
     */
    private static final int MAX_AD_COUNT = 10;

    /**
     * Bundle keys that carry block id, platform name and error details inside handler messages.
     */
    private static final String KEY_BLOCK_ID = "__Block_Id__";
    private static final String KEY_PLATFORM_NAME = "__Platform_Name__";
    private static final String KEY_ERROR_CODE = "__Error_Code__";
    private static final String KEY_ERROR_MSG = "__Error_Msg__";

    /**
     * 回调锁定(map)
     */
    private HashMap<String, Boolean> mBlockCallbackLockMap;

    /**
     * 加载失败锁(map)
     */
    private Map<String, AtomicInteger> mFailCallbackLockMap;

    /**
     * 加载失败原因 (map)
     */
    private Map<String, StringBuilder> mFailCallbackReasonMap;

    /**
     * 当前app所有广告位对应的预加载参数列表
     */
    private Map<String, FeedAdParams> mAllBlockFeedAdParams;

    /**
     * 分广告位的加载回调
     */
    private Map<String, FeedAdLoadListener> mAdLoadListenerList;

    /**
     * 所有广告位待回调广告列表
     */
    private Map<String, PlatformFeedAdList> mAllBlockCachedFeedAds;

    private long mLastPreloadTime = 0L;


    @Override
    public void handleMessage(Message msg) {
        // Every case runs on the main thread, which serialises the config status writes and the
        // listener callbacks.
        switch (msg.what) {
            // Posted by a waiting task after a failed fetch, to start a new one.
            case EVENT_CONFIG_LOAD:
                loadNetworkConfig();
                break;

            // Setting SUCCESS releases any `WaitingConfigTask` spinning on the LOADING state.
            case EVENT_CONFIG_LOAD_SUCCESS:
                LogUtil.d(TAG, "拉取网络配置成功，总耗时:" + (System.currentTimeMillis() - startTime) + "ms");
                mLoadConfigStatus.set(STATUS_CODE_SUCCESS);
                break;

            // Failed and timed-out fetches both end in FAILED, so waiting tasks fail their blocks
            // with the stored code and message.
            case EVENT_CONFIG_LOAD_FAILED:
                LogUtil.e(TAG, "拉取网络配置失败，总耗时:" + (System.currentTimeMillis() - startTime) + "ms\n");
                mLoadConfigErrCode = msg.getData().getInt(KEY_ERROR_CODE);
                mLoadConfigErrMsg = msg.getData().getString(KEY_ERROR_MSG);
                LogUtil.e(TAG, "错误码: " + mLoadConfigErrCode + ", 错误信息: " + mLoadConfigErrMsg);
                mLoadConfigStatus.set(STATUS_CODE_FAILED);
                break;

            case EVENT_CONFIG_LOAD_TIMEOUT:
                LogUtil.e(TAG, "拉取网络配置超时，总耗时:" + (System.currentTimeMillis() - startTime) + "ms\n");
                mLoadConfigErrCode = ErrorConstants.ERROR_CODE_LOAD_CONFIG_TIMEOUT;
                mLoadConfigErrMsg = ErrorConstants.ERROR_MSG_LOAD_CONFIG_TIMEOUT;
                mLoadConfigStatus.set(STATUS_CODE_FAILED);
                break;

            // Reached when a block waited for config and the fetch succeeded.
            case EVENT_LOAD_ADS:
                Bundle bundle = msg.getData();
                scheduleBlockPreload(bundle.getString(KEY_BLOCK_ID));
                break;

            // The block flag is true while the block awaits its first answer; the first success
            // flips it to false and calls the listener, and any later success for that round is
            // cached instead.
            case EVENT_LOAD_ADS_SUCCESS:
                synchronized (callbackLock) {
                    Bundle succBundle = msg.getData();
                    String blockId = succBundle.getString(KEY_BLOCK_ID);
                    String source = succBundle.getString(KEY_PLATFORM_NAME);
                    List<ValretixFeedAd> feedAds = (List<ValretixFeedAd>) msg.obj;
                    LogUtil.e(TAG, "Platform " + source + " load success : " + (feedAds == null ? 0 : feedAds.size()));
                    Boolean callbackState = mBlockCallbackLockMap.get(blockId);
                    // A missing flag (null) is treated like true, so ads also reach the listener
                    // for a block that never went through `scheduleBlockPreload`.
                    if (callbackState != null && !callbackState) {
                        LogUtil.w(TAG, "加载结果已经回调了,返回。");

                        //回调过了，把广告存起来，等下次加载直接返回
                        PlatformFeedAdList platformFeedAdList = mAllBlockCachedFeedAds.get(blockId);
                        if (platformFeedAdList == null) {
                            platformFeedAdList = new PlatformFeedAdList(blockId);
                        }
                        // Keyed by platform name, so a second batch from the same platform
                        // replaces the first one still waiting in the cache.
                        platformFeedAdList.add(source, new PlatformFeedAdWrapper(source, feedAds));
                        mAllBlockCachedFeedAds.put(blockId, platformFeedAdList);
                        break;
                    }

                    //标记为已回调
                    mBlockCallbackLockMap.put(blockId, false);

                    FeedAdLoadListener listener = mAdLoadListenerList.get(blockId);
                    if (listener != null) {
                        listener.onAdLoaded(feedAds);
                    }
                }
                break;

            // The counter holds how many started platforms have not yet answered; while it is
            // nonzero, this failure only adds its reason and the listener stays silent.
            case EVENT_LOAD_ADS_FAILED:
                synchronized (callbackLock) {
                    String blockId = msg.getData().getString(KEY_BLOCK_ID);
                    int errCode = msg.getData().getInt(KEY_ERROR_CODE);
                    String errMsg = msg.getData().getString(KEY_ERROR_MSG);
                    String source = msg.getData().getString(KEY_PLATFORM_NAME);
                    LogUtil.e(TAG, "Platform " + source + " preload fail : code=" + errCode + ", msg=" + errMsg);
                    AtomicInteger lockCount = mFailCallbackLockMap.get(blockId);
                    // A null counter falls through to the callback, so the listener is answered
                    // even when no preload round has set one up.
                    if (lockCount != null && lockCount.get() != 0) {
                        appendFailReason(blockId, errMsg, source);
                        break;
                    }
                    // With a count of zero the reason is appended first, so the listener gets
                    // every reason gathered for the round.
                    String lastReason = appendFailReason(blockId, errMsg, source);
                    FeedAdLoadListener listener = mAdLoadListenerList.get(blockId);
                    if (listener != null) {
                        listener.onAdError(errCode, lastReason);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Appends `{"source":errMsg}` to the block's running reason and returns all of it. For
     * example, platform A failing with `x` and then B with `y` yields `{"A":x}{"B":y}`; a null
     * source appends as the text `null`.
     */
    private String appendFailReason(String blockId, String errMsg, String source) {
        StringBuilder sbReason = mFailCallbackReasonMap.get(blockId);
        if (sbReason == null) {
            sbReason = new StringBuilder();
        }
        sbReason.append("{\"").append(source).append("\":").append(errMsg).append("}");
        mFailCallbackReasonMap.put(blockId, sbReason);
        return sbReason.toString();
    }

    private static FeedAdStrategy INSTANCE;

    /**
     * Creates the single instance lazily on the first call, under a class lock.
     */
    public static FeedAdStrategy getInstance() {
        if (INSTANCE == null) {
            synchronized (FeedAdStrategy.class) {
                if (INSTANCE == null) {
                    INSTANCE = new FeedAdStrategy();
                }
            }
        }
        return INSTANCE;
    }

    private FeedAdStrategy() {
        // The handler is bound to the main looper and calls back into `handleMessage` on this
        // object.
        mMainHandler = new WeakHandler(Looper.getMainLooper(), this);
        mAppBlockInfoMap = new LinkedHashMap<>();
        mThirdPartyAppInfoMap = new HashMap<String, AggregationConfigParser.ThirdPartyAppInfo>();
        mAdTrafficConfigTable = new HashMap<>();
        mPlatformPool = new HashMap<>();
        mBlockPlatformTable = new HashMap<>();
        mBlockCallbackLockMap = new HashMap<>();
        // Maps touched from adapter callback threads and waiting tasks are concurrent maps; the
        // others are filled while handling config.
        mAllBlockCachedFeedAds = new ConcurrentHashMap<>();
        mAllBlockFeedAdParams = new ConcurrentHashMap<>();
        mAdLoadListenerList = new ConcurrentHashMap<>();
        mFailCallbackLockMap = new ConcurrentHashMap<>();
        mFailCallbackReasonMap = new ConcurrentHashMap<>();
    }

    /**
     * Shared monitor that makes the fail counter, the reason builders and the first-success flag
     * change together across adapter threads and the main thread.
     */
    private Object callbackLock = new Object();

    /**
     * Each call stores the context, which later network checks and requests use. The platform log
     * and the event report run only on the first call. A new fetch starts whenever config is not
     * yet loaded successfully, including while one is already in flight.
     */
    public void init(Context context) {
        mContext = context;
        if (!isInitInvoked) {
            LogUtil.d(TAG, "Feed ads platform list : " + FeedAdFactory.getInstance().getPlatformList());
            reportConfigEvent("15");
            isInitInvoked = true;
        }
        if (!isConfigAvailable()) {
            loadNetworkConfig();
        }
    }

    /**
     * Needs both a SUCCESS status and a parsed config object.
     */
    private boolean isConfigAvailable() {
        return mLoadConfigStatus.get() == STATUS_CODE_SUCCESS && mAdsConfig != null;
    }

    private void reportConfigEvent(String event) {
        ReportHelper.Builder builder = new ReportHelper.Builder();
        builder.setEventType(event);
        ReportHelper.getInstance().reportFeedAd(builder);
    }

    /**
     * Sets LOADING before the request, so waiting tasks block until a callback or the timeout
     * changes it, and arms the timeout before the request is issued.
     */
    private void loadNetworkConfig() {
        mLoadConfigStatus.set(STATUS_CODE_LOADING);
        reportConfigEvent("01");
        startTime = System.currentTimeMillis();
        startTimeoutMonitor();
        ConfigManager.get().loadConfig(AdData.AD_TYPE_FEED_AD, new RequestCallback() {
            @Override
            public void onComplete(Object... objects) {
                // Each callback cancels the pending timeout. A result that arrives after a timeout
                // still posts its own message, which replaces the FAILED status.
                mMainHandler.removeCallbacks(mConfigTimeoutTask);
                mConfigTimeoutTask = null;
                mAdsConfig = (AggregationConfigParser.RealConfig) objects[0];
                int statusCode = handleNetworkConfig();
                // 1000 is the only value `handleNetworkConfig` returns on success; any other value
                // is sent on as the failure code with a fixed message.
                if (statusCode == 1000) {
                    reportConfigEvent("02");
                    mMainHandler.sendEmptyMessage(EVENT_CONFIG_LOAD_SUCCESS);
                } else {
                    Message msg = mMainHandler.obtainMessage(EVENT_CONFIG_LOAD_FAILED);
                    Bundle bundle = msg.getData();
                    bundle.putInt(KEY_ERROR_CODE, statusCode);
                    bundle.putString(KEY_ERROR_MSG, "Invalid config.");
                    mMainHandler.sendMessage(msg);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                mMainHandler.removeCallbacks(mConfigTimeoutTask);
                mConfigTimeoutTask = null;
                Message msg = mMainHandler.obtainMessage(EVENT_CONFIG_LOAD_FAILED);
                Bundle bundle = msg.getData();
                bundle.putInt(KEY_ERROR_CODE, errorCode);
                bundle.putString(KEY_ERROR_MSG, errorMsg);
                mMainHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Removes a still-queued earlier timeout before posting a new one, so only the latest fetch
     * can time out.
     */
    private synchronized void startTimeoutMonitor() {
        if (mConfigTimeoutTask != null) {
            mMainHandler.removeCallbacks(mConfigTimeoutTask);
        }
        mConfigTimeoutTask = new Runnable() {
            @Override
            public void run() {
                Log.e("tag_valretix", "获取网络配置超时: 总持续时间" + (System.currentTimeMillis() - startTime) + "ms");
                mMainHandler.obtainMessage(EVENT_CONFIG_LOAD_TIMEOUT).sendToTarget();
                mMainHandler.removeCallbacks(mConfigTimeoutTask);
                mConfigTimeoutTask = null;
            }
        };
        // When the task fires after 5000 ms it posts TIMEOUT, and the handler turns that into
        // FAILED.
        mMainHandler.postDelayed(mConfigTimeoutTask, THRESHOLD_LOAD_CONFIG_TIMEOUT);
    }

    /**
     * 处理网络拉取的配置
     */
    private int handleNetworkConfig() {
        // A package name that differs from the server's is only logged; the config is still
        // applied.
        String packageName = mContext.getPackageName();
        if (!packageName.equals(mAdsConfig.serverInfo.packageName)) {
            LogUtil.w(TAG, "The package name is mismatch. The current app " + packageName
                    + " and the server " + mAdsConfig.serverInfo.packageName);
        }

        //当前app的广告位信息
        mAppBlockInfoMap.clear();
        // Blocks without an id are dropped. The LinkedHashMap keeps the server's block order, and
        // a duplicate id keeps the later entry.
        for (AggregationConfigParser.AppBlockInfo blockInfo : mAdsConfig.appBlockIdList) {
            if (!TextUtils.isEmpty(blockInfo.ourBlockId)) {
                mAppBlockInfoMap.put(blockInfo.ourBlockId, blockInfo);
            }
        }
        // Each stage of validation returns its own code as soon as its table comes out empty;
        // later stages never run.
        if (mAppBlockInfoMap.size() == 0) {
            LogUtil.e(TAG, "The valid ads block list is empty.");
            return 500102;
        }

        //第三方广告位信息
        mThirdPartyAppInfoMap.clear();
        // A platform counts only when it has both a name and an app key; a repeated name keeps the
        // last entry.
        for (AggregationConfigParser.ThirdPartyAppInfo thirdAppInfo : mAdsConfig.thirdPartyAppInfo) {
            if (!TextUtils.isEmpty(thirdAppInfo.thirdPartyName) && !TextUtils.isEmpty(thirdAppInfo.thirdPartyAppkey)) {
                mThirdPartyAppInfoMap.put(thirdAppInfo.thirdPartyName, thirdAppInfo);
            } else {
                LogUtil.e(TAG, "Invalid third-party config. PlatformName=" + thirdAppInfo.thirdPartyName
                        + ", AppKey=" + thirdAppInfo.thirdPartyAppkey);
            }
        }
        if (mThirdPartyAppInfoMap.size() == 0) {
            LogUtil.e(TAG, "The valid third-party ads config list is empty.");
            return 500103;
        }

        // Rebuilds the traffic table from scratch, one ordered list per block id found in
        // `thirdBlockList`.
        Iterator<Map.Entry<String, AggregationConfigParser.AppBlockInfo>> iterator = mAppBlockInfoMap.entrySet().iterator();

        mAdTrafficConfigTable.clear();
        while (iterator.hasNext()) {
            Map.Entry<String, AggregationConfigParser.AppBlockInfo> blockInfoEntry = iterator.next();
            final String ourBlockId = blockInfoEntry.getKey();

            AggregationConfigParser.AppBlockConfig appBlockConfig = null;
            // Null entries are skipped. If several entries share a block id, a later non-empty
            // list replaces the earlier one in the table.
            for (AggregationConfigParser.AppBlockConfig curAppBlockConfig : mAdsConfig.thirdBlockList) {
                if (curAppBlockConfig == null) {
                    continue;
                }
                if (ourBlockId.equals(curAppBlockConfig.blockId)) {
                    List<AggregationConfigParser.BlockConfig> blockConfigList = new ArrayList<>();

                    // Priority configs are added before general ones, and `requestPlatformPreload`
                    // walks the list in that order.
                    if (curAppBlockConfig.prioritConfig != null && curAppBlockConfig.prioritConfig.size() > 0) {
                        AggregationConfigParser.ThirdPartyAppInfo thirdAppInfo = null;
                        for (AggregationConfigParser.BlockConfig blockConfig : curAppBlockConfig.prioritConfig) {
                            if (TextUtils.isEmpty(blockConfig.thirdPartyName)
                                    || !mThirdPartyAppInfoMap.containsKey(blockConfig.thirdPartyName)) {
                                continue;
                            }
                            thirdAppInfo = mThirdPartyAppInfoMap.get(blockConfig.thirdPartyName);
                            if (thirdAppInfo != null) {
                                // Copies the platform's app key and secret into the shared config
                                // object, which the adapter factory and the platform id then read.
                                blockConfig.appKey = thirdAppInfo.thirdPartyAppkey;
                                blockConfig.appSecret = thirdAppInfo.thirdPartyAppsecret;
                                blockConfigList.add(blockConfig);
                            }
                        }
                    }

                    if (curAppBlockConfig.generalConfigs != null && curAppBlockConfig.generalConfigs.size() > 0) {
                        AggregationConfigParser.ThirdPartyAppInfo thirdAppInfo = null;
                        for (AggregationConfigParser.BlockConfig blockConfig : curAppBlockConfig.generalConfigs) {
                            if (TextUtils.isEmpty(blockConfig.thirdPartyName)
                                    || !mThirdPartyAppInfoMap.containsKey(blockConfig.thirdPartyName)) {
                                continue;
                            }
                            thirdAppInfo = mThirdPartyAppInfoMap.get(blockConfig.thirdPartyName);
                            if (thirdAppInfo != null) {
                                blockConfig.appKey = thirdAppInfo.thirdPartyAppkey;
                                blockConfig.appSecret = thirdAppInfo.thirdPartyAppsecret;
                                blockConfigList.add(blockConfig);
                            }
                        }
                    }

                    if (blockConfigList.size() == 0) {
                        LogUtil.e(TAG, "No traffic is configured at block " + ourBlockId + ".\n");
                        appBlockConfig = curAppBlockConfig;
                    }

                    // Blocks whose entries all named unknown platforms get no table entry, so a
                    // later load of them fails with 500104.
                    if (!blockConfigList.isEmpty()) {
                        mAdTrafficConfigTable.put(ourBlockId, blockConfigList);
                    }
                }
            }

            if (appBlockConfig == null) {
                blockInfoEntry.setValue(null);
            }
        }

        // The fetch counts as valid only if at least one block ended up with traffic.
        if (mAdTrafficConfigTable.size() == 0) {
            LogUtil.e(TAG, "The ads traffic config table is empty.");
            return 500104;
        } else {
            return 1000;
        }
    }

    /**
     * Checks the raw block list of the config rather than the filtered map; it returns false for
     * an empty id or while no config is held.
     */
    private boolean isBlockExist(String ourBlockId) {
        if (TextUtils.isEmpty(ourBlockId)) {
            return false;
        }

        if (mAdsConfig != null) {
            for (AggregationConfigParser.AppBlockInfo blockInfo : mAdsConfig.appBlockIdList) {
                if (ourBlockId.equals(blockInfo.ourBlockId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Preload ads
     */
    public void loadAd(FeedAdParams params, FeedAdLoadListener listener) {
        mLastPreloadTime = System.currentTimeMillis();
        String blockId = params.getBlockId();
        // Params and listener are stored per block, so a second call for the same block replaces
        // the listener of a call still in progress.
        mAllBlockFeedAdParams.put(blockId, params);
        mAdLoadListenerList.put(blockId, listener);
        // Cached ads are answered without any network work. `get()` removes the batch it returns,
        // so each cached batch is delivered once.
        PlatformFeedAdList platformFeedAdList = mAllBlockCachedFeedAds.get(blockId);
        if (platformFeedAdList != null && platformFeedAdList.hasCache()) {
            PlatformFeedAdWrapper platformFeedAdWrapper = platformFeedAdList.get();
            if (platformFeedAdWrapper != null && !platformFeedAdWrapper.isEmpty()) {
                // Resets the flag to awaiting so the posted success reaches the listener instead
                // of going back into the cache.
                mBlockCallbackLockMap.put(blockId, true);
                postLoadSuccess(blockId, platformFeedAdWrapper.platformName, platformFeedAdWrapper.feedAds);
                return;
            }
        }
        // With config ready, scheduling runs on the calling thread; otherwise a new thread waits
        // for the fetch.
        if (isConfigAvailable()) {
            scheduleBlockPreload(blockId);
        } else {
            waitingForConfigLoading(blockId);
        }
    }

    /**
     * Starts one thread per call that waits on the config status.
     */
    private void waitingForConfigLoading(final String blockId) {
        new Thread(new WaitingConfigTask(blockId)).start();
    }

    /**
     * Runs off the main thread and turns the final config status into a message for one block.
     */
    private class WaitingConfigTask implements Runnable {
        private String blockId;

        public WaitingConfigTask(String blockId) {
            this.blockId = blockId;
        }

        @Override
        public void run() {
            // The loop polls the status until it leaves LOADING; if the status is still IDLE
            // afterwards, no message is sent.
            try {
                //等待配置加载结束
                while ((mLoadConfigStatus.get() == STATUS_CODE_LOADING)) {
                }
                // On failure the block gets the stored fetch error at once, and the failure posts
                // with no platform name.
                if (mLoadConfigStatus.get() == STATUS_CODE_FAILED) {
                    Message errMsg = mMainHandler.obtainMessage(EVENT_LOAD_ADS_FAILED);
                    Bundle bundle = errMsg.getData();
                    bundle.putString(KEY_BLOCK_ID, blockId);
                    bundle.putInt(KEY_ERROR_CODE, mLoadConfigErrCode);
                    bundle.putString(KEY_ERROR_MSG, mLoadConfigErrMsg);
                    errMsg.sendToTarget();

                    // For any stored code other than 5005 and 5006, a new config fetch is also
                    // requested.
                    if ((mLoadConfigErrCode != 5005)
                            && (mLoadConfigErrCode != 5006)) {
                        mMainHandler.obtainMessage(EVENT_CONFIG_LOAD).sendToTarget();
                    }
                } else if (mLoadConfigStatus.get() == STATUS_CODE_SUCCESS) {
                    // On success, scheduling is routed through the handler so it runs on the main
                    // thread.
                    Message message = mMainHandler.obtainMessage(EVENT_LOAD_ADS);
                    message.getData().putString(KEY_BLOCK_ID, blockId);
                    message.sendToTarget();
                }
            } catch (Throwable t) {
                // Any throwable here becomes an unknown-error failure for the block, so the caller
                // is still answered.
                Message errMsg = mMainHandler.obtainMessage(EVENT_LOAD_ADS_FAILED);
                Bundle bundle = errMsg.getData();
                bundle.putString(KEY_BLOCK_ID, blockId);
                bundle.putInt(KEY_ERROR_CODE, ErrorConstants.ERROR_CODE_UNKNOWN_ERROR);
                bundle.putString(KEY_ERROR_MSG, ErrorConstants.ERROR_MSG_UNKNOWN_ERROR);
                errMsg.sendToTarget();
            }
        }
    }

    /**
     * Clears the block's reason text and zeroes its fail counter, creating the counter if absent.
     * It must run before `requestPlatformPreload`, which increments that counter without a null
     * check.
     */
    private void resetCallbackLock(String blockId) {
        synchronized (callbackLock) {
            StringBuilder lastReason = mFailCallbackReasonMap.get(blockId);
            if (lastReason != null) {
                lastReason.setLength(0);
                mFailCallbackReasonMap.put(blockId, lastReason);
            }
            AtomicInteger callbackLock = mFailCallbackLockMap.get(blockId);
            if(callbackLock!=null){
                callbackLock.set(0);
            }else {
                callbackLock = new AtomicInteger();
            }
            mFailCallbackLockMap.put(blockId, callbackLock);
        }
    }

    /**
     * Each check in turn ends the round with a posted failure; with the counter just reset to
     * zero, the handler reports it to the listener at once.
     */
    private void scheduleBlockPreload(String ourBlockId) {
        LogUtil.d(TAG, "准备加载广告: " + ourBlockId);
        resetCallbackLock(ourBlockId);
        if (isBlockExist(ourBlockId)) {
            // Offline devices fail with a network-disconnect error before any platform is touched.
            if (!NetworkUtil.isConnected(mContext)) {
                Message errMsg = mMainHandler.obtainMessage(EVENT_LOAD_ADS_FAILED);
                Bundle bundle = errMsg.getData();
                bundle.putString(KEY_BLOCK_ID, ourBlockId);
                bundle.putInt(KEY_ERROR_CODE, ErrorConstants.ERROR_CODE_NETWORK_DISCONNECT);
                bundle.putString(KEY_ERROR_MSG, ErrorConstants.ERROR_MSG_NETWORK_DISCONNECT);
                errMsg.sendToTarget();
                return;
            }
            // A `supportNetworkType` of 0 makes loading require Wi-Fi; any other value allows
            // every connected network type.
            if (mAdsConfig.globalConfig.supportNetworkType == 0
                    && NetworkUtil.getNetworkType(mContext) != NetworkUtil.NetworkType.NETWORK_WIFI) {
                Message errMsg = mMainHandler.obtainMessage(EVENT_LOAD_ADS_FAILED);
                Bundle bundle = errMsg.getData();
                bundle.putString(KEY_BLOCK_ID, ourBlockId);
                bundle.putInt(KEY_ERROR_CODE, ErrorConstants.ERROR_CODE_NETWORK_TYPE_MISMATCH);
                bundle.putString(KEY_ERROR_MSG, ErrorConstants.ERROR_MSG_NETWORK_TYPE_MISMATCH);
                errMsg.sendToTarget();
                return;
            }
            List<AggregationConfigParser.BlockConfig> blockConfigs = mAdTrafficConfigTable.get(ourBlockId);
            if (blockConfigs != null && blockConfigs.size() > 0) {
                // Marks the block as awaiting its first callback. If no traffic is configured the
                // flag is not set and a failure is posted instead.
                mBlockCallbackLockMap.put(ourBlockId, true);
                requestPlatformPreload(ourBlockId, blockConfigs);
            } else {
                Message errMsg = mMainHandler.obtainMessage(EVENT_LOAD_ADS_FAILED);
                Bundle bundle = errMsg.getData();
                bundle.putString(KEY_BLOCK_ID, ourBlockId);
                bundle.putInt(KEY_ERROR_CODE, 500104);
                bundle.putString(KEY_ERROR_MSG, "No traffic is configured at block " + ourBlockId + ".");
                errMsg.sendToTarget();
            }
        } else {
            LogUtil.d(TAG, "没有找到该广告位信息：" + ourBlockId);
            Message errMsg = mMainHandler.obtainMessage(EVENT_LOAD_ADS_FAILED);
            Bundle bundle = errMsg.getData();
            bundle.putString(KEY_BLOCK_ID, ourBlockId);
            bundle.putInt(KEY_ERROR_CODE, ErrorConstants.ERROR_CODE_BLOCK_ID_MISMATCH);
            bundle.putString(KEY_ERROR_MSG, ErrorConstants.ERROR_MSG_BLOCK_ID_MISMATCH);
            errMsg.sendToTarget();
        }
    }

    /**
     * Walks the block's traffic in order and reuses pooled adapters. For each adapter started, it
     * raises the fail counter before calling `preload`, so a fast failure already sees the full
     * count.
     */
    private void requestPlatformPreload(final String blockId, List<AggregationConfigParser.BlockConfig> blockConfigs) {
        for (final AggregationConfigParser.BlockConfig trafficConfig : blockConfigs) {
            // The pool is looked up by an id built from platform name, app key and third-party
            // block id, but entries are stored under the adapter's own `getId()`.
            String platformId = Utils.generateUniquePlatformId(trafficConfig.thirdPartyName, trafficConfig.appKey, trafficConfig.thirdPartyBlockId);
            BaseFeedAdAdapter platform = mPlatformPool.get(platformId);
            if (platform == null) {
                platform = FeedAdFactory.getInstance().obtainAdPlugin(trafficConfig);
                if (platform != null) {
                    // Also records which adapter ids serve this block in the block-platform table.
                    mPlatformPool.put(platform.getId(), platform);
                    Set<String> platformIds = mBlockPlatformTable.get(blockId);
                    if (platformIds == null) {
                        platformIds = new HashSet<>();
                        mBlockPlatformTable.put(blockId, platformIds);
                    }
                    platformIds.add(platform.getId());
                }
            }
            if (platform != null) {
                int statusCode = platform.getStatusCode();
                // An adapter that has loaded, or is loading and not timed out, stops the walk for
                // this block, so later traffic entries are not started this round.
                if (statusCode == STATUS_CODE_SUCCESS || (statusCode == STATUS_CODE_LOADING && !platform.isTimeout())) {
                    LogUtil.d(TAG, "Platform " + trafficConfig.thirdPartyName + " is loading or loaded ready.");
                    break;
                } else {
                    // Increments under the shared monitor so the count cannot mix with decrements
                    // from adapters already running.
                    synchronized (callbackLock) {
                        AtomicInteger callbackLock = mFailCallbackLockMap.get(blockId);
                        callbackLock.incrementAndGet();
                        mFailCallbackLockMap.put(blockId, callbackLock);
                    }
                    // The request carries the params that the latest `loadAd` stored for this
                    // block.
                    AdRequest request = new AdRequest();
                    request.setAdRequestParams(mAllBlockFeedAdParams.get(blockId));
                    request.setAdType(AdData.AD_TYPE_FEED_AD);
                    request.setOurBlockId(blockId);
                    platform.preload(mContext, request, new FeedAdLoadListener() {
                        @Override
                        public void onAdError(int errorCode, String errorMsg) {
                            synchronized (callbackLock) {
                                AtomicInteger callbackLock = mFailCallbackLockMap.get(blockId);
                                // Only the last failing platform, the one that leaves the count at
                                // zero, posts its failure; the others keep their reason here, so
                                // the handler answers once with every reason.
                                if (callbackLock.decrementAndGet() != 0) {
                                    appendFailReason(blockId, errorMsg, trafficConfig.thirdPartyName);
                                    return;
                                }
                                mFailCallbackLockMap.put(blockId, callbackLock);
                            }
                            // The platform that brings the count to zero posts its failure, and
                            // the handler adds its reason to those gathered before answering.
                            onPlatformLoadFailure(blockId, trafficConfig.thirdPartyName, errorCode, errorMsg);
                        }

                        @Override
                        public void onAdLoaded(List<ValretixFeedAd> adList) {
                            // Each platform success is posted; the handler decides whether it
                            // answers the listener or goes into the cache.
                            postLoadSuccess(blockId, trafficConfig.thirdPartyName, adList);
                        }
                    });
                }
            } else {
                // When the factory returns no adapter, the failure posts without touching the
                // counter, so if other platforms are pending the handler only records the reason.
                onPlatformLoadFailure(blockId, trafficConfig.thirdPartyName, ErrorConstants.ERROR_CODE_PLATFORM_INCLUDE_ERROR,
                        ErrorConstants.ERROR_MSG_PLATFORM_INCLUDE_ERROR + trafficConfig.thirdPartyName);
            }
        }
    }

    /**
     * Delivers the ad list through `msg.obj` and the block and platform names through the bundle,
     * so listener calls happen on the main thread.
     */
    private void postLoadSuccess(String ourBlockId, String source, List<ValretixFeedAd> adList) {
        Message msg = mMainHandler.obtainMessage(EVENT_LOAD_ADS_SUCCESS);
        msg.getData().putString(KEY_BLOCK_ID, ourBlockId);
        msg.getData().putString(KEY_PLATFORM_NAME, source);
        msg.obj = adList;
        msg.sendToTarget();
    }

    /**
     * Carries a single platform's failure to the handler, which decides from the block counter
     * whether to answer.
     */
    private void onPlatformLoadFailure(String ourBlockId, String source, int errCode, String errMsg) {
        Message msg = mMainHandler.obtainMessage(EVENT_LOAD_ADS_FAILED);
        msg.getData().putInt(KEY_ERROR_CODE, errCode);
        msg.getData().putString(KEY_ERROR_MSG, errMsg);
        msg.getData().putString(KEY_BLOCK_ID, ourBlockId);
        msg.getData().putString(KEY_PLATFORM_NAME, source);
        msg.sendToTarget();
    }

    public void release() {

    }

    /**
     * Per-block cache of ad batches that arrived after the block was already answered, holding one
     * batch per platform.
     */
    private static class PlatformFeedAdList {
        private Map<String, PlatformFeedAdWrapper> platformFeedAds;
        private String blockId;

        public PlatformFeedAdList(String blockId) {
            this.blockId = blockId;
            // A TreeMap, so `get()` hands out batches in ascending platform-name order rather than
            // arrival order.
            platformFeedAds = new TreeMap<>();
        }

        /**
         * Empty names and empty or null batches are ignored and never count toward `hasCache()`.
         */
        public synchronized void add(String platformName, PlatformFeedAdWrapper feedAdWrapper) {
            if (!TextUtils.isEmpty(platformName)) {
                if (feedAdWrapper != null && !feedAdWrapper.isEmpty())
                    platformFeedAds.put(platformName, feedAdWrapper);
            }
        }

        public synchronized boolean hasCache() {
            return platformFeedAds.size() > 0;
        }

        /**
         * Removes and returns the first non-empty batch. Removing inside the loop is followed at
         * once by a return, so iteration never continues after the change.
         */
        public synchronized PlatformFeedAdWrapper get() {
            Set<Map.Entry<String, PlatformFeedAdWrapper>> entries = platformFeedAds.entrySet();
            for (Map.Entry<String, PlatformFeedAdWrapper> entry : entries) {
                String key = entry.getKey();
                PlatformFeedAdWrapper value = entry.getValue();
                if (value != null && !value.isEmpty()) {
                    platformFeedAds.remove(key);
                    return value;
                }
            }
            // The shared sentinel is empty, so `loadAd` treats it as a cache miss and loads
            // normally.
            return PlatformFeedAdWrapper.EMPTY;
        }


    }

    private static class PlatformFeedAdWrapper {
        /**
         * Shared sentinel with a null list and the name "EMPTY"; its `isEmpty()` is always true.
         */
        public static PlatformFeedAdWrapper EMPTY = new PlatformFeedAdWrapper("EMPTY", null);
        private String platformName;
        private List<ValretixFeedAd> feedAds;

        public PlatformFeedAdWrapper(String source, List<ValretixFeedAd> feedAds) {
            this.platformName = source;
            this.feedAds = feedAds;
        }

        /**
         * Null and zero-length lists both count as empty.
         */
        public boolean isEmpty() {
            return feedAds == null || feedAds.size() == 0;
        }
    }
}
