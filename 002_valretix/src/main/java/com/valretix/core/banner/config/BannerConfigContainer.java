/*
 * Caches the banner ad configuration handed in through the ConfigProcessor setters and answers
 * whether a block may still show impressions. The global config is normalized and saved to
 * preferences before it is kept. The three list setters build lookup maps, keyed by block id or
 * third-party name, only on the first call that finds the map still null; later lists are ignored,
 * and so is any server info after the first. The third-party block setter also syncs show-limit
 * records for each block and for its prior and pool entries. impressionLimitNew then compares a
 * block's recorded impressions with the limit in its app block info.
 */
package com.valretix.core.banner.config;

import android.text.TextUtils;

import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.AppBlockInfo;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.adutil.parser.ShowLimit;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.config.ConfigProcessor;
import com.valretix.core.helper.ShowLimitHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BannerConfigContainer extends ConfigProcessor {
    private static final String TAG = "ValretixAds_BannerConfigContainer";

    private AdData adData;
    private GlobalConfig globalConfig;
    private Map<String, AppBlockInfo> appBlockInfoMap;
    private Map<String, ThirdPartyAppInfo> thirdPartyAppInfoMap;
    private Map<String, ThirdPartyBlockInfo> thirdPartyBlockInfoMap;
    private ServerInfo mServerInfo;


    @Override
    public void setAdData(AdData adData) {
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
    public void setGlobalConfig(GlobalConfig globalConfig) {
        if (null == globalConfig) {
            return;
        }

        // Any app key sent by the server is replaced with the client's own key.
        globalConfig.setAppkey(ClientProperties.sAppKey);

        // Only 0 and 1 are accepted; any other value, such as -1 or 2, becomes 1.
        if (globalConfig.getSupportNetworkType() < 0 || globalConfig.getSupportNetworkType() > 1) {
            globalConfig.setSupportNetworkType(1);
        }

        // The life cycle floor is 1,800,000 ms (30 minutes); for example, 600,000 is raised to
        // 1,800,000.
        if (globalConfig.getLifeCycle() < 1000 * 60 * 30) {
            globalConfig.setLifeCycle(1000 * 60 * 30);
        }

        globalConfig.setTimeStamp(System.currentTimeMillis());//设置全局时间戳
        // The config is saved after normalization and timestamping, so the stored copy matches the
        // one kept in memory.
        PrefUtil.putString("banner_global_config", globalConfig.encode(null).toString());

        this.globalConfig = globalConfig;
    }

    @Override
    public GlobalConfig getGlobalConfig() {
        return globalConfig;
    }

    @Override
    public void setAppBlockInfos(List<AppBlockInfo> appBlockInfos) {

        // An empty list returns early and leaves any existing map unchanged.
        if (appBlockInfos.isEmpty()) {
            return;
        } else if (null == appBlockInfoMap) {
            appBlockInfoMap = new HashMap<>();
            for (AppBlockInfo appBlockInfo : appBlockInfos) {
                if (!TextUtils.isEmpty(appBlockInfo.getOurBlockId())) {
                    appBlockInfoMap.put(appBlockInfo.getOurBlockId(), appBlockInfo);
                }
            }
        }
    }

    @Override
    public Map<String, AppBlockInfo> getAppBlockInfo() {
        return appBlockInfoMap;
    }

    @Override
    public void setThirdPartyAppInfos(List<ThirdPartyAppInfo> thirdPartyAppInfos) {

        if (thirdPartyAppInfos.isEmpty()) {
            return;
        } else if (null == thirdPartyAppInfoMap) {
            thirdPartyAppInfoMap = new HashMap<>();
            for (ThirdPartyAppInfo thirdPartyAppInfo : thirdPartyAppInfos) {
                if (!TextUtils.isEmpty(thirdPartyAppInfo.getThirdPartyName())) {
                    thirdPartyAppInfoMap.put(thirdPartyAppInfo.getThirdPartyName(), thirdPartyAppInfo);
                }
            }
        }
    }

    @Override
    public Map<String, ThirdPartyAppInfo> getThirdPartyAppInfo() {
        return thirdPartyAppInfoMap;
    }

    @Override
    public void setThirdPartyBlockInfos(List<ThirdPartyBlockInfo> thirdPartyBlockInfos) {

        if (thirdPartyBlockInfos.isEmpty()) {
            return;
        } else if (null == thirdPartyBlockInfoMap) {
            thirdPartyBlockInfoMap = new HashMap<>();
            for (ThirdPartyBlockInfo thirdPartyBlockInfo : thirdPartyBlockInfos) {
                if (!TextUtils.isEmpty(thirdPartyBlockInfo.getBlockId())) {
                    thirdPartyBlockInfoMap.put(thirdPartyBlockInfo.getBlockId(), thirdPartyBlockInfo);
                }
                // This sync runs for every entry, even one whose empty block id kept it out of the
                // map.
                ShowLimitHelper.syncShowLimit(thirdPartyBlockInfo.getBlockId()); // 同步基础展示配置
                // 初始化补量策略中的展示限制
                List<ThirdPartyBlockInfo.PriorBlockConfig> priorBlockConfigs = thirdPartyBlockInfo.getPrioritConfig();
                if (null != priorBlockConfigs && !priorBlockConfigs.isEmpty()) {
                    for (ThirdPartyBlockInfo.PriorBlockConfig priorBlockConfig : priorBlockConfigs) {
                        if (null == priorBlockConfig) {
                            continue;
                        }
                        // Prior show limits use the key "banner" + name + "priorit"; for example,
                        // name "X" gives "bannerXpriorit".
                        ShowLimitHelper.syncShowLimit("banner" + priorBlockConfig.getThirdPartyName() + "priorit");
                    }
                }
                // 初始化Cache池策略中的展示限制
                List<ThirdPartyBlockInfo.BlockConfig> blockConfigs = thirdPartyBlockInfo.getConfigs();
                if (null != blockConfigs && !blockConfigs.isEmpty()) {
                    for (ThirdPartyBlockInfo.BlockConfig blockConfig : blockConfigs) {
                        if (null == blockConfig) {
                            continue;
                        }
                        // Pool show limits use "banner" + name, so prior and pool limits for the
                        // same third party are tracked under separate keys.
                        ShowLimitHelper.syncShowLimit("banner" + blockConfig.getThirdPartyName());
                    }
                }
            }
        }
    }

    @Override
    public Map<String, ThirdPartyBlockInfo> getThirdPartyBlockInfos() {
        return thirdPartyBlockInfoMap;
    }

    @Override
    public void setServerInfo(ServerInfo serverInfo) {
        // The first non-null server info is kept, and later ones are ignored.
        if (null != serverInfo && null == mServerInfo) {
            mServerInfo = serverInfo;
        }
    }

    @Override
    public ServerInfo getServerInfo() {
        return mServerInfo;
    }

    /**
     * Returns true while the block may still show. It returns false for an empty id, a missing
     * show-limit record, a missing or empty block map, or an unknown block. For example, with a
     * limit of "5", 4 impressions gives true and 5 gives false.
     */
    public boolean impressionLimitNew(String blockId) {

        if (TextUtils.isEmpty(blockId)) {
            LogUtil.e(TAG, "blockId is null");
            return false;
        }
        ShowLimit showLimit = ShowLimitHelper.getShowLimit(blockId);
        LogUtil.d(TAG, "showLimit-->" + showLimit);

        if (null == showLimit || null == appBlockInfoMap || appBlockInfoMap.isEmpty()) {
            return false;
        }
        AppBlockInfo appBlockInfo = appBlockInfoMap.get(blockId);
        if (null == appBlockInfo) {
            return false;
        }

        try {
            LogUtil.i(TAG, "impression: " + showLimit.getImpression() + " showLimit：" + appBlockInfo.getShowLimit());
            // The literal "0" means unlimited. It is compared as a string, so "00" is parsed to 0
            // instead, and any count of 0 or more then gives false.
            if ("0".equals(appBlockInfo.getShowLimit())) {
                return true;
            } else if (showLimit.getImpression() >= Integer.valueOf(appBlockInfo.getShowLimit())) {
                return false;
            }

            return true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }

    }
}
