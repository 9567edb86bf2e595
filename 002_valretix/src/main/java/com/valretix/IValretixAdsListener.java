/*
 * Callbacks for a splash or video ad's life, each naming the block. Dismissal carries a
 * FinishState, and failure carries an error and a message.
 */
package com.valretix;

/**
 * <p>Splash and (older) video ad events.</p>
 */
public interface IValretixAdsListener {
    void onAdsReady(String ourBlockId);

    void onAdsPresent(String ourBlockId);

    void onAdsClick(String ourBlockId);

    void onAdsDismissed(String ourBlockId, ValretixAds.FinishState finishState);

    void onAdsFailure(String ourBlockId, ValretixAdsError error, String msg);
}
