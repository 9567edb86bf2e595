/*
 * Marks a user as new by storing the first-run time in shared preferences on the first call and
 * checking that Utils.getInterval of that time is 0.
 */
package com.valretix.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AdUtils {

    private static final String KEY_FIRST_LAUNCH_TIME = "first_launch_time";

    /**
     * A user is new on the day the SDK first ran in this installation.
     */
    public static boolean isNewUser(Context context) {
        if (null == context) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences(ContextUtil.PREF_NAME, Context.MODE_PRIVATE);
        long first = sp.getLong(KEY_FIRST_LAUNCH_TIME, 0);
        // A missing key reads as 0. The current time is then stored with apply(), which writes in
        // the background.
        if (first <= 0) {
            first = System.currentTimeMillis();
            sp.edit().putLong(KEY_FIRST_LAUNCH_TIME, first).apply();
        }
        return Utils.getInterval(first) == 0;
    }
}
