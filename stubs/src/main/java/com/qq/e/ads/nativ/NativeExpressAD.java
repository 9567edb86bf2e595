// Plain stand-in for the ad SDK com.qq.e (GDT; not served by any registry), written for this project from its callers.
package com.qq.e.ads.nativ;

import android.app.Activity;

import com.qq.e.comm.util.AdError;
import standin.AdViews;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads template ads: {@link #loadAD(int)} answers onADLoaded with that many views of the given
 * size (onNoAD for an empty position id).
 */
public class NativeExpressAD {

    private final Activity activity;
    private final ADSize size;
    private final String posId;
    private final NativeExpressADListener listener;

    /**
     * The stub ignores appId, while the real SDK sends it with each ad request to identify the
     * app.
     */
    public NativeExpressAD(Activity activity, ADSize size, String appId, String posId,
                           NativeExpressADListener listener) {
        this.activity = activity;
        this.size = size;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD(int count) {
        if (AdError.rejected(posId, listener::onNoAD)) {
            return;
        }
        final List<NativeExpressADView> views = new ArrayList<>();
        for (int i = 0; i < Math.max(1, count); i++) {
            views.add(new NativeExpressADView(activity, size, posId, listener));
        }
        // A load with a position id always fills here, whereas the real SDK fetches over the
        // network and can answer onNoAD when it has no ad.
        AdViews.post(() -> listener.onADLoaded(views));
    }

    /** Events of the loads and of each view. */
    public interface NativeExpressADListener {
        void onADLoaded(List<NativeExpressADView> views);

        void onNoAD(AdError error);

        void onRenderFail(NativeExpressADView view);

        void onRenderSuccess(NativeExpressADView view);

        void onADExposure(NativeExpressADView view);

        void onADClicked(NativeExpressADView view);

        void onADClosed(NativeExpressADView view);

        void onADLeftApplication(NativeExpressADView view);

        void onADOpenOverlay(NativeExpressADView view);

        void onADCloseOverlay(NativeExpressADView view);
    }
}
