// Plain stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import standin.AdViews;

/**
 * A template ad (banner or interstitial). {@link #render()} builds the placeholder view at the
 * slot's express size and hands it to onRenderSuccess; the first time the view is up, onAdShow
 * follows; a click on it calls onAdClicked.
 */
public class TTNativeExpressAd {

    private final Context context;
    private final AdSlot slot;
    private ExpressAdInteractionListener listener;
    private TTAdDislike.DislikeInteractionCallback dislikeCallback;
    private TTAppDownloadListener downloadListener;
    private int slideIntervalTime;
    private View view;
    private boolean showReported;

    TTNativeExpressAd(Context context, AdSlot slot) {
        this.context = context;
        this.slot = slot;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        this.dislikeCallback = callback;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        this.downloadListener = listener;
    }

    public void setSlideIntervalTime(int intervalTime) {
        this.slideIntervalTime = intervalTime;
    }

    public int getInteractionType() {
        return TTAdConstant.INTERACTION_TYPE_LANDING_PAGE;
    }

    /** Builds the view and reports onRenderSuccess(view, width dp, height dp) on the main looper. */
    public void render() {
        AdViews.post(new Runnable() {
            @Override
            public void run() {
                View v = view(context);
                if (listener != null) {
                    listener.onRenderSuccess(v, slot.expressWidthDp, slot.expressHeightDp);
                }
            }
        });
    }

    /** Puts the view up in a dialog over the activity; closing the dialog calls onAdDismiss. */
    public void showInteractionExpressAd(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AdViews.showInDialog(activity, view(activity), new Runnable() {
            @Override
            public void run() {
                if (listener instanceof AdInteractionListener) {
                    ((AdInteractionListener) listener).onAdDismiss();
                }
            }
        });
        reportShow();
    }

    /** Lets go of the view and the listeners: the ad tells nothing more. */
    public void destroy() {
        listener = null;
        dislikeCallback = null;
        downloadListener = null;
        view = null;
    }

    private View view(Context fallback) {
        if (view == null) {
            Context c = context != null ? context : fallback;
            view = AdViews.placeholder(c, slot.codeId,
                    AdViews.expressPx(c, slot.expressWidthDp, ViewGroup.LayoutParams.MATCH_PARENT),
                    AdViews.expressPx(c, slot.expressHeightDp, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdClicked(v, getInteractionType());
                    }
                }
            });
            AdViews.whenAttached(view, new Runnable() {
                @Override
                public void run() {
                    reportShow();
                }
            });
        }
        return view;
    }

    /** onAdShow, once per ad, on the main looper. */
    private void reportShow() {
        if (showReported) {
            return;
        }
        showReported = true;
        AdViews.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdShow(view, getInteractionType());
                }
            }
        });
    }

    /** Render and show events of a template ad. */
    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    /** For interstitials: also told when the ad is closed. */
    public interface AdInteractionListener extends ExpressAdInteractionListener {
        void onAdDismiss();
    }
}
