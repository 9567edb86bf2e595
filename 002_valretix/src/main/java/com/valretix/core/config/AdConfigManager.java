/*
 * Fetches, validates and stores the mediation configuration for each ad format. A process-wide
 * singleton keeps one ConfigProcessor per ad type. syncAggregationConfig creates that processor if
 * needed, posts a request-config report and then asks HttpHelper for the config. A non-empty
 * response is copied into the processor. A failed, empty or unusable response falls back to a JSON
 * string cached in preferences for that type. The caller's RequestCallback gets onComplete once
 * all five config parts are stored, and onError(-1, null) on the failure paths.
 */
package com.valretix.core.config;

import android.text.TextUtils;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.collect.ADTransportManager;
import com.valretix.adutil.network.AdRequestStateListener;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.AppBlockInfo;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.RequestCallback;
import com.valretix.core.banner.config.BannerConfigContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Description : 聚合广告配置管理类
 */
public class AdConfigManager {

    private static final String TAG = "ValretixAds_AdConfigManager";

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static AdConfigManager sInstance;
    /**
     * Holds one processor per ad type, keyed by the boxed int type. Entries are only added, never
     * replaced, so the first processor built for a type is the one every later caller shares.
     */
    private HashMap<Object, ConfigProcessor> mProcessorMap;


    private AdConfigManager() {
        mProcessorMap = new HashMap<>();
    }

    /**
     * Lazily builds the singleton with double-checked locking, so the class lock is only taken
     * while no instance exists yet.
     */
    public static AdConfigManager getInstance() {
        if (null == sInstance) {
            synchronized (AdConfigManager.class) {
                // This second check stops two threads that both passed the first check from each
                // creating an instance.
                if (null == sInstance) {
                    sInstance = new AdConfigManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 初始化配置管理器
     *
     * 此方法允许多次调用
     *
     * @param type 广告类型
     * @param blockId 自身blockid,提供给Adx的广告类型需要这个
     */
    public void createConfigManager(int type, String blockId) {
        // Creates a processor only when none exists, so repeated calls for the same type are
        // no-ops and keep the stored config.
        if (!mProcessorMap.containsKey(type) && !mProcessorMap.containsKey(blockId)) {
            switch (type) {
                case AdData.AD_TYPE_INTERSTITIAL:
                    //插屏
                    mProcessorMap.put(type, new InterstitialConfigManager());
                    break;
                case AdData.AD_TYPE_VIDEO:
                    //视频
                    mProcessorMap.put(type, new VideoConfigManager());
                    break;
                case AdData.AD_TYPE_NATIVE:
                    //原生
                    mProcessorMap.put(type, new NativeConfigManager());
                    break;
                case AdData.AD_TYPE_BANNER:
                    //Banner广告
                    mProcessorMap.put(type, new BannerConfigContainer());
                    break;
                case AdData.AD_TYPE_SPLASH:
                    //开屏
                    mProcessorMap.put(type, new SplashConfigManager());
                    break;
                // An unknown type stores nothing, so getConfigProcessor returns null for it and
                // setAggregationConfig reports an error.
                default:
                    break;
            }
        }
    }

    /**
     * Returns the shared processor for type, creating it on first use. For a type the switch does
     * not handle, the result is null.
     */
    public ConfigProcessor getConfigProcessor(int type, String blockId) {
        if (!mProcessorMap.containsKey(type)) {
            createConfigManager(type, blockId);
        }
        return mProcessorMap.get(type);
    }

    /**
     * 获取某种广告的配置
     *
     * @param type 广告类型
     * @param sspBlockId blkid, 用来向Adx获取配置信息
     * @param callback 配置结果回调
     */
    public void syncAggregationConfig(int type, final String sspBlockId, RequestCallback callback) {
        //初始化配置管理器
        createConfigManager(type, "");
        //上报广告请求配置数据
        reportRequestConfig(2, type, "");
        //发送请求获取配置数据
        doGetAggregationConfig(type, ClientProperties.sAppKey, "", sspBlockId, callback);
    }

    /**
     * Posts a config-request event, type "01". sspId 2 reports with SSP type 2 and no block id.
     * Any other value reports SSP type 1 with the given block id, plus the extra fields from
     * AdxReportHelper.
     */
    private void reportRequestConfig(int sspId, int type, String ourBlockId) {
        if (sspId == 2) {
            ReportHelper.Builder builder = new ReportHelper.
                    Builder().
                    setSspType(2).
                    setAdType(type).
                    setEventType("01");
            ReportHelper.getInstance().postReport(builder);
        } else {
            // 上报Adx
            ReportHelper.Builder builder = new ReportHelper.
                    Builder().
                    setSspType(1).
                    setAdType(type).
                    setBlockId(ourBlockId).
                    setEventType("01");
            ReportHelper.getInstance().postReport(AdxReportHelper.addExtraInfo(type, builder));
        }
    }

    /**
     * 向服务器获取某种广告的配置,失败时使用本地缓存
     * @param type 广告类型
     * @param ourKey mAppKey, 内存中获得
     * @param ourBlockId 自身blockid,提供给Adx的广告类型需要这个
     * @param sspBlockId ssp中的blockId
     * @param callback 配置结果回调
     */
    private void doGetAggregationConfig(final int type, String ourKey, String ourBlockId, String sspBlockId, final RequestCallback callback) {
        // Requests the config for this type asynchronously. Both listener methods run later and
        // deliver the result through callback, so this method returns before any result exists.
        HttpHelper.getInstance().getConfig(2, type, ourKey, ourBlockId, sspBlockId, new AdRequestStateListener() {

            @Override
            public void onRequestSuccess(int type, Map<String, Object> result) {
                // Only a non-null, non-empty map is applied. A ClassCastException or other error
                // while applying it is turned into a failure, which then tries the local cache.
                if (null != result && !result.isEmpty()) {
                    try {

                        AdConfigManager.this.setAggregationConfig(type, result, callback);

                    } catch (Exception e) {
                        e.printStackTrace();

                        LogUtil.e(TAG, "[type=" + type + "] Failed to setup the ads config, error msg: " + e.toString());
                        onRequestFailed(type, ValretixAdsError.CONFIG_DATA_ERROR);
                    }
                } else {
                    // An empty or null result is treated like a network failure, so the cached
                    // config is tried.
                    onRequestFailed(type, ValretixAdsError.CONFIG_ERROR);
                }
            }

            @Override
            public void onRequestFailed(int type, ValretixAdsError adsError) {
                LogUtil.i(TAG, "[type=" + type + "] Failed to load network ads config, the error message is " + adsError);

                // Reads the per-type cache. For a splash type the cache key lookup yields "", so
                // it goes straight to onError.
                String cacheStr = getCacheConfig(type);

                if (!TextUtils.isEmpty(cacheStr)) {
                    try {
                        // Parses the cached JSON with the same parser as the network path, so the
                        // map has the same keys that setAggregationConfig reads.
                        Map<String, Object> jsonData = HttpHelper.parseMediationConfig(new JSONObject(cacheStr));

                        AdConfigManager.this.setAggregationConfig(type,jsonData,callback);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "[type=" + type + "] Failed to setup the ads config, error msg: " + e.toString());
                        if (null != callback) {
                            // A bad cache entry or a failed apply both end with onError(-1, null)
                            // and no further retry.
                            callback.onError(-1, null);
                        }
                    }
                } else {
                    LogUtil.d(TAG, "[type=" + type + "] Failed to load ads config, local cache is empty.");
                    if (null != callback) {
                        callback.onError(-1, null);
                    }
                }
            }
        });
    }

    /**
     * 读取某种广告在本地缓存的配置
     */
    private String getCacheConfig(int type) {
        // Maps each ad type to its preferences key. Splash and any unknown type have no entry
        // here.
        switch (type) {
            case AdData.AD_TYPE_BANNER:
                return PrefUtil.getString("banner_data");
            case AdData.AD_TYPE_INTERSTITIAL:
                return PrefUtil.getString("interstitial_data");
            case AdData.AD_TYPE_NATIVE:
                return PrefUtil.getString("native_data");
            case AdData.AD_TYPE_VIDEO:
                return PrefUtil.getString("video_data");
            default:
                return "";
        }
    }

    /**
     * 将策略层的广告配置缓存起来,并且尝试上报数据
     */
    private void setAggregationConfig(int type, Map<String, Object> result, RequestCallback callback) {
        // 先取出配置数据
        com.valretix.adutil.parser.GlobalConfig glc = result.get("globalConfig") == null ? null : (com.valretix.adutil.parser.GlobalConfig) result.get("globalConfig");
        // Each entry is cast unchecked from the parsed map. A value of the wrong type throws here,
        // and the callers treat that as a failed config.
        List<AppBlockInfo> abi = result.get("appBlockIdList") == null ? null : (List<AppBlockInfo>) result.get("appBlockIdList");
        List tpa = result.get("thirdPartyAppInfo") == null ? null : (List) result.get("thirdPartyAppInfo");
        List tbc = result.get("thirdBlockList") == null ? null : (List) result.get("thirdBlockList");
        com.valretix.adutil.parser.ServerInfo si = result.get("serverInfo") == null ? null : (com.valretix.adutil.parser.ServerInfo) result.get("serverInfo");

        // 然后交给内存缓存起来
        ConfigProcessor processor = getConfigProcessor(type, "");
        // A null processor means the type has no manager class. The callback still gets onError.
        if (null != processor) {
            // The config counts as complete only when all five parts are present and all three
            // lists are non-empty. For example, an empty thirdBlockList fails the check and the
            // processor keeps its previous values.
            boolean isCompleteDate = null != glc && null != abi && !abi.isEmpty() && null != tpa && !tpa.isEmpty() && null != tbc && !tbc.isEmpty() && null != si;
            if (isCompleteDate) {
                processor.setGlobalConfig(glc);
                processor.setAppBlockInfos(abi);
                processor.setThirdPartyAppInfos(tpa);
                processor.setThirdPartyBlockInfos(tbc);
                processor.setServerInfo(si);

                // 回调前端成功
                if (null != callback) {
                    callback.onComplete();
                }
            } else {
                LogUtil.e(TAG, "[type=" + type + "] The aggregation config is error.");
                if (null != callback) {
                    callback.onError(-1, null);
                }
            }
        } else {
            LogUtil.e(TAG, "[type=" + type + "] The ConfigProcessor is null.");
            if (null != callback) {
                callback.onError(-1, null);
            }
        }

        // Block-id collection runs even when the config was incomplete or had no processor, as
        // long as appBlockIdList is present.
        if (null == abi) {
            return;
        }
        List<String> ourBlockIds = new ArrayList<>();
        // Collects our block ids in list order for ADTransportManager. Null ids from getOurBlockId
        // are added unchanged.
        for (AppBlockInfo appBlockInfo : abi) {
            ourBlockIds.add(appBlockInfo.getOurBlockId());
        }
        // 开始聚合SDK广告的打点
        ADTransportManager.collectADInfo(type, ourBlockIds);
    }

}
