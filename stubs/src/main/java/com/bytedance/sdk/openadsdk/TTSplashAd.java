// Plain stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import standin.AdViews;

/**
 * A loaded splash ad. Its view is the placeholder (the slot's express size, or full size); once
 * it is up, onAdShow, then onAdTimeOver after {@link AdViews#SHOW_TIME_MS} unless the countdown was
 * turned off or the view was taken down first. A click on it calls onAdClicked.
 */
public class TTSplashAd {

    private final Context context;
    private final AdSlot slot;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdInteractionListener listener;
    private TTAppDownloadListener downloadListener;
    private boolean countdown = true;
    private boolean showReported;
    private View view;

    private final Runnable timeOver = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onAdTimeOver();
            }
        }
    };

    TTSplashAd(Context context, AdSlot slot) {
        this.context = context;
        this.slot = slot;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        this.downloadListener = listener;
    }

    /** The caller runs its own countdown: no onAdTimeOver from here. */
    public void setNotAllowSdkCountdown() {
        countdown = false;
        handler.removeCallbacks(timeOver);
    }

    public int getInteractionType() {
        return TTAdConstant.INTERACTION_TYPE_LANDING_PAGE;
    }

    public View getSplashView() {
        if (view == null) {
            view = AdViews.placeholder(context, slot.codeId,
                    AdViews.expressPx(context, slot.expressWidthDp, ViewGroup.LayoutParams.MATCH_PARENT),
                    AdViews.expressPx(context, slot.expressHeightDp, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdClicked(v, getInteractionType());
                    }
                }
            });
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (showReported) {
                        return;
                    }
                    showReported = true;
                    // Posted, so a listener set right after the view is added still hears it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onAdShow(view, getInteractionType());
                            }
                            if (countdown && view.isAttachedToWindow()) {
                                handler.postDelayed(timeOver, AdViews.SHOW_TIME_MS);
                            }
                        }
                    });
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    handler.removeCallbacks(timeOver);
                }
            });
        }
        return view;
    }

    /** Events of a splash ad on screen. */
    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        /**
         * Never called by this stub, whose view has no skip button, unlike the SDK's splash view.
         */
        void onAdSkip();

        void onAdTimeOver();
    }
}
