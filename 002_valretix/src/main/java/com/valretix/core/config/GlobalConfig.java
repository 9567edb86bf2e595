/*
 * Copies three settings out of a parsed AggregationConfigParser.GlobalConfig into fields without
 * setters; later changes to the parsed object do not reach this copy.
 */
package com.valretix.core.config;

import com.valretix.core.bean.AggregationConfigParser;

/**
 * Global settings of one ad type's config (ConfigManager pipeline).
 */
public class GlobalConfig {

    private int supportNetworkType;
    private int templateShowTime;
    private String templateUrl;

    /**
     * The argument must not be null, because its fields are read directly.
     */
    public GlobalConfig(AggregationConfigParser.GlobalConfig config) {
        this.supportNetworkType = config.supportNetworkType;
        this.templateShowTime = config.templateShowTime;
        this.templateUrl = config.templateUrl;
    }

    /**
     * 0: WiFi only.
     */
    public int getSupportNetworkType() {
        return supportNetworkType;
    }

    public int getTemplateShowTime() {
        return templateShowTime;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }
}
