/*
 * Holds the parsed native ad configuration and answers per-block questions from it, keyed with
 * "native" where the interstitial manager uses "interstitial". The setters normalize and persist
 * the global config under "native_global_config", index app blocks, third-party apps and
 * third-party blocks, and register show-limit records with ShowLimitHelper for each block and its
 * configs. impressionLimit and judgeBlockIsAllow read the app-block map to gate a block by
 * recorded impressions and by a random draw against its rate. It also carries a block id set by
 * callers and a ready-platforms string.
 */
package com.valretix.core.config;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.AppBlockInfo;
import com.valretix.adutil.parser.ShowLimit;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.helper.ShowLimitHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class NativeConfigManager extends ConfigProcessor {
    private static final String TAG = "ValretixAds_NativeConfigManager";

    private AdData mAdData;
    /**
     * Empty until setOurBlockId; the class only stores and returns it.
     */
    private String mOurBlockId = "";

    private com.valretix.adutil.parser.GlobalConfig mGlobalConfig;
    private Map<String, AppBlockInfo> mAppBlockInfoMap;
    private Map<String, ThirdPartyAppInfo> mThirdPartyAppInfoMap;
    private Map<String, ThirdPartyBlockInfo> mThirdPartyBlockInfoMap;

    private com.valretix.adutil.parser.ServerInfo mServerInfo;
    private String platformMap = "";

    @Override
    public void setAdData(AdData adData) {
        // A null argument keeps the previous ad data.
        if (null == adData) {
            return;
        }
        mAdData = adData;
    }

    @Override
    public AdData getAdData() {
        return mAdData;
    }

    @Override
    public void setGlobalConfig(com.valretix.adutil.parser.GlobalConfig data) {
        if (null == data) {
            return;
        }
        // The passed object itself is modified before being stored and persisted.
        data.setAppkey(ClientProperties.sAppKey);
        int supportNetworkType = data.getSupportNetworkType();
        // Only 0 and 1 are kept; any other value, such as -1 or 2, becomes 1.
        if (supportNetworkType < 0 || supportNetworkType > 1) {
            data.setSupportNetworkType(1);
        }
        // 30 * 60 * 1000 = 1800000 ms is the minimum life cycle; a value of 600000 ms is raised to
        // it.
        if (data.getLifeCycle() < 30 * 60 * 1000) {
            data.setLifeCycle(30 * 60 * 1000);
        }
        data.setTimeStamp(System.currentTimeMillis());
        // Persisted in encoded form under "native_global_config" before the field is replaced.
        PrefUtil.putString("native_global_config",
                data.encode(null).toString());
        LogUtil.d(TAG, "new globalConfig-->" + data.toString());
        mGlobalConfig = data;
    }

    @Override
    public com.valretix.adutil.parser.GlobalConfig getGlobalConfig() {
        return mGlobalConfig;
    }

    @Override
    public void setAppBlockInfos(List<AppBlockInfo> dataList) {
        // dataList must be non-null; an empty list leaves the map as it was, null included.
        if (dataList.isEmpty()) {
            return;
        }
        // The map is built only from the first non-empty list; later lists are ignored.
        if (null == mAppBlockInfoMap) {
            mAppBlockInfoMap = new HashMap<>();
            for (AppBlockInfo info : dataList) {
                // Empty ids are dropped, and a repeated id keeps the last entry in list order.
                if (!TextUtils.isEmpty(info.getOurBlockId())) {
                    mAppBlockInfoMap.put(info.getOurBlockId(), info);
                }
            }
            LogUtil.d(TAG, "AppBlockInfoMap-->" + mAppBlockInfoMap.toString());
        }
    }

    @Override
    public Map<String, AppBlockInfo> getAppBlockInfo() {
        return mAppBlockInfoMap;
    }

    @Override
    public void setThirdPartyAppInfos(List<ThirdPartyAppInfo> dataList) {
        if (dataList.isEmpty()) {
            return;
        }
        // Same build-once rule, keyed by third-party name.
        if (null == mThirdPartyAppInfoMap) {
            mThirdPartyAppInfoMap = new HashMap<>();
            for (ThirdPartyAppInfo info : dataList) {
                if (!TextUtils.isEmpty(info.getThirdPartyName())) {
                    mThirdPartyAppInfoMap.put(info.getThirdPartyName(), info);
                }
            }
            LogUtil.d(TAG, "ThirdInfoMap-->" + mThirdPartyAppInfoMap.toString());
        }
    }

    @Override
    public Map<String, ThirdPartyAppInfo> getThirdPartyAppInfo() {
        return mThirdPartyAppInfoMap;
    }

    @Override
    public void setThirdPartyBlockInfos(List<ThirdPartyBlockInfo> dataList) {
        if (dataList.isEmpty()) {
            return;
        }
        if (null == mThirdPartyBlockInfoMap) {
            mThirdPartyBlockInfoMap = new HashMap<>();
            for (ThirdPartyBlockInfo info : dataList) {
                // The id check gates only the map entry; the show-limit syncs that follow run for
                // every entry, even one with an empty block id.
                if (!TextUtils.isEmpty(info.getBlockId())) {
                    mThirdPartyBlockInfoMap.put(info.getBlockId(), info);
                }
                ShowLimitHelper.syncShowLimit(info.getBlockId());
                // Priority configs are synced under "native" + third-party name + "priorit", so a
                // name abc gives nativeabcpriorit.
                List<ThirdPartyBlockInfo.PriorBlockConfig> prioritConfig =
                        info.getPrioritConfig();
                if (null != prioritConfig && !prioritConfig.isEmpty()) {
                    for (ThirdPartyBlockInfo.PriorBlockConfig configInfo :
                            prioritConfig) {
                        if (null != configInfo) {
                            ShowLimitHelper.syncShowLimit(
                                    "native" + configInfo.
                                            getThirdPartyName()
                                            + "priorit");
                        }
                    }
                }
                // Regular configs use "native" + name, e.g. nativeabc; null configs and null or
                // empty lists are skipped.
                List<ThirdPartyBlockInfo.BlockConfig> configs =
                        info.getConfigs();
                if (null != configs && !configs.isEmpty()) {
                    for (ThirdPartyBlockInfo.BlockConfig configInfo : configs) {
                        if (null != configInfo) {
                            ShowLimitHelper
                                    .syncShowLimit(
                                            "native"
                                                    + configInfo
                                                    .getThirdPartyName());
                        }
                    }
                }
            }
            LogUtil.d(TAG, "third blockInfoMap-->"
                    + mThirdPartyBlockInfoMap.toString());
        }
    }

    @Override
    public Map<String, ThirdPartyBlockInfo> getThirdPartyBlockInfos() {
        return mThirdPartyBlockInfoMap;
    }

    @Override
    public void setServerInfo(com.valretix.adutil.parser.ServerInfo serverInfo) {
        // Only the first non-null server info is kept.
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
     * impressions must be below the limit. Example: limit "5" with 4 impressions gives true, with
     * 5 gives false.
     */
    @SuppressLint("LongLogTag")
    public boolean impressionLimit(String position) {
        if (TextUtils.isEmpty(position)) {
            LogUtil.e(TAG, "blockId is null");
            return false;
        }
        ShowLimit showLimit = ShowLimitHelper.getShowLimit(position);
        LogUtil.d(TAG, "showLimit-->" + showLimit);
        // No show-limit record, or no indexed app blocks, is answered as not allowed.
        if (null == showLimit || null == mAppBlockInfoMap || mAppBlockInfoMap.isEmpty()) {
            return false;
        }
        AppBlockInfo appBlockInfo = mAppBlockInfoMap.get(position);
        if (null == appBlockInfo) {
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
     * Requires a known block with a non-empty our block id, then returns the random draw directly,
     * without logging a miss.
     */
    public boolean judgeBlockIsAllow(String blockId) {
        if (TextUtils.isEmpty(blockId) || null == mAppBlockInfoMap || mAppBlockInfoMap.isEmpty()) {
            return false;
        }
        AppBlockInfo appBlockInfo = mAppBlockInfoMap.get(blockId);
        if (null == appBlockInfo || TextUtils.isEmpty(appBlockInfo.getOurBlockId())) {
            return false;
        }
        return random(appBlockInfo.getRate());
    }

    /**
     * A rate of 1 always passes. Otherwise the rate is truncated to whole percent and compared
     * with a draw from 0 to 99: 0.5 gives 50 and passes for draws 0 to 49, while 0.29 truncates to
     * 28 because 0.29 * 100 is 28.999999999999996 in double. Rates of 0 or below never pass, and
     * rates above 1 always pass.
     */
    private static boolean random(double v) {
        LogUtil.d(TAG, "广告位设置概率为: " + v);
        boolean result = false;
        if (v == 1) {
            return true;
        }
        if (v <= 0 && v > 1) {
            return result;
        }
        int limit100 = (int) (v * 100);
        LogUtil.d(TAG, "设置概率数为: " + limit100);
        // A new Random is created on every call.
        int randintfrom0to100 = new Random().nextInt(100);
        LogUtil.d(TAG, "生成随机数为: " + randintfrom0to100);
        if (randintfrom0to100 < limit100) {
            result = true;
        }
        return result;
    }

    public String getOurBlockId() {
        return mOurBlockId;
    }

    /**
     * Stored as given, null included.
     */
    public void setOurBlockId(String ourBlockId) {
        this.mOurBlockId = ourBlockId;
    }

    /**
     * Returns the whole string, "" by default, with no per-block lookup.
     */
    public String getReadyPlatforms() {
        return platformMap;
    }
}
