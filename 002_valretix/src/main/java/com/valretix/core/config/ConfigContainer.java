/*
 * Turns one ad type's parsed aggregation config into ready-to-use lookup objects, all inside the
 * constructor. routineCheck requires server info, a global config and three non-empty lists. It
 * then builds one AppBlockConfig per usable block, holding that block's exposure rate, its show
 * limit, and its prior and generic supplier lists matched against third-party app credentials. The
 * check result is kept as the effective flag. When the check fails, the getters return null server
 * and global info and an empty block table.
 */
package com.valretix.core.config;

import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.StringUtil;
import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.core.helper.ShowLimitHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Description : 配置容器，用来表示聚合策略中某一广告类型的配置
 */
public class ConfigContainer {
    private final String TAG;
    /**
     * 广告类型
     */
    private int adType;
    /**
     * 配置是否有效
     */
    private boolean effective = false;
    /**
     * 聚合配置
     */
    private AggregationConfigParser.RealConfig mConfig;
    /**
     * 服务器信息
     */
    private ServerInfo serverInfo;
    /**
     * 全局配置
     */
    private GlobalConfig mGlobalConfig;
    /**
     * 广告块配置表
     */
    private Map<String, AppBlockConfig> mAppBlockConfigTable;

    /**
     * ConfigContainer 构造方法
     *
     * @param adType 广告类型
     * @param config 聚合配置
     */
    public ConfigContainer(int adType, AggregationConfigParser.RealConfig config) {
        // The tag carries the ad type, so logs from containers of different types can be told
        // apart.
        TAG = "ValretixAds_ConfigContainer#" + adType;

        this.adType = adType;
        this.mConfig = config;
        // Must be created before routineCheck, which fills it. A LinkedHashMap keeps blocks in the
        // order they appear in thirdBlockList.
        mAppBlockConfigTable = new LinkedHashMap<>();
        effective = routineCheck();
    }

    /**
     * 检查配置的完整性,填充ConfigContainer
     *
     * @return 配置是否完整
     */
    private boolean routineCheck() {

        // Any missing part or empty list makes the whole container ineffective, and no block is
        // built.
        if (mConfig != null
                && mConfig.serverInfo != null
                && mConfig.globalConfig != null
                && mConfig.appBlockIdList != null
                && !mConfig.appBlockIdList.isEmpty()
                && mConfig.thirdBlockList != null
                && !mConfig.thirdBlockList.isEmpty()
                && mConfig.thirdPartyAppInfo != null
                && !mConfig.thirdPartyAppInfo.isEmpty()) {

            serverInfo = new ServerInfo(mConfig.serverInfo);
            mGlobalConfig = new GlobalConfig(mConfig.globalConfig);

            for (AggregationConfigParser.AppBlockConfig thirdBlock : mConfig.thirdBlockList) {

                // 为GeneralConfig和PriorConfig中的SupplierBlockInfo装配SupplierAppInfo
                if (!StringUtil.isEmpty(thirdBlock.blockId) && !StringUtil.isEmpty(thirdBlock.blockIdName)) {

                    // 寻找每块广告的曝光率和最大曝光次数
                    float rate = 1.0f;
                    // Defaults used when appBlockIdList has no entry for this block: rate 1.0 and
                    // show limit 0.
                    int showLimitNumber = 0;
                    // Blocks with an empty blockId or blockIdName are skipped silently, yet the
                    // check still returns true.
                    AggregationConfigParser.AppBlockInfo appBlockInfo = findBlockInfoByID(thirdBlock.blockId, mConfig.appBlockIdList);
                    if (null != appBlockInfo) {
                        rate = (float) appBlockInfo.rate;
                        showLimitNumber = appBlockInfo.showLimitNumber;
                    }

                    AppBlockConfig appBlockConfig = new AppBlockConfig(thirdBlock.blockId, thirdBlock.blockIdName, rate, showLimitNumber);
                    // A repeated blockId replaces the earlier config, but the map keeps the key's
                    // first insertion position.
                    mAppBlockConfigTable.put(thirdBlock.blockId, appBlockConfig);

                    // 同步本地的展示限制写到内存里
                    ShowLimitHelper.syncShowLimit(thirdBlock.blockId);

                    // Prior suppliers keep their configured index. Generic ones below carry a rate
                    // instead, cast from double to float.
                    if (thirdBlock.prioritConfig != null && thirdBlock.prioritConfig.size() > 0) {
                        for (AggregationConfigParser.BlockConfig prioritBlockConfig : thirdBlock.prioritConfig) {
                            if (!StringUtil.isEmpty(prioritBlockConfig.thirdPartyName)) {
                                AggregationConfigParser.ThirdPartyAppInfo appInfo = findSupplierInfoByName(prioritBlockConfig.thirdPartyName, mConfig.thirdPartyAppInfo);
                                // A supplier whose name matches no app info with a non-empty app
                                // key is dropped from the list.
                                if (null != appInfo) {
                                    SupplierBlockInfo supplierBlockInfo = new SupplierBlockInfo(
                                            prioritBlockConfig.thirdPartyName,
                                            prioritBlockConfig.thirdPartyBlockId,
                                            prioritBlockConfig.showNumber,
                                            prioritBlockConfig.index,
                                            prioritBlockConfig.extraInfos
                                    );
                                    supplierBlockInfo.setAdsVersion(prioritBlockConfig.adsVersion);
                                    supplierBlockInfo.setAppKey(appInfo.thirdPartyAppkey);
                                    supplierBlockInfo.setAppSecret(appInfo.thirdPartyAppsecret);

                                    // Lists are created only when the first supplier is added, so
                                    // a block with no matching supplier keeps null lists, not
                                    // empty ones.
                                    if (appBlockConfig.getPriorBlockList() == null) {
                                        appBlockConfig.setPriorBlockList(new ArrayList<SupplierBlockInfo>());
                                    }

                                    appBlockConfig.getPriorBlockList().add(supplierBlockInfo);
                                }
                            }
                        }
                    }

                    if (thirdBlock.generalConfigs != null && thirdBlock.generalConfigs.size() > 0) {
                        for (AggregationConfigParser.BlockConfig generalBlockConfig : thirdBlock.generalConfigs) {
                            if (!StringUtil.isEmpty(generalBlockConfig.thirdPartyName)) {
                                AggregationConfigParser.ThirdPartyAppInfo appInfo = findSupplierInfoByName(generalBlockConfig.thirdPartyName, mConfig.thirdPartyAppInfo);
                                if (null != appInfo) {
                                    SupplierBlockInfo supplierBlockInfo = new SupplierBlockInfo(
                                            generalBlockConfig.thirdPartyName,
                                            generalBlockConfig.thirdPartyBlockId,
                                            generalBlockConfig.showNumber,
                                            (float) generalBlockConfig.rate,
                                            generalBlockConfig.extraInfos
                                    );
                                    supplierBlockInfo.setAdsVersion(generalBlockConfig.adsVersion);
                                    supplierBlockInfo.setAppKey(appInfo.thirdPartyAppkey);
                                    supplierBlockInfo.setAppSecret(appInfo.thirdPartyAppsecret);

                                    if (appBlockConfig.getGenericBlockList() == null) {
                                        appBlockConfig.setGenericBlockList(new ArrayList<SupplierBlockInfo>());
                                    }

                                    appBlockConfig.getGenericBlockList().add(supplierBlockInfo);
                                }
                            }
                        }
                    }

                    LogUtil.d(TAG, "Block(" + thirdBlock.blockId +") has prior ad platform " + (appBlockConfig.getPriorBlockList() == null ? 0 : appBlockConfig.getPriorBlockList().size()) + ", generic ad platform " + (appBlockConfig.getGenericBlockList() == null ? 0 : appBlockConfig.getGenericBlockList().size()));
                }

            }

            // True even when every block was skipped, so an effective container can still have an
            // empty table.
            return true;
        }

        return false;
    }

    /**
     * Find the blockInfo by our block id.
     */
    private AggregationConfigParser.AppBlockInfo findBlockInfoByID(String id, List<AggregationConfigParser.AppBlockInfo> list) {
        // Returns the first entry whose ourBlockId equals id, or null when none matches.
        AggregationConfigParser.AppBlockInfo result = null;
        for (AggregationConfigParser.AppBlockInfo info : list) {
            if (id.equals(info.ourBlockId)) {
                result = info;
                break;
            }
        }
        return result;
    }

    /**
     * Find the supplierInfo with a non-empty app key by name.
     */
    private AggregationConfigParser.ThirdPartyAppInfo findSupplierInfoByName(String name, List<AggregationConfigParser.ThirdPartyAppInfo> list) {
        // Entries with the right name but an empty app key are passed over. With two "X" entries
        // whose keys are empty and then non-empty, the second is returned.
        AggregationConfigParser.ThirdPartyAppInfo result = null;
        for (AggregationConfigParser.ThirdPartyAppInfo info : list) {
            if (name.equals(info.thirdPartyName) && !StringUtil.isEmpty(info.thirdPartyAppkey)) {
                result = info;
                break;
            }
        }
        return result;
    }

    /**
     * 获得配置是否有效的状态
     */
    public boolean isEffective() {
        return effective;
    }

    /**
     * 获取所有广告块配置
     */
    public List<AppBlockConfig> getAllBlockConfigs() {
        // Copies the values into a new list in insertion order, so callers can change the list
        // without touching the table.
        List<AppBlockConfig> list = new ArrayList<>(mAppBlockConfigTable.values());
        return list;
    }

    /**
     * 根据广告块id获取广告块配置
     */
    public AppBlockConfig getBlockConfigById(String blockId) {
        // Returns null for unknown ids and for blocks that routineCheck skipped.
        return mAppBlockConfigTable.get(blockId);
    }

    /**
     * 获取服务器配置信息
     */
    public ServerInfo getServerInfo() {
        // Null when the container is not effective.
        return serverInfo;
    }

    /**
     * 获取全局配置信息
     */
    public GlobalConfig getGlobalConfig() {
        // Null when the container is not effective.
        return mGlobalConfig;
    }

}
