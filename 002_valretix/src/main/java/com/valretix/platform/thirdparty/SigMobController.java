/*
 * Checks for the com.sigmob.windad SDK by loading two classes by name, and starts the SDK with an
 * app id and key. The singleton is held in a nested holder class and created when getInstance
 * first reads it, so no locking is needed there.
 */
package com.valretix.platform.thirdparty;

import android.app.Application;

import com.valretix.core.helper.ReflectHelper;
import com.sigmob.windad.WindAdOptions;
import com.sigmob.windad.WindAds;

public class SigMobController {

    private static volatile boolean sdkIncluded = false;

    private static final String CLASS_NAME_VIDEO
            = "com.sigmob.windad.rewardedVideo.WindRewardedVideoAd";
    private static final String CLASS_NAME_SPLASH
            = "com.sigmob.windad.Splash.WindSplashAdRequest";

    private static final class SigMobSingleton {
        private static final SigMobController ourInstance = new SigMobController();
    }

    public static SigMobController getInstance() {
        return SigMobSingleton.ourInstance;
    }

    private SigMobController() {}

    /**
     * No flag guards this method, so each call runs startWithOptions again. Any Throwable is
     * printed and not rethrown, so the call itself never fails.
     */
    public void init(Application application, String appId, String appKey){
        try{
            WindAds ads = WindAds.sharedAds();
            WindAdOptions adOptions = new WindAdOptions(appId, appKey);
            ads.startWithOptions(application, adOptions);
        }catch (Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Only a true result is cached. When either class is missing, the lookup repeats on every
     * call.
     */
    public static boolean isSDKIncluded() {
        if (!sdkIncluded) {
            synchronized (SigMobController.class) {
                if (!sdkIncluded) {
                    sdkIncluded =
                            ReflectHelper.classExists(CLASS_NAME_VIDEO)
                                    && ReflectHelper.classExists(CLASS_NAME_SPLASH);
                }
            }
        }

        return sdkIncluded;
    }
}
