/*
 * Presents a Mintegral `Campaign` through the `ValretixFeedAd` interface. Its getters read fields
 * straight from the campaign. View registration and release are handed to the adapter that
 * produced the ad, passing the raw campaign. A null adapter turns both into no-ops.
 */
package com.valretix.platform.feed;

import android.view.View;
import android.view.ViewGroup;

import com.mintegral.msdk.out.Campaign;
import com.valretix.ads.api.FeedAdInteractionListener;
import com.valretix.ads.api.ValretixFeedAd;

import java.util.List;

/**
 * Adapts a Mintegral Campaign to ValretixFeedAd. A null campaign yields "" for text and 0 for rating.
 */
class MTGFeedAd implements ValretixFeedAd {
    private Campaign mRealFeedAd;
    private BaseFeedAdAdapter mFeedAdAdapter;

    public MTGFeedAd(BaseFeedAdAdapter feedAdAdapter, Campaign ad) {
        mFeedAdAdapter = feedAdAdapter;
        mRealFeedAd = ad;
    }

    public int getType() {
        return TYPE_MTG_FEED_AD;
    }

    @Override
    public String getTitle() {
        return mRealFeedAd == null ? "" : mRealFeedAd.getAppName();
    }

    @Override
    public String getDescription() {
        return mRealFeedAd == null ? "" : mRealFeedAd.getAppDesc();
    }

    @Override
    public String getIconUrl() {
        return mRealFeedAd == null ? "" : mRealFeedAd.getIconUrl();
    }

    @Override
    public String getImageUrl() {
        return mRealFeedAd == null ? "" : mRealFeedAd.getImageUrl();
    }

    @Override
    public String getActionText() {
        return mRealFeedAd == null ? "" : mRealFeedAd.getAdCall();
    }

    @Override
    public double getRating() {
        return mRealFeedAd == null ? 0 : mRealFeedAd.getRating();
    }

    @Override
    public void registerView(ViewGroup adContainer, ViewGroup clickContainer, List<View> clickViews, List<View> creativeViews, FeedAdInteractionListener feedAdInteractionListener) {
        if (mFeedAdAdapter != null) {
            // The campaign is passed as a plain `Object`, so the adapter must cast it back to
            // `Campaign`. A null campaign reaches the adapter unchanged.
            mFeedAdAdapter.registerViewForInteraction(adContainer, clickContainer, clickViews, creativeViews, mRealFeedAd, feedAdInteractionListener);
        }
    }

    @Override
    public void release() {
        if (mFeedAdAdapter != null) {
            // Release is left to the adapter because the adapter owns the network resources tied
            // to the campaign. This wrapper frees nothing itself.
            mFeedAdAdapter.release(mRealFeedAd);
        }
    }
}
