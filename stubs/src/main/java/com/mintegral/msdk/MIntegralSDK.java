// Plain stand-in for the ad SDK com.mintegral.msdk (Mintegral; not served by any registry), written for this project from its callers.
package com.mintegral.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's entry: it keeps the app's ids. The stand-in serves ads whether or not it was set up.
 */
public class MIntegralSDK {

    /** The failure message answered to a request without a unit id. */
    public static final String ERROR_NO_UNIT_ID = "unit id is empty";

    private Map<String, String> configuration;

    public Map<String, String> getMTGConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    public void init(Map<String, String> configuration, Context context) {
        // Only the map is kept and the context goes unused, whereas the real SDK starts up with
        // it.
        this.configuration = configuration;
    }

    /** Ads are made when asked for, so there is nothing to fetch ahead. */
    public void preload(Map<String, Object> properties) {
    }
}
