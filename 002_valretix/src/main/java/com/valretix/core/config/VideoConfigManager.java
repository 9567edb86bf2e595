/*
 * Keeps the video ad configuration handed over by the parser: global settings, per-block settings,
 * third-party app and block settings, and server info. The setters normalize and store their
 * input. The block and third-party maps are filled only on the first non-empty call, and later
 * lists are ignored while a map exists. The block map then answers whether a block is still under
 * its impression limit and whether a random draw by its rate allows a show.
 */
package com.valretix.core.config;

import android.text.TextUtils;
import android.util.Log;

import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.AppBlockInfo;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.adutil.parser.ShowLimit;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.helper.ShowLimitHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 视频广告专用的配置管理器
 */
public class VideoConfigManager extends ConfigProcessor {

    private static final String TAG = "ValretixAds_VideoConfigManager";

    private GlobalConfig mGlobalConfig;
    private ServerInfo mServerInfo;

    /**
     * 所有广告位配置信息的Map集合
     */
    private Map<String, AppBlockInfo> mAppBlockInfoMap;

    /**
     * 所有第三方开发者应配置信息
     * map key:第三方名称  value:info
     */
    private Map<String, ThirdPartyAppInfo> mThirdPartyAppInfoMap;

    /**
     * 所有第三方广告商广告位配置信息
     */
    private Map<String, ThirdPartyBlockInfo> mThirdPartyBlockConfigMap;

    private AdData mAdData;

    private String mReadyPlatformMap = "";

    /**
     * 最小的生命周期 30分钟, 下发的值小于这个值时使用这个值
     */
    private static final long MIN_LIFECYCLE = 1800000L;

    @Override
    public void setAdData(AdData adData) {
        if (null == adData) {
            return;
        }
        mAdData = adData;
    }

    @Override
    public AdData getAdData() {
        return mAdData;
    }

    @Override
    public void setGlobalConfig(GlobalConfig globalConfig) {
        if (null == globalConfig) {
            return;
        }
        // Overwrites any incoming app key with the client's own key before the config is saved.
        globalConfig.setAppkey(ClientProperties.sAppKey);

        //如果全局配置中规定的联网方式在0,1范围之外,设置默认值1
        int netWorkType = globalConfig.getSupportNetworkType();
        // Values outside 0 and 1 become 1; for example, 2 or -1 is stored as 1.
        if (netWorkType < 0 || netWorkType > 1) {
            globalConfig.setSupportNetworkType(1);
        }

        // A lifetime of 10 minutes (600000) is raised to 1800000; longer values are kept.
        if (globalConfig.getLifeCycle() < MIN_LIFECYCLE) {
            globalConfig.setLifeCycle(MIN_LIFECYCLE);
        }
        // The time stamp is the local time of receipt. It is set before encoding, so the string
        // saved under video_global_config includes it and the corrected fields.
        globalConfig.setTimeStamp(System.currentTimeMillis());
        PrefUtil.putString("video_global_config", globalConfig.encode(null).toString());
        LogUtil.d(TAG, "new globalConfig-->" + globalConfig.toString());
        mGlobalConfig = globalConfig;
    }

    @Override
    public GlobalConfig getGlobalConfig() {
        return mGlobalConfig;
    }

    @Override
    public void setAppBlockInfos(List<AppBlockInfo> appBlockInfos) {
        // An empty list returns early and keeps any existing map.
        if (appBlockInfos.isEmpty()) {
            return;
        }

        // The map is built only once; while it exists, later lists are not merged. Blocks with an
        // empty own block id are skipped, and a repeated id keeps the last entry in list order.
        if (null == mAppBlockInfoMap) {
            mAppBlockInfoMap = new HashMap<>();
            for (AppBlockInfo blockInfo : appBlockInfos) {
                if (!TextUtils.isEmpty(blockInfo.getOurBlockId())) {
                    mAppBlockInfoMap.put(blockInfo.getOurBlockId(), blockInfo);
                }
            }
            LogUtil.d(TAG, "AppBlockInfoMap-->" + mAppBlockInfoMap.toString());
        }

    }

    @Override
    public Map<String, AppBlockInfo> getAppBlockInfo() {
        return mAppBlockInfoMap;
    }

    @Override
    public void setThirdPartyAppInfos(List<ThirdPartyAppInfo> thirdPartyAppInfos) {
        if (thirdPartyAppInfos.isEmpty()) {
            return;
        }
        // Same build-once rule, keyed by third-party name in a ConcurrentHashMap. Entries with an
        // empty name are skipped, and a repeated name keeps the last entry.
        if (null == mThirdPartyAppInfoMap) {
            mThirdPartyAppInfoMap = new ConcurrentHashMap<>();
            for (ThirdPartyAppInfo info : thirdPartyAppInfos) {
                if (!TextUtils.isEmpty(info.getThirdPartyName())) {
                    mThirdPartyAppInfoMap.put(info.getThirdPartyName(), info);
                }
            }
            LogUtil.d(TAG, "ThirdInfoMap-->" + mThirdPartyAppInfoMap.toString());
        }
    }

    @Override
    public Map<String, ThirdPartyAppInfo> getThirdPartyAppInfo() {
        return mThirdPartyAppInfoMap;
    }

    @Override
    public void setThirdPartyBlockInfos(List<ThirdPartyBlockInfo> thirdPartyBlockInfos) {
        if (thirdPartyBlockInfos.isEmpty()) {
            LogUtil.i(TAG, "Return: thirdPartyBlockInfos is empty");
            return;
        }
        if (null == mThirdPartyBlockConfigMap) {
            mThirdPartyBlockConfigMap = new ConcurrentHashMap<>();
            // 设置第三方广告位配置信息
            for (ThirdPartyBlockInfo blockInfo : thirdPartyBlockInfos) {
                if (!TextUtils.isEmpty(blockInfo.getBlockId())) {
                    mThirdPartyBlockConfigMap.put(blockInfo.getBlockId(), blockInfo);
                }
                // Runs for every block info, including one whose empty block id kept it out of the
                // map.
                ShowLimitHelper.syncShowLimit(blockInfo.getBlockId());
                List<ThirdPartyBlockInfo.PriorBlockConfig> priorBlockInfos = blockInfo.getPrioritConfig();
                if (null != priorBlockInfos && !priorBlockInfos.isEmpty()) {
                    for (ThirdPartyBlockInfo.PriorBlockConfig priorBlockInfo : priorBlockInfos) {
                        if (null != priorBlockInfo) {
                            // Priority entries count shows under video plus the third-party name
                            // plus priorit, so a name X gives videoXpriorit. This is separate from
                            // the videoX key used below for regular configs.
                            String priorId = "video" + priorBlockInfo.getThirdPartyName() + "priorit";
                            ShowLimitHelper.syncShowLimit(priorId);
                        }
                    }
                }
                List<ThirdPartyBlockInfo.BlockConfig> compilteBlockInfos = blockInfo.getConfigs();
                if (null != compilteBlockInfos && !compilteBlockInfos.isEmpty()) {
                    for (ThirdPartyBlockInfo.BlockConfig blockConfig : compilteBlockInfos) {
                        if (null != blockConfig) {
                            String identify = "video" + blockConfig.getThirdPartyName();
                            ShowLimitHelper.syncShowLimit(identify);
                        }
                    }
                }
            }
            LogUtil.d(TAG, "third blockInfoMap-->" + mThirdPartyBlockConfigMap.toString());
        }
    }

    @Override
    public Map<String, ThirdPartyBlockInfo> getThirdPartyBlockInfos() {
        return mThirdPartyBlockConfigMap;
    }

    @Override
    public void setServerInfo(ServerInfo serverInfo) {
        // First non-null server info wins; later ones are ignored.
        if (null != serverInfo && null == mServerInfo) {
            mServerInfo = serverInfo;
        }
    }

    @Override
    public ServerInfo getServerInfo() {
        return mServerInfo;
    }

    /**
     * 判断广告是否还未达到展示上限
     */
    public boolean impressionLimitNew(String blockId) {

        // The string "0" means no limit; otherwise the limit is parsed and impressions must be
        // below it. With limit "5", four impressions give true and five give false. An empty id, a
        // missing show-limit record, an empty block map, an unknown block or a non-numeric limit
        // gives false.
        boolean flag = false;
        if (TextUtils.isEmpty(blockId)) {
            LogUtil.e(TAG, "blockId is null");
            return false;
        }

        ShowLimit showLimit = ShowLimitHelper.getShowLimit(blockId);
        LogUtil.d(TAG, "showLimit-->" + showLimit);
        if (null == showLimit || null == mAppBlockInfoMap || mAppBlockInfoMap.isEmpty()) {
            Log.w("tag_valretix", "The block ID(" + blockId + ") does not match or not exist.");
            return flag;
        }

        AppBlockInfo appBlockInfo = mAppBlockInfoMap.get(blockId);
        if (null != appBlockInfo) {
            try {
                LogUtil.i(TAG, "This block impressions: " + showLimit.getImpression()
                        + ", display limit：" + appBlockInfo.getShowLimit());
                // "0" is compared as text before parsing, so an unlimited block never reaches
                // Integer.valueOf.
                if ("0".equals(appBlockInfo.getShowLimit())) {
                    flag = true;
                } else if (showLimit.getImpression() < Integer.valueOf(appBlockInfo.getShowLimit())) {
                    flag = true;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            Log.w("tag_valretix", "The block ID(" + blockId + ") does not match or not exist.");
        }

        return flag;
    }

    /**
     * 通过概率控制是否展示广告
     */
    public boolean judgeBlockIsAllowNew(String blockId) {

        // False unless the block map has an entry for this id with a non-empty own block id. In
        // that case random decides by the entry's rate, and a rate of 0.5 passes about half the
        // draws.
        boolean bAllowShow = false;

        if (TextUtils.isEmpty(blockId) || null == mAppBlockInfoMap || mAppBlockInfoMap.isEmpty()) {
            LogUtil.w(TAG, "The position[" + blockId + "]'s block info is empty in probability check.");
            return bAllowShow;
        }

        AppBlockInfo appBlockInfo = mAppBlockInfoMap.get(blockId);
        if (null != appBlockInfo && !TextUtils.isEmpty(appBlockInfo.getOurBlockId())) {
            if (random(appBlockInfo.getRate())) {
                bAllowShow = true;
            } else {
                LogUtil.w(TAG, "The position[" + blockId + "] is not hit in probability check.");
            }
        }

        return bAllowShow;
    }

    /**
     * 1 100%的概率被选中  <=0 0的概率被选中  0< 随机百分比 <=1  看随机出来的百分比小于他就被选中
     */
    private static boolean random(double randomRate) {

        // Rate 1 always passes; otherwise a draw from 0 to 99 passes below (int)(rate*100). So
        // 0.25 passes draws 0 to 24, rates at or below 0 never pass, and rates above 1 always do.
        boolean flag = false;

        if (randomRate == 1) {
            flag = true;
        } else if (randomRate <= 0 && randomRate > 1) {
            flag = false;
        } else {
            Random random = new Random();
            int randomInt = random.nextInt(100);
            flag = randomInt < (int) (randomRate * 100);
        }
        return flag;
    }

    public String getReadyPlatforms() {
        return mReadyPlatformMap;
    }

}
