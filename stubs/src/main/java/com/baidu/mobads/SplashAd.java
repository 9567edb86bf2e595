// Plain stand-in for the ad SDK com.baidu.mobads / com.baidu.mobad (Baidu; not served by any registry), written for this project from its callers.
package com.baidu.mobads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import standin.AdViews;

/**
 * A splash ad that shows itself as it is made: it fills the container with the placeholder and
 * calls onAdPresent, then after {@link AdViews#SHOW_TIME_MS} takes it down with onAdDismissed. A
 * click on it calls onAdClick. An empty ad place id answers onAdFailed.
 */
public class SplashAd {

    private static int maxVideoCacheCapacityMb;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SplashAdListener listener;
    private View view;

    private final Runnable timeOver = new Runnable() {
        @Override
        public void run() {
            if (takeDown()) {
                listener.onAdDismissed();
            }
        }
    };

    /**
     * Only stored here; the Baidu SDK caps its splash video cache at this size.
     */
    public static void setMaxVideoCacheCapacityMb(int mb) {
        maxVideoCacheCapacityMb = mb;
    }

    public SplashAd(Context context, ViewGroup container, SplashAdListener listener, String adPlaceId,
                    boolean canClick) {
        this.listener = listener;
        if (AdViews.rejected(adPlaceId, () -> listener.onAdFailed(AdSettings.ERROR_NO_ID))) {
            return;
        }
        view = AdViews.fill(new FrameLayout(context), adPlaceId);
        view.setOnClickListener(v -> listener.onAdClick());
        container.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        AdViews.post(() -> {
            listener.onAdPresent();
            // Dismisses only after a fixed time, whereas the Baidu SDK also ends early when the
            // user taps its skip button.
            handler.postDelayed(timeOver, AdViews.SHOW_TIME_MS);
        });
    }

    /** Takes the ad down without a callback. */
    public void destroy() {
        handler.removeCallbacks(timeOver);
        takeDown();
    }

    private boolean takeDown() {
        return view != null && AdViews.detach(view);
    }
}
