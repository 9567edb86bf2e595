/*
 * Adapts one Baidu NativeResponse to the fixed native ad data interface. The getters return the
 * response's text and image fields, or empty values when the response is null. bindAdToView
 * attaches the ad only to a visible container that has children. A successful bind records an
 * impression, fires events 3 and 4, calls the show callback and routes clicks on the container,
 * click views and creative views to onClick. onClick forwards the click to the response, fires
 * event 5 and calls the click callback on the listener saved during the bind.
 */
package com.valretix.platform.nativead;

import android.graphics.Bitmap;
import android.view.View;

import com.baidu.mobad.feeds.NativeResponse;
import com.valretix.ads.api.AdError;
import com.valretix.ads.api.ValretixFixedNativeAd;
import com.valretix.ads.widget.NativeAdContainer;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ErrorConstants;
import com.valretix.core.strategy.AdEvent;
import com.valretix.core.strategy.AdEventListener;

import java.util.List;

class FixedBaiDuNativeAdData extends AbstractFixedNativeAdData implements View.OnClickListener {

    private AdEventListener eventListener;

    private NativeResponse mRealNativeAdData;
    private List<View> mClickViewList;
    private List<View> mCreativeViewList;
    private ValretixFixedNativeAd.NativeAdInteractionListener interactionListener;


    public FixedBaiDuNativeAdData(AdEventListener adEventListener, NativeResponse nativeResponse) {
        this.eventListener = adEventListener;
        mRealNativeAdData = nativeResponse;
    }

    @Override
    public List<String> getImageUrlList() {
        // Unlike the string getters, a missing response gives null here rather than an empty
        // value.
        if (mRealNativeAdData==null) {
            return null;
        }
        return mRealNativeAdData.getMultiPicUrls();
    }

    @Override
    public String getImageUrl() {
        if (mRealNativeAdData==null) {
            return "";
        }
        return mRealNativeAdData.getImageUrl();
    }

    @Override
    public String getIconUrl() {
        if (mRealNativeAdData==null) {
            return "";
        }
        return mRealNativeAdData.getIconUrl();
    }

    @Override
    public String getTitle() {
        if (mRealNativeAdData==null) {
            return "";
        }
        return mRealNativeAdData.getTitle();
    }

    @Override
    public String getDescription() {
        if (mRealNativeAdData==null) {
            return "";
        }
        return mRealNativeAdData.getDesc();
    }

    @Override
    public String getActionText() {
        if (mRealNativeAdData==null) {
            return "";
        }
        // Download ads get the first fixed label and all others get the second; neither text is
        // read from the response.
        return mRealNativeAdData.isDownloadApp()?"立即下载":"查看详情";
    }

    @Override
    public Bitmap getAdLogo() {
        // No logo bitmap is supplied for this platform.
        return null;
    }

    @Override
    public int getAdType() {
        if (mRealNativeAdData==null) {
            return NATIVE_ERROR;
        }
        // Only NORMAL maps to the one-image-two-text type and only VIDEO to the video type. Any
        // other material type, including null, gives NATIVE_ERROR.
        NativeResponse.MaterialType materialType = mRealNativeAdData.getMaterialType();
        if (NativeResponse.MaterialType.NORMAL.equals(materialType)) {
            return NATIVE_1IMAGE_2TEXT;
        } else if (NativeResponse.MaterialType.VIDEO.equals(materialType)) {
            return NATIVE_VIDEO;
        }
        return NATIVE_ERROR;
    }

    @Override
    public void bindAdToView(NativeAdContainer container, List<View> clickViewList, List<View> creativeViewList, ValretixFixedNativeAd.NativeAdInteractionListener listener) {
        // The checks run in order, and each failure returns before anything is bound. The first
        // two also fire event -1 with error 4001, while a null response only calls the error
        // callback. For example, a container that exists but is hidden fails the isShown test.
        if (container==null || !container.isShown()) {
            if (eventListener != null) {
                eventListener.onEvent(new AdEvent(-1, this, new AdError(4001, "Native ads view container is null or invisible.")));
            }
            callErrorCallback(listener, new AdError(4001, "Native ads view container is null or invisible."));
            return;
        }
        if (container.getChildCount()<=0) {
            if (eventListener!=null) {
                eventListener.onEvent(new AdEvent(-1, this, new AdError(4001, "The ads view container has not children.")));
            }
            callErrorCallback(listener, new AdError(4001, "The ads view container has not children."));
            return;
        }
        if (mRealNativeAdData==null) {
            callErrorCallback(listener, new AdError(ErrorConstants.ERROR_CODE_UNKNOWN_ERROR, ErrorConstants.ERROR_MSG_UNKNOWN_ERROR));
            return;
        }
        checkRemoveGDTView(container);
        container.setOnClickListener(this);
        if (eventListener != null) {
            eventListener.onEvent(new AdEvent(3, this));
        }
        // The impression is recorded at bind time, between events 3 and 4 and before the show
        // callback.
        mRealNativeAdData.recordImpression(container);
        if (eventListener != null) {
            eventListener.onEvent(new AdEvent(4, this));
        }
        callShowAdCallback(listener);
        // The lists and the listener are saved after the show callback, so onClick always uses the
        // listener from the latest successful bind. A null list is skipped.
        mClickViewList = clickViewList;
        mCreativeViewList = creativeViewList;
        interactionListener = listener;
        if (mClickViewList!=null) {
            for (View clickView : mClickViewList) {
                clickView.setOnClickListener(this);
            }
        }
        if (mCreativeViewList!=null) {
            for (View creativeView : mCreativeViewList) {
                creativeView.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each click is passed to the response with the clicked view, then reported as event 5
        // carrying that view. Without a response, the click becomes an unknown-error event and an
        // error callback instead.
        if (mRealNativeAdData!=null) {
            mRealNativeAdData.handleClick(v);
            if (eventListener != null) {
                eventListener.onEvent(new AdEvent(5, this, v));
            }
            callClickAdCallback(interactionListener);
        } else {
            LogUtil.e("The ad view is clicked, but the ad data instance is null.");
            if (eventListener != null) {
                eventListener.onEvent(new AdEvent(-1, this, new AdError(ErrorConstants.ERROR_CODE_UNKNOWN_ERROR, ErrorConstants.ERROR_MSG_UNKNOWN_ERROR)));
            }
            callErrorCallback(interactionListener, new AdError(ErrorConstants.ERROR_CODE_UNKNOWN_ERROR, ErrorConstants.ERROR_MSG_UNKNOWN_ERROR));
        }
    }

}
