// Plain stand-in for the ad SDK com.sigmob.windad (Sigmob; not served by any registry), written for this project from its callers.
package com.sigmob.windad;

import java.util.Map;

/**
 * A request for the ad of a placement, on behalf of a user.
 */
public class WindAdRequest {

    private final String placementId;
    private final String userId;
    private final Map<String, Object> options;

    public WindAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
        this.userId = userId;
        this.options = options;
    }

    public String getPlacementId() {
        return placementId;
    }
}
