// Plain stand-in for the ad SDK com.baidu.mobads / com.baidu.mobad (Baidu; not served by any registry), written for this project from its callers.
package com.baidu.mobads;

import org.json.JSONObject;

/**
 * Events of an {@link AdView}.
 */
public interface AdViewListener {
    void onAdReady(AdView view);

    void onAdShow(JSONObject info);

    void onAdClick(JSONObject info);

    void onAdFailed(String reason);

    /**
     * Never called here; the Baidu SDK calls it when the banner rotates.
     */
    void onAdSwitch();

    void onAdClose(JSONObject info);
}
