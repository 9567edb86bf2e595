/*
 * Adapts one NativeExpressADView to ExpressNativeAdData. It hands out the view, starts rendering,
 * reads the pattern type from the bound data, and adds or removes its user listener in the owning
 * ExpressGDTNativeAd so that SDK callbacks for this view reach that listener.
 */
package com.valretix.platform.nativead;

import android.view.View;

import com.valretix.ads.api.AdError;
import com.valretix.ads.api.ExpressNativeAdData;
import com.valretix.ads.api.ValretixExpressNativeAd;
import com.valretix.core.ErrorConstants;
import com.valretix.core.strategy.AdEvent;
import com.valretix.core.strategy.AdEventListener;
import com.qq.e.ads.nativ.NativeExpressADView;

class ExpressGDTNativeAdData implements ExpressNativeAdData {

    private ExpressGDTNativeAd nativeAd;
    private NativeExpressADView expressADView;
    private AdEventListener eventListener;
    private ValretixExpressNativeAd.NativeAdInteractionListener mUserAdListener;

    ExpressGDTNativeAdData(ExpressGDTNativeAd nativeAd, NativeExpressADView expressADView, AdEventListener adEventListener) {
        this.nativeAd = nativeAd;
        this.expressADView = expressADView;
        this.eventListener = adEventListener;
    }

    @Override
    public View getExpressNativeAdView() {
        return expressADView;
    }

    @Override
    public void render() {
        // render only starts rendering and fires event 3; success or failure arrives later through
        // the owner's ADListener. A null view instead produces event -1 with the unknown error.
        if (expressADView != null) {
            expressADView.render();
            if (eventListener != null) {
                eventListener.onEvent(new AdEvent(3));
            }
        } else if (eventListener != null) {
            eventListener.onEvent(new AdEvent(-1, this, new AdError(ErrorConstants.ERROR_CODE_UNKNOWN_ERROR, ErrorConstants.ERROR_MSG_UNKNOWN_ERROR)));
        }
    }

    @Override
    public void destroy() {
        // The listener is unregistered before the view is destroyed. nativeAd is then set to null,
        // so a later setNativeAdInteractionListener stores the listener but no longer registers
        // it.
        if (nativeAd != null) {
            nativeAd.unregisterInteractionListener(expressADView);
            nativeAd = null;
        }
        if (expressADView != null) {
            expressADView.destroy();
        }
    }

    @Override
    public int getAdPatternType() {
        if (expressADView!=null && expressADView.getBoundData()!=null) {
            return expressADView.getBoundData().getAdPatternType();
        }
        // This returns 0 when no data is bound.
        return 0;
    }

    @Override
    public void setNativeAdInteractionListener(ValretixExpressNativeAd.NativeAdInteractionListener listener) {
        this.mUserAdListener = listener;
        // Registration only happens while nativeAd is still set, that is, before destroy.
        if (nativeAd != null) {
            nativeAd.registerInteractionListener(expressADView, listener);
        }
    }
}
