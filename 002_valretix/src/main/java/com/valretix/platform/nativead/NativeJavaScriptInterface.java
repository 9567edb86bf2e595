/*
 * Three one-way callbacks; only onSkip carries data, a long timeToEnd.
 */
package com.valretix.platform.nativead;

/**
 * Calls from a native template page's JavaScript.
 */
public interface NativeJavaScriptInterface {
    void onClose();

    void onClick();

    void onSkip(long timeToEnd);
}
