/*
 * A value object for one of our blocks. The id, name, rate and limit are fixed at construction,
 * while the two supplier lists are set afterwards and stay null until then.
 */
package com.valretix.core.config;

import java.util.List;

/**
 * One of our ad blocks with its prior and generic supplier lists (ConfigManager pipeline).
 */
public class AppBlockConfig {

    private String blockId;
    private String blockName;
    private float rate;
    /**
     * Daily show limit; 0 means no limit.
     */
    private int showLimit;
    private List<SupplierBlockInfo> priorBlockList;
    private List<SupplierBlockInfo> genericBlockList;

    public AppBlockConfig(String blockId, String blockName, float rate, int showLimit) {
        this.blockId = blockId;
        this.blockName = blockName;
        this.rate = rate;
        this.showLimit = showLimit;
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

    public List<SupplierBlockInfo> getPriorBlockList() {
        return priorBlockList;
    }

    /**
     * Stores the caller's list as given, so later changes the caller makes to that list show
     * through the getter.
     */
    public void setPriorBlockList(List<SupplierBlockInfo> priorBlockList) {
        this.priorBlockList = priorBlockList;
    }

    public List<SupplierBlockInfo> getGenericBlockList() {
        return genericBlockList;
    }

    public void setGenericBlockList(List<SupplierBlockInfo> genericBlockList) {
        this.genericBlockList = genericBlockList;
    }
}
