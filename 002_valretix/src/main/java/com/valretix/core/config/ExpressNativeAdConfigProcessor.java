package com.valretix.core.config;

import com.valretix.adutil.parser.AdData;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.RequestCallback;
import com.valretix.core.bean.AggregationConfigParser;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handle the fetching of the express native configuration file.
 */
public class ExpressNativeAdConfigProcessor implements RequestCallback {

    /**
     * TAG
     */
    private static final String TAG = "ValretixAds_ExpressNativeAdConfigProcessor";

    /**
     * Idle status
     */
    private static final int STATUS_CODE_IDLE = 0;

    /**
     * Loading status
     */
    private static final int STATUS_CODE_CONFIG_LOADING = 11;

    /**
     * Load completed status
     */
    private static final int STATUS_CODE_CONFIG_LOAD_COMPLETED = 12;

    /**
     * Load failed status
     */
    private static final int STATUS_CODE_CONFIG_LOAD_FAILED = 13;

    /**
     * Max retry number
     */
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * Do not repeat the request within a period of time when the configuration request has failed MAX_RETRY_COUNT times
     */
    private static final long DURATION_BREAK_TIME = 5 * 60 * 1000L;

    /**
     * Init executor
     */
    private static final ExecutorService INIT_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Record the number of errors
     */
    private volatile int mErrorNum = STATUS_CODE_IDLE;

    /**
     * Store configuration file errors
     */
    private String mErrorMsg;

    /**
     * Store the time of the request configuration failure when the configuration request has failed MAX_RETRY_COUNT times
     * in order not to repeat the request within a period of time.
     */
    private long mBeginOfBreakTime = 0L;

    /**
     * Status of this class
     */
    private volatile int mStatus = STATUS_CODE_IDLE;

    /**
     * Storage configuration
     */
    private volatile ConfigContainer mConfigContainer;

    /**
     * Configuration callback
     */
    private volatile ConcurrentLinkedQueue<RequestCallback> requestCallbackQueue;

    /**
     * Synchronization lock for configuration request
     */
    private final Object mLoadConfigLock = new Object();

    /**
     * This is never assigned, so the constructor's log line always prints null.
     */
    private String adPlatformList;

    public ExpressNativeAdConfigProcessor() {
        LogUtil.i(TAG, "Express native ads platform List : " + adPlatformList);
        requestCallbackQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Obtain advertisement configuration
     *
     * @return configuration information for express native ads
     */
    public ConfigContainer getConfig() {
        return mConfigContainer;
    }

    /**
     * Is this class ready
     *
     * @return the status of this class
     */
    public boolean isReady() {
        return mStatus == STATUS_CODE_CONFIG_LOAD_COMPLETED;
    }

    /**
     * Load advertisement configuration information for express native ads in asynchronous mode
     */
    public synchronized void loadConfig() {
        loadConfig(null);
    }

    /**
     * Load advertisement configuration information for express native ads in asynchronous mode
     *
     * @param callback Configure callback results
     */
    public synchronized void loadConfig(final RequestCallback callback) {
        LogUtil.d(TAG, "Load config for express native ads.");

        if (callback != null) {
            LogUtil.d(TAG, "Load config for express native ads 2.");
            requestCallbackQueue.add(callback);
        }

        // The single-thread executor runs loads one at a time. The wait loop below blocks further
        // queued loads while a network request is still marked as loading.
        INIT_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mLoadConfigLock) {
                    // The wait has a 5 s timeout, and the loop checks the status again after each
                    // wake-up. releaseLock wakes it early once a result arrives.
                    while (mStatus == STATUS_CODE_CONFIG_LOADING) {
                        try {
                            LogUtil.d(TAG, "Blocking current thread, waiting for loading completed.");
                            mLoadConfigLock.wait(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (mStatus == STATUS_CODE_CONFIG_LOAD_COMPLETED) {
                    LogUtil.i(TAG, "Load config success, go back 2.");
                    dispatchSuccessCallback();
                } else {
                    // After 3 consecutive failures, queued callbacks fail at once for 5 minutes
                    // (300000 ms). After that the counters reset and a new request is made.
                    if (mStatus == STATUS_CODE_CONFIG_LOAD_FAILED && mErrorNum >= MAX_RETRY_COUNT) { // 5分钟内不重试
                        if ((System.currentTimeMillis() - mBeginOfBreakTime) > DURATION_BREAK_TIME) {
                            resetFailureStatus();
                        } else {
                            dispatchFailureCallback(5001, mErrorMsg);
                            return;
                        }
                    }

                    LogUtil.d(TAG, "Start to load network ads config.");
                    mStatus = STATUS_CODE_CONFIG_LOADING;

                    // This object is the callback, so the result comes back through onComplete or
                    // onError, and these then notify every queued caller.
                    ConfigManager.get().loadConfig(AdData.AD_TYPE_EXPRESS_NATIVE, ExpressNativeAdConfigProcessor.this);
                }
            }
        });
    }

    private synchronized void dispatchSuccessCallback() {
        // Drains the queue, so each registered callback is notified exactly once, either here or
        // in dispatchFailureCallback.
        while (!requestCallbackQueue.isEmpty()) {
            RequestCallback pop = requestCallbackQueue.poll();
            if (pop != null) {
                pop.onComplete(mConfigContainer);
            }
        }
    }

    private synchronized void dispatchFailureCallback(final int code, String errMsg) {
        while (!requestCallbackQueue.isEmpty()) {
            RequestCallback pop = requestCallbackQueue.poll();
            if (pop != null) {
                pop.onError(code, errMsg);
            }
        }
    }

    @Override
    public void onComplete(Object... results) {
        // Waiters are woken before the status changes. A woken waiter may still see LOADING and go
        // back to waiting until the status update below.
        releaseLock();

        // Ad type 11 must match the type requested in loadConfig.
        final ConfigContainer configContainer = new ConfigContainer(AdData.AD_TYPE_EXPRESS_NATIVE,
                (AggregationConfigParser.RealConfig) results[0]);
        if (configContainer.isEffective()) {
            LogUtil.d(TAG, "Load ads config successfully.");
            mStatus = STATUS_CODE_CONFIG_LOAD_COMPLETED;
            resetFailureStatus();

            mConfigContainer = configContainer;

            LogUtil.i(TAG, "Load config success, go back.");
            dispatchSuccessCallback();
        } else {
            final String errMsg = "Network access successful, but data content invalid.";
            LogUtil.w(TAG, "Fail to load ads config: " + errMsg);

            onLoadFail(errMsg);
            dispatchFailureCallback(5001, errMsg);
        }
    }


    @Override
    public void onError(int errorCode, String reasonDetail) {
        releaseLock();
        LogUtil.w(TAG, "Fail to load ads config, error code is " + errorCode + ", detail message is " + reasonDetail);
        onLoadFail(reasonDetail);
        dispatchFailureCallback(errorCode, reasonDetail);
    }

    private void releaseLock() {
        synchronized (mLoadConfigLock) {
            try {
                mLoadConfigLock.notifyAll();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    private synchronized void resetFailureStatus() {
        mErrorNum = STATUS_CODE_IDLE;
        mErrorMsg = "";
        mBeginOfBreakTime = 0L;
    }

    private synchronized void onLoadFail(String errMsg) {
        mStatus = STATUS_CODE_CONFIG_LOAD_FAILED;
        mErrorMsg = errMsg;

        mErrorNum++;
        // The break window starts only when the count reaches exactly 3. Further failures do not
        // move it, and it is cleared only by resetFailureStatus.
        if (mErrorNum == MAX_RETRY_COUNT) {
            mBeginOfBreakTime = System.currentTimeMillis();
        }
    }
}
