/*
 * Builds a per-block index of express native ad platforms from the config container, once, at
 * construction. The prior list is walked before the generic list. Platforms come from the factory
 * and go into one shared map keyed by unique id. Each block's set holds the unique ids it may use.
 * A factory result that is null, or whose SDK is missing, is recorded per block instead.
 * getPlatformList later resolves a block's ids against the shared map.
 */
package com.valretix.core.strategy;

import com.valretix.common.utils.StringUtil;
import com.valretix.core.config.AppBlockConfig;
import com.valretix.core.config.ConfigContainer;
import com.valretix.core.config.SupplierBlockInfo;
import com.valretix.core.factory.ExpressNativeAdFactory;
import com.valretix.platform.nativead.AbstractExpressNativePlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExpressNativeAdPlatformPool {
    /**
     * 最外层的key是BlockId，内层的集合中的元素是该blockId对应的广告平台的UniqueId，用来取对应的广告平台
     */
    private Map<String, Set<String>> blockPlatformTable = new HashMap<>(4);
    /**
     * 所有广告平台，key是广告平台的UniqueId
     */
    private Map<String, AbstractExpressNativePlatform> mAllAdPlatforms = new HashMap<>(4);

    /**
     * Keyed by block id. The prior pass records failed entries by platform id, while the generic
     * pass records them by config unique id.
     */
    private Map<String, Set<String>> mIncludeFailedPlatforms;


    ExpressNativeAdPlatformPool(ConfigContainer configContainer) {
        mIncludeFailedPlatforms = new HashMap<>();
        List<AppBlockConfig> appBlockConfigs = configContainer.getAllBlockConfigs();
        AbstractExpressNativePlatform expressNativePlatform;
        // 遍历所有的配置信息
        for (AppBlockConfig blockConfig : appBlockConfigs) {
            Set<String> expressNativePlatformIds = new HashSet<>();
            // 解析广告平台
            blockPlatformTable.put(blockConfig.getBlockId(), expressNativePlatformIds);
            List<SupplierBlockInfo> priorBlockList = blockConfig.getPriorBlockList();
            if (priorBlockList != null && priorBlockList.size() > 0) {
                // 遍历此优先策略的全部平台
                for (SupplierBlockInfo supplierBlockInfo : priorBlockList) {
                    // 工厂方法获取平台对象
                    expressNativePlatform = ExpressNativeAdFactory.getInstance().obtainAdPlugin(supplierBlockInfo);
                    if (expressNativePlatform == null || !expressNativePlatform.isSDKIncluded()) {
                        // The failure set is created lazily, so blocks with no failures have no
                        // entry at all.
                        Set<String> includeFailIds = mIncludeFailedPlatforms.get(blockConfig.getBlockId());
                        if (includeFailIds == null) {
                            includeFailIds = new HashSet<>();
                            mIncludeFailedPlatforms.put(blockConfig.getBlockId(), includeFailIds);
                        }
                        // A null factory result still creates the block's failure set but adds no
                        // id to it.
                        if (expressNativePlatform != null) {
                            includeFailIds.add(expressNativePlatform.getPlatformId());
                        }
                        continue;
                    }
                    // A unique id that appears again in a later block's prior list is built again
                    // and replaces the stored instance. Every block listing that id then shares
                    // the newer object.
                    mAllAdPlatforms.put(supplierBlockInfo.getUniqueId(), expressNativePlatform);
                    expressNativePlatformIds.add(supplierBlockInfo.getUniqueId());
                }
            }

            // 解析同优先组
            List<SupplierBlockInfo> genericBlockList = blockConfig.getGenericBlockList();
            if (genericBlockList != null && genericBlockList.size() > 0) {
                // 遍历此同优先策略的全部平台
                for (SupplierBlockInfo supplierBlockInfo : genericBlockList) {
                    // A unique id already loaded is not built again. It is flagged via
                    // setPriorGenericConfigEnable and added to this block's set.
                    if (mAllAdPlatforms.containsKey(supplierBlockInfo.getUniqueId()) && mAllAdPlatforms.get(supplierBlockInfo.getUniqueId()) != null) {
                        mAllAdPlatforms.get(supplierBlockInfo.getUniqueId()).setPriorGenericConfigEnable();
                        expressNativePlatformIds.add(supplierBlockInfo.getUniqueId());
                    } else {
                        // 工厂方法获取平台对象
                        expressNativePlatform = ExpressNativeAdFactory.getInstance().obtainAdPlugin(supplierBlockInfo);
                        if (expressNativePlatform == null || !expressNativePlatform.isSDKIncluded()) {
                            Set<String> includeFailIds = mIncludeFailedPlatforms.get(blockConfig.getBlockId());
                            if (includeFailIds == null) {
                                includeFailIds = new HashSet<>();
                                mIncludeFailedPlatforms.put(blockConfig.getBlockId(), includeFailIds);
                            }
                            // Unlike the prior pass, this records the config's unique id, so even
                            // a null factory result is listed.
                            includeFailIds.add(supplierBlockInfo.getUniqueId());
                            continue;
                        }
                        mAllAdPlatforms.put(supplierBlockInfo.getUniqueId(), expressNativePlatform);
                        expressNativePlatformIds.add(supplierBlockInfo.getUniqueId());
                    }
                }
            }
        }
    }

    /**
     * Platforms come back in HashSet iteration order, so no priority order survives; ids {"a","b"}
     * may return b before a. An id rejected by StringUtil.isEmpty, an unknown block, or a block
     * with no usable platforms all yield the immutable empty list.
     */
    public List<AbstractExpressNativePlatform> getPlatformList(String blockId) {
        if (!StringUtil.isEmpty(blockId)) {
            Set<String> platformIds = blockPlatformTable.get(blockId);
            if (platformIds != null && platformIds.size() > 0) {
                List<AbstractExpressNativePlatform> platforms = new ArrayList<>();
                for (String id : platformIds) {
                    // An id is only added to a block's set once a non-null platform is stored
                    // under it, so this lookup yields a platform for every id.
                    platforms.add(mAllAdPlatforms.get(id));
                }
                return platforms;
            }
        }
        return Collections.emptyList();
    }

}
