/*
 * Runs a task on the main thread: directly when the caller is already there, or else by posting it
 * to one Handler shared by all callers that is bound to the main looper.
 */
package com.valretix.core.helper;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main thread: at once when already there, else posted to it.
 */
public final class MainThreadScheduler {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private MainThreadScheduler() {
    }

    public static void runOnUiThread(Runnable runnable) {
        // Comparing the caller's looper with the main looper tells whether we are on the main
        // thread, so the task runs synchronously there and asynchronously from anywhere else.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }
}
