/*
 * Builds platform instances from a config container for each block's prior and generic supplier
 * lists, keyed by each supplier's unique id. A generic entry whose unique id was already built
 * shares the existing instance. Each block id maps to the set of unique ids it can use. Entries
 * whose plugin is null or whose SDK is not included are left out and recorded per block as
 * failures. getPlatformList turns a block's id set into its instances.
 */
package com.valretix.core.strategy;

import com.valretix.common.utils.StringUtil;
import com.valretix.core.config.AppBlockConfig;
import com.valretix.core.config.ConfigContainer;
import com.valretix.core.config.SupplierBlockInfo;
import com.valretix.core.factory.FixedNativeAdFactory;
import com.valretix.platform.nativead.AbstractFixedNativePlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class has two function :
 * 1. Instance ad platform.
 * 2. Cache ad platform
 */
public class FixedNativeAdPlatformPool {

    /**
     * Block id to unique ids of usable platforms; every configured block gets an entry, possibly
     * empty.
     */
    private Map<String, Set<String>> blockPlatformTable = null;

    private Map<String, AbstractFixedNativePlatform> mAllAdPlatforms;
    /**
     * Block id to ids of unusable entries; a block appears only after one of its entries failed.
     */
    private Map<String, Set<String>> mIncludeFailedPlatforms;

    FixedNativeAdPlatformPool(ConfigContainer configContainer) {
        blockPlatformTable = new HashMap<>(4);
        mAllAdPlatforms = new HashMap<>(4);
        mIncludeFailedPlatforms = new HashMap<String, Set<String>>();
        List<AppBlockConfig> blockConfigList = configContainer.getAllBlockConfigs();
        for (AppBlockConfig blockInfo : blockConfigList) {
            Set<String> blockPlatformSet = new HashSet<>();
            // The set is stored before it is filled, so a block with no usable platform still maps
            // to an empty set.
            blockPlatformTable.put(blockInfo.getBlockId(), blockPlatformSet);
            List<SupplierBlockInfo> priorList = blockInfo.getPriorBlockList();
            if (priorList != null && priorList.size() > 0) {
                for (SupplierBlockInfo priorBlockInfo : priorList) {
                    // Prior entries are built without checking mAllAdPlatforms, so a unique id
                    // seen before gets a new instance that replaces the stored one.
                    AbstractFixedNativePlatform instance = FixedNativeAdFactory.getInstance().obtainAdPlugin(priorBlockInfo);
                    if (instance == null || !instance.isSDKIncluded()) {
                        Set<String> sets = mIncludeFailedPlatforms.get(blockInfo.getBlockId());
                        if (sets == null) {
                            sets = new HashSet<>();
                            mIncludeFailedPlatforms.put(blockInfo.getBlockId(), sets);
                        }
                        // A prior failure records the platform id, and only when an instance
                        // exists; a null plugin still leaves the block's failure set in place,
                        // possibly empty.
                        if (instance != null)
                            sets.add(instance.getPlatformId());
                    } else {
                        mAllAdPlatforms.put(priorBlockInfo.getUniqueId(), instance);
                        blockPlatformSet.add(priorBlockInfo.getUniqueId());
                    }
                }
            }
            List<SupplierBlockInfo> fullList = blockInfo.getGenericBlockList();
            if (fullList != null && fullList.size() > 0) {
                for (SupplierBlockInfo fullBlockInfo : fullList) {
                    // A generic entry already built as a prior, in this block or an earlier one,
                    // is not built twice. It is flagged so the existing instance also serves
                    // generic config. It is also added to this block's set, so this block lists
                    // it even when only an earlier block listed it as prior.
                    if (mAllAdPlatforms.containsKey(fullBlockInfo.getUniqueId())) {
                        mAllAdPlatforms.get(fullBlockInfo.getUniqueId()).setPriorGenericConfigEnable();
                        blockPlatformSet.add(fullBlockInfo.getUniqueId());
                    } else {
                        AbstractFixedNativePlatform instance = FixedNativeAdFactory.getInstance()
                                .obtainAdPlugin(fullBlockInfo);
                        if (instance == null || !instance.isSDKIncluded()) {
                            Set<String> sets = mIncludeFailedPlatforms.get(blockInfo.getBlockId());
                            if (sets == null) {
                                sets = new HashSet<>();
                                mIncludeFailedPlatforms.put(blockInfo.getBlockId(), sets);
                            }
                            // A generic failure records the unique id, even when no instance was
                            // obtained.
                            sets.add(fullBlockInfo.getUniqueId());
                        } else {
                            mAllAdPlatforms.put(fullBlockInfo.getUniqueId(), instance);
                            blockPlatformSet.add(fullBlockInfo.getUniqueId());
                        }
                    }
                }
            }
        }
    }


    /**
     * Example: if block B's set holds u1 and u2, the result holds their two instances in HashSet
     * iteration order, which is unspecified.
     */
    public List<AbstractFixedNativePlatform> getPlatformList(String blockId) {
        if (!StringUtil.isEmpty(blockId)) {
            Set<String> relBlockInfoList = blockPlatformTable.get(blockId);
            if (relBlockInfoList != null && relBlockInfoList.size() > 0) {
                List<AbstractFixedNativePlatform> res = new ArrayList<>();
                for (String platformId : relBlockInfoList) {
                    res.add(mAllAdPlatforms.get(platformId));
                }
                return res;
            }
        }
        // An empty or unknown block id, or a block whose entries all failed, gets an immutable
        // empty list.
        return Collections.emptyList();
    }


}
