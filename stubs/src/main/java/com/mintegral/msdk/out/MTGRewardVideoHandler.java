// Plain stand-in for the ad SDK com.mintegral.msdk (Mintegral; not served by any registry), written for this project from its callers.
package com.mintegral.msdk.out;

import android.app.Activity;
import android.text.TextUtils;

import com.mintegral.msdk.MIntegralSDK;
import standin.AdViews;

/**
 * A rewarded video. {@link #load()} answers onLoadSuccess and onVideoLoadSuccess (onVideoLoadFail
 * for an empty unit id) and makes it ready; {@link #show(String)} puts the placeholder up full
 * screen over the activity it was made with: onAdShow, then the video plays through
 * (onVideoComplete, onEndcardShow); a click calls onVideoAdClicked, closing it onAdClose(true, the
 * reward id, 1). A shown video is no longer ready.
 */
public class MTGRewardVideoHandler {

    private final Activity activity;
    private final String unitId;
    private RewardVideoListener listener;
    private boolean ready;

    public MTGRewardVideoHandler(Activity activity, String unitId) {
        this.activity = activity;
        this.unitId = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        AdViews.post(() -> {
            ready = !TextUtils.isEmpty(unitId);
            if (ready) {
                listener.onLoadSuccess(unitId);
                listener.onVideoLoadSuccess(unitId);
            } else {
                listener.onVideoLoadFail(MIntegralSDK.ERROR_NO_UNIT_ID);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show(final String rewardId) {
        ready = false;
        AdViews.showScreen(activity, unitId, new AdViews.Screen() {
            @Override
            public void shown() {
                listener.onAdShow();
                listener.onVideoComplete(unitId);
                listener.onEndcardShow(unitId);
            }

            @Override
            public void clicked() {
                listener.onVideoAdClicked(unitId);
            }

            @Override
            public void closed() {
                // Always reports a complete view, with the reward id as the reward name and amount
                // 1, where the real SDK reports whether the video was watched and the reward set
                // for the unit.
                listener.onAdClose(true, rewardId, 1f);
            }
        });
    }
}
