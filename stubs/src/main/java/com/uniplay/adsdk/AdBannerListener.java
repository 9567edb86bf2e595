// Plain stand-in for the ad SDK com.uniplay.adsdk (Uniplay; not served by any registry), written for this project from its callers.
package com.uniplay.adsdk;

/**
 * Events of an {@link AdView}.
 */
public interface AdBannerListener {
    void onAdShow(Object view);

    void onAdError(String message);

    void onAdClick();
}
