/*
 * A mutable holder of one load request; each field stays null or 0 until its setter runs.
 */
package com.valretix.core.bean;

/**
 * One ad load request handed to a platform adapter.
 */
public class AdRequest {

    /**
     * Typed as Object, so whoever reads it must cast it to the type it expects.
     */
    private Object adRequestParams;
    private int adType;
    private String ourBlockId;

    public Object getAdRequestParams() {
        return adRequestParams;
    }

    public void setAdRequestParams(Object adRequestParams) {
        this.adRequestParams = adRequestParams;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public String getOurBlockId() {
        return ourBlockId;
    }

    public void setOurBlockId(String ourBlockId) {
        this.ourBlockId = ourBlockId;
    }
}
