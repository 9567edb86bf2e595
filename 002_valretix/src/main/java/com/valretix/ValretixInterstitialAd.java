/*
 * Interstitial ad entry point that checks its inputs and SDK readiness, then hands loading,
 * readiness checks and display to the shared InsertAdStrategy singleton. Construction calls
 * InsertAdStrategy.init with the activity, so an instance should be created after ValretixAds
 * reports the SDK ready. After that, isReady and show look ads up by block ID. Each public method
 * re-checks ValretixAds.isSdkReady, so a call made before the SDK is up yields false or an error
 * callback and never reaches the strategy.
 */
package com.valretix;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.core.ErrorConstants;
import com.valretix.core.strategy.InsertAdStrategy;

/**
 * <p>插屏广告 API</p>
 */
public class ValretixInterstitialAd {

    /**
     * Load-result callbacks. onAdLoadFailed gets an empty provider name when the failure is that
     * the SDK was not ready.
     */
    public interface AdLoadListener {
        
        void onAdLoaded(String ourBlockId);
        
        void onAdLoadFailed(String adProvider, int code, String msg);
    }
    
    public interface AdInteractionListener {
        
        void onAdDisplayed();
        
        void onAdClicked();
        
        void onAdDismissed();
        
        void onAdError(int code, String msg);
    }
    
    /**
     * Passes a null load listener, so a not-ready SDK at this point is reported only through the
     * log.
     */
    public ValretixInterstitialAd(Activity activity) {
        this(activity, null);
    }
    
    /**
     * A null activity throws IllegalArgumentException whatever the SDK state, because that check
     * runs before the SDK check.
     */
    private ValretixInterstitialAd(Activity activity, AdLoadListener listener) {
        if (null == activity) {
            throw new IllegalArgumentException("Activity can not be null!");
        }
        if (ValretixAds.isSdkReady()) {
            InsertAdStrategy.get().init(activity, listener);
        } else {
            Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            if (null != listener) {
                listener.onAdLoadFailed("", 
                                        ErrorConstants.ERROR_CODE_SDK_INITIALIZATION_FAILED, 
                                        ErrorConstants.ERROR_MSG_SDK_INITIALIZATION_FAILED);
            }
        }
    }

    /**
     * Defaults isAutoLoadNewAdvertisement to true and passes that flag on to the strategy.
     */
    public boolean isReady(String ourBlockId) {
        return isReady(ourBlockId, true);
    }

    /**
     * Returns false without asking the strategy when the block ID is null or empty or the SDK is
     * not ready. Otherwise it returns the strategy's answer unchanged.
     */
    public boolean isReady(String ourBlockId, boolean isAutoLoadNewAdvertisement) {
        if (TextUtils.isEmpty(ourBlockId)) {
            Log.e("tag_valretix", "Block id is null or empty.");
            return false;
        }
        if (!ValretixAds.isSdkReady()) {
            Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            return false;
        }
        return InsertAdStrategy.get().isReady(ourBlockId, isAutoLoadNewAdvertisement);
    }

    public void show(Activity activity, String ourBlockId) {
        show(activity, ourBlockId, null);
    }
    
    /**
     * Checks run in the order activity, block ID, SDK, and the first failure ends the call with a
     * single onAdError. For example, show(activity, "", l) reports 4001 with "Invalid arguments.
     * blockId null" and never reaches InsertAdStrategy.
     */
    public void show(Activity activity, String ourBlockId, AdInteractionListener listener) {
        if (null == activity) {
            Log.e("tag_valretix", "Activity is null.");
            callbackShowFailed(listener, 4001, "Invalid arguments. activity null");
            return;
        }
        if (TextUtils.isEmpty(ourBlockId)) {
            Log.e("tag_valretix", "Block id is null or empty.");
            callbackShowFailed(listener, 4001, "Invalid arguments. blockId null");
            return;
        }
        if (!ValretixAds.isSdkReady()) {
            Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            callbackShowFailed(listener, ErrorConstants.ERROR_CODE_SDK_INITIALIZATION_FAILED, ErrorConstants.ERROR_MSG_SDK_INITIALIZATION_FAILED);
            return;
        }
        InsertAdStrategy.get().showAd(activity, ourBlockId, listener);
    }

    /**
     * Null-safe, so callers may omit the interaction listener; failures are then only logged.
     */
    private void callbackShowFailed(AdInteractionListener listener, int errorCode, String errorMsg) {
        if (null != listener) {
            listener.onAdError(errorCode, errorMsg);
        }
    }
}
