// Plain stand-in for the ad SDK com.qq.e (GDT; not served by any registry), written for this project from its callers.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.os.SystemClock;

import com.qq.e.comm.util.AdError;
import standin.AdViews;

/**
 * A rewarded video. {@link #loadAD()} answers onADLoad and onVideoCached (onError for an empty
 * position id); the ad keeps for {@link #VALID_MS}. {@link #showAD()} puts the placeholder up full
 * screen over the activity it was made with: onADShow, onADExpose, then the video plays through
 * (onVideoComplete, onReward); a click calls onADClick, closing it onADClose.
 */
public class RewardVideoAD {

    /** How long a loaded ad can be shown. */
    static final long VALID_MS = 30 * 60 * 1000L;

    private final Activity activity;
    private final String posId;
    private final RewardVideoADListener listener;
    private boolean shown;
    private long expireTimestamp;

    /**
     * The stub ignores appId, while the real SDK sends it with the request to identify the app.
     */
    public RewardVideoAD(Activity activity, String appId, String posId, RewardVideoADListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        if (AdError.rejected(posId, listener::onError)) {
            return;
        }
        AdViews.post(() -> {
            shown = false;
            expireTimestamp = SystemClock.elapsedRealtime() + VALID_MS;
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    public boolean hasShown() {
        return shown;
    }

    /** In {@link SystemClock#elapsedRealtime()} terms. */
    public long getExpireTimestamp() {
        return expireTimestamp;
    }

    public void showAD() {
        shown = true;
        AdViews.showScreen(activity, posId, new AdViews.Screen() {
            @Override
            public void shown() {
                listener.onADShow();
                listener.onADExpose();
                // The stub reports completion and reward as soon as the screen is up; the real SDK
                // sends them only after the video has played through.
                listener.onVideoComplete();
                listener.onReward();
            }

            @Override
            public void clicked() {
                listener.onADClick();
            }

            @Override
            public void closed() {
                listener.onADClose();
            }
        });
    }
}
