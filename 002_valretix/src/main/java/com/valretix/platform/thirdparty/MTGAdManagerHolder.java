/*
 * Checks for the com.mintegral.msdk SDK and runs its one-time setup through a lazily created
 * singleton. doSDKInit builds a configuration map from the app id and key, starts the SDK with it,
 * and reports the outcome through the optional RequestCallback. isSDKReady exposes the resulting
 * flag. isSDKIncluded is static and does not touch the instance, so callers can test for presence
 * without creating it.
 */
package com.valretix.platform.thirdparty;

import android.content.Context;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.valretix.core.RequestCallback;
import com.valretix.core.helper.ReflectHelper;

import java.util.Map;

/**
 * 米推广sdk引入判断规则类
 *
 */
public class MTGAdManagerHolder {

    private static final String CLASS_NAME
            = "com.mintegral.msdk.MIntegralSDK";
    private static final String CLASS_NAME_NATIVE_LISTENER
            = "com.mintegral.msdk.out.NativeListener";
    private static final String CLASS_NAME_CAMPAIGN
            = "com.mintegral.msdk.out.Campaign";
    private static final String CLASS_NAME_MEDIA_VIEW
            = "com.mintegral.msdk.nativex.view.MTGMediaView";

    private static volatile boolean sdkIncluded = false;

    private static MTGAdManagerHolder ourInstance;

    /**
     * Plain field that is set only after sdk.init returns without throwing.
     */
    private boolean isSDKInitialized;

    private MTGAdManagerHolder() {
    }

    public static MTGAdManagerHolder getInstance() {
        if (ourInstance == null) {
            synchronized (MTGAdManagerHolder.class) {
                if (ourInstance == null) {
                    ourInstance = new MTGAdManagerHolder();
                }
            }
        }

        return ourInstance;
    }

    /**
     * Any exception from the SDK leaves isSDKInitialized false and reports onError(-1, ...), so a
     * later call retries the whole sequence. Once the flag is set, every call only reports
     * onComplete.
     */
    public void doSDKInit(Context context, String appId, String appKey, RequestCallback initCallback) {
        if (!isSDKInitialized) {
            try {
                MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
                Map configurationMap = sdk.getMTGConfigurationMap(appId, appKey);
                sdk.init(configurationMap, context);
                isSDKInitialized = true;
            } catch (Exception e) {
                if (initCallback != null) {
                    initCallback.onError(-1, "MobVista SDK 初始化失败!");
                }
                return;
            }
            if (initCallback != null) {
                initCallback.onComplete();
            }
        } else {
            if (initCallback != null) {
                initCallback.onComplete();
            }

        }
    }

    public boolean isSDKReady() {
        return isSDKInitialized;
    }

    /**
     * All four classes must load. Only a true result is cached, so a missing SDK is checked again
     * on each call.
     */
    public static boolean isSDKIncluded() {
        if (!sdkIncluded) {
            synchronized (MTGAdManagerHolder.class) {
                if (!sdkIncluded) {
                    sdkIncluded =
                            ReflectHelper.classExists(CLASS_NAME)
                                    && ReflectHelper.classExists(CLASS_NAME_NATIVE_LISTENER)
                                    && ReflectHelper.classExists(CLASS_NAME_CAMPAIGN)
                                    && ReflectHelper.classExists(CLASS_NAME_MEDIA_VIEW);
                }
            }
        }
        return sdkIncluded;
    }

}
