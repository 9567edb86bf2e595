// Plain stand-in for the ad SDK com.sigmob.windad (Sigmob; not served by any registry), written for this project from its callers.
package com.sigmob.windad.rewardedVideo;

import com.sigmob.windad.WindAdRequest;

import java.util.Map;

/**
 * A rewarded video request; the stand-in plays every video the same, muted or not.
 */
public class WindVideoAdRequest extends WindAdRequest {

    private final boolean useMediaPlayer;

    public WindVideoAdRequest(String placementId, String userId, boolean useMediaPlayer, Map<String, Object> options) {
        super(placementId, userId, options);
        this.useMediaPlayer = useMediaPlayer;
    }
}
