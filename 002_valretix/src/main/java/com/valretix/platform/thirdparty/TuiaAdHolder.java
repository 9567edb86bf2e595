/*
 * Checks for the com.qs.magic.sdk video SDK by a single class name, and initializes MagicSDK once
 * with the Application.
 */
package com.valretix.platform.thirdparty;

import android.app.Application;

import com.valretix.core.helper.ReflectHelper;
import com.qs.magic.sdk.MagicSDK;

/**
 * 推啊sdk引入判断规则类
 *
 */
public class TuiaAdHolder {

    public static final String CLASS_NAME_VIDEO
            = "com.qs.magic.sdk.view.MagicVideoView";


    private static volatile boolean sdkIncluded = false;
    private static volatile boolean sdkInitialized = false;

    public static boolean isSDKIncluded() {
        if (!sdkIncluded) {
            synchronized (TuiaAdHolder.class) {
                if (!sdkIncluded) {
                    sdkIncluded =
                            ReflectHelper.classExists(CLASS_NAME_VIDEO);
                }
            }
        }
        return sdkIncluded;
    }

    /**
     * A null application returns early without changing any flag. A thrown Throwable is printed
     * and leaves sdkInitialized false, so a later call tries again.
     */
    public static synchronized void init(Application application) {
        if (application == null) {
            return;
        }
        if (sdkInitialized) {
            return;
        }

        try {
            MagicSDK.init(application);
            sdkInitialized = true;
        } catch (Throwable tt) {
            tt.printStackTrace();
        }

    }
}
