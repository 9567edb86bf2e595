// Plain stand-in for the ad SDK com.qs.magic.sdk (Tuia; not served by any registry), written for this project from its callers.
package com.qs.magic.sdk.view;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.qs.magic.sdk.listener.MagicVideoListener;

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

    public MagicVideoView(Application application, String userId, String extra, String appKey, String slotId,
                          String deviceId, MagicVideoListener listener) {
        this.slotId = slotId;
        this.listener = listener;
    }

    public void loadAd() {
        post(() -> {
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
        FrameLayout view = new FrameLayout(activity);
        view.setBackgroundColor(0xFF000000 | (slotId.hashCode() & 0x007F7F7F));
        TextView label = new TextView(activity);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        view.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.setOnDismissListener(d -> listener.onMagicAdClose(slotId));
        dialog.show();
        post(() -> {
            listener.onMagicAdShow();
            listener.onMagicRewarded(slotId);
        });
    }

    /** Drops the kept ad. */
    public void destory() {
        hasAd = false;
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
