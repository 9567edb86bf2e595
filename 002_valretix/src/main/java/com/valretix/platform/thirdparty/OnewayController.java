/*
 * Checks for the mobi.oneway.export SDK and initializes it once through a lazily created
 * singleton. init runs the SDK setup on the calling thread, but it always delivers the
 * InitCallback result through a main-looper Handler. Callers therefore get success or fail on the
 * UI thread, whatever thread they called from. The isInitOK flag, guarded by the synchronized
 * init, lets a failed attempt be retried, while every call after a success reports success at
 * once.
 */
package com.valretix.platform.thirdparty;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.valretix.core.helper.ReflectHelper;
import com.valretix.platform.core.InitCallback;

import mobi.oneway.export.Ad.OnewaySdk;

/**
 * @description: oneway 管理器
 */

public final class OnewayController {

    private volatile boolean isInitOK = false;
    private static volatile OnewayController INSTANCE;

    /**
     * Bound to the main looper when the object is built, so every posted callback runs on the UI
     * thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    private static final String CLASS_NAME_SDK
            = "mobi.oneway.export.Ad.OnewaySdk";
    private static final String CLASS_NAME_VIDEO
            = "mobi.oneway.export.Ad.OWRewardedAd";
    private static final String CLASS_NAME_VIDEO_INTERSTITIAL
            = "mobi.oneway.export.Ad.OWInterstitialAd";

    private static volatile boolean sdkIncluded = false;

    private OnewayController() {
    }

    public static OnewayController getInstance() {
        if (INSTANCE == null) {
            synchronized (OnewayController.class) {
                if (INSTANCE == null) {
                    INSTANCE = new OnewayController();
                }
            }
        }
        return INSTANCE;
    }

    public synchronized void init(final Activity activity, String appKey, final InitCallback callback) {
        if (!isInitOK) {
            // The flag is raised before the SDK calls, not after them. Because init is
            // synchronized, no other caller sees it during an attempt, and the catch resets it if
            // the attempt fails.
            isInitOK = true;
            try {
                OnewaySdk.init(activity);
                OnewaySdk.setDebugMode(false);
                OnewaySdk.configure(activity, appKey);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.success();
                        }
                    }
                });
            } catch (final Throwable e) {
                isInitOK = false;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.fail(e);
                        }
                    }
                });
            }
        } else {
            // An SDK that is already initialized still gets a posted, asynchronous success, so
            // callers see the same threading on both paths.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.success();
                    }
                }
            });
        }
    }

    public static boolean isSDKIncluded() {
        if (!sdkIncluded) {
            synchronized (OnewayController.class) {
                if (!sdkIncluded) {
                    sdkIncluded =
                            ReflectHelper.classExists(CLASS_NAME_SDK)
                                    && ReflectHelper.classExists(CLASS_NAME_VIDEO)
                                    && ReflectHelper.classExists(CLASS_NAME_VIDEO_INTERSTITIAL);
                }
            }
        }
        return sdkIncluded;
    }
}
