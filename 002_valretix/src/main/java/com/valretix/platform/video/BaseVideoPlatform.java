/*
 * Shared base for reward-video platform adapters. init stores the credentials, third-party
 * placement and price level that subclasses read, and sets isInitialized. Subclasses supply
 * loading, showing and status. The base gives them main-thread dispatch, an optional
 * Google-services presence check, and helpers that forward failures to a listener that may be
 * null.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.valretix.ValretixAdsError;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.IPlatform;

/**
 * Video base class
 */
public abstract class BaseVideoPlatform implements IPlatform {
    private static final String TAG = "ValretixAds_" + BaseVideoPlatform.class.getSimpleName();

    protected String appKey;
    protected String appSecret;
    protected String thirdPartyBlockId;
    protected int platformPriceLevel;
    /**
     * Declared volatile so that a thread other than the one that called init sees the flag once it
     * is set.
     */
    volatile boolean isInitialized;
    protected Handler mUIHandler = new Handler(Looper.getMainLooper());

    public void init(String appKey, String appKeyExtra, String blockId, int platformPriceLevel) {
        this.appKey = appKey;
        this.appSecret = appKeyExtra;
        this.thirdPartyBlockId = blockId;
        this.platformPriceLevel = platformPriceLevel;
        isInitialized = true;
    }


    @Override
    public boolean isSupported() {
        return true;
    }

    public abstract String getPlatformName();

    public abstract int getStatusCode();

    public abstract void preload(Activity activity, String appKey, String blockId, String extras,
            VideoEventListener eventListener);

    public abstract void show(Activity activity, String extras, String oredrInfo);

    public abstract String[] requiredPermission();


    /**
     * Runs inline when already on the main looper and otherwise posts to mUIHandler. In the posted
     * case the runnable runs later, after this method returns.
     */
    public void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mUIHandler.post(runnable);
        }
    }

    public boolean dependOnGoogleService() {
        return false;
    }

    /**
     * Only subclasses that return true from dependOnGoogleService are checked. The check loads a
     * Google Play services class by name and returns false if that fails.
     */
    public boolean checkEnv() {
        if (dependOnGoogleService()) {
            try {
                Class.forName("com.google.android.gms.common.api.GoogleApi");
            } catch (Exception e) {
                LogUtil.w(TAG, getClass() + " require google service ,but don't contain google service");
                return false;
            }
        }
        return true;
    }

    protected void callbackLoadFailed(VideoEventListener videoEventListener, String blockId, ValretixAdsError valretixAdsError,
            String errorMessage) {
        if (videoEventListener != null) {
            videoEventListener.onAdLoadFailed(blockId, valretixAdsError, errorMessage);
        }
    }

    /**
     * The listener's onPlayFailed takes only the block id, so the error and message passed to this
     * overload go no further.
     */
    protected void callbackPlayFailed(VideoEventListener videoEventListener, String blockId, ValretixAdsError valretixAdsError,
            String errorMessage) {
        if (videoEventListener != null) {
            videoEventListener.onPlayFailed(blockId);
        }
    }
    protected void callbackPlayFailed(VideoEventListener videoEventListener, String blockId) {
        if (videoEventListener != null) {
            videoEventListener.onPlayFailed(blockId);
        }
    }

    /**
     * The id is the decimal text of this instance's hashCode().
     */
    @Override
    public String getId() {
        return this.hashCode() + "";
    }


}
