/*
 * Callback through which a PlatformStatus change is delivered to its receiver.
 */
package com.valretix.core.strategy;

public interface PlatformStatusReceiver {
    void onReceive(PlatformStatus status);
}
