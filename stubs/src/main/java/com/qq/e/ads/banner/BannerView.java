// Plain stand-in for the ad SDK com.qq.e (GDT; not served by any registry), written for this project from its callers.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;
import standin.AdViews;

/**
 * A banner that is its own placeholder view. {@link #loadAD()} answers onADReceiv (onNoAD for an
 * empty position id); the first time a loaded banner is up, onADExposure; a click, onADClicked.
 */
public class BannerView extends FrameLayout {

    private final String posId;
    private BannerADListener listener;
    private int refreshSeconds;
    private boolean showClose;
    private boolean loaded;
    private boolean exposed;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
        this.posId = posId;
        AdViews.fill(this, posId);
        setMinimumHeight(AdViews.dpToPx(activity, 50));
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onADClicked();
            }
        });
    }

    public void setADListener(BannerADListener listener) {
        this.listener = listener;
    }

    /**
     * Stored only: this stub never reloads on a timer, where the real banner rotates its ad every
     * given number of seconds.
     */
    public void setRefresh(int seconds) {
        this.refreshSeconds = seconds;
    }

    /**
     * Stored only: no close button appears, so onADClosed never fires here.
     */
    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public void loadAD() {
        if (AdError.rejected(posId, e -> {
            if (listener != null) {
                listener.onNoAD(e);
            }
        })) {
            return;
        }
        AdViews.post(() -> {
            loaded = true;
            exposed = false;
            if (listener != null) {
                listener.onADReceiv();
            }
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
        if (loaded && !exposed && isAttachedToWindow() && listener != null) {
            exposed = true;
            listener.onADExposure();
        }
    }
}
