/*
 * Holds five text facts about the app for display. Each starts as an empty string, not null, so a
 * getter never returns null until a setter stores one. For example, new
 * AppInfoBean().setAppName(a).setPackageName(b) fills two fields in one expression. A null passed
 * to a setter is stored as is, since nothing checks it.
 */
package com.valretix.ads.checker.bean;

/**
 * The app's basic facts that the panel shows. Setters return this so calls can be chained.
 */
public class AppInfoBean {
    private String appName = "";
    private String packageName = "";
    private String sdkVersion = "";
    private String channelId = "";
    private String environment = "";

    public AppInfoBean setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public AppInfoBean setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public AppInfoBean setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        return this;
    }

    public AppInfoBean setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public AppInfoBean setEnvironment(String environment) {
        this.environment = environment;
        return this;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getEnvironment() {
        return environment;
    }
}
