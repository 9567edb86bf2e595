// Plain stand-in for the ad SDK com.qs.magic.sdk (Tuia; not served by any registry), written for this project from its callers.
package com.qs.magic.sdk.view;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.lzy.okgo.model.Response;
import com.qs.magic.sdk.listener.MagicVideoListener;
import standin.AdViews;

/**
 * A rewarded video for a slot. {@link #loadAd()} answers onMagicRequestAd, then onMagicAdSuccessed
 * and keeps the ad (onMagicAdFailed for an empty slot id). {@link #openNewVideoTask(Activity,
 * boolean)} puts a solid placeholder up full screen: onMagicAdShow, then the video plays through
 * (onMagicRewarded); closing it calls onMagicAdClose. A shown ad is no longer kept. Each callback
 * runs on the main looper.
 */
public class MagicVideoView {

    private final String slotId;
    private final MagicVideoListener listener;
    private boolean hasAd;

    /**
     * The stub ignores userId, extra, appKey and deviceId, while the real SDK sends them with its
     * ad request.
     */
    public MagicVideoView(Application application, String userId, String extra, String appKey, String slotId,
                          String deviceId, MagicVideoListener listener) {
        this.slotId = slotId;
        this.listener = listener;
    }

    public void loadAd() {
        AdViews.post(() -> {
            listener.onMagicRequestAd();
            hasAd = !TextUtils.isEmpty(slotId);
            if (hasAd) {
                listener.onMagicAdSuccessed();
            } else {
                listener.onMagicAdFailed(new Response<>("slot id is empty"));
            }
        });
    }

    /** Whether a loaded ad is kept. */
    public boolean checkLocalData() {
        return hasAd;
    }

    public void openNewVideoTask(Activity activity, boolean landscape) {
        hasAd = false;
        AdViews.showScreen(activity, slotId, new AdViews.Screen() {
            @Override
            public void shown() {
                listener.onMagicAdShow();
                listener.onMagicRewarded(slotId);
            }

            @Override
            public void clicked() {
                // The video has no landing page: a click does nothing.
            }

            @Override
            public void closed() {
                listener.onMagicAdClose(slotId);
            }
        });
    }

    /** Drops the kept ad. */
    public void destory() {
        hasAd = false;
    }
}
