/*
 * Holds splash ad configuration under the ConfigProcessor contract, storing only the ad data and
 * the server info. The global, app-block and third-party setters drop their arguments, and the
 * matching getters return null.
 */
package com.valretix.core.config;

import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.AppBlockInfo;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;

import java.util.List;
import java.util.Map;

/**
 * 开屏广告的配置管理器
 */
public class SplashConfigManager extends ConfigProcessor {

    private static final String TAG = "ValretixAds_SplashConfigManager";

    /**
     * Public and also returned by getAdData, so callers can read or replace it without going
     * through the null check in setAdData.
     */
    public AdData adData;

    private ServerInfo mServerInfo;

    /**
     * A null argument keeps the previous ad data; any other value replaces it.
     */
    @Override
    public void setAdData(AdData adData) {
        if (null == adData) {
            return;
        }
        this.adData = adData;
    }

    @Override
    public AdData getAdData() {
        return adData;
    }

    @Override
    public void setGlobalConfig(GlobalConfig globalConfig) {

    }

    @Override
    public GlobalConfig getGlobalConfig() {
        return null;
    }

    @Override
    public void setAppBlockInfos(List<AppBlockInfo> appBlockInfos) {

    }

    @Override
    public Map<String, AppBlockInfo> getAppBlockInfo() {
        return null;
    }

    @Override
    public void setThirdPartyAppInfos(List<ThirdPartyAppInfo> thirdPartyAppInfos) {

    }

    @Override
    public Map<String, ThirdPartyAppInfo> getThirdPartyAppInfo() {
        return null;
    }

    @Override
    public void setThirdPartyBlockInfos(List<ThirdPartyBlockInfo> thirdPartyBlockInfos) {

    }

    @Override
    public Map<String, ThirdPartyBlockInfo> getThirdPartyBlockInfos() {
        return null;
    }

    /**
     * Only the first non-null server info is kept, so later server info is never picked up by this
     * instance.
     */
    @Override
    public void setServerInfo(ServerInfo serverInfo) {
        if (null != serverInfo && null == mServerInfo) {
            mServerInfo = serverInfo;
        }
    }

    @Override
    public ServerInfo getServerInfo() {
        return mServerInfo;
    }

}
