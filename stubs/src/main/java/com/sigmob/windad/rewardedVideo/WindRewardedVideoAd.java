// Plain stand-in for the ad SDK com.sigmob.windad (Sigmob; not served by any registry), written for this project from its callers.
package com.sigmob.windad.rewardedVideo;

import android.app.Activity;
import android.text.TextUtils;

import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAdRequest;
import standin.AdViews;

import java.util.HashSet;
import java.util.Set;

/**
 * The one rewarded video player, for all placements; events go to the listener set last.
 * {@link #loadAd(WindAdRequest)} answers onVideoAdPreLoadSuccess and onVideoAdLoadSuccess and makes
 * the placement ready (onVideoAdLoadError for an empty placement id). {@link #show(Activity,
 * WindAdRequest)} puts the placeholder up full screen: onVideoAdPlayStart, then the video plays
 * through (onVideoAdPlayEnd); a click calls onVideoAdClicked, closing it onVideoAdClosed with a
 * complete reward. A shown placement is no longer ready.
 */
public class WindRewardedVideoAd {

    private static final WindRewardedVideoAd SHARED = new WindRewardedVideoAd();
    private final Set<String> ready = new HashSet<>();
    private WindRewardedVideoAdListener listener;

    public static WindRewardedVideoAd sharedInstance() {
        return SHARED;
    }

    public void setWindRewardedVideoAdListener(WindRewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady(String placementId) {
        return ready.contains(placementId);
    }

    public void loadAd(WindAdRequest request) {
        final String id = request.getPlacementId();
        AdViews.post(() -> {
            if (TextUtils.isEmpty(id)) {
                listener.onVideoAdLoadError(WindAdError.noPlacementId(), id);
                return;
            }
            ready.add(id);
            listener.onVideoAdPreLoadSuccess(id);
            listener.onVideoAdLoadSuccess(id);
        });
    }

    public void show(Activity activity, WindAdRequest request) {
        final String id = request.getPlacementId();
        ready.remove(id);
        AdViews.showScreen(activity, id, new AdViews.Screen() {
            @Override
            public void shown() {
                listener.onVideoAdPlayStart(id);
                listener.onVideoAdPlayEnd(id);
            }

            @Override
            public void clicked() {
                listener.onVideoAdClicked(id);
            }

            @Override
            public void closed() {
                // The stub always reports a complete reward; the real SDK reports completion only
                // when the video was watched through.
                listener.onVideoAdClosed(new WindRewardInfo(true), id);
            }
        });
    }
}
