/*
 * Code and message pair with no setters, so it stays as built. toString shows both, with the
 * message in single quotes.
 */
package com.valretix.ads.api;

/**
 * An error reported to the app's native ad listeners.
 */
public class AdError {

    private int errorCode;
    private String errorMsg;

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

    @Override
    public String toString() {
        return "AdError{" +
                "errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }
}
