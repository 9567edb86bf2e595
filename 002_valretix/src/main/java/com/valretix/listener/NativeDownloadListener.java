/*
 * Reports whether a native ad's images finished downloading, and hands back the same NativeAdBean
 * in both cases.
 */
package com.valretix.listener;

import com.valretix.adutil.parser.NativeAdBean;

/**
 * <p>Result of downloading a native ad's image and icon.</p>
 */
public interface NativeDownloadListener {
    void onDownloadSucceeded(NativeAdBean nativeAdBean);

    void onDownloadFailed(NativeAdBean nativeAdBean);
}
