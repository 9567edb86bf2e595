// Plain stand-in for the ad SDK com.qq.e (GDT; not served by any registry), written for this project from its callers.
package com.qq.e.ads.nativ;

import android.app.Activity;

import com.qq.e.comm.util.AdError;
import standin.AdViews;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads self-rendered ads: {@link #loadData(int)} answers onADLoaded with that many ads (onNoAD for
 * an empty position id).
 */
public class NativeUnifiedAD {

    private final Activity activity;
    private final String posId;
    private final NativeADUnifiedListener listener;

    /**
     * The stub ignores appId, while the real SDK sends it with the request to identify the app.
     */
    public NativeUnifiedAD(Activity activity, String appId, String posId, NativeADUnifiedListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadData(int count) {
        if (AdError.rejected(posId, listener::onNoAD)) {
            return;
        }
        final List<NativeUnifiedADData> ads = new ArrayList<>();
        for (int i = 0; i < Math.max(1, count); i++) {
            ads.add(new NativeUnifiedADData(activity.getApplicationContext(), posId, i));
        }
        AdViews.post(() -> listener.onADLoaded(ads));
    }
}
