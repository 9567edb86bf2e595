/*
 * Splash ad callbacks, from ready through present, ticks and click to dismissal or failure. Skip
 * reports the countdown time that remained.
 */
package com.valretix.listener;

/**
 * <p>Splash platform events; finish state and error are plain codes.</p>
 */
public interface SplashAdListener {
    void onAdsReady(String blockId);

    void onAdsPresent(String blockId);

    void onAdSkip(long timeRemaining);

    void onTick(long millisUntilFinished);

    void onAdsClick(String blockId);

    void onAdsDismissed(String blockId, int finishState);

    void onAdsFailure(String blockId, int error, String msg);
}
