/*
 * CacheBean implements it, and its getStatus returns the cache status field.
 */
package com.valretix.ads.checker.bean;

/**
 * What the cache tab shows of a report: its status and message.
 */
public interface ICacheBean {

    String getStatus();

    String getMsg();
}
