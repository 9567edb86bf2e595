// Plain stand-in for the toast library com.hjq.toast (not served by any registry), written for this project from its callers.
package com.hjq.toast;

import android.app.Application;
import android.widget.Toast;

/**
 * Shows short Android toasts with the application kept by {@link #init}.
 */
public final class ToastUtils {

    private static Application application;

    private ToastUtils() {
    }

    public static void init(Application app) {
        application = app;
    }

    /** A short toast; does nothing before {@link #init}. */
    public static void show(CharSequence text) {
        if (application == null) {
            return;
        }
        // Calls need the main thread here; the library switches threads itself.
        Toast.makeText(application, text, Toast.LENGTH_SHORT).show();
    }
}
