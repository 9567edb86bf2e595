/*
 * Picks a banner platform at random, with each platform's chance set by a server-sent weight.
 * refreshConfig keeps weights from Normal-type beans, keyed by platform ID. choose loads the
 * offered platforms that have a positive weight into a RandomCollection and draws one from it.
 * With no usable weights, the draw returns null.
 */
package com.valretix.core.banner.strategy;

import com.valretix.common.utils.LogUtil;
import com.valretix.core.banner.bean.BannerPlatformBean;
import com.valretix.platform.banner.BaseBannerPlatform;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

class NormalBannerStrategy implements BannerChooseStrategy.Strategy {
    private static final String TAG="ValretixAds_NormalBannerStrategy";

    /**
     * 存取平台 ID 和它对应的概率
     */
    private Map<String, Double> mPlatformIdToProbability = new HashMap<>();

    @Override
    public void refreshConfig(Set<BannerPlatformBean> config) {
        for (BannerPlatformBean bean : config) {
            if(bean.getType()!=StrategyType.Normal){
                LogUtil.w(TAG,"Config's type is not Normal");
                continue;
            }
            // 平台 ID,用于判别平台的唯一主键,由 appKey+blockId 生成
            String appKey = bean.getThirdAppKey();
            String blockId = bean.getThirdBlockId();
            // 记录下发了概率的平台
            if(bean.getProbability()!=-1){
                // The key is built the same way as BaseBannerPlatform IDs, so choose can match it.
                // A later bean with the same ID overwrites the weight, and IDs missing from a
                // later config keep their old value.
                mPlatformIdToProbability.put(getId(appKey, blockId), (bean.getProbability()));
            }
        }
    }

    private String getId(String appKey, String blockId) {
        return BaseBannerPlatform.generateId(appKey, blockId);
    }

    @Override
    public StrategyType getType() {
        return StrategyType.Normal;
    }

    /**
     * 按概率任意去一个平台
     * @param platforms 传入的平台列表
     * @return 选中的平台，没有可选平台时返回 null
     */
    @Override
    public BaseBannerPlatform choose(Set<BaseBannerPlatform> platforms) {
        RandomCollection<BaseBannerPlatform> collection = new RandomCollection<>();
        for (BaseBannerPlatform platform : platforms) {
            Double prob = mPlatformIdToProbability.get(platform.getId());
            // A platform that has no weight, or a weight of zero or below, is left out. If every
            // platform is left out, the collection is empty and the method returns null.
            if (prob == null || prob <= 0) {
                LogUtil.w(TAG,"Error prob : "+platform.getId()+", "+prob);
                continue;
            }
            collection.add(platform, prob);
        }
        BaseBannerPlatform nextItem = collection.next();

        return nextItem;
    }


    /**
     * 使用 {@link TreeMap} 实现的根据概率做随机算法
     */
    public class RandomCollection<E> {
        private final NavigableMap<Double, E> map = new TreeMap<>();
        private final Random random;
        private double total = 0;

        private RandomCollection() {
            this(new Random());
        }

        private RandomCollection(Random random) {
            this.random = random;
        }

        RandomCollection<E> add(E result, double weight) {
            if (weight <= 0) {
                return this;
            }
            total += weight;
            // Keys are running totals. Weights 0.2, 0.5 and 0.3 give keys 0.2, 0.7 and 1.0, and
            // the weights need not add up to 1.
            map.put(total, result);
            return this;
        }

        E next() {
            // nextDouble is below 1, so value lies in [0, total) and a higher key always exists
            // when the map is not empty.
            double value = random.nextDouble() * total;
            if (!map.isEmpty()) {
                // higherEntry returns the first key strictly above value. In the example, 0.45
                // lands on key 0.7 and picks the second item, so each item's chance equals its
                // share of the total.
                return map.higherEntry(value).getValue();
            } else {
                return null;
            }
        }
    }
}
