/*
 * Holds a cache status and a message, both starting as empty strings, behind chained setters that
 * return the same instance, and exposes them through the ICacheBean getters.
 */
package com.valretix.ads.checker.bean;

public class ConfigErrorBean implements ICacheBean {
    private String cacheStatus = "";
    private String msg = "";

    public ConfigErrorBean setCacheStatus(String cacheStatus) {
        this.cacheStatus = cacheStatus;
        return this;
    }

    public ConfigErrorBean setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    @Override
    public String getStatus() {
        return cacheStatus;
    }

    @Override
    public String getMsg() {
        return msg;
    }

}
