/*
 * Lazily created singleton that wraps one single-thread executor, so submitted tasks run one at a
 * time in the order they were submitted. The holder class creates the instance on the first
 * getInstance call.
 */
package com.valretix.core.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs small background tasks (such as RGBAverageTask) on a shared worker thread.
 */
public final class AsyncTaskExecutor {

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private AsyncTaskExecutor() {
    }

    private static final class Inner {
        static final AsyncTaskExecutor INSTANCE = new AsyncTaskExecutor();
    }

    public static AsyncTaskExecutor getInstance() {
        return Inner.INSTANCE;
    }

    public void execute(Runnable task) {
        // A null task is skipped here rather than passed to the executor.
        if (null != task) {
            mExecutor.execute(task);
        }
    }
}
