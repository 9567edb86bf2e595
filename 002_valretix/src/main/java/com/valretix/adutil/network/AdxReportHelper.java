/*
 * Turns an AdInfo and an event code into a report and hands it to ReportHelper for posting. report
 * fills a ReportHelper.Builder from the AdInfo and its basic info. It adds used time for event
 * "16" and, for event "05", the ready platforms of the matching config manager, then passes the
 * builder through addExtraInfo. addExtraInfo attaches the user type and config id from the ad
 * type's server info, reading video and splash from ConfigManager and interstitial and native from
 * their AdConfigManager processors.
 */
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

    /**
     * Same as the three-argument form with no block id, so native ready-platform and server-info
     * lookups receive a null block id.
     */
    public static void report(AdData.AdInfo adInfo, String eventType) {
        report(adInfo, null, eventType);
    }

    public static void report(AdData.AdInfo adInfo, String blockId, String eventType) {
        // SSP type is always 1 and the rest comes from adInfo, which must carry basic info;
        // blockId may be null.
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setSspType(1).setAdType(adInfo.getpAdType())
                .setBidId(adInfo.getpBidId()).setDspId(adInfo.getpDspId())
                .setOutBidId(adInfo.getpOutBidId()).setAdId(adInfo.getBasicInfo().getAdId())
                .setEventType(eventType).setBlockId(blockId).setPrice(adInfo.getBasicInfo().getPrice())
                .setCurrency(adInfo.getBasicInfo().getCurrency())
                .setOriginalityId(adInfo.getBasicInfo().getOriginalityId())
                .setChargeType(adInfo.getBasicInfo().getChargeType());
        // Used time is attached only for event "16"; other events leave it unset.
        if ("16".equals(eventType)) {
            builder.setUserTime(adInfo.getpUsedTime());
        }

        // For event "05", each ad type asks its own config manager for ready platforms: video uses
        // no block id, interstitial passes it to getReadyPlatforms, and native uses it to pick the
        // processor; other ad types send no ready platforms.
        if ("05".equals(eventType)) {
            switch (adInfo.getpAdType()) {
                case AdData.AD_TYPE_VIDEO:
                    VideoConfigManager configManager =
                            (VideoConfigManager) AdConfigManager.getInstance()
                                    .getConfigProcessor(AdData.AD_TYPE_VIDEO, null);
                    // A missing manager leaves the event value unset rather than stopping the
                    // report.
                    if (null != configManager) {
                        builder.setEventValue(configManager.getReadyPlatforms());
                    }
                    break;

                case AdData.AD_TYPE_INTERSTITIAL:
                    InterstitialConfigManager manager =
                            (InterstitialConfigManager) AdConfigManager.getInstance()
                                    .getConfigProcessor(AdData.AD_TYPE_INTERSTITIAL, null);
                    if (null != manager) {
                        builder.setEventValue(manager.getReadyPlatforms(builder.getBlockId()));
                    }
                    break;

                case AdData.AD_TYPE_NATIVE:
                    NativeConfigManager nativeConfigManager =
                            (NativeConfigManager) AdConfigManager.getInstance()
                                    .getConfigProcessor(AdData.AD_TYPE_NATIVE,
                                            builder.getBlockId());
                    if (null != nativeConfigManager) {
                        builder.setEventValue(nativeConfigManager.getReadyPlatforms());
                    }
                    break;
            }
        }

        // The report is posted whatever the lookups found; addExtraInfo fills in and returns the
        // same builder.
        ReportHelper.getInstance().postReport(addExtraInfo(adInfo.getpAdType(), builder));
    }

    /**
     * Returns the builder it was given, with user type and config id set when server info for the
     * ad type is available; unlisted types and missing config leave it unchanged.
     */
    public static ReportHelper.Builder addExtraInfo(int adType, ReportHelper.Builder builder) {
        AggregationConfigParser.RealConfig configProcessor;

        switch (adType) {
            case AdData.AD_TYPE_VIDEO:
                configProcessor = ConfigManager.get().getConfig(AdData.AD_TYPE_VIDEO);
                // Video and splash read public serverInfo fields on RealConfig, while interstitial
                // and native go through ServerInfo getters.
                if (configProcessor != null
                        && configProcessor.serverInfo != null) {
                    builder.setUserType(configProcessor.serverInfo.userType);
                    builder.setConfigId(configProcessor.serverInfo.configId);
                }

                break;
            case AdData.AD_TYPE_INTERSTITIAL:
                InterstitialConfigManager manager =
                        (InterstitialConfigManager) AdConfigManager.getInstance()
                                .getConfigProcessor(AdData.AD_TYPE_INTERSTITIAL, null);
                if (null != manager) {
                    ServerInfo serverInfo = manager.getServerInfo();
                    if (null != serverInfo) {
                        builder.setUserType(serverInfo.getUserType());
                        builder.setConfigId(serverInfo.getConfigId());
                    }
                }
                break;
            case AdData.AD_TYPE_NATIVE:
                // Native server info is looked up per block id taken from the builder, so a report
                // made without a block id reaches the processor with null.
                NativeConfigManager nativeConfigManager =
                        (NativeConfigManager) AdConfigManager.getInstance()
                                .getConfigProcessor(AdData.AD_TYPE_NATIVE,
                                        builder.getBlockId());
                if (null != nativeConfigManager) {
                    ServerInfo serverInfo = nativeConfigManager.getServerInfo();
                    if (null != serverInfo) {
                        builder.setUserType(serverInfo.getUserType());
                        builder.setConfigId(serverInfo.getConfigId());
                    }
                }
                break;
            case AdData.AD_TYPE_SPLASH:
                configProcessor = ConfigManager.get().getConfig(AdData.AD_TYPE_SPLASH);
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
