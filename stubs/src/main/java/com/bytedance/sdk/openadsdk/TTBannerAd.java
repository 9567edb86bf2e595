// Plain stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import standin.AdViews;

/**
 * A loaded (non-template) banner: its view is the placeholder at the slot's image size in px;
 * the first time it is up, onAdShow; a click on it, onAdClicked; a click on its close mark ("Close")
 * opens the dislike dialog, whose reason calls the dislike callback.
 */
public class TTBannerAd {

    private final Context context;
    private final AdSlot slot;
    private AdInteractionListener listener;
    private TTAdDislike.DislikeInteractionCallback dislikeCallback;
    private int slideIntervalTime;
    private View view;
    private boolean showReported;

    TTBannerAd(Context context, AdSlot slot) {
        this.context = context;
        this.slot = slot;
    }

    public void setBannerInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void setShowDislikeIcon(TTAdDislike.DislikeInteractionCallback callback) {
        this.dislikeCallback = callback;
    }

    public void setSlideIntervalTime(int intervalTime) {
        // Kept but never used here, unlike the SDK, where it sets how often the banner rotates.
        this.slideIntervalTime = intervalTime;
    }

    public View getBannerView() {
        if (view == null) {
            int w = AdViews.expressPx(context, slot.expressWidthDp,
                    slot.imageWidth > 0 ? slot.imageWidth : ViewGroup.LayoutParams.MATCH_PARENT);
            int h = AdViews.expressPx(context, slot.expressHeightDp,
                    slot.imageHeight > 0 ? slot.imageHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
            view = AdViews.placeholder(context, slot.codeId, w, h);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdClicked(v, TTAdConstant.INTERACTION_TYPE_LANDING_PAGE);
                    }
                }
            });
            TextView close = new TextView(context);
            close.setText("x");
            close.setContentDescription("Close");
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dislikeCallback != null && context instanceof Activity) {
                        TTAdDislike dislike = new TTAdDislike((Activity) context);
                        dislike.setDislikeInteractionCallback(dislikeCallback);
                        dislike.showDislikeDialog();
                    }
                }
            });
            ((ViewGroup) view).addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            AdViews.whenAttached(view, new Runnable() {
                @Override
                public void run() {
                    if (!showReported && listener != null) {
                        showReported = true;
                        listener.onAdShow(view, TTAdConstant.INTERACTION_TYPE_LANDING_PAGE);
                    }
                }
            });
        }
        return view;
    }

    /** Show and click of a banner. */
    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);
    }
}
