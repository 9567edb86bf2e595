/*
 * Gets either the parsed result map or an error, each tagged with the ad type that was requested.
 */
package com.valretix.adutil.network;

import com.valretix.ValretixAdsError;

import java.util.Map;

/**
 * Result of a config request of the AdConfigManager and ADX pipelines.
 */
public interface AdRequestStateListener {
    void onRequestSuccess(int adType, Map<String, Object> result);

    void onRequestFailed(int adType, ValretixAdsError error);
}
