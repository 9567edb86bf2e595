/*
 * Video ad facade that validates arguments and SDK readiness, then delegates initialisation,
 * readiness checks and playback to the VideoAdStrategy singleton and back-button handling to
 * VideoFactory. Callers create an instance, which initialises the strategy with the activity and
 * listener, then poll isReady for a block ID and call show. Instance fields keep the listener
 * given at construction so that show can report its own argument and SDK failures. The AdListener
 * type gets onAdError, while the deprecated listener types get onAdsDismissed with
 * FinishState.ERROR.
 */
package com.valretix;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.core.ErrorConstants;
import com.valretix.core.factory.VideoFactory;
import com.valretix.core.strategy.VideoAdStrategy;

public class ValretixVideoAd {
    /**
     * Legacy listener. Only the deprecated constructor fills it, and only when the listener is not
     * the specialised subtype.
     */
    private IValretixAdsListener mValretixAdsListener;
    /**
     * Specialised legacy listener subtype, filled in place of the plain legacy field when the
     * instanceof check matches.
     */
    private IValretixAdsLenovoListener mValretixAdsLenovoListener;
    /**
     * Current-style listener; it stays null when the deprecated constructor is used.
     */
    private AdListener mUserAdListener;
    
    public interface AdListener {
        
        void onAdLoaded();
        
        void onAdLoadFailed(int code, String msg);
        
        void onAdDisplayed(String ourBlockId);
        
        void onAdClicked(String ourBlockId);
        
        void onAdDismissed(String ourBlockId, boolean isCompletePlayed);
        
        void onAdError(String ourBlockId, int code, String msg);
    }
    
    /**
     * A null activity throws before anything is stored. The listener is saved before the SDK
     * check, so later show failures still reach it even if the SDK was not ready here.
     */
    public ValretixVideoAd(Activity activity, AdListener listener) {
        if (null == activity) {
            Log.e("tag_valretix", "Activity can not be null!");
            throw new IllegalArgumentException("Activity can not be null!");
        }
        mUserAdListener = listener;
        if (ValretixAds.isSdkReady()) {
            VideoAdStrategy.get().init(activity, listener);
        } else {
            Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            if (null != listener) {
                listener.onAdLoadFailed(ErrorConstants.ERROR_CODE_SDK_INITIALIZATION_FAILED, 
                                        ErrorConstants.ERROR_MSG_SDK_INITIALIZATION_FAILED);
            }
        }
    }
    
    @Deprecated
    public ValretixVideoAd(Activity activity, IValretixAdsListener listener) {
        if (null == activity) {
            Log.e("tag_valretix", "Activity can not be null!");
            throw new IllegalArgumentException("Activity can not be null!");
        }
        setAdListener(listener);
        if (ValretixAds.isSdkReady()) {
            VideoAdStrategy.get().init(activity, listener);
        } else {
            Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            if (null != listener) {
                listener.onAdsFailure("", ValretixAdsError.NOT_INITIALIZED, "ValretixAds(SDK) is not initialized.");
            }
        }
    }
    
    @Deprecated
    private void setAdListener(IValretixAdsListener listener) {
        // Exactly one of the two legacy fields is assigned, so notifyShowError notifies a given
        // listener once rather than through both fields.
        if (listener instanceof IValretixAdsLenovoListener) {
             mValretixAdsLenovoListener = (IValretixAdsLenovoListener)listener;
        } else {
            mValretixAdsListener = listener;
        }
    }

    /**
     * Check an advertisement is loaded or not of a specify block ID.
     */
    public boolean isReady(String ourBlockId) {
        // Starts as false, so every failed check falls through to a false result; only the
        // strategy can make it true.
        boolean isReady = false;
        if (!TextUtils.isEmpty(ourBlockId)) {
            if (ValretixAds.isSdkReady()) {
                isReady = VideoAdStrategy.get().isReady(ourBlockId);
                if (!isReady) {
                    // Logged at warning level, which separates a valid query with no ad yet from
                    // the error-level argument and SDK failures.
                    Log.w("tag_valretix", "No ad or loading is not done yet.");
                }
            } else {
                Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            }
        } else {
            Log.e("tag_valretix", "Block id is null or empty.");
        }
        return isReady;
    }

    /**
     * Play a specify advertisement.
     */
    public void show(Activity activity, String ourBlockId) {
        // A null activity or an empty ID triggers both failure paths. Legacy listeners get
        // onAdsDismissed with ERROR, and the AdListener gets onAdError with the invalid-arguments
        // constants.
        if (null == activity || TextUtils.isEmpty(ourBlockId)) {
            Log.e("tag_valretix", "The activity or block id is null.");
            notifyShowError(ourBlockId);
            if (null != mUserAdListener) {
                mUserAdListener.onAdError(ourBlockId, ErrorConstants.ERROR_CODE_INVALID_ARGUMENTS, ErrorConstants.ERROR_MSG_INVALID_ARGUMENTS);
            }
            return;
        }
        // When the SDK is not ready, the same two notification paths run, but with the
        // initialization-failed constants.
        if (ValretixAds.isSdkReady()) {
            VideoAdStrategy.get().show(activity, ourBlockId);
        } else {
            Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            notifyShowError(ourBlockId);
            if (null != mUserAdListener) {
                mUserAdListener.onAdError(ourBlockId, 
                                          ErrorConstants.ERROR_CODE_SDK_INITIALIZATION_FAILED, 
                                          ErrorConstants.ERROR_MSG_SDK_INITIALIZATION_FAILED);
            }
        }
    }

    /**
     * Each field is null-checked, so instances built with the AdListener constructor notify
     * nothing here.
     */
    private void notifyShowError(String ourBlockId) {
        if (null != mValretixAdsListener) {
            mValretixAdsListener.onAdsDismissed(ourBlockId, ValretixAds.FinishState.ERROR);
        }
        if (null != mValretixAdsLenovoListener) {
            mValretixAdsLenovoListener.onAdsDismissed(ourBlockId, ValretixAds.FinishState.ERROR);
        }
    }

    /**
     * Empty; calling it has no effect.
     */
    @Deprecated
    public static void onStart() {
    }

    @Deprecated
    public static void onResume() {
    }

    @Deprecated
    public static void onPause() {
    }

    @Deprecated
    public static void onStop() {
    }

    @Deprecated
    public static void onDestroy() {
    }
    
    /**
     * Any Throwable from VideoFactory is printed and swallowed, and the method then returns false,
     * the same as when the factory does not handle the press.
     */
    public boolean onBackPressed() {
        boolean backPressHandle = false;
        try {
            backPressHandle = VideoFactory.getInstance().onBackPressed();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return backPressHandle;
    }
}
