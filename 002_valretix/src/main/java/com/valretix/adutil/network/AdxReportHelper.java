package com.valretix.adutil.network;

import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.ConfigManager;
import com.valretix.core.config.InterstitialConfigManager;
import com.valretix.core.config.NativeConfigManager;
import com.valretix.core.config.VideoConfigManager;

/**
 * 新版的平台上报接口
 */
public class AdxReportHelper {

    public static void report(AdData.AdInfo adInfo, String eventType) {
        report(adInfo, null, eventType);
    }

    public static void report(AdData.AdInfo adInfo, String blockId, String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setSspType(1).setAdType(adInfo.getpAdType())
                .setBidId(adInfo.getpBidId()).setDspId(adInfo.getpDspId())
                .setOutBidId(adInfo.getpOutBidId()).setAdId(adInfo.getBasicInfo().getAdId())
                .setEventType(eventType).setBlockId(blockId).setPrice(adInfo.getBasicInfo().getPrice())
                .setCurrency(adInfo.getBasicInfo().getCurrency())
                .setOriginalityId(adInfo.getBasicInfo().getOriginalityId())
                .setChargeType(adInfo.getBasicInfo().getChargeType());
        if ("16".equals(eventType)) {
            builder.setUserTime(adInfo.getpUsedTime());
        }

        if ("05".equals(eventType)) {
            switch (adInfo.getpAdType()) {
                case 1:
                    VideoConfigManager configManager =
                            (VideoConfigManager) AdConfigManager.getInstance()
                                    .getConfigProcessor(1, null);
                    if (null != configManager) {
                        builder.setEventValue(configManager.getReadyPlatforms());
                    }
                    break;

                case 2:
                    InterstitialConfigManager manager =
                            (InterstitialConfigManager) AdConfigManager.getInstance()
                                    .getConfigProcessor(2, null);
                    if (null != manager) {
                        builder.setEventValue(manager.getReadyPlatforms(builder.getBlockId()));
                    }
                    break;

                case 5:
                    NativeConfigManager nativeConfigManager =
                            (NativeConfigManager) AdConfigManager.getInstance()
                                    .getConfigProcessor(5,
                                            builder.getBlockId());
                    if (null != nativeConfigManager) {
                        builder.setEventValue(nativeConfigManager.getReadyPlatforms());
                    }
                    break;
            }
        }

        ReportHelper.getInstance().postReport(addExtraInfo(adInfo.getpAdType(), builder));
    }

    public static ReportHelper.Builder addExtraInfo(int adType, ReportHelper.Builder builder) {
        AggregationConfigParser.RealConfig configProcessor;

        switch (adType) {
            case 1:
                configProcessor = ConfigManager.get().getConfig(1);
                if (configProcessor != null
                        && configProcessor.serverInfo != null) {
                    builder.setUserType(configProcessor.serverInfo.userType);
                    builder.setConfigId(configProcessor.serverInfo.configId);
                }

                break;
            case 2:
                InterstitialConfigManager manager =
                        (InterstitialConfigManager) AdConfigManager.getInstance()
                                .getConfigProcessor(2, null);
                if (null != manager) {
                    ServerInfo serverInfo = manager.getServerInfo();
                    if (null != serverInfo) {
                        builder.setUserType(serverInfo.getUserType());
                        builder.setConfigId(serverInfo.getConfigId());
                    }
                }
                break;
            case 5:
                NativeConfigManager nativeConfigManager =
                        (NativeConfigManager) AdConfigManager.getInstance()
                                .getConfigProcessor(5,
                                        builder.getBlockId());
                if (null != nativeConfigManager) {
                    ServerInfo serverInfo = nativeConfigManager.getServerInfo();
                    if (null != serverInfo) {
                        builder.setUserType(serverInfo.getUserType());
                        builder.setConfigId(serverInfo.getConfigId());
                    }
                }
                break;
            case 4:
                configProcessor = ConfigManager.get().getConfig(4);
                if (configProcessor != null
                        && configProcessor.serverInfo != null) {
                    builder.setUserType(configProcessor.serverInfo.userType);
                    builder.setConfigId(configProcessor.serverInfo.configId);
                }
                break;
        }
        return builder;
    }
}
