// Plain stand-in for the ad SDK com.qq.e (GDT; not served by any registry), written for this project from its callers.
package com.qq.e.comm.util;

/**
 * Why a request got no ad.
 */
public class AdError {

    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
