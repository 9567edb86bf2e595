/*
 * Links our block ids to platform ids, and platform ids to a single platform instance, so one
 * instance can serve several blocks. putPlatform fills both maps. Lookups by block resolve ids
 * through the instance map. Removal either drops one block link or clears an instance from every
 * block.
 */
package com.valretix.core.banner.platform;

import android.support.annotation.NonNull;

import com.valretix.common.utils.LogUtil;
import com.valretix.platform.core.IPlatform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 广告位平台映射类
 * <p> 两对 多 映射关系
 * 主要用于广告位和广告平台的绑定
 *
 * @param <Platform> 平台类型
 */
public class BlockPlatformMap<Platform extends IPlatform> {

    private static final String TAG = "ValretixAds_BlockPlatformMap";

    /**
     * A block id stays a key once added, even after its set becomes empty.
     */
    private Map<String, Set<String>> ourBlockToPlatformId = new HashMap<>();
    private Map<String, Platform> platIdToPlatform = new HashMap<>();

    public void putPlatform(String ourBlockId, @NonNull Platform platform) {
        // The first instance stored under an id is kept. A later instance with the same id is only
        // logged, but its id is still linked to the block.
        if (platIdToPlatform.get(platform.getId()) == null) {
            platIdToPlatform.put(platform.getId(), platform);
        } else {
            LogUtil.d(TAG, platform.getId() + " was been created");
        }
        if (ourBlockToPlatformId.get(ourBlockId) == null) {
            ourBlockToPlatformId.put(ourBlockId, new HashSet<String>());
        }
        ourBlockToPlatformId.get(ourBlockId).add(platform.getId());

    }

    /**
     * 获取广告位下的广告平台集合
     *
     * @param ourBlockId 广告位id
     * @return 广告平台集合
     */
    public Set<Platform> getPlatforms(@NonNull String ourBlockId) {
        Set<Platform> ads = new HashSet<>();
        //根据广告位id在平台及广告位id映射关系中,分别获取每个广告第三方id
        Set<String> sigIds = ourBlockToPlatformId.get(ourBlockId);
        if (ourBlockToPlatformId.get(ourBlockId) == null) {
            return ads;
        }
        //逐个获取广告id对应的广告示例
        for (String sigId : sigIds) {
            // Ids whose instance was cleared by removePlatform map to null and are skipped.
            if (platIdToPlatform.get(sigId) != null) {
                ads.add(platIdToPlatform.get(sigId));
            }
        }
        return ads;
    }

    /**
     * 获取广告位id对应的广告平台的id集合
     *
     * @param ourBlockId 广告位id
     * @return 广告平台id集合
     */
    public Set<String> getPlatformIdsCopy(String ourBlockId) {
        // A fresh set, so callers such as createPlatforms may change it without affecting the map.
        Set<String> copySet = new HashSet<>();
        if (ourBlockToPlatformId.get(ourBlockId) != null) {
            copySet.addAll(ourBlockToPlatformId.get(ourBlockId));
        }
        return copySet;
    }

    /**
     * 获取所有广告平台
     *
     * @return {@link #platIdToPlatform} 的值集合
     */
    public Set<Platform> getAllPlatforms() {
        Set<Platform> all = new HashSet<>(platIdToPlatform.values());
        all.remove(null);
        return all;
    }

    /**
     * 获取所有广告位id
     *
     * @return {@link #ourBlockToPlatformId} 的键集合
     */
    public Set<String> getAllOurBlockIds() {
        return new HashSet<>(ourBlockToPlatformId.keySet());
    }

    /**
     * 移除广告平台
     * 1 删除 ourBlockToPlatformId 中的映射关系
     * 2 删除 platIdToPlatform 中的映射关系
     *
     * @param platform 广告平台
     */
    public void removePlatform(Platform platform) {
        for (String adId : ourBlockToPlatformId.keySet()) {
            removeRelationship(adId, platform.getId());
        }
        if (platIdToPlatform.get(platform.getId()) != null) {
            // The id is kept with a null value rather than removed. getPlatformById then returns
            // null, and getAllPlatforms filters the null out.
            platIdToPlatform.put(platform.getId(), null);
        }
    }

    public void removeRelationship(String ourBlockId, String platformId) {
        Set<String> adIdSet = ourBlockToPlatformId.get(ourBlockId);
        if (adIdSet != null) {
            adIdSet.remove(platformId);
        }
    }

    public boolean containBlock(String ourBlockId) {
        // True for any block that was ever given a platform, even after all of its links were
        // removed.
        return ourBlockToPlatformId.keySet().contains(ourBlockId);
    }

    public Platform getPlatformById(String platformId) {
        return platIdToPlatform.get(platformId);
    }
}
