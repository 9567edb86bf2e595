/*
 * Holds the parsed interstitial ad configuration and answers per-block questions from it. The
 * setters normalize and persist the global config, index app blocks by our block id, third-party
 * apps by name and third-party blocks by block id, and register show-limit records with
 * ShowLimitHelper for each third-party block and its configs. impressionLimit compares a block's
 * recorded impressions with its configured show limit, and judgeBlockIsAllow makes a random pick
 * weighted by the block's rate. Each map is built from the first non-empty list only, and the
 * server info is taken from the first non-null call.
 */
package com.valretix.core.config;

import android.text.TextUtils;
import android.util.Log;

import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.AppBlockInfo;
import com.valretix.adutil.parser.ShowLimit;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.helper.ShowLimitHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class InterstitialConfigManager extends ConfigProcessor {
    private static final String TAG = "ValretixAds_InterstitialConfigManager";
    /**
     * Replaced by each non-null setAdData and cleared by clearAdxCache.
     */
    private AdData adData;
    private com.valretix.adutil.parser.GlobalConfig globalConfig;
    private Map<String, AppBlockInfo> appBlockInfoMap;
    private Map<String, ThirdPartyAppInfo> thirdPartyAppInfoMap;
    private Map<String, ThirdPartyBlockInfo> thirdPartyBlockInfoMap;

    private com.valretix.adutil.parser.ServerInfo mServerInfo;
    /**
     * Each call on this wrapper locks the map, so threads calling getReadyPlatforms see whole
     * entries.
     */
    private Map<String, String> platformMap = Collections.synchronizedMap(
            new HashMap<String, String>());

    @Override
    public void setAdData(AdData adData) {
        // A null argument keeps the previous ad data; clearAdxCache is what clears it.
        if (null == adData) {
            return;
        }
        this.adData = adData;
    }

    @Override
    public AdData getAdData() {
        return adData;
    }

    @Override
    public void setGlobalConfig(com.valretix.adutil.parser.GlobalConfig data) {
        if (null == data) {
            return;
        }
        // The passed object itself is modified before it is stored and persisted.
        data.setAppkey(ClientProperties.sAppKey);
        int supportNetworkType = data.getSupportNetworkType();
        // Only 0 and 1 are kept; any other value, such as -1 or 2, becomes 1.
        if (supportNetworkType < 0 || supportNetworkType > 1) {
            data.setSupportNetworkType(1);
        }
        // 30 * 60 * 1000 = 1800000 ms; a life cycle of 600000 ms is raised to that minimum, while
        // longer values stay.
        if (data.getLifeCycle() < 30 * 60 * 1000) {
            data.setLifeCycle(30 * 60 * 1000);
        }
        data.setTimeStamp(System.currentTimeMillis());
        // Persisted in encoded form under "interstitial_global_config" before the field is
        // replaced.
        PrefUtil.putString("interstitial_global_config",
                data.encode(null).toString());
        LogUtil.d(TAG, "new globalConfig-->" + data.toString());
        this.globalConfig = data;
    }

    @Override
    public com.valretix.adutil.parser.GlobalConfig getGlobalConfig() {
        return globalConfig;
    }

    @Override
    public void setAppBlockInfos(List<AppBlockInfo> dataList) {
        // dataList must be non-null; an empty list leaves the map as it was, null included.
        if (dataList.isEmpty()) {
            return;
        }
        // The map is built only once; once it exists, later lists are ignored.
        if (null == appBlockInfoMap) {
            appBlockInfoMap = new HashMap<>();
            for (AppBlockInfo info : dataList) {
                // Entries with an empty id are dropped, and a repeated id keeps the last entry in
                // list order.
                if (!TextUtils.isEmpty(info.getOurBlockId())) {
                    appBlockInfoMap.put(info.getOurBlockId(), info);
                }
            }
            LogUtil.d(TAG, "AppBlockInfoMap-->" + appBlockInfoMap.toString());
        }

    }

    @Override
    public Map<String, AppBlockInfo> getAppBlockInfo() {
        return appBlockInfoMap;
    }

    @Override
    public void setThirdPartyAppInfos(List<ThirdPartyAppInfo> dataList) {
        if (dataList.isEmpty()) {
            return;
        }
        // Same build-once rule as the app-block map, keyed by third-party name.
        if (null == thirdPartyAppInfoMap) {
            thirdPartyAppInfoMap = new HashMap<>();
            for (ThirdPartyAppInfo info : dataList) {
                if (!TextUtils.isEmpty(info.getThirdPartyName())) {
                    thirdPartyAppInfoMap.put(info.getThirdPartyName(), info);
                }
            }
            LogUtil.d(TAG, "ThirdInfoMap-->" + thirdPartyAppInfoMap.toString());
        }

    }

    @Override
    public Map<String, ThirdPartyAppInfo> getThirdPartyAppInfo() {
        return thirdPartyAppInfoMap;
    }

    @Override
    public void setThirdPartyBlockInfos(List<ThirdPartyBlockInfo> dataList) {
        if (dataList.isEmpty()) {
            return;
        }
        if (null == thirdPartyBlockInfoMap) {
            thirdPartyBlockInfoMap = new HashMap<>();
            for (ThirdPartyBlockInfo info : dataList) {
                // The id check gates only the map entry; the show-limit syncs that follow run for
                // every entry, even one whose empty id kept it out of the map.
                if (!TextUtils.isEmpty(info.getBlockId())) {
                    thirdPartyBlockInfoMap.put(info.getBlockId(), info);
                }
                // 同步广告源的展示次数
                ShowLimitHelper.syncShowLimit(info.getBlockId());
                // Priority configs are synced under "interstitial" + third-party name + "priorit",
                // so a name abc gives interstitialabcpriorit.
                List<ThirdPartyBlockInfo.PriorBlockConfig> prioritConfig =
                        info.getPrioritConfig();
                if (null != prioritConfig && !prioritConfig.isEmpty()) {
                    for (ThirdPartyBlockInfo.PriorBlockConfig configInfo :
                            prioritConfig) {
                        if (null != configInfo) {
                            ShowLimitHelper.syncShowLimit(
                                    "interstitial" + configInfo.
                                            getThirdPartyName()
                                            + "priorit");
                        }
                    }
                }
                // Regular configs use "interstitial" + name, e.g. interstitialabc; null configs
                // and null or empty lists are skipped.
                List<ThirdPartyBlockInfo.BlockConfig> configs =
                        info.getConfigs();
                if (null != configs && !configs.isEmpty()) {
                    for (ThirdPartyBlockInfo.BlockConfig configInfo : configs) {
                        if (null != configInfo) {
                            ShowLimitHelper
                                    .syncShowLimit(
                                            "interstitial"
                                                    + configInfo
                                                    .getThirdPartyName());
                        }
                    }
                }
            }
            LogUtil.d(TAG, "third blockInfoMap-->"
                    + thirdPartyBlockInfoMap.toString());
        }
    }

    @Override
    public Map<String, ThirdPartyBlockInfo> getThirdPartyBlockInfos() {
        return thirdPartyBlockInfoMap;
    }

    @Override
    public void setServerInfo(com.valretix.adutil.parser.ServerInfo serverInfo) {
        // Only the first non-null server info is kept; later values are ignored.
        if (null != serverInfo && null == mServerInfo) {
            mServerInfo = serverInfo;
        }
    }

    @Override
    public com.valretix.adutil.parser.ServerInfo getServerInfo() {
        return mServerInfo;
    }


    /**
     * True means the block may still be shown: a limit of "0" means no limit, otherwise the
     * recorded impressions must be below the limit. Example: limit "3" with 2 impressions gives
     * true, with 3 gives false.
     */
    public boolean impressionLimit(String blockId) {
        if (TextUtils.isEmpty(blockId)) {
            return false;
        }
        // 取出该广告位的展示记录
        ShowLimit showLimit = ShowLimitHelper.getShowLimit(blockId);
        LogUtil.d(TAG, "showLimit-->" + showLimit);
        // No show-limit record, or no indexed app blocks, is answered as not allowed.
        if (null == showLimit || null == appBlockInfoMap || appBlockInfoMap.isEmpty()) {
            Log.w("tag_valretix", "The block ID(" + blockId + ") does not match or not exist.");
            return false;
        }
        AppBlockInfo appBlockInfo = appBlockInfoMap.get(blockId);
        if (null == appBlockInfo) {
            Log.w("tag_valretix", "The block ID(" + blockId + ") does not match or not exist.");
            return false;
        }
        try {
            LogUtil.i(TAG, "impression: " + showLimit.getImpression()
                    + " showLimit：" + appBlockInfo.getShowLimit());
            // Compared as text, so only exactly "0" means unlimited.
            if ("0".equals(appBlockInfo.getShowLimit())) {
                return true;
            }
            // A non-numeric limit throws NumberFormatException, which is caught below and answered
            // as not allowed.
            if (showLimit.getImpression() < Integer.valueOf(appBlockInfo.getShowLimit())) {
                return true;
            }
            return false;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Requires a known block with a non-empty our block id, then passes with the probability given
     * by its rate.
     */
    public boolean judgeBlockIsAllow(String blockId) {
        if (TextUtils.isEmpty(blockId) || null == appBlockInfoMap || appBlockInfoMap.isEmpty()) {
            return false;
        }
        AppBlockInfo appBlockInfo = appBlockInfoMap.get(blockId);
        if (null == appBlockInfo || TextUtils.isEmpty(appBlockInfo.getOurBlockId())) {
            return false;
        }
        if (random(appBlockInfo.getRate())) {
            return true;
        } else {
            LogUtil.w(TAG, "The position[" + blockId + "] is not hit in probability check.");
        }
        return false;
    }

    /**
     * A rate of 1 always passes. Otherwise nextInt(100) draws 0 to 99 and the rate is truncated to
     * whole percent: 0.3 gives 30 and passes for draws 0 to 29, while 0.29 * 100 is
     * 28.999999999999996 in double and truncates to 28. Rates of 0 or below never pass, and rates
     * above 1 always pass.
     */
    private static boolean random(double v) {
        boolean result = false;
        if (v == 1) {
            return true;
        }
        if (v <= 0 && v > 1) {
            return result;
        }
        // A new Random is created on every call.
        int random = new Random().nextInt(100);
        int rate = (int) (v * 100);
        LogUtil.d(TAG, "block rate ==> " + rate);
        LogUtil.d(TAG, "block random ==> " + random);
        if (random < rate) {
            result = true;
        }
        return result;
    }

    /**
     * Returns the stored string for the block, or "" when the block has no entry.
     */
    public String getReadyPlatforms(String blockId) {
        String readyPlatforms = "";
        if (platformMap.containsKey(blockId)) {
            readyPlatforms = platformMap.get(blockId);
        }
        return readyPlatforms;
    }

    /**
     * After this, getAdData returns null until setAdData receives new data.
     */
    public void clearAdxCache() {
        if (null != adData) {
            adData = null;
        }
    }
}
