/*
 * Loads express native ads from the platform's own NativeAd loader and exposes them through the
 * base express-platform class. loadAd checks the slot and third-party keys, records the block id,
 * builds a parameter map for an express native request with sub-type 51, and starts the load. On
 * results each NativeAdData is wrapped in an MGExpressNativeAdData that reports back to this
 * object as its AdEventListener, the list is stored with setNativeADData, and the base listener
 * gets an AdEvent of type 1 carrying this platform. Empty results and load failures set the error
 * status and send type 2 with an AdError.
 */
package com.valretix.platform.nativead;

import android.app.Activity;
import android.text.TextUtils;

import com.valretix.ads.api.AdError;
import com.valretix.ads.api.AdSlot;
import com.valretix.ads.api.ExpressNativeAdData;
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
 * ValreTix's own express native source. It wraps each returned NativeAdData in an
 * MGExpressNativeAdData, which renders its own view.
 */
public class MGExpressNativeAd extends AbstractExpressNativePlatform<ExpressNativeAdData> {

    private static final String TAG = "ValretixAds_MGExpressNativeAd";
    private NativeAd mNativeAd;

    public MGExpressNativeAd(SupplierBlockInfo supplierBlockInfo) {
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
        // Runs before the checks, so the base class sees every call, including the ones rejected
        // below.
        super.loadAd(activity, slot);
        LogUtil.d(TAG, String.format("Start to load ValreTixExpressNativeAd : APP_KEY=%s, BLOCK_ID=%s.", getThirdPartyAppKey(), getThirdPartyBlockId()));
        // A null slot or an empty app key or block id ends the load with the error status and an
        // event of type -1, and nothing is requested.
        if (slot == null || TextUtils.isEmpty(getThirdPartyAppKey()) || TextUtils.isEmpty(getThirdPartyBlockId())) {
            LogUtil.w("NullParams : [appKey=" + getThirdPartyAppKey() + "thirdBlockId=" + getThirdPartyBlockId() + "]");
            setStatusCode(STATUS_CODE_ERROR);
            if (getAdEventListener() != null) {
                getAdEventListener().onEvent(new AdEvent(-1, new AdError(ErrorConstants.ERROR_CODE_INVALID_ARGUMENTS, ErrorConstants.ERROR_MSG_INVALID_ARGUMENTS)));
            }
            return;
        }

        setOurBlockId(slot.getBlockId());
        // Read once into a final local, so the callbacks notify the listener that was set when
        // loading began.
        final AdEventListener listener = getAdEventListener();
        setStatusCode(STATUS_CODE_LOADING);
        reportEvent("03");

        Map<String, Object> params = new HashMap<>();
        params.put("param_app_key", getThirdPartyAppKey());
        params.put("param_block_id", getThirdPartyBlockId());
        params.put("param_ad_type", AdData.AD_TYPE_EXPRESS_NATIVE);
        // The sub-type is sent only by this express source; the fixed source sends none.
        params.put("param_ad_sub_type", 51);
        mNativeAd = new NativeAd(activity, params, new AdLoadListener() {
            @Override
            public void onAdLoaded(List<NativeAdData> adDataList) {
                if (adDataList != null && adDataList.size() > 0) {
                    LogUtil.d(TAG, "Load ads success, total number of ads is " +
                            adDataList.size());
                    // Set back to back, so the status left after a load is READY.
                    setStatusCode(STATUS_CODE_FINISHED);
                    setStatusCode(STATUS_CODE_READY);
                    reportEvent("04");

                    List<ExpressNativeAdData> realList = new ArrayList<>(adDataList.size());
                    for (NativeAdData realData : adDataList) {
                        // These lines only log; the wrapper gets realData unchanged.
                        LogUtil.i("NativeAdData : " + realData.getActionText());
                        LogUtil.i("NativeAdData : " + realData.getDescription());
                        LogUtil.i("NativeAdData : " + realData.getIconUrl());
                        LogUtil.i("NativeAdData : " + realData.getImageUrl());
                        LogUtil.i("NativeAdData : " + realData.getTitle());
                        LogUtil.i("NativeAdData : " + realData.getAdLogo());
                        LogUtil.i("NativeAdData : " + realData.getAdType());
                        LogUtil.i("NativeAdData : " + realData.getImageUrlList());
                        // Passing this platform as the listener lets each wrapper send render,
                        // show and click events back here.
                        MGExpressNativeAdData dataWrapper = new MGExpressNativeAdData(activity, realData, MGExpressNativeAd.this);
                        realList.add(dataWrapper);
                    }
                    setNativeADData(realList);

                    if (listener != null) {
                        AdEvent event = new AdEvent(1, MGExpressNativeAd.this);
                        listener.onEvent(event);
                    }
                } else {
                    // A null or empty list counts as a failure, with error code -1 and the error
                    // status.
                    setStatusCode(STATUS_CODE_ERROR);
                    if (listener != null) {
                        listener.onEvent(new AdEvent(2,
                                new AdError(-1, "The method '#onADLoaded' is invoked, but no data return.")));
                    }
                }
            }

            @Override
            public void onAdLoadFailed(int errorCode, String errorMsg) {
                LogUtil.w(TAG, String.format("Load HouseAD dsp failed, errCode=%s errMsg=%s", errorCode, errorMsg));
                // SDK failures keep the SDK's own code and message in the AdError.
                setStatusCode(STATUS_CODE_ERROR);
                if (listener != null) {
                    listener.onEvent(new AdEvent(2,
                            new AdError(errorCode, errorMsg)));
                }
            }
        });
        mNativeAd.loadAd();
    }
}
