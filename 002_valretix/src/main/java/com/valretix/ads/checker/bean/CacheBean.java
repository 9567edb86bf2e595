/*
 * Cache report whose four text fields start empty, not null. Through ICacheBean only the status
 * and message can be read, while the platform id and name need the class itself. getStatus returns
 * the field that setCacheStatus assigns.
 */
package com.valretix.ads.checker.bean;

/**
 * A platform's cache state, as CheckPlugin reports it. Setters return this so calls can be chained.
 */
public class CacheBean implements ICacheBean {
    private String cacheStatus = "";
    private String thirdId = "";
    private String thirdName = "";
    private String msg = "";

    public CacheBean setCacheStatus(String cacheStatus) {
        this.cacheStatus = cacheStatus;
        return this;
    }

    public CacheBean setThirdId(String thirdId) {
        this.thirdId = thirdId;
        return this;
    }

    public CacheBean setThirdName(String thirdName) {
        this.thirdName = thirdName;
        return this;
    }

    public CacheBean setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public String getThirdId() {
        return thirdId;
    }

    public String getThirdName() {
        return thirdName;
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
