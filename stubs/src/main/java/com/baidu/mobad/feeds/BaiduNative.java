// Plain stand-in for the ad SDK com.baidu.mobads / com.baidu.mobad (Baidu; not served by any registry), written for this project from its callers.
package com.baidu.mobad.feeds;

import android.app.Activity;
import android.text.TextUtils;

import standin.AdViews;

import java.util.Collections;

/**
 * Loads a self-rendered ad: {@link #makeRequest(RequestParameters)} answers onNativeLoad with one ad
 * of the asked image size (onNativeFail(CONFIG_ERROR) for an empty ad place id).
 */
public class BaiduNative {

    private final Activity activity;
    private final String adPlaceId;
    private final BaiduNativeNetworkListener listener;

    public BaiduNative(Activity activity, String adPlaceId, BaiduNativeNetworkListener listener) {
        this.activity = activity;
        this.adPlaceId = adPlaceId;
        this.listener = listener;
    }

    /**
     * Answers without a network request, unlike the Baidu SDK, which fetches ads from its server,
     * so only an empty place id fails here.
     */
    public void makeRequest(final RequestParameters parameters) {
        AdViews.post(() -> {
            if (TextUtils.isEmpty(adPlaceId)) {
                listener.onNativeFail(NativeErrorCode.CONFIG_ERROR);
            } else {
                listener.onNativeLoad(Collections.singletonList(
                        new NativeResponse(activity.getApplicationContext(), adPlaceId, parameters)));
            }
        });
    }

    /** Answers of a request. */
    public interface BaiduNativeNetworkListener {
        void onNativeLoad(java.util.List<NativeResponse> ads);

        void onNativeFail(NativeErrorCode code);
    }
}
