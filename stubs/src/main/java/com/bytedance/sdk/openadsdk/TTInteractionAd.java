// Plain stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import standin.AdViews;

/**
 * A loaded (non-template) interstitial: shown as the placeholder in a dialog over the activity.
 */
public class TTInteractionAd {

    private final Context context;
    private final AdSlot slot;
    private AdInteractionListener listener;
    private boolean showReported;

    TTInteractionAd(Context context, AdSlot slot) {
        this.context = context;
        this.slot = slot;
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    /** Dialog up: onAdShow; click on the view: onAdClicked; dialog closed: onAdDismiss. */
    public void showInteractionAd(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View view = AdViews.placeholder(activity, slot.codeId,
                slot.imageWidth > 0 ? slot.imageWidth : ViewGroup.LayoutParams.WRAP_CONTENT,
                slot.imageHeight > 0 ? slot.imageHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        });
        AdViews.showInDialog(activity, view, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdDismiss();
                }
            }
        });
        if (!showReported) {
            showReported = true;
            AdViews.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdShow();
                    }
                }
            });
        }
    }

    /** Show, click and close of an interstitial. */
    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onAdDismiss();
    }
}
