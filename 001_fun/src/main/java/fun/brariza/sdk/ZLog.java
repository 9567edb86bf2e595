/*
 * ZJSDK routes its splash and report messages through this one static call under the tag ZJSDK.
 */
package fun.brariza.sdk;

import android.util.Log;

/**
 * Debug log of the ad glue; writes only while Config.LOG_DEBUG is on.
 */
public class ZLog {

    public static final String TAG = "ZJSDK";

    public static void log(String msg) {
        if (Config.LOG_DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
