// Plain stand-in for the ad SDK com.sigmob.windad (Sigmob; not served by any registry), written for this project from its callers.
package com.sigmob.windad.Splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sigmob.windad.WindAdError;
import standin.AdViews;

/**
 * A splash ad that shows itself as it is made: it fills the container with the placeholder and
 * calls onSplashAdSuccessPresentScreen; after {@link AdViews#SHOW_TIME_MS} onSplashClosed, taking
 * the placeholder down unless the request disabled that. A click on it calls onSplashAdClicked. An
 * empty placement id answers onSplashAdFailToPresent.
 */
public class WindSplashAD {

    public WindSplashAD(Activity activity, ViewGroup container, final WindSplashAdRequest request,
                        final WindSplashADListener listener) {
        final String id = request.getPlacementId();
        if (AdViews.rejected(id, () -> listener.onSplashAdFailToPresent(WindAdError.noPlacementId(), id))) {
            return;
        }
        final View view = AdViews.fill(new FrameLayout(activity), id);
        view.setOnClickListener(v -> listener.onSplashAdClicked());
        container.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        AdViews.post(listener::onSplashAdSuccessPresentScreen);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!request.disableAutoHideAd) {
                AdViews.detach(view);
            }
            listener.onSplashClosed();
        }, AdViews.SHOW_TIME_MS);
    }
}
