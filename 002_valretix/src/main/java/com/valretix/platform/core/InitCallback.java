/*
 * Reports the outcome of a third-party SDK start, and passes the cause when it fails.
 */
package com.valretix.platform.core;

/**
 * Result of initializing a third-party SDK.
 */
public interface InitCallback {
    void success();

    void fail(Throwable throwable);
}
