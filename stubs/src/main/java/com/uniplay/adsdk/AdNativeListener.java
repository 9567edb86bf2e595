// Plain stand-in for the ad SDK com.uniplay.adsdk (Uniplay; not served by any registry), written for this project from its callers.
package com.uniplay.adsdk;

/**
 * Answers of {@link AdNative#loadAdNativeData(AdNativeListener)}.
 */
public interface AdNativeListener {
    void onAdFailed(String message);

    void onAdRecieved(String appId, NativeAdInfo info);
}
