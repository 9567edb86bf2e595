// Plain stand-in for the ad SDK com.uniplay.adsdk (Uniplay; not served by any registry), written for this project from its callers.
package com.uniplay.adsdk;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.FrameLayout;

import standin.AdViews;

/**
 * A banner that is its own placeholder view. It loads each time it is put up: onAdShow(itself)
 * (onAdError for an empty app id); a click calls onAdClick.
 */
public class AdView extends FrameLayout {

    private final String appId;
    private AdBannerListener listener;
    private boolean bigCloseButton;
    private int refreshSeconds;

    public AdView(Activity activity, int adType, String appId) {
        super(activity);
        this.appId = appId;
        AdViews.fill(this, appId);
        setMinimumHeight(AdViews.dpToPx(activity, 50));
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClick();
            }
        });
    }

    public void setAdListener(AdBannerListener listener) {
        this.listener = listener;
    }

    public void setCLoseBtnBig() {
        bigCloseButton = true;
    }

    public void setRefreshInterval(int seconds) {
        refreshSeconds = seconds;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AdViews.post(() -> {
            if (listener == null || !isAttachedToWindow()) {
                return;
            }
            if (TextUtils.isEmpty(appId)) {
                listener.onAdError(AdNative.ERROR_NO_APP_ID);
            } else {
                listener.onAdShow(this);
            }
        });
    }
}
