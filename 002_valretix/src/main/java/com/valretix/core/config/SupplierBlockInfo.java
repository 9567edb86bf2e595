/*
 * Describes one supplier's ad block for the config package: supplier name, block id, credentials,
 * and either a weighted rate or a fixed priority index. Package code creates it through one of two
 * constructors, then fills in the app key, secret and ads version through package-private setters.
 * Setting the app key also rebuilds the unique id that identifies the entry.
 */
package com.valretix.core.config;

import com.valretix.platform.core.PlatformGroupName;
import com.valretix.platform.core.Utils;

public class SupplierBlockInfo {

    private String uniqueId; // built from supplier name, app key and block id
    private String realSupplierName;
    private String supplierName;
    private String appKey;
    private String appSecret;
    private String blockId;
    private int adsVersion;
    private int showLimit;
    /**
     * Stays -1 for entries built with a rate; only the priority constructor sets a real index.
     */
    private int index = -1;
    private float rate;
    private String extras;
    private boolean isPrior;
    private int timeoutLoading;

    /**
     * Rate-based entry, so isPrior is false and index keeps -1. appKey is still null here, so the
     * unique id is built without a key until setAppKey runs.
     */
    SupplierBlockInfo(String supplierName, String blockId, int showLimit, float rate, String extras) {
        PlatformGroupName platformName = new PlatformGroupName(supplierName);
        this.supplierName = supplierName;
        this.realSupplierName = platformName.getPlatformName();
        this.blockId = blockId;
        this.rate = rate;
        this.showLimit = showLimit;
        this.extras = extras;
        this.isPrior = false;
        this.uniqueId = Utils.generateUniquePlatformId(supplierName, appKey, blockId);
    }

    /**
     * Priority entry ordered by index; rate stays 0 and isPrior is true.
     */
    SupplierBlockInfo(String supplierName, String blockId, int showLimit, int index, String extras) {
        PlatformGroupName platformName = new PlatformGroupName(supplierName);
        this.supplierName = supplierName;
        this.realSupplierName = platformName.getPlatformName();
        this.blockId = blockId;
        this.showLimit = showLimit;
        this.index = index;
        this.extras = extras;
        this.isPrior = true;
        this.uniqueId = Utils.generateUniquePlatformId(supplierName, appKey, blockId);
    }

    /**
     * Recomputes uniqueId from the real supplier name, the key and the block id. This replaces the
     * constructor's value, which used the raw supplier name.
     */
    void setAppKey(String appKey) {
        this.appKey = appKey;
        this.uniqueId = Utils.generateUniquePlatformId(realSupplierName, appKey, blockId);
    }

    void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    void setAdsVersion(int adsVersion) {
        this.adsVersion = adsVersion;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getRealSupplierName() {
        return realSupplierName;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public int getAdsVersion() {
        return adsVersion;
    }

    public String getBlockId() {
        return blockId;
    }

    public float getRate() {
        return rate;
    }

    public int getShowLimit() {
        return showLimit;
    }

    public int getIndex() {
        return index;
    }

    public String getExtras() {
        return extras;
    }

    public boolean isPrior() {
        return isPrior;
    }
}
