/*
 * Registers a fixed native platform whose loadAd only runs the base load, and which reports that
 * its SDK is not included.
 */
package com.valretix.platform.nativead;

import android.app.Activity;

import com.valretix.ads.api.AdSlot;
import com.valretix.core.config.SupplierBlockInfo;

/**
 * Description: 有量信息流广告
 */
public class FixedUniplayNativeAd extends AbstractFixedNativePlatform {

    public FixedUniplayNativeAd(SupplierBlockInfo supplierBlockInfo) {
        super(supplierBlockInfo);
    }

    @Override
    String getPlatformSDKVersion() {
        return "6.1.4";
    }

    @Override
    public boolean isSDKIncluded() {
        // The SDK is never reported as included, whatever is on the classpath.
        return false;
    }

    @Override
    public void loadAd(Activity activity, AdSlot adSlot) {
        // No request is made beyond the base load, and no load events come from this class.
        super.loadAd(activity, adSlot);
    }
}
