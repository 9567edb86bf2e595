/*
 * An abstract store for one ad type's config. The setters take the parsed lists, but the getters
 * return maps, so an implementation must index each list by a key when it is set. A getter's
 * result before its matching setter has run is up to the implementation, so callers should set
 * each part before reading it.
 */
package com.valretix.core.config;

import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.AppBlockInfo;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * Holds one ad type's config from the AdConfigManager pipeline (the adutil.parser models), set
 * part by part once the server's answer has been parsed.
 * </p>
 */
public abstract class ConfigProcessor {

    public abstract void setAdData(AdData adData);

    public abstract AdData getAdData();

    public abstract void setGlobalConfig(com.valretix.adutil.parser.GlobalConfig globalConfig);

    public abstract com.valretix.adutil.parser.GlobalConfig getGlobalConfig();

    public abstract void setAppBlockInfos(List<AppBlockInfo> appBlockInfos);

    public abstract Map<String, AppBlockInfo> getAppBlockInfo();

    public abstract void setThirdPartyAppInfos(List<ThirdPartyAppInfo> thirdPartyAppInfos);

    public abstract Map<String, ThirdPartyAppInfo> getThirdPartyAppInfo();

    public abstract void setThirdPartyBlockInfos(List<ThirdPartyBlockInfo> thirdPartyBlockInfos);

    public abstract Map<String, ThirdPartyBlockInfo> getThirdPartyBlockInfos();

    public abstract void setServerInfo(com.valretix.adutil.parser.ServerInfo serverInfo);

    public abstract com.valretix.adutil.parser.ServerInfo getServerInfo();
}
