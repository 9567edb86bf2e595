/*
 * Ties a banner slot to the listener that receives its load result, so the request can wait and be
 * answered later. Both values are fixed at construction with no setters, and the constructor
 * accepts null for either.
 */
package com.valretix.core.banner.bean;

import com.valretix.ValretixBannerAd;
import com.valretix.ads.api.AdSlot;

/**
 * A queued banner load: the slot and the listener of its result.
 */
public class AdRequest {

    private AdSlot adSlot;
    private ValretixBannerAd.AdLoadListener adLoadListener;

    public AdRequest(AdSlot adSlot, ValretixBannerAd.AdLoadListener adLoadListener) {
        this.adSlot = adSlot;
        this.adLoadListener = adLoadListener;
    }

    public AdSlot getAdSlot() {
        return adSlot;
    }

    public ValretixBannerAd.AdLoadListener getAdLoadListener() {
        return adLoadListener;
    }
}
