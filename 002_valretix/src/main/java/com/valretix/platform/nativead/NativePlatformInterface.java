/*
 * Contract NativeAdStrategy drives for one self-render network: preload takes the keys and both
 * block ids and reports to an interstitial listener, while show, click and unbind act on a
 * NativeAdBeanPro tied to a view.
 */
package com.valretix.platform.nativead;

import android.app.Activity;
import android.view.View;

import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.listener.InterstitialAdEventListener;

import java.util.Map;

/**
 * What NativeAdStrategy asks of a self-render native platform.
 */
public interface NativePlatformInterface {
    void preload(Activity activity, String appKey, String thirdBlockId, String appSecret, String ourBlockId,
                 InterstitialAdEventListener eventListener);

    void show(Activity activity, NativeAdBeanPro nativeAdBeanPro, View view);

    /**
     * Overload for callers that have the touch coordinates, given as named float values.
     */
    void click(View clickView, Map<String, Float> clickPoints, NativeAdBeanPro nativeAdBeanPro);

    void click(View clickView, NativeAdBeanPro nativeAdBeanPro);

    void unbindView(View view, NativeAdBeanPro nativeAdBeanPro);

    int getStatusCode(String ourBlockId);
}
