// Plain stand-in for the ad SDK com.baidu.mobads / com.baidu.mobad (Baidu; not served by any registry), written for this project from its callers.
package com.baidu.mobad.feeds;

/**
 * Why a {@link BaiduNative} request got no ads.
 */
public enum NativeErrorCode {
    CONFIG_ERROR,
    INTERNAL_ERROR,
    LOAD_AD_FAILED
}
