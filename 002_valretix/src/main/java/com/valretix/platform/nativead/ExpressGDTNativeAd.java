/*
 * Wraps the NativeExpressAD SDK as an express native ad platform. loadAd checks the slot and the
 * third-party keys, builds a NativeExpressAD with the slot size and an ADListener, and requests
 * adSlot.getAdCount() ads. The SDK then calls ADListener, which wraps each returned
 * NativeExpressADView in an ExpressGDTNativeAdData, stores the list, moves the status through
 * READY to FINISHED and fires event 1 to the load's AdEventListener. Per-view user listeners live
 * in listenerTable, which the data objects fill and empty through register and unregister. The
 * render-fail, exposure, click and close callbacks look up their view there to forward to the
 * caller.
 */
package com.valretix.platform.nativead;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.ads.api.AdError;
import com.valretix.ads.api.AdSlot;
import com.valretix.ads.api.ExpressNativeAdData;
import com.valretix.ads.api.ValretixExpressNativeAd;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.ErrorConstants;
import com.valretix.core.config.SupplierBlockInfo;
import com.valretix.core.strategy.AdEvent;
import com.valretix.core.strategy.AdEventListener;
import com.valretix.platform.thirdparty.GDTAdHolder;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpressGDTNativeAd extends AbstractExpressNativePlatform<ExpressNativeAdData> {

    private static final String TAG = "ValretixAds_ExpressGDTNativeAd";

    private NativeExpressAD nativeExpressAD;
    /**
     * Each data object adds its own entry when the user sets an interaction listener, and removes
     * it in destroy. A view with no entry gets no per-view callbacks, only the reportEvent calls
     * and the load-level event listener.
     */
    private final Map<NativeExpressADView, ValretixExpressNativeAd.NativeAdInteractionListener> listenerTable = new HashMap<>();


    public ExpressGDTNativeAd(SupplierBlockInfo supplierBlockInfo) {
        super(supplierBlockInfo);
    }

    @Override
    String getPlatformSDKVersion() {
        return "4.110.980";
    }

    @Override
    public void loadAd(Activity activity, AdSlot adSlot) {
        // super.loadAd runs before the checks below, so it runs even when the slot or the keys
        // turn out to be invalid.
        super.loadAd(activity, adSlot);
        LogUtil.i(TAG, "Start to load express native ad: AppKey="+getThirdPartyAppKey()+"， TPBlockId="+getThirdPartyBlockId());
        AdEventListener eventListener = getAdEventListener();
        // A null slot, or an empty app key or block id, stops the load here: the status becomes
        // ERROR and event -1 reports invalid arguments. No SDK object is created, so
        // nativeExpressAD keeps whatever value it had before.
        if (adSlot == null || TextUtils.isEmpty(getThirdPartyAppKey()) || TextUtils.isEmpty(getThirdPartyBlockId())) {
            LogUtil.w("NullParams : [appKey="+ getThirdPartyAppKey() +"thirdBlockId="+getThirdPartyBlockId()+"]");
            setStatusCode(STATUS_CODE_ERROR);
            if (eventListener != null) {
                eventListener.onEvent(new AdEvent(-1, new AdError(ErrorConstants.ERROR_CODE_INVALID_ARGUMENTS, ErrorConstants.ERROR_MSG_INVALID_ARGUMENTS)));
            }
            return;
        }
        // Our block id and the LOADING status are set only after the checks pass.
        setOurBlockId(adSlot.getBlockId());
        setStatusCode(STATUS_CODE_LOADING);


        reportEvent("03");
        AdSlot.ADSize slotAdSize = adSlot.getAdSize();
        if (slotAdSize==null) {
            // -1 / -2: match parent width, wrap content height
            slotAdSize = new AdSlot.ADSize(-1, -2);
        }
        // A new NativeExpressAD replaces the previous one on every call. Its ADListener captures
        // the event listener read at the start of this call, so that listener receives every later
        // callback from this request.
        nativeExpressAD = new NativeExpressAD(activity, new ADSize(slotAdSize.getWidth(), slotAdSize.getHeight()),
                getThirdPartyAppKey(), getThirdPartyBlockId(),
                new ADListener(eventListener));
        // The count comes straight from the slot, and the results arrive asynchronously in
        // ADListener.onADLoaded or onNoAD.
        nativeExpressAD.loadAD(adSlot.getAdCount());
    }

    @Override
    public boolean isSDKIncluded() {
        return GDTAdHolder.isSDKIncluded(ClientProperties.sApplicationContext);
    }

    /**
     * put replaces any earlier listener for the same view, so only the latest one set by the data
     * object is called.
     */
    void registerInteractionListener(NativeExpressADView adView, ValretixExpressNativeAd.NativeAdInteractionListener listener) {
        listenerTable.put(adView, listener);
    }

    /**
     * Once the entry is removed, render-fail, exposure, click and close callbacks for that view no
     * longer reach a user listener.
     */
    void unregisterInteractionListener(NativeExpressADView adView) {
        listenerTable.remove(adView);
    }


    /**
     * Receives the SDK callbacks for one load. Load results go to eventListener, while per-view
     * events go both to reportEvent and to the listener found in listenerTable.
     */
    class ADListener implements NativeExpressAD.NativeExpressADListener {

        AdEventListener eventListener;

        public ADListener(AdEventListener eventListener) {
            this.eventListener = eventListener;
        }

        @Override
        public void onADLoaded(List<NativeExpressADView> list) {
            // A success callback with a null or empty list is treated as no fill. The status
            // becomes ERROR, event 2 carries the no-ad error, and no data is stored.
            if (list == null || list.isEmpty()) {
                LogUtil.w(TAG, "Load ads failed, method '#onADLoaded' is invoked, but no data return.");
                setStatusCode(STATUS_CODE_ERROR);
                if (eventListener != null) {
                    eventListener.onEvent(new AdEvent(2,
                            new AdError(ErrorConstants.ERROR_CODE_NO_AD, ErrorConstants.ERROR_MSG_NO_AD)));
                }
                return;
            }
            LogUtil.i(TAG, "Express native ads load success : " + list);
            List<ExpressNativeAdData> expressNativeAdDataList = new ArrayList<>();
            for (NativeExpressADView adView : list) {
                // Each data object receives this platform twice: as its owner, for listener
                // registration, and as the AdEventListener that its render events are sent to.
                expressNativeAdDataList.add(new ExpressGDTNativeAdData(ExpressGDTNativeAd.this, adView, ExpressGDTNativeAd.this));
            }
            // The data is stored and the status set to READY before event 1 fires, and the status
            // moves on to FINISHED only after the listener returns.
            setNativeADData(expressNativeAdDataList);
            setStatusCode(STATUS_CODE_READY);

            reportEvent("04");

            if (eventListener != null) {
                eventListener.onEvent(new AdEvent(1, ExpressGDTNativeAd.this));
            }
            setStatusCode(STATUS_CODE_FINISHED);
        }


        @Override
        public void onNoAD(com.qq.e.comm.util.AdError adError) {
            LogUtil.w(TAG, "Load ads failed, method '#onADLoaded' is invoked, but no data return.");
            setStatusCode(STATUS_CODE_ERROR);
            if (eventListener != null) {
                eventListener.onEvent(new AdEvent(2,
                        new AdError(1001, adError.getErrorCode()+":"+adError.getErrorMsg())));
            }
        }


        @Override
        public void onRenderFail(NativeExpressADView adView) {
            LogUtil.w(TAG, "Render ads failed...");
            Log.e("tag_valretix", "[ValretixExpressNativeAd] Show error : AD template rendering failed.");
            setStatusCode(STATUS_CODE_ERROR);
            ValretixExpressNativeAd.NativeAdInteractionListener listener = listenerTable.get(adView);
            if (listener != null) {
                listener.onAdError(new AdError(1002, "Show error : AD template rendering failed."));
            }
            if (eventListener != null) {
                eventListener.onEvent(new AdEvent(-1, new AdError(ErrorConstants.ERROR_CODE_AD_SHOW_FAILED, ErrorConstants.ERROR_MSG_AD_SHOW_FAILED)));
            }
        }

        @Override
        public void onRenderSuccess(NativeExpressADView adView) {
            LogUtil.d(TAG, "Render ads success...");
        }

        @Override
        public void onADExposure(NativeExpressADView adView) {
            LogUtil.d(TAG, "Display ads success...");

            // The exposure is reported with "05" whether or not a user listener is registered for
            // the view.
            reportEvent("05");

            ValretixExpressNativeAd.NativeAdInteractionListener listener = listenerTable.get(adView);
            if (listener != null) {
                listener.onAdShow();
            }
        }

        @Override
        public void onADClicked(NativeExpressADView adView) {
            LogUtil.d(TAG, "Click ads success...");

            // The click is reported with "06" before the lookup, so it is counted even when no
            // user listener is registered.
            reportEvent("06");

            ValretixExpressNativeAd.NativeAdInteractionListener listener = listenerTable.get(adView);
            if (listener != null) {
                listener.onAdClick();
            }
        }

        @Override
        public void onADClosed(NativeExpressADView adView) {
            LogUtil.d(TAG, "Close ads success...");

            // The close is reported with "07" even if the view was never registered.
            reportEvent("07");

            ValretixExpressNativeAd.NativeAdInteractionListener listener = listenerTable.get(adView);
            if (listener != null) {
                listener.onAdClosed();
            }
        }


        /**
         * The left-application and overlay callbacks take no action.
         */
        @Override
        public void onADLeftApplication(NativeExpressADView adView) {

        }

        @Override
        public void onADOpenOverlay(NativeExpressADView adView) {

        }

        @Override
        public void onADCloseOverlay(NativeExpressADView adView) {

        }
    }
}
