/*
 * Gets either the list of loaded native ads or an error code and message.
 */
package com.valretix.adx.api.nativead;

import java.util.List;

/**
 * Result of loading ADX native ads.
 */
public interface AdLoadListener {

    void onAdLoaded(List<NativeAdData> adDataList);

    void onAdLoadFailed(int errorCode, String errorMsg);
}
