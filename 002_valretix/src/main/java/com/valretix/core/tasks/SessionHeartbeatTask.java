/*
 * Runs one background daemon looper thread that, every five seconds, stores in preferences the
 * milliseconds elapsed since ClientProperties.sLandingTime and the current session id. execute
 * creates and starts the single shared instance. Once the looper is ready, the first delayed
 * message is queued, and each handled message queues the next. The loop lasts until cancel quits
 * the looper and clears the instance, after which execute can start a fresh one.
 */
package com.valretix.core.tasks;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.ClientProperties;

public class SessionHeartbeatTask extends HandlerThread implements Handler.Callback {

    private static final String TAG = "ValretixAds_SessionHeartbeatTask";
    private static final int NEXT_ONE = 1;
    private Handler sessionHandler;
    /**
     * Only one instance exists at a time; null means no heartbeat is running.
     */
    private static SessionHeartbeatTask mSessionTask;

    public static void execute() {
        if (null == mSessionTask) {
            mSessionTask = new SessionHeartbeatTask();
            mSessionTask.start();
        }
    }

    public static void cancel() {
        if (null != mSessionTask) {
            try {
                if (Build.VERSION.SDK_INT >= 18) {
                    // On API 18 and up, quitSafely stops the looper after messages already due, so
                    // the pending delayed heartbeat is dropped; older versions use quit.
                    mSessionTask.quitSafely();
                } else {
                    mSessionTask.quit();
                }
                mSessionTask = null;
            } catch (Exception ex) {
                LogUtil.e(TAG, "Session heartbeat task cancel failed.");
            }
        }
    }

    private SessionHeartbeatTask() {
        super("SessionHeartbeatTask", Process.THREAD_PRIORITY_BACKGROUND);
        // This must happen before start(), which execute calls only after construction.
        setDaemon(true);
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // The handler can only be created here, once the thread's looper exists; this object
        // serves as its callback.
        sessionHandler = new Handler(getLooper(), this);
        sendMessage();
    }

    private void sendMessage() {
        Message msg = new Message();
        msg.what = NEXT_ONE;
        sessionHandler.sendMessageDelayed(msg, 5 * 1000);
    }

    @Override
    public boolean handleMessage(Message msg) {
        int type = msg.what;
        switch (type) {
            case NEXT_ONE:
                // 记录最后事件发生时间
                PrefUtil.putInt("last_event_time", (int) (System.currentTimeMillis() - ClientProperties.sLandingTime));
                PrefUtil.putString("last_session_id", ClientProperties.sSessionId);
                // Rescheduling from inside the handler keeps one message in flight, which gives a
                // fixed five second period.
                sendMessage();
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well, and that method is
        // empty by default.
        return false;
    }

}
