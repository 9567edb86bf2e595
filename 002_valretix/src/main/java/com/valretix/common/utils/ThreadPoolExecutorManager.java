/*
 * Holds one process-wide pair of executors, created when the class loads and shared by everyone
 * who calls getInstance.
 */
package com.valretix.common.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's two thread pools: a general one that grows as needed (network calls, timers) and a
 * small one for media downloads.
 */
public class ThreadPoolExecutorManager {

    private static final ThreadPoolExecutorManager sInstance = new ThreadPoolExecutorManager();

    /**
     * There are no core threads and a SynchronousQueue. Each task starts at once on an idle or new
     * thread, the thread count has no upper bound, and idle threads end after 60 seconds.
     */
    private final ThreadPoolExecutor mGeneralExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

    /**
     * Two threads and an unbounded queue. At most two tasks run at once, and the rest wait in the
     * order they were submitted.
     */
    private final ThreadPoolExecutor mVideoExecutor = new ThreadPoolExecutor(2, 2,
            60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private ThreadPoolExecutorManager() {
        // Lets even the two core threads end after 60 idle seconds, so the pool holds no threads
        // while unused.
        mVideoExecutor.allowCoreThreadTimeOut(true);
    }

    public static ThreadPoolExecutorManager getInstance() {
        return sInstance;
    }

    public ThreadPoolExecutor getGeneralExecutor() {
        return mGeneralExecutor;
    }

    public ThreadPoolExecutor getVideoExecutor() {
        return mVideoExecutor;
    }
}
