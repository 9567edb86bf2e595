/*
 * Adds a Lenovo video start callback on top of the shared video events.
 */
package com.valretix.listener;

/**
 * <p>{@link VideoEventListener} that is also told when a Lenovo video starts.</p>
 */
public interface LenovoVideoListener extends VideoEventListener {
    void onLenovoVideoStart(String blockId);
}
