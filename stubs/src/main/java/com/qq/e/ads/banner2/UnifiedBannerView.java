// Plain stand-in for the ad SDK com.qq.e (GDT; not served by any registry), written for this project from its callers.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.widget.FrameLayout;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.comm.util.AdError;
import standin.AdViews;

/**
 * A banner that is its own placeholder view. {@link #loadAD()} answers onADReceive (onNoAD for an
 * empty position id); the first time a loaded banner is up, onADExposure; a click, onADClicked.
 */
public class UnifiedBannerView extends FrameLayout {

    private final String posId;
    private final UnifiedBannerADListener listener;
    private DownAPPConfirmPolicy policy;
    private boolean loaded;
    private boolean exposed;

    public UnifiedBannerView(Activity activity, String appId, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
        AdViews.fill(this, posId);
        setMinimumHeight(AdViews.dpToPx(activity, 50));
        setOnClickListener(v -> listener.onADClicked());
    }

    public void setDownConfirmPolicy(DownAPPConfirmPolicy policy) {
        this.policy = policy;
    }

    /**
     * Succeeds for any non-empty position id without a network request and never refreshes, where
     * the real banner fetches its ads from the server.
     */
    public void loadAD() {
        if (AdError.rejected(posId, listener::onNoAD)) {
            return;
        }
        AdViews.post(() -> {
            loaded = true;
            exposed = false;
            listener.onADReceive();
            exposeIfUp();
        });
    }

    public void destroy() {
        loaded = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AdViews.post(this::exposeIfUp);
    }

    private void exposeIfUp() {
        if (loaded && !exposed && isAttachedToWindow()) {
            exposed = true;
            listener.onADExposure();
        }
    }
}
