/*
 * A thin front for a NativeAdImpl created with this object, the activity, the param map and the
 * listener; loadAd only forwards to the implementation's fetchAd.
 */
package com.valretix.adx.api.nativead;

import android.app.Activity;

import com.valretix.adx.comm.pi.NAI;
import com.valretix.adx.comm.plugins.nativead.NativeAdImpl;

import java.util.Map;

/**
 * Loads ADX native ads for the block that the params name (param_app_key, param_block_id,
 * param_ad_type, param_ad_sub_type) through NativeAdImpl.
 */
public class NativeAd {

    private final NAI mImpl;

    public NativeAd(Activity activity, Map<String, Object> params, AdLoadListener listener) {
        mImpl = new NativeAdImpl(this, activity, params, listener);
    }

    public void loadAd() {
        mImpl.fetchAd();
    }
}
