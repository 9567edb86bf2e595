// Plain stand-in for the ad SDK com.mintegral.msdk (Mintegral; not served by any registry), written for this project from its callers.
package com.mintegral.msdk.out;

import android.content.Context;
import android.view.View;

import com.mintegral.msdk.MIntegralSDK;
import standin.AdViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads self-rendered ads for the "unit_id" of its properties: {@link #load()} answers onAdLoaded
 * with "ad_num" campaigns (one if not given) whose image is "native_video_width" x
 * "native_video_height" px (640 x 320 if not given); an empty unit id answers onAdLoadError. A
 * registered view calls onLoggingImpression the first time it is up, and onAdClick when a click
 * view is clicked.
 */
public class MtgNativeHandler {

    private final Map<String, Object> properties;
    private final Context context;
    private NativeListener.NativeAdListener adListener;
    private NativeListener.NativeTrackingListener trackingListener;

    public MtgNativeHandler(Map<String, Object> properties, Context context) {
        this.properties = properties;
        this.context = context.getApplicationContext();
    }

    /** The properties for a unit, to which the caller adds its own. */
    public static Map<String, Object> getNativeProperties(String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("unit_id", unitId);
        return properties;
    }

    public void setAdListener(NativeListener.NativeAdListener listener) {
        this.adListener = listener;
    }

    public void setTrackingListener(NativeListener.NativeTrackingListener listener) {
        this.trackingListener = listener;
    }

    /**
     * Answers from placeholders made on the device with no network request, where the real handler
     * fetches campaigns from the server.
     */
    public void load() {
        final String unitId = (String) properties.get("unit_id");
        if (AdViews.rejected(unitId, () -> adListener.onAdLoadError(MIntegralSDK.ERROR_NO_UNIT_ID))) {
            return;
        }
        int count = Math.max(1, number("ad_num", 1));
        final List<Campaign> campaigns = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            campaigns.add(new Campaign(context, unitId, i,
                    number("native_video_width", 640), number("native_video_height", 320)));
        }
        AdViews.post(() -> adListener.onAdLoaded(campaigns, 0));
    }

    public void registerView(View view, List<View> clickViews, final Campaign campaign) {
        for (View v : clickViews) {
            v.setOnClickListener(clicked -> adListener.onAdClick(campaign));
        }
        AdViews.whenAttached(view, () -> adListener.onLoggingImpression(1));
    }

    /** A positive int property, or the default. */
    private int number(String key, int otherwise) {
        Object value = properties.get(key);
        return value instanceof Integer && (Integer) value > 0 ? (Integer) value : otherwise;
    }
}
