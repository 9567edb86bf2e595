// Plain stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import standin.AdViews;

/**
 * A feed ad: a native ad that also has a button text, an image mode and a ready-made view.
 */
public class TTFeedAd extends TTNativeAd {

    /** The image mode reported for the one large image every stand-in feed ad carries. */
    static final int IMAGE_MODE_LARGE = 3;

    private View adView;

    TTFeedAd(Context context, AdSlot slot, int index) {
        super(context, slot, index);
    }

    public String getButtonText() {
        // A fixed text here; the SDK returns the button text served with the ad.
        return "Open";
    }

    public int getImageMode() {
        return IMAGE_MODE_LARGE;
    }

    /** The placeholder at the slot's image size in px. */
    public View getAdView() {
        if (adView == null) {
            adView = AdViews.placeholder(context, slot.codeId,
                    slot.imageWidth > 0 ? slot.imageWidth : ViewGroup.LayoutParams.MATCH_PARENT,
                    slot.imageHeight > 0 ? slot.imageHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return adView;
    }
}
