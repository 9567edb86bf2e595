/*
 * Contract SplashAdDispatcher drives for one splash network: preload with the keys and both block
 * ids, show into a container, report a status code per our block id, pass on activity lifecycle
 * calls, and say whether its SDK is present.
 */
package com.valretix.platform.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.valretix.listener.SplashAdListener;

/**
 * What SplashAdDispatcher asks of a splash platform.
 */
public interface SplashPlatformInterface {
    void preload(Activity activity, String appKey, String appSecret, String thirdPartyBlockId, String ourBlockId,
                 SplashAdListener splashAdListener);

    void show(ViewGroup container, String thirdPartyBlockId, String ourBlockId);

    int getStatusCode(String ourBlockId);

    void onPause();

    void onResume();

    void onDestroy();

    boolean isSDKIncluded();
}
