/*
 * A platform's id, plus two separate availability checks, one of which asks whether its SDK is
 * present.
 */
package com.valretix.platform.core;

/**
 * An ad platform a factory can build.
 */
public interface IPlatform {
    String getId();

    boolean isSupported();

    /**
     * Whether the platform's SDK is in the app.
     */
    boolean isSDKIncluded();
}
