/*
 * Chooses one banner platform from a set, using a strategy picked by type. The Factory maps a
 * StrategyType to a Strategy. Both real strategies match each platform's ID against the map that
 * refreshConfig fills, so config must be loaded before choose is called.
 */
package com.valretix.core.banner.strategy;

import android.support.annotation.NonNull;

import com.valretix.common.utils.LogUtil;
import com.valretix.core.banner.bean.BannerPlatformBean;
import com.valretix.platform.banner.BaseBannerPlatform;

import java.util.Set;

/**
 * 从各平台上选择出一个平台返回
 */
public class BannerChooseStrategy {
    private static final String TAG="ValretixAds_BannerChooseStrategy";

    /**
     * 平台选择工厂类
     */
    public static class Factory{
        /**
         * A null type makes the switch throw a NullPointerException. Each call builds a new
         * instance, so config loaded into one strategy is not seen by another. Any type other than
         * Normal or Prior gets the stub that only logs and returns null.
         */
        public static Strategy crateStrategy(@NonNull StrategyType type){
            switch (type){
                case Normal:
                    return new NormalBannerStrategy();
                case Prior:
                    return new PriorBannerStrategy();
                default:
                    return new EmptyStrategy();
            }
        }
    }

    /**
     * 平台选择接口
     * refreshConfig:根据服务端下发的 config 更新条件
     * choose:从给出的 platform 中选择一个
     * getType:获取选择策略的类型
     */
    public interface Strategy{
        void refreshConfig(Set<BannerPlatformBean> config);
        BaseBannerPlatform choose(Set<BaseBannerPlatform> platforms);
        StrategyType getType();
    }

    /**
     * 错误选择策略的实现类
     */
    private static class EmptyStrategy implements Strategy{

        @Override
        public void refreshConfig(Set<BannerPlatformBean> config) {
            LogUtil.e(TAG,"Wrong Strategy");
        }

        @Override
        public StrategyType getType() {
            return StrategyType.Error;
        }

        @Override
        public BaseBannerPlatform choose(Set<BaseBannerPlatform> platforms) {
            LogUtil.e(TAG,"Wrong Strategy");
            return null;
        }
    }

}
