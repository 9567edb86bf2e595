/*
 * Loads fixed native ads from the platform's own NativeAd loader and hands them to the base
 * fixed-platform class. The flow matches the express source: loadAd rejects a null slot or empty
 * keys with an event of type -1, otherwise builds a fixed-native parameter map without a sub-type
 * and starts the load. Results are wrapped one by one in MGFixedNativeAdData with this platform as
 * their listener, stored through setNativeADData, and announced with an AdEvent of type 1. Empty
 * results and failures set the error status and send type 2.
 */
package com.valretix.platform.nativead;

import android.app.Activity;
import android.text.TextUtils;

import com.valretix.ads.api.AdError;
import com.valretix.ads.api.AdSlot;
import com.valretix.adutil.parser.AdData;
import com.valretix.adx.api.nativead.AdLoadListener;
import com.valretix.adx.api.nativead.NativeAd;
import com.valretix.adx.api.nativead.NativeAdData;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ErrorConstants;
import com.valretix.core.config.SupplierBlockInfo;
import com.valretix.core.strategy.AdEvent;
import com.valretix.core.strategy.AdEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ValreTix's own fixed native source. It hands each NativeAdData to the host wrapped in an
 * MGFixedNativeAdData, and the host draws it.
 */
public class MGFixedNativeAd extends AbstractFixedNativePlatform {

    private static final String TAG = "ValretixAds_MGFixedNativeAd";
    private NativeAd mNativeAd;

    public MGFixedNativeAd(SupplierBlockInfo supplierBlockInfo) {
        super(supplierBlockInfo);
    }

    @Override
    String getPlatformSDKVersion() {
        return "4.7.5.0";
    }

    @Override
    public boolean isSDKIncluded() {
        return true;
    }

    @Override
    public void loadAd(final Activity activity, AdSlot slot) {
        // Runs before the argument check, so the base class sees rejected calls too.
        super.loadAd(activity, slot);
        if (slot == null || TextUtils.isEmpty(getThirdPartyAppKey()) || TextUtils.isEmpty(getThirdPartyBlockId())) {
            LogUtil.w("NullParams : [appKey=" + getThirdPartyAppKey() + "thirdBlockId=" + getThirdPartyBlockId() + "]");
            setStatusCode(STATUS_CODE_ERROR);
            if (getAdEventListener() != null) {
                getAdEventListener().onEvent(new AdEvent(-1, new AdError(ErrorConstants.ERROR_CODE_INVALID_ARGUMENTS, ErrorConstants.ERROR_MSG_INVALID_ARGUMENTS)));
            }
            return;
        }

        setOurBlockId(slot.getBlockId());
        // Captured once, so the callbacks report to the listener present when the load began.
        final AdEventListener listener = getAdEventListener();
        setStatusCode(STATUS_CODE_LOADING);
        reportEvent("03");

        Map<String, Object> params = new HashMap<>();
        params.put("param_app_key", getThirdPartyAppKey());
        params.put("param_block_id", getThirdPartyBlockId());
        params.put("param_ad_type", AdData.AD_TYPE_FIXED_NATIVE);
        mNativeAd = new NativeAd(activity, params, new AdLoadListener() {
            @Override
            public void onAdLoaded(List<NativeAdData> adDataList) {
                if (adDataList != null && adDataList.size() > 0) {
                    LogUtil.d(TAG, "Load ads success, total number of ads is " + adDataList.size());
                    // READY is set before FINISHED, so FINISHED is the status left after a load,
                    // unlike the express source, which ends on READY.
                    setStatusCode(STATUS_CODE_READY);
                    reportEvent("04");
                    setStatusCode(STATUS_CODE_FINISHED);

                    List realList = new ArrayList<>(adDataList.size());
                    for (NativeAdData realData : adDataList) {
                        // Each wrapper gets this platform as its event listener.
                        MGFixedNativeAdData dataWrapper = new MGFixedNativeAdData(realData, MGFixedNativeAd.this);
                        realList.add(dataWrapper);
                    }
                    setNativeADData(realList);

                    AdEvent event = new AdEvent(1, MGFixedNativeAd.this);
                    if (listener != null) {
                        listener.onEvent(event);
                    }
                } else {
                    // A null or empty list counts as a failure with code -1.
                    setStatusCode(STATUS_CODE_ERROR);
                    if (listener != null) {
                        listener.onEvent(new AdEvent(2, new AdError(-1, "The method '#onADLoaded' is invoked, but no data return.")));
                    }
                }
            }

            @Override
            public void onAdLoadFailed(int errorCode, String errorMsg) {
                // SDK failures pass the SDK's code and message through unchanged, without a log
                // line.
                setStatusCode(STATUS_CODE_ERROR);
                if (listener != null) {
                    listener.onEvent(new AdEvent(2, new AdError(errorCode, errorMsg)));
                }
            }
        });
        mNativeAd.loadAd();
    }
}
