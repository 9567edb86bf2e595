// Plain stand-in for the ad SDK com.baidu.mobads / com.baidu.mobad (Baidu; not served by any registry), written for this project from its callers.
package com.baidu.mobads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import org.json.JSONObject;
import standin.AdViews;

/**
 * A banner that is its own placeholder view. It loads as it is made: onAdReady on the main looper
 * (onAdFailed for an empty ad place id). Each time a loaded banner is put up, onAdShow; a click,
 * onAdClick.
 */
public class AdView extends FrameLayout {

    private static String appSid;
    private AdViewListener listener;
    private boolean loaded;

    /**
     * Only stored here; the Baidu SDK sends this app id with its ad requests.
     */
    public static void setAppSid(Context context, String sid) {
        appSid = sid;
    }

    public AdView(Activity activity, AdSize size, final String adPlaceId) {
        super(activity);
        AdViews.fill(this, adPlaceId);
        setMinimumHeight(AdViews.dpToPx(activity, 50));
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClick(new JSONObject());
            }
        });
        AdViews.post(() -> {
            if (listener == null) {
                return;
            }
            if (TextUtils.isEmpty(adPlaceId)) {
                listener.onAdFailed(AdSettings.ERROR_NO_ID);
            } else {
                loaded = true;
                listener.onAdReady(this);
            }
        });
    }

    public void setListener(AdViewListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        loaded = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AdViews.post(() -> {
            if (loaded && isAttachedToWindow() && listener != null) {
                listener.onAdShow(new JSONObject());
            }
        });
    }
}
