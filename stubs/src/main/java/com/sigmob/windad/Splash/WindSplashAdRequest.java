// Plain stand-in for the ad SDK com.sigmob.windad (Sigmob; not served by any registry), written for this project from its callers.
package com.sigmob.windad.Splash;

import com.sigmob.windad.WindAdRequest;

import java.util.Map;

/**
 * A splash request: whether the ad is taken down when its time is over, and how long to wait for
 * it (the stand-in answers at once).
 */
public class WindSplashAdRequest extends WindAdRequest {

    boolean disableAutoHideAd;
    private int fetchDelay;

    public WindSplashAdRequest(String placementId, String userId, Map<String, Object> options) {
        super(placementId, userId, options);
    }

    public void setDisableAutoHideAd(boolean disable) {
        this.disableAutoHideAd = disable;
    }

    public void setFetchDelay(int seconds) {
        this.fetchDelay = seconds;
    }
}
