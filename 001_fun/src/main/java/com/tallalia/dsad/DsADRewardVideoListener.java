/*
 * Callbacks a rewarded-video caller gets on start, reward, close and error.
 */
package com.tallalia.dsad;

import android.support.annotation.Keep;

@Keep
public interface DsADRewardVideoListener {
    void onStart();
    void onReward();
    void onClose();
    void onError(String code, String msg);
}
