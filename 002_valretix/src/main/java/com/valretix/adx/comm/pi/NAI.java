/*
 * Starts fetching an ad, and releases the implementation's resources.
 */
package com.valretix.adx.comm.pi;

/**
 * What a native ad's implementation does for its NativeAd.
 */
public interface NAI {

    void fetchAd();

    void destroy();
}
