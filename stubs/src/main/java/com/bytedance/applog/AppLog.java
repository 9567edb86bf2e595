// Plain stand-in for the analytics SDK com.bytedance.applog (not served by any registry), written for this project from its callers.
package com.bytedance.applog;

import android.content.Context;

/**
 * Keeps what it is given; nothing is reported anywhere.
 */
public final class AppLog {

    /** The config of the latest {@link #init} call, or null before the first one. */
    public static volatile InitConfig config;
    public static volatile boolean enableLog;
    public static volatile boolean encryptAndCompress;

    private AppLog() {
    }

    public static void setEnableLog(boolean enable) {
        enableLog = enable;
    }

    public static void setEncryptAndCompress(boolean enable) {
        encryptAndCompress = enable;
    }

    /**
     * Only keeps the config; the real AppLog starts collecting and sending events here.
     */
    public static void init(Context context, InitConfig initConfig) {
        config = initConfig;
    }
}
