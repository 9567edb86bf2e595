/*
 * Mutable settings of one banner ad platform, filled through setters that return the same bean so
 * they can be chained. The strategy type decides whether priority or probability applies; the
 * other keeps its -1 default. setPriority and setProbability return nothing, so they must be
 * called as separate statements rather than inside a chain.
 */
package com.valretix.core.banner.bean;

import com.valretix.core.banner.strategy.StrategyType;

/**
 * One banner platform entry of a block's config.
 */
public class BannerPlatformBean {

    /**
     * Null until setType runs.
     */
    private StrategyType type;
    private String thirdName;
    private String thirdAppKey;
    private String thirdAppSecret;
    private String thirdBlockId;
    /**
     * The int settings are 0 until set, and nothing here checks their ranges.
     */
    private int showLimit;
    private int interval;
    private int timeoutLoading;
    private int adsVersion;
    /**
     * Index of a Prior entry; -1 when not set.
     */
    private int priority = -1;
    /**
     * Rate of a Normal entry; -1 when not set.
     */
    private double probability = -1;

    public StrategyType getType() {
        return type;
    }

    /**
     * Returns this to allow chaining, for example new
     * BannerPlatformBean().setType(StrategyType.Prior).setThirdName(name).
     */
    public BannerPlatformBean setType(StrategyType type) {
        this.type = type;
        return this;
    }

    public String getThirdName() {
        return thirdName;
    }

    public BannerPlatformBean setThirdName(String thirdName) {
        this.thirdName = thirdName;
        return this;
    }

    public String getThirdAppKey() {
        return thirdAppKey;
    }

    public BannerPlatformBean setThirdAppKey(String thirdAppKey) {
        this.thirdAppKey = thirdAppKey;
        return this;
    }

    public String getThirdAppSecret() {
        return thirdAppSecret;
    }

    public BannerPlatformBean setThirdAppSecret(String thirdAppSecret) {
        this.thirdAppSecret = thirdAppSecret;
        return this;
    }

    public String getThirdBlockId() {
        return thirdBlockId;
    }

    public BannerPlatformBean setThirdBlockId(String thirdBlockId) {
        this.thirdBlockId = thirdBlockId;
        return this;
    }

    public int getShowLimit() {
        return showLimit;
    }

    public BannerPlatformBean setShowLimit(int showLimit) {
        this.showLimit = showLimit;
        return this;
    }

    public int getInterval() {
        return interval;
    }

    public BannerPlatformBean setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    public BannerPlatformBean setTimeoutLoading(int timeoutLoading) {
        this.timeoutLoading = timeoutLoading;
        return this;
    }

    public int getAdsVersion() {
        return adsVersion;
    }

    public BannerPlatformBean setAdsVersion(int adsVersion) {
        this.adsVersion = adsVersion;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Returns void, unlike most setters here, so it ends any chain it is placed in.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public double getProbability() {
        return probability;
    }

    public void setProbability(double probability) {
        this.probability = probability;
    }
}
