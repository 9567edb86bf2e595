/*
 * Wraps a NativeAdData and forwards every content getter to it unchanged. Binding to a view hands
 * the views to the wrapped ad through an adapter listener. Before binding, and on each show, click
 * or error the wrapped ad reports, the adapter sends AdEvent 3, 4, 5 or -1 to the optional
 * AdEventListener. It then passes show, click and error on to the caller's interaction listener
 * through the base-class callbacks.
 */
package com.valretix.platform.nativead;

import android.graphics.Bitmap;
import android.view.View;

import com.valretix.ads.api.AdError;
import com.valretix.ads.api.ValretixFixedNativeAd;
import com.valretix.ads.widget.NativeAdContainer;
import com.valretix.adx.api.nativead.NativeAdData;
import com.valretix.adx.api.nativead.NativeAdInteractionListener;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.strategy.AdEvent;
import com.valretix.core.strategy.AdEventListener;

import java.util.List;

class MGFixedNativeAdData extends AbstractFixedNativeAdData {

    /**
     * The wrapped ad that supplies all content and performs the real binding; it must be non-null,
     * since no getter checks it.
     */
    private NativeAdData mRealNativeAdData;
    /**
     * Optional. Every event dispatch below is skipped when it is null, while the caller's
     * callbacks still fire.
     */
    private AdEventListener mAdEventListener;

    MGFixedNativeAdData(NativeAdData realNativeAdData, AdEventListener adEventListener) {
        this.mRealNativeAdData = realNativeAdData;
        this.mAdEventListener = adEventListener;
    }

    @Override
    public List<String> getImageUrlList() {
        return mRealNativeAdData.getImageUrlList();
    }

    @Override
    public String getImageUrl() {
        return mRealNativeAdData.getImageUrl();
    }

    @Override
    public String getIconUrl() {
        return mRealNativeAdData.getIconUrl();
    }

    @Override
    public String getTitle() {
        return mRealNativeAdData.getTitle();
    }

    @Override
    public String getDescription() {
        return mRealNativeAdData.getDescription();
    }

    @Override
    public String getActionText() {
        return mRealNativeAdData.getActionText();
    }

    @Override
    public Bitmap getAdLogo() {
        return mRealNativeAdData.getAdLogo();
    }

    @Override
    public int getAdType() {
        return mRealNativeAdData.getAdType();
    }

    /**
     * Event 3 goes out before the views reach the wrapped ad, so it comes before any show, click
     * or error event that the adapter listener later produces for this binding.
     */
    @Override
    public void bindAdToView(final NativeAdContainer nativeAdContainer,
                                final List<View> clickViews,
                                final List<View> creativeViews,
                                final ValretixFixedNativeAd.NativeAdInteractionListener interactionListener) {
        if (null != mAdEventListener) {
            mAdEventListener.onEvent(new AdEvent(3, MGFixedNativeAdData.this));
        }

        // Each callback of this listener notifies the event listener first and the caller's
        // ValretixFixedNativeAd listener second. The events carry this wrapper, not the wrapped
        // ad, as their source.
        mRealNativeAdData.bindAdToView(nativeAdContainer, clickViews, creativeViews, new NativeAdInteractionListener() {
            @Override
            public void onAdShow() {
                LogUtil.i("ValretixAds_MGFixedNativeAdData", "开始展示！");

                if (null != mAdEventListener) {
                    mAdEventListener.onEvent(new AdEvent(4, MGFixedNativeAdData.this));
                }

                callShowAdCallback(interactionListener);
            }

            @Override
            public void onAdClick() {
                LogUtil.i("ValretixAds_MGFixedNativeAdData", "点击了广告！");

                if (null != mAdEventListener) {
                    mAdEventListener.onEvent(new AdEvent(5, MGFixedNativeAdData.this));
                }

                callClickAdCallback(interactionListener);
            }


            @Override
            public void onAdError(int code, String message) {
                LogUtil.i("ValretixAds_MGFixedNativeAdData", "出错了！");

                if (null != mAdEventListener) {
                    // Two separate AdError objects are built from the same code and message: one
                    // goes into the event and the other goes to the caller's callback.
                    mAdEventListener.onEvent(new AdEvent(-1, MGFixedNativeAdData.this, new AdError(code, message)));
                }
                callErrorCallback(interactionListener, new AdError(code, message));
            }
        });
    }
}
