// Plain stand-in for the ad SDK com.sigmob.windad (Sigmob; not served by any registry), written for this project from its callers.
package com.sigmob.windad;

/**
 * Why a request failed.
 */
public class WindAdError {

    /** Error answered to a request without a placement id. */
    private static final int ERROR_NO_PLACEMENT_ID = 4001;

    private final int errorCode;
    private final String message;

    public WindAdError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public static WindAdError noPlacementId() {
        return new WindAdError(ERROR_NO_PLACEMENT_ID, "placement id is empty");
    }

    @Override
    public String toString() {
        return "WindAdError{" + errorCode + ", " + message + "}";
    }
}
