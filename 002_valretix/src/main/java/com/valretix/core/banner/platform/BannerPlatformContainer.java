/*
 * Keeps the banner platform instances for each of our block ids and decides which of them may load
 * or show, applying per-platform daily show limits. createPlatforms builds or reuses platforms
 * from configuration and records their block links in a BlockPlatformMap. The query methods then
 * filter those links by bind state, load status and today's show count. Show counts and the day
 * they were last counted are stored through PrefUtil under keys derived from the platform id, so
 * they live outside this object.
 */
package com.valretix.core.banner.platform;

import android.text.TextUtils;

import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.banner.bean.BannerExtraParams;
import com.valretix.core.banner.bean.BannerPlatformBean;
import com.valretix.core.factory.BannerFactory;
import com.valretix.platform.banner.BaseBannerPlatform;
import com.valretix.platform.core.PlatformStatusListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Banner广告平台容器类
 * <p>
 * 该类封装 {@link BannerChooseStrategy.Strategy} 所需要的资源支撑
 */

public class BannerPlatformContainer {

    private static final String TAG = "ValretixAds_BannerPlatformContainer";

    private BlockPlatformMap<BaseBannerPlatform> mBlockPlatformMap = new BlockPlatformMap<>();
    /**
     * Show limit per platform id, where 0 means unlimited and a missing entry blocks the platform.
     * The last config seen for an id wins.
     */
    private Map<String, Integer> mPlatformIdToShowLimit = new HashMap<>();

    public void createPlatforms(String ourBlockId, Set<BannerPlatformBean> configSet) {
        if (TextUtils.isEmpty(ourBlockId) || configSet == null) {
            return;
        }
        if (configSet.isEmpty()) {
            LogUtil.i(TAG, "There is no configuration information that can be used to create platforms");
            return;
        }
        // Starts as a copy of the block's current platform ids. Each id found in the new config is
        // removed, leaving only the links that the config no longer contains.
        Set<String> signIds = mBlockPlatformMap.getPlatformIdsCopy(ourBlockId);
        for (BannerPlatformBean config : configSet) {
            String adName = config.getThirdName();
            String adKey = config.getThirdAppKey();
            String adSec = config.getThirdAppSecret();
            String thirdBlockId = config.getThirdBlockId();
            int adVer = config.getAdsVersion();

            // A null key or null third block id first becomes an empty string, so a platform is
            // still identified by the pair when one part is missing.
            String id = generateId(adKey, thirdBlockId);
            // An existing instance with the same id is reused, so its extra params keep the
            // interval set when it was created.
            BaseBannerPlatform ad = mBlockPlatformMap.getPlatformById(id);
            if (ad == null) {
                ad = BannerFactory.get().obtainAdPlugin(adName, adKey, adSec, thirdBlockId, adVer);
                if (ad == null) {
                    LogUtil.w(TAG, "Can't create platform " + adName);
                    continue;
                }
                // Each newly created platform gets its own params object carrying its config's
                // interval.
                BannerExtraParams params = new BannerExtraParams();
                params.setInterval(config.getInterval());
                ad.setExtraParams(params);
            }
            signIds.remove(ad.getId());
            mPlatformIdToShowLimit.put(ad.getId(), config.getShowLimit());
            mBlockPlatformMap.putPlatform(ourBlockId, ad);
        }
        // Dropped links are removed from this block only. The platform instance stays in the map
        // and may remain linked to other blocks.
        for (String unrelatedAdId : signIds) {
            mBlockPlatformMap.removeRelationship(ourBlockId, unrelatedAdId);
        }
    }

    private String generateId(String adKey, String bId) {
        if (adKey == null) {
            adKey = "";
        }
        if (bId == null) {
            bId = "";
        }
        return BaseBannerPlatform.generateId(adKey, bId);
    }

    public BaseBannerPlatform getPlatform(String platformId) {
        return mBlockPlatformMap.getPlatformById(platformId);
    }

    public Set<BaseBannerPlatform> getPlatforms(String ourBlockId) {
        return mBlockPlatformMap.getPlatforms(ourBlockId);
    }

    public Set<BaseBannerPlatform> getNoBindPlatforms(String ourBlockId) {
        Set<BaseBannerPlatform> preRuleMatchedAdSet = getPlatforms(ourBlockId);
        Set<BaseBannerPlatform> assetOnlyAdSet = new HashSet<>();
        for (BaseBannerPlatform ad : preRuleMatchedAdSet) {
            // A platform qualifies if nobody has bound it, or if it is already bound to this block
            // and still under today's show limit. A platform bound to another block is left out.
            if (ad.isNoBind() || (ad.isBindByBlock(ourBlockId) && isNoOverLimit(ad.getId()))) {
                assetOnlyAdSet.add(ad);
            } else {
                LogUtil.d(TAG, ad.getId() + " had already been bind");
            }
        }
        return assetOnlyAdSet;
    }

    public Set<BaseBannerPlatform> getReadyPlatforms(String ourBlockId) {
        Set<BaseBannerPlatform> platforms = getPlatforms(ourBlockId);
        Set<BaseBannerPlatform> readyPlatforms = new HashSet<>();
        for (BaseBannerPlatform platform : platforms) {
            // Ready means bound to this block, loaded successfully and under the daily limit. The
            // limit check also resets the stored count when the day has changed.
            if (platform.isBindByBlock(ourBlockId) && platform.getStatus() == PlatformStatusListener.LOAD_SUCCESSFUL && isNoOverLimit(platform.getId())) {
                readyPlatforms.add(platform);
            }
        }
        return readyPlatforms;
    }

    /**
     * 通过平台id获取对应的平台类名
     *
     * @param platformId 平台id
     * @return 平台类名
     */
    public String getPlatformClassName(String platformId) {
        BaseBannerPlatform platform = mBlockPlatformMap.getPlatformById(platformId);
        return platform == null ? "" : platform.getClass().getSimpleName();
    }

    public boolean containBlock(String ourBlockId) {
        return mBlockPlatformMap.containBlock(ourBlockId);
    }

    /**
     * 根据每天广告展示平台的限制,判断该广告平台是否可以展示.
     *
     * @param id 广告平台id
     * @return true : 广告可以展示 false : 广告平台当天的展示次数已经达到限制
     */
    private boolean isNoOverLimit(String id) {
        Integer limit = mPlatformIdToShowLimit.get(id);
        if (limit == null) {
            LogUtil.e(TAG, "No showLimit config [id=" + id + "]");
            return false;
        }
        // A limit of 0 turns the check off and never touches the stored count.
        if (limit == 0) {
            return true;
        }
        // The count is reset lazily here when the stored day differs. increaseShowCount therefore
        // relies on this check having run earlier that day, as getReadyPlatforms does before a
        // show.
        if (isNextDay(id)) {
            PrefUtil.putInt(generateCountKey(id), 0);
        }
        // Example: limit 3 with a stored count of 3 gives false; a count of 2 gives true.
        boolean result = (PrefUtil.getInt(generateCountKey(id), 0) < limit);
        if (!result) {
            LogUtil.i(TAG, "Platform showLimit no pass [id=" + id + "]");
        }
        return result;
    }

    /**
     * 判断当前日期是否已不同于上次展示的日期，用于清除平台每天的展示上限限制.
     *
     * @param id 广告平台id
     * @return true : 已是新的一天 false : 仍是同一天
     */
    private boolean isNextDay(String id) {
        // The stored stamp defaults to 0, which getTimeStamp never returns because the day of
        // month starts at 1. A platform that has never been counted is therefore treated as being
        // on a new day.
        return getTimeStamp() != PrefUtil.getInt(generateTimeKey(id), 0);
    }

    public void increaseShowCount(String id) {
        Integer limit = mPlatformIdToShowLimit.get(id);
        if (limit == null || limit == 0) {
            return;
        }
        // Records today's stamp before incrementing, so the next isNoOverLimit call on the same
        // day keeps the count instead of resetting it.
        PrefUtil.putInt(generateTimeKey(id), getTimeStamp());
        int count = PrefUtil.getInt(generateCountKey(id), 0);
        PrefUtil.putInt(generateCountKey(id), ++count);
    }

    private String generateCountKey(String id) {
        return id + "ShowCount";
    }

    private String generateTimeKey(String id) {
        return id + "TimeKey";
    }

    private int getTimeStamp() {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months start at 0, so 5 March gives 2 * 100 + 5 = 205. The year is not part of
        // the stamp.
        return month * 100 + day;
    }

    public void bind(String ourBlockId, String platformId) {
        BaseBannerPlatform platform = mBlockPlatformMap.getPlatformById(platformId);
        // Binding needs the platform to exist, to be linked to this block and to be unbound.
        // Otherwise the call only logs.
        if (platform == null ||
                !mBlockPlatformMap.getPlatformIdsCopy(ourBlockId).contains(platformId) ||
                !platform.isNoBind()) {
            LogUtil.w(TAG, "Can't bind " + platformId);
            return;
        }
        platform.bind(ourBlockId);
    }

    public void unbind(String platformId) {
        BaseBannerPlatform platform = mBlockPlatformMap.getPlatformById(platformId);
        if (platform != null) {
            platform.unbind();
        } else {
            LogUtil.w(TAG, "platform is null");
        }
    }

}
