// Plain stand-in for the ad SDK com.qq.e (GDT; not served by any registry), written for this project from its callers.
package com.qq.e.comm.util;

import standin.AdViews;

import java.util.function.Consumer;

/**
 * Why a request got no ad.
 */
public class AdError {

    /** Error code answered to a request without a position id. */
    private static final int ERROR_NO_POS_ID = 4001;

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

    /** True, with the error posted to the sink, when the position id is empty. */
    public static boolean rejected(String posId, Consumer<AdError> sink) {
        return AdViews.rejected(posId, () -> sink.accept(new AdError(ERROR_NO_POS_ID, "posId is empty")));
    }
}
