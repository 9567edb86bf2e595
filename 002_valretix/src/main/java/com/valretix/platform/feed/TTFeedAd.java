/*
 * Wraps an openadsdk TTFeedAd as a ValretixFeedAd. Title, description, icon and image are read
 * straight from the SDK object, and fallback button text is picked when it has none. View
 * registration and release go to the adapter that created the wrapper, with the SDK object as the
 * adapter's lookup key.
 */
package com.valretix.platform.feed;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTImage;
import com.valretix.ads.api.FeedAdInteractionListener;
import com.valretix.ads.api.ValretixFeedAd;

import java.util.List;

class TTFeedAd implements ValretixFeedAd {
    private BaseFeedAdAdapter mAdAdapter;
    private com.bytedance.sdk.openadsdk.TTFeedAd mRealTTFeedAd;

    public TTFeedAd(BaseFeedAdAdapter adAdapter, com.bytedance.sdk.openadsdk.TTFeedAd realTTNativeAd) {
        mAdAdapter = adAdapter;
        mRealTTFeedAd = realTTNativeAd;
    }

    public int getType() {
        return TYPE_TT_FEED_AD;
    }

    @Override
    public String getTitle() {
        return mRealTTFeedAd.getTitle();
    }

    @Override
    public String getDescription() {
        return mRealTTFeedAd.getDescription();
    }

    @Override
    public String getIconUrl() {
        // Returns "" when the SDK returns no icon.
        return mRealTTFeedAd.getIcon() == null ? "" : mRealTTFeedAd.getIcon().getImageUrl();
    }

    @Override
    public String getImageUrl() {
        // Returns the first image only, or "" when the list is null or empty.
        List<?> imageList = mRealTTFeedAd.getImageList();
        if (imageList == null || imageList.isEmpty()) {
            return "";
        }
        // The raw list elements are cast to TTImage.
        return ((TTImage) imageList.get(0)).getImageUrl();
    }

    @Override
    public String getActionText() {
        return getActionTextEx();
    }

    /**
     * Prefers the SDK's button text; when that is empty it picks a fallback label by interaction
     * type, and the browser, landing-page and unknown types share one label.
     */
    private String getActionTextEx() {
        if (TextUtils.isEmpty(mRealTTFeedAd.getButtonText())) {
            switch (mRealTTFeedAd.getInteractionType()) {
                case TTAdConstant.INTERACTION_TYPE_BROWSER:
                case TTAdConstant.INTERACTION_TYPE_LANDING_PAGE:
                    return "查看详情";
                case TTAdConstant.INTERACTION_TYPE_DOWNLOAD:
                    return "立即下载";
                case TTAdConstant.INTERACTION_TYPE_DIAL:
                    return "立即拨打";
                default:
                    return "查看详情";
            }
        } else {
            return mRealTTFeedAd.getButtonText();
        }
    }

    @Override
    public double getRating() {
        // A fixed value; the SDK object is not consulted.
        return 10;
    }

    @Override
    public void registerView(final ViewGroup containerView, final ViewGroup adContainerView,
                             final List<View> clickViewList, final List<View> creativeViewList,
                             final FeedAdInteractionListener interactionListener) {
        // The real SDK object, not this wrapper, is passed as adData, so the adapter's maps must
        // be keyed by it; with no adapter the call does nothing.
        if (mAdAdapter != null) {
            mAdAdapter.registerViewForInteraction(containerView, adContainerView, clickViewList,
                    creativeViewList, mRealTTFeedAd, interactionListener);
        }
    }

    @Override
    public void release() {
        if (mAdAdapter != null) {
            // Uses the same SDK-object key as registerView, so the adapter drops the matching
            // entries.
            mAdAdapter.release(mRealTTFeedAd);
        }
    }
}
