/*
 * Drives the banner flow for each block: it parses configuration into strategies and platforms,
 * starts loads, picks a ready platform to show and releases platforms afterwards. It shares one
 * BannerPlatformContainer and one BannerListenerReceiver. A load binds free platforms to the block
 * and registers a LoadReceiver; a show registers a ShowReceiver for the chosen platform. As a
 * PlatformStatusListener receiver it also handles status events itself. It unbinds platforms when
 * a load fails, a show fails or a banner is dismissed, and it counts successful displays toward
 * the daily limit. parseBlockConfig must run for a block first, or loads fail as an unknown block.
 */
package com.valretix.core.banner.platform;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.valretix.ValretixBannerAd;
import com.valretix.ads.api.AdSlot;
import com.valretix.ads.checker.CheckPlugin;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.StringUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.ErrorConstants;
import com.valretix.core.banner.bean.AdRequest;
import com.valretix.core.banner.bean.BannerPlatformBean;
import com.valretix.core.banner.strategy.BannerChooseStrategy;
import com.valretix.core.banner.strategy.StrategyType;
import com.valretix.core.factory.BannerFactory;
import com.valretix.platform.banner.BaseBannerPlatform;
import com.valretix.platform.core.PlatformStatusListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Banner广告平台处理器
 * <p>
 * 该类封装了 {@link BannerChooseStrategy.Strategy} 的封装责任，
 * 根据引入的策略类型 {@link StrategyType} 和Banner广告平台容器 {@link BannerPlatformContainer} 来完成广告对象的选取。
 */

public class BannerPlatformProcessor implements PlatformStatusListener.IReceiver {
    private static final String TAG = "ValretixAds_BannerPlatformProcessor";

    /**
     * 策略类型和策略的映射
     */
    private Map<StrategyType, BannerChooseStrategy.Strategy> mStrategies = new HashMap<>();

    /**
     * 初始化的ourBlockId集合
     */
    private Set<String> mOurBlockIdInit = new HashSet<>();

    private BannerPlatformContainer mPlatformContainer;// 平台管理器
    private BannerListenerReceiver mListenerReceiver;  // 监听回调接收器
    // 展示中的广告平台(便于关闭和进行关闭时候的销毁处理)
    private Map<String, BaseBannerPlatform> mShowingBannerPlatform;
    /**
     * 默认广告选取策略处理器
     *
     * @param platformContainer 广告平台管理器
     * @param receiver          监听回调接收器
     */
    public BannerPlatformProcessor(BannerPlatformContainer platformContainer, BannerListenerReceiver receiver) {
        mPlatformContainer = platformContainer;
        mListenerReceiver = receiver;
        mShowingBannerPlatform = new HashMap<>();
        PlatformStatusListener.get().subscribe(this);
    }

    /**
     * 根据广告配置解析各个广告平台信息
     *
     * @param blockId       广告位id
     * @param type          广告策略类型
     * @param configs       各广告平台信息集合
     * @param isForceUpdate 是否强制更新(重新创建,去掉配置中没有的平台)
     */
    public void parseBlockConfig(String blockId, StrategyType type, Set<BannerPlatformBean> configs, boolean isForceUpdate) {
        // The key joins the type's string form and the block id, so the same block parsed under
        // two types is tracked twice.
        String strategyKey = type + blockId;
        // 重复调用并且不需要强制更新,就直接返回,不往下执行
        if(!isForceUpdate && isParse(strategyKey)) {
            return;
        }

        LogUtil.i(TAG, "Create platforms [type = " + type + "]");
        // 首先初始化策略
        if(mStrategies.get(type) == null) {
            // Only the strategy for this type is refreshed with these configs. Strategies of other
            // types keep their earlier configs.
            mStrategies.put(type, BannerChooseStrategy.Factory.crateStrategy(type));
        }
        mStrategies.get(type).refreshConfig(configs);
        // 然后再根据我们的广告位ID,去构造该广告位下的广告平台ID信息
        mPlatformContainer.createPlatforms(blockId, configs);// 更新平台配置信息

        // 将初始化结果加入到集合中
        mOurBlockIdInit.add(strategyKey);
    }

    /**
     * 获取该广告位的配置是否已经解析过
     */
    public boolean isParse(String strategyKey) {
        return mOurBlockIdInit.contains(strategyKey);
    }

    /**
     * 横幅广告加载
     * @param activity          Activity
     * @param adRequestVector   广告请求访问列表
     */
    public void loadAd(Activity activity, List<AdRequest> adRequestVector) {

    }

    // loadAd 广告加载
    public void loadAd(AdSlot adSlot, Activity activity, @NonNull ValretixBannerAd.AdLoadListener loadListener) {
        // 判断广告位id是否有效
        String id = adSlot.getBlockId();
        // A block is known only after createPlatforms has linked it, which happens through
        // parseBlockConfig.
        if(!mPlatformContainer.containBlock(id)) {
            loadListener.onAdLoadFailed(id, 4001, "Unknown blockId[" + id + "]");
            return;
        }

        // 网络情况
        if(isNetworkWrong()) {
            loadListener.onAdLoadFailed(id, ErrorConstants.ERROR_CODE_NETWORK_DISCONNECT, ErrorConstants.ERROR_MSG_NETWORK_DISCONNECT);
            return;
        }
        // 获取符合加载条件的渠道（渠道必须满足：1、支持平台渠道。2、平台渠道实例化成功。 3、没有被锁以及绑定。4.渠道匹配对应的广告位id信息。）
        // 先获取当前满足申码位到渠道列表中的渠道的 未绑定、未被锁定的 平台渠道列表
        Set<BaseBannerPlatform> platformSet = mPlatformContainer.getNoBindPlatforms(id);
        if(platformSet.isEmpty()) {// 判空
            LogUtil.w(TAG, "All of the platforms resource have been locked or the block [" + id + "] configure nothing.");
            loadListener.onAdLoadFailed(id, ErrorConstants.ERROR_CODE_NO_AD, ErrorConstants.ERROR_MSG_NO_AD);
            return;
        }
        // loadReceiver的最大失败数即为渠道集合的大小
        mListenerReceiver.registerLoadReceiver(id, loadListener, platformSet.size());
        // 遍历渠道列表，执行相应的load()
        for(BaseBannerPlatform platform : platformSet) {
            LogUtil.i(TAG, "load " + platform.getClass().getSimpleName());
            // Binding before load takes the platform out of the free pool, so later loads for
            // other blocks skip it. A platform already bound to this block fails the bind check
            // and only logs, yet it is loaded again.
            mPlatformContainer.bind(id, platform.getId());
            // Only this overload hands the slot's parameters to each platform before loading.
            platform.setLoadParams(adSlot);
            platform.load(activity);
        }
    }

    /**
     * 根据广告位id匹配对应的渠道，loadAd
     */
    public void loadAd(String blockId, Activity activity, @NonNull ValretixBannerAd.AdLoadListener loadListener) {
        // 判断有效性
        if (!mPlatformContainer.containBlock(blockId)) {
            // Same checks and flow as the AdSlot overload, except that setLoadParams is not called
            // on the platforms.
            loadListener.onAdLoadFailed(blockId, 4001, "Unknown blockId[" + blockId + "]");
            return;
        }

        // 网络情况
        if (isNetworkWrong()) {
            loadListener.onAdLoadFailed(blockId, ErrorConstants.ERROR_CODE_NETWORK_DISCONNECT, ErrorConstants.ERROR_MSG_NETWORK_DISCONNECT);
            return;
        }
        // 获取符合加载条件的 没用被锁、未绑定、广告位id信息匹配 的渠道列表
        Set<BaseBannerPlatform> platforms = mPlatformContainer.getNoBindPlatforms(blockId);
        // 判空
        if(platforms.isEmpty()) {
            LogUtil.w(TAG, "All of the platforms resource have been locked or the block [" + blockId + "] configure nothing.");
            loadListener.onAdLoadFailed(blockId, ErrorConstants.ERROR_CODE_NO_AD, ErrorConstants.ERROR_MSG_NO_AD);
            return;
        }
        // loadReceiver的最大失败数即为渠道集合的大小
        mListenerReceiver.registerLoadReceiver(blockId, loadListener, platforms.size());

        // 遍历渠道列表，执行相应的load()
        for(BaseBannerPlatform platform : platforms) {
            LogUtil.i(TAG, "load " + platform.getClass().getSimpleName());
            mPlatformContainer.bind(blockId, platform.getId());
            platform.load(activity);
        }
    }

    /**
     * 网络情况
     */
    private boolean isNetworkWrong() {
        // 为空处理
        if(null == ClientProperties.sApplicationContext) {
            LogUtil.e(TAG, "ClientProperties.sApplicationContext is null!!");
            // Without an application context the network is treated as connected, and the load
            // continues.
            return false;
        }
        // 网络未连接
        if(!ContextUtil.isNetworkConnected(ClientProperties.sApplicationContext)) {
            LogUtil.w(TAG, "Network connection failed");
            return true;
        }
        return false;
    }

    // 对选出的渠道处理 show
    public void chooseAndShow(
            @NonNull String blockId,
            @NonNull ViewGroup adContainer,
            @NonNull Activity activity,
            @NonNull ValretixBannerAd.AdInteractionListener adInteractionListener) {
        // 获取所有ready状态的渠道列表
        Set<BaseBannerPlatform> readySet = mPlatformContainer.getReadyPlatforms(blockId);
        // 判断防空处理
        if(readySet.isEmpty()) {
            LogUtil.w(TAG, "You can't call show() because no platform is ready, [blockId = " + blockId + "]");
            adInteractionListener.onAdError(blockId, ErrorConstants.ERROR_CODE_NO_AD, ErrorConstants.ERROR_MSG_NO_AD);
            return;
        }

        BaseBannerPlatform choosePlatform = null;
        BannerChooseStrategy.Strategy preStrategy = mStrategies.get(StrategyType.Prior);
        if(preStrategy != null) {
            // The Prior strategy gets first choice. Normal is consulted only when Prior is missing
            // or returns null. If neither type has been parsed, nothing is chosen and the listener
            // gets the no-ad error.
            choosePlatform = preStrategy.choose(readySet);
        }
        // 获取正常渠道的列表
        BannerChooseStrategy.Strategy strategy = mStrategies.get(StrategyType.Normal);
        if(choosePlatform == null && strategy != null) {
            choosePlatform = strategy.choose(readySet);
        }
        // 展示广告
        if(choosePlatform != null) {
            LogUtil.i(TAG, "choose platform : " + choosePlatform.getClass().getSimpleName());
            // The show receiver is registered before show(), so status events raised by the
            // platform while showing find it.
            mListenerReceiver.registerShowReceiver(choosePlatform.getId(), blockId, adInteractionListener);
            // 将选择的渠道put到正在展示渠道的map中
            mShowingBannerPlatform.put(blockId, choosePlatform);
            choosePlatform.show(adContainer, activity);
        } else {
            adInteractionListener.onAdError(blockId, ErrorConstants.ERROR_CODE_NO_AD, ErrorConstants.ERROR_MSG_NO_AD);
            LogUtil.w(TAG, "No ad can be chosen");
        }
    }

    // 用于广告展示完毕之后unbind数据，释放资源
    public void releaseAdResource(String blockId) {
        // Every platform linked to the block is unbound, including one bound to a different block,
        // since unbind takes no block id.
        Set<BaseBannerPlatform> platformSet = mPlatformContainer.getPlatforms(blockId);
        for(BaseBannerPlatform platform: platformSet) {
            platform.unbind();
        }
    }

    // 关闭广告
    public void release(String blockId) {
        // 判空处理
        if(StringUtil.isEmpty(blockId)) {
            return;
        }
        // 通过blockId拿到当前正在展示广告的平台
        BaseBannerPlatform baseBannerPlatform = mShowingBannerPlatform.get(blockId);
        // 显示的平台不为空
        if(baseBannerPlatform != null) {
            // Only the platform's onDestroy is called; the entry is not removed from
            // mShowingBannerPlatform here.
            baseBannerPlatform.onDestroy();
        }
    }

    // 判断当前广告位是否有就绪的广告
    public boolean isReady(String blockId) {
        // 获取所有状态为ready的平台
        Set<BaseBannerPlatform> readySet = mPlatformContainer.getReadyPlatforms(blockId);
        return !readySet.isEmpty();
    }

    /**
     * 查询准备就绪的平台集合，返回json格式数据
     */
    public String getReadyPlatformSet(String blockId){
        if (mPlatformContainer != null){
            Map<String,Boolean> resultMap = new HashMap<>();
            //获取所有状态为ready的平台
            Set<BaseBannerPlatform> adSet = mPlatformContainer.getReadyPlatforms(blockId);
            // Platforms sharing a dsp name collapse into one key, and once a name maps to true it
            // is not overwritten. Since getReadyPlatforms only returns LOAD_SUCCESSFUL platforms,
            // values are true unless the status changes between the two reads.
            for (BaseBannerPlatform platform : adSet){
                Boolean aBoolean = resultMap.get(platform.getDspName());
                if (aBoolean == null || !aBoolean){
                    resultMap.put(platform.getDspName(),platform.getStatus() == PlatformStatusListener.LOAD_SUCCESSFUL);
                }
            }
            return new JSONObject(resultMap).toString();
        }
        // Gives an empty string, not an empty JSON object, when there is no container.
        return "";
    }

    /**
     * 从广告插件Factory拿到广告平台列表，返回json格式数据
     */
    public String getSDKList(){
        return BannerFactory.get().getAdsList();
    }

    @Override
    public void receiveLoadStatus(PlatformStatusListener.StatusBean statu) {
        String platformId = statu.getPlatformId();
        String ourBlockId = statu.getOurBlockId();
        // May be null for an id the container does not know; it is passed to CheckPlugin as it is.
        BaseBannerPlatform ad = mPlatformContainer.getPlatform(platformId);// 获取对应的platform
        switch (statu.getLifeCode()) {
            case PlatformStatusListener.LOAD_START:
                CheckPlugin.get().reportCache(ad, "加载");
                break;
            case PlatformStatusListener.LOAD_SUCCESSFUL:
                CheckPlugin.get().reportCache(ad, "就绪");
                break;
            case PlatformStatusListener.LOAD_FAILED:
                CheckPlugin.get().reportCache(ad, "失败", statu.getMsg());
                // 解绑,重新放回池中(连同其他信息)
                LogUtil.d(TAG, "Load failed, unbind " + ourBlockId + " " + platformId);
                // Unbinding frees the platform, so the next getNoBindPlatforms call can hand it to
                // any block.
                mPlatformContainer.unbind(platformId);
                break;
        }
    }

    @Override
    public void receiveShowStatus(PlatformStatusListener.StatusBean statu) {
        switch (statu.getLifeCode()) {
            case PlatformStatusListener.DISPLAY_SUCCESSFUL:
                // Counts toward the daily limit. increaseShowCount does nothing when the platform
                // has no limit entry or a limit of 0.
                mPlatformContainer.increaseShowCount(statu.getPlatformId());
                break;
            case PlatformStatusListener.DISPLAY_FAILED:
            case PlatformStatusListener.DISMISS:
                // 关闭/展示失败时解绑
                LogUtil.d(TAG, "unbind " + statu.getOurBlockId() + " " + statu.getPlatformId());
                // The failed or dismissed platform becomes free for later loads, while a
                // successful display leaves it bound.
                mPlatformContainer.unbind(statu.getPlatformId());
                break;
        }
    }

}
