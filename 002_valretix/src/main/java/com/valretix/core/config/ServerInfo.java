/*
 * Copies bidId, userType and configId from a parsed ServerInfo, which must not be null;
 * packageName is not carried over.
 */
package com.valretix.core.config;

import com.valretix.core.bean.AggregationConfigParser;

/**
 * The server's info on one ad type's config (ConfigManager pipeline).
 */
public class ServerInfo {

    private String bidId;
    private int userType;
    private String configId;

    public ServerInfo(AggregationConfigParser.ServerInfo info) {
        this.bidId = info.bidId;
        this.userType = info.userType;
        this.configId = info.configId;
    }
}
