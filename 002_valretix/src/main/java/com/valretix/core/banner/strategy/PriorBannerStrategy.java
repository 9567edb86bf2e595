/*
 * Picks the platform whose server-sent priority number is smallest. refreshConfig stores
 * priorities from Prior-type beans, keyed by platform ID. choose scans the offered platforms
 * against that map, so it returns null until a matching config has been loaded.
 */
package com.valretix.core.banner.strategy;

import com.valretix.common.utils.LogUtil;
import com.valretix.core.banner.bean.BannerPlatformBean;
import com.valretix.platform.banner.BaseBannerPlatform;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 根据服务器下发的优先级，选择优先级最高的平台
 */
class PriorBannerStrategy implements BannerChooseStrategy.Strategy {
    private static final String TAG="ValretixAds_PriorBannerStrategy";

    /**
     * 存放平台 ID 和它对应的优先级
     */
    private Map<String,Integer> platformIdToPrior=new HashMap<>();


    @Override
    public void refreshConfig(Set<BannerPlatformBean> config) {
        for(BannerPlatformBean bean:config){
            if(bean.getType()!=StrategyType.Prior){
                LogUtil.w(TAG,"Config's type is not Prior");
                continue;
            }
            // 平台 ID,用于判别平台的唯一主键,由 appKey+blockId 生成
            String appKey = bean.getThirdAppKey();
            String blockId = bean.getThirdBlockId();

            if(bean.getPriority()!=-1){
                // A priority of -1 is never stored, so such platforms cannot be chosen. Entries
                // stay across calls unless the same ID is sent again.
                platformIdToPrior.put(getId(appKey, blockId) , bean.getPriority());
            }
        }
    }

    private String getId(String appKey, String blockId) {
        return BaseBannerPlatform.generateId(appKey, blockId);
    }

    @Override
    public StrategyType getType() {
        return StrategyType.Prior;
    }

    /**
     * 选择优先级最高的平台
     * @param platforms 平台列表
     * @return 选中的平台，没有可选平台时返回 null
     */
    @Override
    public BaseBannerPlatform choose(Set<BaseBannerPlatform> platforms) {
        BaseBannerPlatform selected=null;
        // The lowest index is the highest priority.
        int max_priority=-1;
        for(BaseBannerPlatform platform:platforms){
            Integer priority=platformIdToPrior.get(platform.getId());
            // The first platform with a priority is taken because selected is still null. After
            // that, only a strictly smaller number replaces it. With A=3, B=1 and C=2, B wins. On
            // a tie, the platform met first in the set's iteration order stays.
            if(priority!=null&&(selected==null||priority<max_priority)){
                selected=platform;
                max_priority=priority;
            }
        }
        return selected;
    }

}
