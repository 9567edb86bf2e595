/*
 * Two static checks, each wrapped so that any Throwable becomes a debug log. One matches the build
 * fingerprint and model against emulator markers; the other asks Debug whether a debugger is
 * connected.
 */
package com.valretix.common.app;

import android.os.Build;
import android.os.Debug;

import com.valretix.common.utils.LogUtil;

/**
 * Notes at init what the SDK runs on: an emulator, an attached debugger. It only logs; nothing is
 * blocked by it, and a check that can't be made is skipped.
 */
public class EnvironmentJudge {

    private static final String TAG = "ValretixAds_EnvironmentJudge";

    public static void environmentChange() {
        try {
            // String.valueOf turns a null field into "null", so the string checks below never
            // throw on it.
            String fingerprint = String.valueOf(Build.FINGERPRINT);
            if (fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                    || String.valueOf(Build.MODEL).contains("Emulator")) {
                LogUtil.w(TAG, "Running on an emulator: " + fingerprint);
            }
        } catch (Throwable e) {
            LogUtil.d(TAG, "Environment check skipped: " + e);
        }
    }

    public static void checkDeveloperTool() {
        try {
            if (Debug.isDebuggerConnected()) {
                LogUtil.w(TAG, "A debugger is attached.");
            }
        } catch (Throwable e) {
            LogUtil.d(TAG, "Debugger check skipped: " + e);
        }
    }
}
