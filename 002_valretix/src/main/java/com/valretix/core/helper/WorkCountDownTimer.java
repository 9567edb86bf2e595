/*
 * Counts down on a private HandlerThread. start() records a deadline in elapsed realtime and posts
 * mTick. mTick reports the remaining time and reposts itself each interval until the deadline
 * passes; then it quits the thread and calls onFinish. The volatile mQuit flag, set by quit(),
 * stops any tick that is already queued or running from going further.
 */
package com.valretix.core.helper;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

/**
 * <p>
 * A countdown that runs on its own worker thread, so it can be started from any thread. The
 * listener is called on that thread: onTick every interval with the time left, then onFinish.
 * quit() stops it.
 * </p>
 */
public class WorkCountDownTimer {

    public interface OnFinishListener {
        void onFinish();
    }

    public interface CountDownListener extends OnFinishListener {
        void onTick(long millisUntilFinished);
    }

    private final long mMillisInFuture;
    private final long mCountdownInterval;
    private final OnFinishListener mListener;
    private HandlerThread mThread;
    private Handler mHandler;
    private long mStopTimeInFuture;
    private volatile boolean mQuit = false;

    public WorkCountDownTimer(long millisInFuture, long countDownInterval, OnFinishListener listener) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
        mListener = listener;
    }

    public synchronized void start() {
        // A second start is ignored, so the timer runs at most once. After quit() it cannot be
        // restarted, because mThread stays set.
        if (null != mThread) {
            return;
        }
        mThread = new HandlerThread("WorkCountDownTimer");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // elapsedRealtime keeps counting through deep sleep and ignores changes to the wall clock.
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        mHandler.post(mTick);
    }

    public synchronized void quit() {
        mQuit = true;
        if (null != mThread) {
            // This drops pending ticks and stops the looper. A tick already running sees mQuit and
            // does not repost.
            mHandler.removeCallbacks(mTick);
            mThread.quit();
        }
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mQuit) {
                return;
            }
            long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
            // quit() runs before onFinish, so by the time the listener is called on the worker
            // thread, no further tick can be queued.
            if (millisLeft <= 0) {
                quit();
                if (null != mListener) {
                    mListener.onFinish();
                }
                return;
            }
            if (mListener instanceof CountDownListener) {
                ((CountDownListener) mListener).onTick(millisLeft);
            }
            if (!mQuit) {
                // Example: 10000 ms total with a 3000 ms interval ticks at about 10000, 7000, 4000
                // and 1000 ms left. It then waits only the remaining 1000 ms, so onFinish is not
                // late.
                mHandler.postDelayed(this, Math.min(millisLeft, mCountdownInterval));
            }
        }
    };
}
