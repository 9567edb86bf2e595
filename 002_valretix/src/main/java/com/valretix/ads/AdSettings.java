/*
 * Exposes one static setting that passes a download-confirmation policy straight to
 * ClientProperties. The three constants are the values 0 to 2 that the annotation on the setter
 * describes.
 */
package com.valretix.ads;

import android.support.annotation.IntRange;

import com.valretix.core.ClientProperties;

public final class AdSettings {

    public static final int DOWNLOAD_CONFIRM_ONLY_CELLULAR_NETWORK = 0;
    public static final int DOWNLOAD_CONFIRM_WIFI_CELLULAR_NETWORK = 1;
    public static final int DOWNLOAD_CONFIRM_NEVER = 2;

    /**
     * Set whether needs pop the alerting dialog before downloading a file.
     */
    public static void setDownloadConfirmPolicy(@IntRange(from = DOWNLOAD_CONFIRM_ONLY_CELLULAR_NETWORK, to = DOWNLOAD_CONFIRM_NEVER)
                                                        int policy) {
        // No range check runs here, because IntRange only guides lint, so any int reaches
        // ClientProperties unchanged.
        ClientProperties.setDownloadConfirmPolicy(policy);
    }

}
