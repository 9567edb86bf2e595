/*
 * Reads banner configuration from the BannerConfigContainer registered with AdConfigManager and
 * turns it into BannerPlatformBean sets for a block. refreshBannerConfig runs a network sync
 * guarded by a volatile status, so a request made during a load is dropped. On success it reports
 * event "02" and forwards the result to the caller's RefreshCallback. getConfigs switches on
 * StrategyType to build either prior entries ranked by index or pool entries with a probability in
 * (0, 1]. isOverLimit reads the cached container field directly, so it relies on
 * getConfigContainer having filled that field earlier.
 */
package com.valretix.core.banner.config;

import android.support.annotation.NonNull;

import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.RequestCallback;
import com.valretix.core.banner.bean.BannerPlatformBean;
import com.valretix.core.banner.strategy.StrategyType;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.ConfigProcessor;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BannerConfigProcessor {
    private static final String TAG = "ValretixAds_BannerConfigProcessor";

    /**
     * Asks for a refresh when there is no container, no global config yet, or the global config
     * reports a timeout.
     */
    public boolean needRefreshConfig() {
        BannerConfigContainer bannerConfigContainer = getConfigContainer();
        if (bannerConfigContainer == null) {
            return true;
        } else {
            GlobalConfig globalConfig = bannerConfigContainer.getGlobalConfig();
            return (globalConfig == null || globalConfig.isTimeout());
        }
    }

    /**
     * Only LOADING is ever tested, so SUCCESS and FAILURE both let a new refresh start.
     */
    private static final int STATUS_IDLE = 0; //闲置
    private static final int STATUS_LOADING = 1; //加载中
    private static final int STATUS_SUCCESS = 2; //加载成功
    private static final int STATUS_FAILURE = 3; //加载失败

    /**
     * Filled lazily by getConfigContainer and left null while the lookup fails, so the next call
     * tries again.
     */
    private BannerConfigContainer mConfigContainer; //处理类
    /**
     * Volatile makes status writes from the request callbacks visible to other threads.
     */
    private volatile int mStatus = STATUS_IDLE; //当前状态

    /**
     * Exceptions during lookup are caught and leave the field null, and that includes a
     * ClassCastException when the registered processor is of another type.
     */
    private BannerConfigContainer getConfigContainer() {
        if (mConfigContainer == null) {
            try {
                mConfigContainer = (BannerConfigContainer) AdConfigManager.getInstance().getConfigProcessor(AdData.AD_TYPE_BANNER, null);
            } catch (Exception e) {
                mConfigContainer = null;
                e.printStackTrace();
            }
        }
        return mConfigContainer;
    }

    public void refreshBannerConfig(final String blockId, @NonNull final RefreshCallback callback) {
        // Connectivity is checked before the status, so an offline call reports error code 0
        // without changing the status.
        if (!isNetworkNormal()) {
            callback.onError(0, "Network unavailable");
            return;
        }

        // While a load is in flight, the new request is only logged, and its callback is never
        // called.
        if (mStatus != STATUS_LOADING) {
            mStatus = STATUS_LOADING;
            AdConfigManager.getInstance().syncAggregationConfig(AdData.AD_TYPE_BANNER, blockId, new RequestCallback() {
                @Override
                public void onComplete(Object... args) {
                    // The event is reported before the status changes and before the caller is
                    // told.
                    reportConfigEvent("02");
                    mStatus = STATUS_SUCCESS;
                    callback.onComplete();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    LogUtil.w(TAG, "Failed to load banner AD configuration. [errorCode=" + errorCode + ", errorMsg=" + errorMsg + "]");
                    mStatus = STATUS_FAILURE;
                    callback.onError(errorCode, errorMsg);
                }
            });
        } else {
            LogUtil.d(TAG, "Banner flow config is loading, ignore this request.");
        }
    }

    /**
     * Returns false when the application context was never set or the device has no connection.
     */
    private boolean isNetworkNormal() {
        if (null == ClientProperties.sApplicationContext) {
            LogUtil.e(TAG, "ClientProperties.sApplicationContext is null!!");
            return false;
        }

        if (!ContextUtil.isNetworkConnected(ClientProperties.sApplicationContext)) {
            LogUtil.w(TAG, "Network connection failed");
            return false;
        }
        return true;
    }

    private void reportConfigEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType);
        ReportHelper.getInstance().reportBanner(builder);
    }

    /**
     * 根据广告位ID和策略类型获取对应的配置
     */
    public Set<BannerPlatformBean> getConfigs(String blockId, StrategyType strategyType) {
        // Returns an empty set instead of null when no container is available.
        BannerConfigContainer configContainer = getConfigContainer();
        if (configContainer == null) {
            LogUtil.e(TAG, "The config processor is null");
            return (new HashSet<BannerPlatformBean>());
        }
        switch (strategyType) {
            case Prior:
                return getPriorConfig(blockId, configContainer);
            case Normal:
                return getNormalConfig(blockId, configContainer);
            // Any strategy type other than Prior and Normal yields an empty set.
            default:
                return new HashSet<>();
        }
    }

    /**
     * 获取补量策略的配置
     */
    private Set<BannerPlatformBean> getPriorConfig(String blockId, ConfigProcessor mProcessor) {
        // Returns an empty set when the block is unknown, the block map is missing, or the block
        // has no prior list.
        Map<String, ThirdPartyAppInfo> appInfo = mProcessor.getThirdPartyAppInfo();
        Map<String, ThirdPartyBlockInfo> blockInfo = mProcessor.getThirdPartyBlockInfos();
        GlobalConfig globalConfig = mProcessor.getGlobalConfig();
        Set<BannerPlatformBean> priorities = new HashSet<>();
        ThirdPartyBlockInfo thirdPartyBlockInfo = blockInfo == null ? null : blockInfo.get(blockId);
        if (null != thirdPartyBlockInfo) {
            List<ThirdPartyBlockInfo.PriorBlockConfig> priorBlockConfigs = thirdPartyBlockInfo.getPrioritConfig();
            if (priorBlockConfigs == null) {
                LogUtil.d(TAG, "getPriorConfig():blockConfigs is null");
                return priorities;
            }
            LogUtil.d(TAG, "getPriorConfig() --> config is empty : " + priorBlockConfigs.isEmpty());
            for (ThirdPartyBlockInfo.PriorBlockConfig priorBlockConfig : priorBlockConfigs) {
                String thirdPartyName = priorBlockConfig.getThirdPartyName();
                // Entries whose third party is missing from the app info map are skipped.
                if (appInfo == null || appInfo.get(thirdPartyName) == null) {
                    continue;
                }
                // The key and secret come from the app info for the entry's third party, while the
                // block id, show count, load timeout and version come from the entry itself.
                String thirdPartyAppKey = appInfo.get(thirdPartyName).getThirdPartyAppkey();
                String thirdPartyAppSecret = appInfo.get(thirdPartyName).getThirdPartyAppsecret();
                String thirdBlockId = priorBlockConfig.getThirdPartyBlockId();
                int showLimit = priorBlockConfig.getShowNumber();
                int priority = priorBlockConfig.getIndex();
                // Every bean gets the same interval from the global config.
                int innerShowLimit = globalConfig.getInterval();
                BannerPlatformBean bean = new BannerPlatformBean().setType(StrategyType.Prior).setThirdName(thirdPartyName).setThirdAppKey(thirdPartyAppKey).setThirdAppSecret(thirdPartyAppSecret).setThirdBlockId(thirdBlockId).setShowLimit(showLimit).setInterval(innerShowLimit).setTimeoutLoading(priorBlockConfig.getLimitTime()).setAdsVersion(priorBlockConfig.getAdsVersion());
                // The rank comes from the entry's index, because the returned HashSet keeps no
                // order.
                bean.setPriority(priority);
                priorities.add(bean);
            }
        }
        return priorities;
    }

    /**
     * 获取池子策略的配置
     */
    private Set<BannerPlatformBean> getNormalConfig(String blockId, ConfigProcessor mProcessor) {
        // Pool entries go through the same lookups as prior ones and are skipped when their third
        // party has no app info.
        Map<String, ThirdPartyAppInfo> appInfo = mProcessor.getThirdPartyAppInfo();
        Map<String, ThirdPartyBlockInfo> blockInfo = mProcessor.getThirdPartyBlockInfos();
        GlobalConfig globalConfig = mProcessor.getGlobalConfig();
        Set<BannerPlatformBean> priorities = new HashSet<>();
        ThirdPartyBlockInfo thirdPartyBlockInfo = blockInfo == null ? null : blockInfo.get(blockId);
        if (null != thirdPartyBlockInfo) {
            List<ThirdPartyBlockInfo.BlockConfig> blockConfigs = thirdPartyBlockInfo.getConfigs();
            if (blockConfigs == null) {
                LogUtil.d(TAG, "getNormalConfig():blockConfigs is null");
                return priorities;
            }
            LogUtil.d(TAG, "getNormalConfig() --> config is empty : " + blockConfigs.isEmpty());
            for (ThirdPartyBlockInfo.BlockConfig blockConfig : blockConfigs) {
                String thirdPartyName = blockConfig.getThirdPartyName();
                if (appInfo == null || appInfo.get(thirdPartyName) == null) {
                    continue;
                }
                String thirdPartyAppSecret = appInfo.get(thirdPartyName).getThirdPartyAppsecret();
                String thirdPartyAppKey = appInfo.get(thirdPartyName).getThirdPartyAppkey();
                String thirdBlockId = blockConfig.getThirdBlockId();
                double probability = blockConfig.getRate();
                int showLimit = blockConfig.getShowNumber();
                int innerShowLimit = globalConfig.getInterval();
                // The rate must lie in (0, 1]; for example, 0 or 1.5 is logged and dropped, while
                // 0.3 is kept as the bean's probability.
                if (probability <= 0.0d || probability > 1.0d) {
                    LogUtil.w(TAG, "Config isn't pass rate judge : [rate=" + probability + ", name=" + thirdPartyName + "]");
                } else {
                    BannerPlatformBean bean = new BannerPlatformBean().setType(StrategyType.Normal).setThirdName(thirdPartyName).setThirdAppKey(thirdPartyAppKey).setThirdAppSecret(thirdPartyAppSecret).setThirdBlockId(thirdBlockId).setShowLimit(showLimit).setInterval(innerShowLimit).setTimeoutLoading(blockConfig.getLimitTime()).setAdsVersion(blockConfig.getAdsVersion());
                    bean.setProbability(probability);
                    priorities.add(bean);
                }
            }
        }
        return priorities;
    }

    /**
     * Receives the result of refreshBannerConfig: onError(0, …) when offline, then one call from
     * the sync for each request accepted, and nothing for a request dropped while a load is in
     * flight.
     */
    public interface RefreshCallback {
        void onComplete();

        void onError(int errorCode, String errorMsg);
    }

    /**
     * Returns true when impressionLimitNew refuses the block, whether because of an empty id, an
     * unknown block, no show-limit record, a reached limit, or a limit that cannot be parsed.
     */
    public boolean isOverLimit(String blockId) {
        return !mConfigContainer.impressionLimitNew(blockId);
    }
}
