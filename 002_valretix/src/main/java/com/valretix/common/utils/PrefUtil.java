/*
 * Wraps one process-wide SharedPreferences file opened in private mode. getInstance must succeed
 * with a non-null context before any other method has an effect. Until then, writes and deletes
 * are dropped silently and reads return null or 0. Writes use apply, which updates the in-memory
 * values at once and saves them to disk in the background.
 */
package com.valretix.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefUtil {
    private final static String TAG = "ValretixAds_PrefUtil";

    /**
     * Set by the first successful getInstance call and then reused, so that call's name is the
     * only one that counts; later calls get this same file whatever name they pass.
     */
    private static SharedPreferences sInstance = null;

    public static SharedPreferences getInstance(Context context, String name) {
        // A null context leaves the instance unset and returns null, so a later call with a
        // context can still create it.
        if (sInstance == null) {
            if (null != context) {
                // The second null check inside the lock stops two threads that both saw null from
                // opening the file twice.
                synchronized(SharedPreferences.class) {
                    if (sInstance == null) {
                        sInstance = context.getSharedPreferences(name, Context.MODE_PRIVATE);
                    }
                }
            }
        }
        return sInstance;
    }

    /**
     * 调试使用
     */
    public static void print() {
        if (null != sInstance) {
            LogUtil.d(TAG, sInstance.getAll().toString());
        }
    }

    /**
     * 保存String类型数据到SP中
     * @param key
     * @param value
     */
    public static void putString(String key, String value) {
        if (null != sInstance) {
            sInstance.edit().putString(key, value).apply();
        }
    }


    /**
     * 根据指定的Key值,从SP中获取到存储的值
     * @param key
     * @param defValue
     * @return
     */
    public static String getString(String key, String defValue) {
        if (null != sInstance) {
            return sInstance.getString(key, defValue);
        }
        // Returns null rather than defValue while getInstance has not yet succeeded.
        return null;
    }

    public static String getString(String key) {
        if (null != sInstance) {
            return sInstance.getString(key, null);
        }
        return null;
    }


    public static void putLong(String key, long value) {
        if (null != sInstance) {
            sInstance.edit().putLong(key, value).apply();
        }
    }

    public static long getLong(String key) {
        if (null != sInstance) {
            return sInstance.getLong(key, 0);
        }
        return 0;
    }

    public static long getLong(String key, long defValue) {
        if (null != sInstance) {
            return sInstance.getLong(key, defValue);
        }
        return 0;
    }

    public static int getInt(String key) {
        if (null != sInstance) {
            return sInstance.getInt(key, 0);
        }
        return 0;
    }

    public static int getInt(String key, int defValue) {
        if (null != sInstance) {
            return sInstance.getInt(key, defValue);
        }
        return 0;
    }

    public static void putInt(String key, int value) {
        if (null != sInstance) {
            sInstance.edit().putInt(key, value).apply();
        }
    }

    public static void delete(String key) {
        if (null != sInstance) {
            sInstance.edit().remove(key).apply();
        }
    }
}
