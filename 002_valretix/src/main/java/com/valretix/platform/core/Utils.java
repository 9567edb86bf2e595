/*
 * Builds colon-joined strings that identify a platform instance, with or without the app key.
 */
package com.valretix.platform.core;

/**
 * Keys that identify a platform instance.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * "name:appKey:blockId", the form BaseFeedAdAdapter#getId gives.
     */
    public static String generateUniquePlatformId(String platformName, String appKey, String blockId) {
        // Example: "p", "k" and "b" give "p:k:b". A null part appears as the text null.
        return platformName + ":" + appKey + ":" + blockId;
    }

    /**
     * "name:blockId".
     */
    public static String generateUniquePlatformKey(String platformName, String blockId) {
        return platformName + ":" + blockId;
    }
}
