// Plain stand-in for the ad SDK com.uniplay.adsdk (Uniplay; not served by any registry), written for this project from its callers.
package com.uniplay.adsdk;

import android.content.Context;
import android.text.TextUtils;

import standin.AdViews;

/**
 * Loads self-rendered ads for the app id it was set up with: each
 * {@link #loadAdNativeData(AdNativeListener)} answers onAdRecieved with the next ad (onAdFailed for
 * an empty app id). The caller reports each ad's impression and clicks by its index; the stand-in
 * has no server to pass them to.
 */
public class AdNative {

    /** The failure answered to a request without an app id. */
    static final String ERROR_NO_APP_ID = "app id is empty";

    private static final AdNative INSTANCE = new AdNative();
    private Context context;
    private String appId;
    private int next;

    public static AdNative getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId) {
        this.context = context.getApplicationContext();
        this.appId = appId;
    }

    public void loadAdNativeData(final AdNativeListener listener) {
        final String id = appId;
        AdViews.post(() -> {
            if (TextUtils.isEmpty(id)) {
                listener.onAdFailed(ERROR_NO_APP_ID);
            } else {
                listener.onAdRecieved(id, new NativeAdInfo(context, id, next++));
            }
        });
    }

    public void onDisplay(int index) {
    }

    public void setOnClickListener(int index) {
    }

    public void setOnClickListener(int index, float downX, float downY, float upX, float upY) {
    }
}
