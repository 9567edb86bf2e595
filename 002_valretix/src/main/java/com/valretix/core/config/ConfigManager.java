/*
 * Supplies per-ad-type aggregation configs to callers through a RequestCallback, trying an
 * in-memory SparseArray first, then the CacheManager disk cache, then an HTTP fetch through
 * HttpHelper.loadConfigNew. A memory or disk copy is used only when its required fields are
 * present. Disk copies, and splash memory copies, must also pass checkLifecycle. Each successful
 * fetch goes through saveNetworkConfig, which stamps lastModifiedTime and stores the entry on disk
 * and, unless a splash local copy was already used, in memory; a nonzero server ret clears the
 * entry instead. Return codes 3002 and 3003 are kept in mAdTypeConfigStatusSet, and later loads
 * that read a stored code fail at once until release removes it. Splash loading still fetches from
 * the network after a valid local copy was delivered, so the cache is refreshed without a second
 * callback.
 */
package com.valretix.core.config;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.valretix.ads.checker.CheckPlugin;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.ErrorConstants;
import com.valretix.core.RequestCallback;
import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.core.cache.CacheManager;
import com.valretix.core.factory.BannerFactory;
import com.valretix.core.factory.ExpressNativeAdFactory;
import com.valretix.core.factory.FeedAdFactory;
import com.valretix.core.factory.FixedNativeAdFactory;
import com.valretix.core.factory.InterstitialFactory;
import com.valretix.core.factory.NativeFactory;
import com.valretix.core.factory.SplashFactory;
import com.valretix.core.factory.VideoFactory;

/**
 * This module is the core of the aggregation. It fetches configuration files from the server.
 */
public final class ConfigManager {

    public static final String TAG = "ValretixAds_ConfigManager";

    /**
     * Cache key for aggregation AD configuration in the splash AD
     */
    public static final String KEY_CACHE_SPLASH_AD_CONFIG = "__aggregation_splash_ad_config__";
    /**
     * Cache key for aggregation AD configuration in the insert AD
     */
    public static final String KEY_CACHE_INSERT_AD_CONFIG = "__aggregation_insert_ad_config__";
    /**
     * Cache key for aggregation AD configuration in the native AD
     */
    public static final String KEY_CACHE_NATIVE_AD_CONFIG = "__aggregation_native_ad_config__";
    /**
     * Cache key for aggregation AD configuration in the video AD
     */
    public static final String KEY_CACHE_VIDEO_AD_CONFIG = "__aggregation_video_ad_config__";
    /**
     * Cache key for aggregation AD configuration in the banner AD
     */
    public static final String KEY_CACHE_BANNER_AD_CONFIG = "__aggregation_banner_ad_config__";

    /**
     * Cache key for aggregation AD configuration in the feed AD
     */
    public static final String KEY_CACHE_FEED_AD_CONFIG = "__aggregation_feed_ad_config__";
    /**
     * Cache key for aggregation AD configuration in the fixed native AD
     */
    public static final String KEY_CACHE_FIXED_NATIVE_AD_CONFIG = "__aggregation_fixed_native_ad_config__";
    /**
     * Cache key for aggregation AD configuration in the express native AD
     */
    public static final String KEY_CACHE_EXPRESS_NATIVE_AD_CONFIG = "__aggregation_express_native_ad_config__";

    /**
     * Each platform list is read once from its factory when the singleton is built, and is sent
     * with every network config request of that type; the banner list comes from
     * BannerFactory.get().getAdsList() rather than getInstance().getPlatformList().
     */
    private String mSplashPlatformList = SplashFactory.getInstance().getPlatformList();
    private String mInsertPlatformList = InterstitialFactory.getInstance().getPlatformList();
    private String mNativePlatformList = NativeFactory.getInstance().getPlatformList();
    private String mVideoPlatformList = VideoFactory.getInstance().getPlatformList();
    private String mFeedAdPlatformList = FeedAdFactory.getInstance().getPlatformList();
    private String mBannerPlatformList = BannerFactory.get().getAdsList();
    private String mFixedNativePlatformList = FixedNativeAdFactory.getInstance().getPlatformList();
    private String mExpressNativePlatformList = ExpressNativeAdFactory.getInstance(). getPlatformList();

    /**
     * Configs keyed by ad type; after a server error an entry may hold null, which getConfig
     * reports the same way as a missing entry.
     */
    private SparseArray<AggregationConfigParser.RealConfig> mCachedConfigs = new SparseArray<>();
    /**
     * Holds the server return codes 3002 and 3003 per type; SparseIntArray.get yields 0 for absent
     * keys, so types without an entry read as open.
     */
    private SparseIntArray mAdTypeConfigStatusSet = new SparseIntArray();

    private ConfigManager() {
    }

    /**
     * Holder class: the JVM initializes INSTANCE on the first get() call, and class initialization
     * runs only once even across threads.
     */
    private static final class Inner {
        static final ConfigManager INSTANCE = new ConfigManager();
    }

    public static ConfigManager get() {
        return Inner.INSTANCE;
    }

    /**
     * Get aggregation AD configuration in the Cache by specified ad type.
     *
     * @param adType ad type
     */
    public AggregationConfigParser.RealConfig getConfig(int adType) {
        // Returns null when the type was never loaded, was released, or was cleared by a server
        // error; no field or lifetime check is applied here.
        return mCachedConfigs.get(adType);
    }

    /**
     * Check the lifecycle of the configuration file.
     *
     * @return true: OK, the life cycle has not over.
     */
    private boolean checkLifecycle(long lifeCycle, long lastModifiedTime) {
        // Example: lifeCycle 600000 ms and a config saved 300000 ms ago gives 300000 <= 600000, so
        // true; saved 700000 ms ago gives false and forces a reload.
        long currentTime = System.currentTimeMillis();
        // Both values must be positive; saveNetworkConfig writes -1 to lastModifiedTime when the
        // lifetime rounds down to zero seconds, so such a config always fails here.
        if (lifeCycle > 0 && lastModifiedTime > 0) { // cache config
            return (currentTime - lastModifiedTime) <= lifeCycle;
        }
        // no cache or expired
        return false;
    }

    /**
     * Load aggregation configuration in the splash AD.
     *
     * @param blockId  ad block id
     * @param callback request callback
     */
    public void loadSplashAdConfig(String blockId, RequestCallback callback) {
        // When a 3002 or 3003 code is stored, onError has already been delivered and nothing else
        // runs.
        if (isAdStateClosed(AdData.AD_TYPE_SPLASH, callback)) {
            return;
        }

        // Set to true once a local copy has been handed to the callback; the network step then
        // stays silent towards the caller and leaves the memory cache alone.
        boolean config4UseLocal = false;
        // 1.first load cache in memory
        AggregationConfigParser.RealConfig realConfig = getConfig(AdData.AD_TYPE_SPLASH);
        // 2.check lifecycle of config
        if (realConfig != null
                && realConfig.appBlockIdList != null
                && realConfig.thirdBlockList != null
                && realConfig.thirdPartyAppInfo != null
                && realConfig.globalConfig != null
                && checkLifecycle(realConfig.globalConfig.lifeCycle, realConfig.globalConfig.lastModifiedTime)
                ) {
            // Memory copies only need non-null lists and a live lifetime here; unlike loadConfig,
            // list sizes and serverInfo are not checked.
            config4UseLocal = dispatchOnConfigCompleted(callback, realConfig);
        }

        if (!config4UseLocal) {
            // The disk copy is read only when the memory copy was missing, incomplete or expired.
            String key = getKeyByType(AdData.AD_TYPE_SPLASH);
            // 3.then load cache only in disk
            realConfig = (AggregationConfigParser.RealConfig) CacheManager.get().get(key);
            if (realConfig != null
                    && realConfig.appBlockIdList != null
                    && realConfig.thirdBlockList != null
                    && realConfig.thirdPartyAppInfo != null
                    && realConfig.globalConfig != null
                    && checkLifecycle(realConfig.globalConfig.lifeCycle, realConfig.globalConfig.lastModifiedTime)
                    ) {
                // Promotes the disk copy into memory under key 4, so the next call can stop at the
                // memory step.
                mCachedConfigs.put(4, realConfig);
                config4UseLocal = dispatchOnConfigCompleted(callback, realConfig);
            }
        }

        // 4.we should fetch config from network
        loadNetworkSplashConfig(blockId, config4UseLocal, callback);
    }

    /**
     * Always returns true, so callers use its result directly as the local-copy-used flag.
     */
    private boolean dispatchOnConfigCompleted(final RequestCallback callback, final AggregationConfigParser.RealConfig config) {
        LogUtil.d(TAG, "[type=4] Local config is effective, complete loading config.");

        LogUtil.d(TAG, "[type=4] ===> " + config.toString());

        callback.onComplete(config);
        return true;
    }

    /**
     * Fetch configuration from network
     *
     * @param blockId        ad block id
     * @param useLocalConfig Whether we have already used local configuration to show ad.
     * @param callback       Request callback
     */
    private void loadNetworkSplashConfig(final String blockId, final boolean useLocalConfig, final RequestCallback callback) {
        // The request event is reported before every splash fetch, including the refresh that
        // follows a local hit.
        reportRequestConfig(AdData.AD_TYPE_SPLASH);

        String platformList = getPlatformList(AdData.AD_TYPE_SPLASH);
        // Unlike loadNetworkConfig, the splash fetch sends the caller's blockId.
        HttpHelper.getInstance().loadConfigNew(ClientProperties.sAppKey, blockId, AdData.AD_TYPE_SPLASH, platformList, new RequestCallback() {
            @Override
            public void onComplete(Object... results) {
                // results[0] is cast to AggregationConfigParser; ret 0 marks success and data
                // carries the config.
                AggregationConfigParser configEntity = (AggregationConfigParser) results[0];

                if (configEntity.ret == 0) {
                    if (configEntity.data != null) {
                        LogUtil.d(TAG, "[type=4] Load network splash AD config successfully." + useLocalConfig);

                        // When the caller already got a local copy, the fresh config is only
                        // cached, so the caller does not receive a second onComplete.
                        if (!useLocalConfig) {
                            callback.onComplete(configEntity.data);
                        }

                        // updateMemCache is the inverse of useLocalConfig, so memory keeps the
                        // copy the caller is already using while disk receives the new one.
                        saveNetworkConfig(configEntity.data, AdData.AD_TYPE_SPLASH, !useLocalConfig);
                    } else {
                        // Reports code 500201 for a successful response with no data; the caller
                        // hears of it only if nothing local was delivered.
                        CheckPlugin.get().reportConfigError("异常", 500201, AdData.AD_TYPE_SPLASH);
                        LogUtil.e(TAG, "[type=4] Data returned from server is empty.");
                        if (!useLocalConfig) {
                            callback.onError(ErrorConstants.ERROR_CODE_SERVER_RESULT_EMPTY, ErrorConstants.ERROR_MSG_SERVER_RESULT_EMPTY);
                        }
                    }
                } else {
                    CheckPlugin.get().reportConfigError("异常", configEntity.ret, AdData.AD_TYPE_SPLASH);
                    if (configEntity.ret == 3002 ||
                            configEntity.ret == 3003) {
                        // Recorded under key 4, where isAdStateClosed reads it on later loads for
                        // a type of that value until release removes it.
                        mAdTypeConfigStatusSet.put(4, configEntity.ret);
                    }

                    // Clear the stored config
                    saveNetworkConfig(null, AdData.AD_TYPE_SPLASH, !useLocalConfig);

                    LogUtil.e(TAG, "[type=4] Data error from server." +
                            " Error code is " + configEntity.ret +
                            ", error message is " + configEntity.msg);
                    // With a local copy already delivered, the code is recorded and the cache
                    // cleared, but nothing reaches the caller.
                    if (!useLocalConfig) {

                        // 3002 maps to the app-close error, 3003 to the block-close error, and any
                        // other nonzero ret to the generic server-result error.
                        if (configEntity.ret == 3002) {
                            if (callback != null) {
                                callback.onError(ErrorConstants.ERROR_CODE_APP_CLOSE, ErrorConstants.ERROR_MSG_APP_CLOSE);
                            }
                        } else if (configEntity.ret == 3003) {
                            if (callback != null) {
                                callback.onError(ErrorConstants.ERROR_CODE_BLOCK_CLOSE, ErrorConstants.ERROR_MSG_BLOCK_CLOSE);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(ErrorConstants.ERROR_CODE_SERVER_RESULT_ERROR, ErrorConstants.ERROR_MSG_SERVER_RESULT_ERROR);
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Transport failures are dropped when a local copy is already in use.
                if (!useLocalConfig) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Load configuration the aggregation AD.
     *
     * @param adType   ad type
     * @param callback Request callback
     */
    public void loadConfig(final int adType, RequestCallback callback) {
        // Defaults to reading the disk cache when memory has no usable copy.
        loadConfig(adType, true, callback);
    }

    /**
     * Load configuration the aggregation AD.
     *
     * @param adType   ad type
     * @param callback Request callback
     */
    public void loadConfig(final int adType, boolean readCache, RequestCallback callback) {
        // A stored close code ends the load after onError has been delivered.
        if (isAdStateClosed(adType, callback)) {
            return;
        }

        // 1.first load cache in memory
        AggregationConfigParser.RealConfig realConfig = getConfig(adType);
        // A memory copy is usable when all three lists are non-empty and globalConfig and
        // serverInfo are set; it does not go through checkLifecycle, so it stays in use until
        // released or overwritten.
        if (realConfig == null || realConfig.globalConfig == null
                || realConfig.appBlockIdList == null || realConfig.appBlockIdList.size() <= 0
                || realConfig.thirdBlockList == null || realConfig.thirdBlockList.size() <= 0
                || realConfig.thirdPartyAppInfo == null || realConfig.thirdPartyAppInfo.size() <= 0
                || realConfig.serverInfo == null) {
            // Whether to read the cache, default is true
            if (readCache) {
                // readCache false skips only this disk step; the memory step above has already
                // run.
                String key = ConfigManager.get().getKeyByType(adType);
                // 2.then load cache only in disk
                realConfig = (AggregationConfigParser.RealConfig) CacheManager.get().get(key);
                if (realConfig != null && realConfig.globalConfig != null
                        && realConfig.appBlockIdList != null && realConfig.appBlockIdList.size() > 0
                        && realConfig.thirdBlockList != null && realConfig.thirdBlockList.size() > 0
                        && realConfig.thirdPartyAppInfo != null && realConfig.thirdPartyAppInfo.size() > 0
                        && realConfig.serverInfo != null
                        // 3.check lifecycle of config
                        && checkLifecycle(realConfig.globalConfig.lifeCycle, realConfig.globalConfig.lastModifiedTime)) {
                    // Promoting the disk copy lets the next call end at the memory check.
                    mCachedConfigs.put(adType, realConfig);
                    LogUtil.d(TAG, "[type=" + adType + "] Local config is effective, complete loading config.");

                    LogUtil.d(TAG, "[type=" + adType + "] ===> " + realConfig.toString());

                    callback.onComplete(realConfig);
                    // Returning here skips the network fetch, unlike the splash path, which always
                    // fetches.
                    return;
                }
            }

            // 4.we should fetch config from network
            loadNetworkConfig(adType, callback);
        } else {
            LogUtil.d(TAG, "[type=" + adType + "] Local config is effective, complete loading config.");

            LogUtil.d(TAG, "[type=" + adType + "] ===> " + realConfig.toString());

            // 1.1 memory cache exists and includes the required fields
            callback.onComplete(realConfig);
        }

    }

    /**
     * Recreates the status array if it is null, then maps a stored 3002 or 3003 to the matching
     * close error; with a null callback it still returns true.
     */
    private boolean isAdStateClosed(int adType, RequestCallback callback) {
        if (mAdTypeConfigStatusSet == null) {
            mAdTypeConfigStatusSet = new SparseIntArray();
        }
        // 0 when the type has no entry, which matches neither close code.
        int httpCode = mAdTypeConfigStatusSet.get(adType);
        if (httpCode == 3002) {
            if (callback != null) {
                callback.onError(ErrorConstants.ERROR_CODE_APP_CLOSE, ErrorConstants.ERROR_MSG_APP_CLOSE);
            }
            return true;
        } else if (httpCode == 3003) {
            if (callback != null) {
                callback.onError(ErrorConstants.ERROR_CODE_BLOCK_CLOSE, ErrorConstants.ERROR_MSG_BLOCK_CLOSE);
            }
            return true;
        }
        return false;
    }

    /**
     * Fetch configuration from network
     *
     * @param adType   ad type
     * @param callback request callback
     */
    private void loadNetworkConfig(final int adType, final RequestCallback callback) {
        // Each network fetch for a non-splash type is reported first.
        reportRequestConfig(adType);
        String platformList = getPlatformList(adType);
        // Non-splash fetches send an empty string as the block id.
        HttpHelper.getInstance().loadConfigNew(ClientProperties.sAppKey, "", adType
                , platformList
                , new RequestCallback() {
                    @Override
                    public void onComplete(Object... results) {
                        AggregationConfigParser configEntity = (AggregationConfigParser) results[0];

                        if (configEntity.ret == 0) {
                            if (configEntity.data != null) {
                                LogUtil.i(TAG, "[type=" + adType + "] " +
                                        "Load network AD config successfully.");
                                // The caller is notified before the save, so saveNetworkConfig
                                // stamps lastModifiedTime on the same object after it has been
                                // delivered.
                                callback.onComplete(configEntity.data);

                                // Non-splash fetches always update the memory cache.
                                saveNetworkConfig(configEntity.data, adType, true);
                            } else {
                                LogUtil.e(TAG, "[type=" + adType + "] " +
                                        "Data returned from server is empty.");
                                // Unlike the splash path, empty data is not reported to
                                // CheckPlugin here.
                                callback.onError(ErrorConstants.ERROR_CODE_SERVER_RESULT_EMPTY, ErrorConstants.ERROR_MSG_SERVER_RESULT_EMPTY);
                            }
                        } else {
                            CheckPlugin.get().reportConfigError("异常", configEntity.ret, adType);
                            if (configEntity.ret == 3002 ||
                                    configEntity.ret == 3003) {
                                // Once stored, later loadConfig calls for this type fail in
                                // isAdStateClosed without reaching the network.
                                mAdTypeConfigStatusSet.put(adType, configEntity.ret);
                            }

                            // Clear the stored config
                            saveNetworkConfig(null, adType, true);

                            LogUtil.e(TAG, "[type=" + adType + "] " +
                                    "Data error from server." +
                                    ", error code is " + configEntity.ret +
                                    ", error message is " + configEntity.msg);
                            // Same mapping as the splash path, but always delivered, because no
                            // local copy is used before a fetch here.
                            if (configEntity.ret == 3002) {
                                if (callback != null) {
                                    callback.onError(ErrorConstants.ERROR_CODE_APP_CLOSE, ErrorConstants.ERROR_MSG_APP_CLOSE);
                                }
                            } else if (configEntity.ret == 3003) {
                                if (callback != null) {
                                    callback.onError(ErrorConstants.ERROR_CODE_BLOCK_CLOSE, ErrorConstants.ERROR_MSG_BLOCK_CLOSE);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(ErrorConstants.ERROR_CODE_SERVER_RESULT_ERROR, ErrorConstants.ERROR_MSG_SERVER_RESULT_ERROR);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // Network failures pass straight through and leave every cache entry
                        // untouched.
                        callback.onError(errorCode, errorMessage);
                    }
                });
    }

    /**
     * Save the configuration file to local disk or memory according to the life cycle of the configuration file.
     *
     * @param entity   ad config
     * @param adType   ad type
     * @param updateMemCache Whether update the memory cache or not
     */
    private void saveNetworkConfig(AggregationConfigParser.RealConfig entity, int adType, boolean updateMemCache) {
        // One timestamp per save, used as lastModifiedTime so checkLifecycle measures age from the
        // moment of saving.
        final long currTime = System.currentTimeMillis();

        // entity and entity.globalConfig may be null, so they are checked first
        int cacheTimeSecond = entity != null && entity.globalConfig != null ? (int) entity.globalConfig.lifeCycle / 1000 : -1;
        // Example: lifeCycle 300000 ms gives 300 s, so lastModifiedTime becomes now and the disk
        // entry lives 300 s; 800 ms gives 0 s and lastModifiedTime -1, which checkLifecycle
        // rejects; a null entity or globalConfig gives -1 and nothing is stamped.
        if (cacheTimeSecond > 0) {
            entity.globalConfig.lastModifiedTime = currTime;
        } else if(cacheTimeSecond != -1){
            entity.globalConfig.lastModifiedTime = -1;
        }
        // With a null entity the memory slot is set to null rather than removed.
        if (updateMemCache) {
            mCachedConfigs.put(adType, entity);
        }

        LogUtil.d(TAG, "[type=" + adType + "] Save network config, updateMemoryCache=" + updateMemCache + ", saveTime=" + cacheTimeSecond + "s.");
        // Store the config in the disk cache with the computed lifetime in seconds
        CacheManager.get().put(getKeyByType(adType), entity, cacheTimeSecond);
    }

    /**
     * Get all supported platforms by aggregation ad type.
     *
     * @param adType ad type
     * @return Returns a string represent the supported platform list
     */
    private String getPlatformList(int adType) {
        // Unknown types fall through to an empty platform list.
        switch (adType) {
            case AdData.AD_TYPE_SPLASH:
                return mSplashPlatformList;
            case AdData.AD_TYPE_VIDEO:
                return mVideoPlatformList;
            case AdData.AD_TYPE_INTERSTITIAL:
                return mInsertPlatformList;
            case AdData.AD_TYPE_NATIVE:
                return mNativePlatformList;
            case AdData.AD_TYPE_FEED_AD:
                return mFeedAdPlatformList;
            case AdData.AD_TYPE_BANNER:
                return mBannerPlatformList;
            case AdData.AD_TYPE_FIXED_NATIVE:
                return mFixedNativePlatformList;
            case AdData.AD_TYPE_EXPRESS_NATIVE:
                return mExpressNativePlatformList;
        }
        return "";
    }

    /**
     * Get cache key by aggregation AD type.
     *
     * @param adType ad type
     * @return Returns cache key
     */
    private String getKeyByType(int adType) {
        // Unknown types share the single default_config disk key.
        switch (adType) {
            case AdData.AD_TYPE_SPLASH:
                return KEY_CACHE_SPLASH_AD_CONFIG;
            case AdData.AD_TYPE_VIDEO:
                return KEY_CACHE_VIDEO_AD_CONFIG;
            case AdData.AD_TYPE_INTERSTITIAL:
                return KEY_CACHE_INSERT_AD_CONFIG;
            case AdData.AD_TYPE_NATIVE:
                return KEY_CACHE_NATIVE_AD_CONFIG;
            case AdData.AD_TYPE_FEED_AD:
                return KEY_CACHE_FEED_AD_CONFIG;
            case AdData.AD_TYPE_BANNER:
                return KEY_CACHE_BANNER_AD_CONFIG;
            case AdData.AD_TYPE_FIXED_NATIVE:
                return KEY_CACHE_FIXED_NATIVE_AD_CONFIG;
            case AdData.AD_TYPE_EXPRESS_NATIVE:
                return KEY_CACHE_EXPRESS_NATIVE_AD_CONFIG;
        }
        return "default_config";
    }

    private void reportRequestConfig(int adType) {
        // Builds a request event with SSP type 2 and event type 01; AdxReportHelper.addExtraInfo
        // receives the builder, and its result is what gets posted.
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setSspType(2)
                .setAdType(adType)
                .setEventType("01");
        ReportHelper.getInstance().postReport(AdxReportHelper.addExtraInfo(adType, builder));
    }

    /**
     * Drops both the memory copy and any stored 3002 or 3003 code, so the next load goes to disk
     * or network and a closed type can load again; the disk entry is left as it is.
     */
    public void release(int adType) {
        if (mCachedConfigs != null) {
            int index = mCachedConfigs.indexOfKey(adType);
            // indexOfKey returns a negative value for an absent key, so removeAt is called only
            // with a valid index.
            if (index >= 0)
                mCachedConfigs.removeAt(index);
        }
        if (mAdTypeConfigStatusSet != null) {
            int index = mAdTypeConfigStatusSet.indexOfKey(adType);
            if (index >= 0)
                mAdTypeConfigStatusSet.removeAt(index);
        }
    }
}
