// Plain stand-in for the ad SDK com.qq.e (GDT; not served by any registry), written for this project from its callers.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;
import standin.AdViews;

/**
 * A splash ad. {@link #fetchAndShowIn(ViewGroup)} fills the container with the placeholder:
 * onADPresent and onADExposure, then onADTick each second for {@link AdViews#SHOW_TIME_MS}, then it
 * is taken down with onADDismissed. A click on it calls onADClicked; a click on the skip view
 * dismisses it at once. An empty position id answers onNoAD.
 */
public class SplashAD {

    private static final long TICK_MS = 1000L;

    private final Activity activity;
    private final View skipView;
    private final String posId;
    private final SplashADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View view;
    private long left;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (left <= 0) {
                dismiss();
                return;
            }
            listener.onADTick(left);
            left -= TICK_MS;
            handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * The stub ignores appId and fetchDelay, while the real SDK identifies the app by appId and
     * uses fetchDelay as the longest wait for an ad.
     */
    public SplashAD(Activity activity, View skipView, String appId, String posId, SplashADListener listener,
                    int fetchDelay) {
        this.activity = activity;
        this.skipView = skipView;
        this.posId = posId;
        this.listener = listener;
    }

    public SplashAD(Activity activity, String appId, String posId, SplashADListener listener, int fetchDelay) {
        this(activity, null, appId, posId, listener, fetchDelay);
    }

    /** Nothing to fetch ahead: the placeholder is made when shown. */
    public void preLoad() {
    }

    public void fetchAndShowIn(ViewGroup container) {
        if (AdError.rejected(posId, listener::onNoAD)) {
            return;
        }
        view = AdViews.fill(new FrameLayout(activity), posId);
        view.setOnClickListener(v -> listener.onADClicked());
        if (skipView != null) {
            skipView.setOnClickListener(v -> dismiss());
        }
        container.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        AdViews.post(() -> {
            listener.onADPresent();
            listener.onADExposure();
            left = AdViews.SHOW_TIME_MS;
            tick.run();
        });
    }

    private void dismiss() {
        handler.removeCallbacks(tick);
        if (view != null && AdViews.detach(view)) {
            listener.onADDismissed();
        }
    }
}
