/*
 * Receives broadcasts and, only while the app is in the foreground, logs the reason given when
 * system dialogs close: home key, recent apps, lock screen or assist. Each branch only writes a
 * log line, and no other state is changed here.
 */
package com.valretix.core.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valretix.common.utils.IdsUtil;

/**
 * 监听Home键点击事件
 */
public class HomeKeyReceiver extends BroadcastReceiver {
    private static final String TAG = "ValretixAds_HomeKeyReceiver";

    /**
     * Key and expected values of the string extra that onReceive reads from a close-system-dialogs
     * broadcast.
     */
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_LOCK = "lock";
    private static final String SYSTEM_DIALOG_REASON_ASSIST = "assist";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Two foreground checks run in turn: first a process-level check from IdsUtil, then
        // LifecycleManager's count of visible activities. If either one reports background,
        // handling ends before the action is even read.
        boolean inBackground = IdsUtil.isAppIsInBackground(context);
        if (inBackground) {
            Log.i(TAG, "In background return;");
            return;
        }
        inBackground = LifecycleManager.get().isAppInBackground();
        if (inBackground) { // 用Activity可见状态再做一次判断
            Log.i(TAG, "In background return.");
            return;
        }

        String action = intent.getAction();
        Log.i(TAG, "onReceive: action: " + action);
        // Only ACTION_CLOSE_SYSTEM_DIALOGS is examined. Each reason is compared by calling equals
        // on the constant, so a missing (null) reason matches no branch, and nothing is logged
        // beyond the reason line.
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            // android.intent.action.CLOSE_SYSTEM_DIALOGS
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            Log.i(TAG, "reason: " + reason);

            if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                // 按home键
                Log.i(TAG, "homekey: 开始计时，60s后重刷session，执行退出上报");
            } else if (SYSTEM_DIALOG_REASON_RECENT_APPS
                    .equals(reason)) {
                // 长按home key或者activity切换键
                Log.i(TAG, "long press home key or activity switch");
            } else if (SYSTEM_DIALOG_REASON_LOCK.equals(reason)) {
                // 锁屏
                Log.i(TAG, "lock");
            } else if (SYSTEM_DIALOG_REASON_ASSIST
                    .equals(reason)) {
                // 长按Home键
                Log.i(TAG, "assist");
            }
        }
    }
}
