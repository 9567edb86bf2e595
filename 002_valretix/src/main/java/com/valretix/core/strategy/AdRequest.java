/*
 * Carries one ad request: the ad type, raw ad object, slot and event listener. It also holds a
 * platform count, which is set only after construction through setPlatformNum.
 */
package com.valretix.core.strategy;

import com.valretix.ads.api.AdSlot;

import java.util.UUID;

/**
 * 广告请求
 *
 */
class AdRequest {

    /**
     * A fresh random UUID string for each request, never reassigned in this class.
     */
    private String requestId = UUID.randomUUID().toString();
    private int adType;
    private Object adObject;
    private AdSlot slot;
    private AdEventListener listener;
    private int platformNum;

    public int getAdType() {
        return adType;
    }

    public AdSlot getSlot() {
        return slot;
    }

    public AdEventListener getListener() {
        return listener;
    }

    void setPlatformNum(int num){
        this.platformNum = num;
    }

    int getPlatformNum() {
        return this.platformNum;
    }

    AdRequest(Object adObject, int adType, AdSlot slot, AdEventListener listener) {
        this.adType = adType;
        this.adObject = adObject;
        this.slot = slot;
        this.listener = listener;
    }
}
