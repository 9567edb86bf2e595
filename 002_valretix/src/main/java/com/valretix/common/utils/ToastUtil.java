/*
 * Shows a toast from any thread by posting the work to the main looper.
 */
package com.valretix.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    /**
     * Shows a short toast; posted to the main thread, so worker threads (an IntentService) may call it.
     */
    public static void makeShortToast(Context context, final String msg) {
        if (null == context) {
            return;
        }
        // The posted runnable holds the application context, so an activity or service that
        // finishes before the toast appears is neither kept alive nor used.
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
