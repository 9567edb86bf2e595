/*
 * A listener for app-wide visibility changes; the code that calls these methods decides when each
 * one fires.
 */
package com.valretix.core.app;

/**
 * Told when the app as a whole comes to the foreground or goes to the background.
 */
public interface AppVisibilityListener {
    void onAppEnterInForeground();

    void onAppEnterInBackground();
}
