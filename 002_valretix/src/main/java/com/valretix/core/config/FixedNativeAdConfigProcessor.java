/*
 * Loads the fixed-native ad configuration once and passes the result to every caller waiting on
 * it. loadConfig queues the caller's callback and submits a task to one single-thread executor
 * shared by all instances, so load attempts run one at a time. The task waits on mLoadConfigLock
 * while a load is in flight, answers at once if a config is already loaded, and otherwise starts a
 * request through ConfigManager with this object as the callback. onComplete and onError wake
 * waiters, record the outcome in mStatus and drain the queue, while three consecutive failures
 * open a five-minute window answered with error 5001 and no request.
 */
package com.valretix.core.config;

import com.valretix.adutil.parser.AdData;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.RequestCallback;
import com.valretix.core.bean.AggregationConfigParser;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 配置文件处理类，负责添加监听，请求配置，配置加载成功通知。
 * 屏蔽底层多线程异步请求及回调等行为。
 */

public class FixedNativeAdConfigProcessor implements RequestCallback {

    private static final String TAG = "ValretixAds_FixedNativeAdConfigProcessor";

    /**
     * mStatus starts here; it is not LOADING, COMPLETED or FAILED, so the first task goes straight
     * to a request.
     */
    private static final int STATUS_CODE_IDLE = 0;
    /** 配置加载中 */
    private static final int STATUS_CODE_CONFIG_LOADING = 11;
    /** 配置加载完毕 */
    private static final int STATUS_CODE_CONFIG_LOAD_COMPLETED = 12;
    /** 配置加载失败 */
    private static final int STATUS_CODE_CONFIG_LOAD_FAILED = 13;

    /**
     * 5 * 60 * 1000 = 300000 ms, counted from the failure that brings mErrorNum to
     * MAX_RETRY_COUNT.
     */
    private static final long DURATION_BREAK_TIME = 5 * 60 * 1000;
    /**
     * onLoadFail stamps mBeginOfBreakTime only when the failure count equals this value exactly.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Static, so load tasks from every instance share one worker thread and run in submission
     * order.
     */
    private static final ExecutorService INIT_EXECUTOR = Executors.newSingleThreadExecutor();
    private final Object mLoadConfigLock = new Object();
    /**
     * Consecutive failures since the last reset, written from the response callbacks and read on
     * the executor thread.
     */
    private volatile int mErrorNum = 0;
    private volatile int mStatus = 0;
    private String mErrorMsg;
    /**
     * Time in ms of the failure that reached MAX_RETRY_COUNT, or 0 after a reset.
     */
    private long mBeginOfBreakTime = 0;
    /** 广告配置容器 */
    private volatile ConfigContainer mConfigContainer;
    /** 等待配置结果的回调队列 */
    private volatile ConcurrentLinkedQueue<RequestCallback> requestCallbackQueue;
    private String adPlatformList;

    public FixedNativeAdConfigProcessor() {
        LogUtil.i(TAG, "Fixed native ads platform List : " + adPlatformList);
        requestCallbackQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Null until the first effective config arrives.
     */
    public ConfigContainer getConfig() {
        return mConfigContainer;
    }

    /**
     * Once this is true, loadConfig answers from the cached container and starts no further
     * request.
     */
    public boolean isReady() {
        return mStatus == STATUS_CODE_CONFIG_LOAD_COMPLETED;
    }

    /**
     * Starts or joins a load with no callback, so the outcome is seen only through isReady and
     * getConfig.
     */
    public synchronized void loadConfig() {
        loadConfig(null);
    }

    /**
     * 加载配置文件，并记录回调方法
     */
    public synchronized void loadConfig(RequestCallback requestCallback) {

        LogUtil.d(TAG, "Load config for fixed native ads.");
        if (requestCallback != null) {
            LogUtil.d(TAG, "Load config for fixed native ads 2.");
            // Queued before the task is submitted, so a load already in flight also delivers to
            // this caller.
            requestCallbackQueue.add(requestCallback);
        }

        // 开启异步线程，有序处理多次的配置请求
        INIT_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {

                // 多次请求中，只有第一次请求进行真实的网络请求，其余阻塞等待直到结果通知
                synchronized (mLoadConfigLock) {
                    // releaseLock notifies before the callback updates mStatus, so a woken task
                    // may still see LOADING and wait again; the 5000 ms timeout bounds each round
                    // and the loop re-reads the status every time.
                    while (mStatus == STATUS_CODE_CONFIG_LOADING) {
                        try {
                            LogUtil.d(TAG, "Blocking current thread, waiting for loading completed.");
                            mLoadConfigLock.wait(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // 如果在这之前广告配置已经加载完成直接回调
                if (mStatus == STATUS_CODE_CONFIG_LOAD_COMPLETED) {
                    LogUtil.i(TAG, "Load config success, go back 2.");
                    dispatchSuccessCallback();
                    return;
                }

                // 达到最大的网络失败次数，在不满足解除封印条件时，不再发送配置请求
                if (mStatus == STATUS_CODE_CONFIG_LOAD_FAILED && mErrorNum >= MAX_RETRY_COUNT) {
                    // With the break starting at T, calls up to T + 300000 ms inclusive get 5001
                    // with the last message; from T + 300001 the counters are cleared and a
                    // request goes out.
                    if (System.currentTimeMillis() - mBeginOfBreakTime <= DURATION_BREAK_TIME) {
                        dispatchFailureCallback(5001, mErrorMsg);
                        return;
                    }

                    // 重置失败记录，重新开始请求网络
                    resetFailureStatus();
                }

                LogUtil.d(TAG, "Start to load network ads config.");
                // Set before the request so tasks queued behind this one block in the wait loop
                // instead of sending a second request.
                mStatus = STATUS_CODE_CONFIG_LOADING;
                ConfigManager.get().loadConfig(AdData.AD_TYPE_FIXED_NATIVE, FixedNativeAdConfigProcessor.this);
            }
        });
    }

    /**
     * Each callback is removed as it is called, so it receives one result and is not called again
     * by a later load.
     */
    private synchronized void dispatchSuccessCallback() {
        while (!requestCallbackQueue.isEmpty()) {
            RequestCallback requestCallback = requestCallbackQueue.poll();
            if (requestCallback != null)
                requestCallback.onComplete(mConfigContainer);
        }
    }

    private synchronized void dispatchFailureCallback(int errorCode, String detailMsg) {
        while (!requestCallbackQueue.isEmpty()) {
            RequestCallback requestCallback = requestCallbackQueue.poll();
            if (requestCallback != null)
                requestCallback.onError(errorCode, detailMsg);
        }
    }

    /**
     * data[0] must be an AggregationConfigParser.RealConfig; a missing element or another type
     * throws during the cast.
     */
    @Override
    public void onComplete(Object... data) {

        releaseLock();

        ConfigContainer configContainer =
                new ConfigContainer(AdData.AD_TYPE_FIXED_NATIVE, (AggregationConfigParser.RealConfig) data[0]);

        // A response that arrives but is not effective counts toward the three-failure break and
        // is reported with code 5001.
        if (configContainer.isEffective()) {
            LogUtil.d(TAG, "Load ads config successfully.");
            mStatus = STATUS_CODE_CONFIG_LOAD_COMPLETED;
            // Success zeroes the failure count, so a later break needs three fresh consecutive
            // failures.
            resetFailureStatus();
            mConfigContainer = configContainer;
            LogUtil.i(TAG, "Load config success, go back.");
            dispatchSuccessCallback();
        } else {
            String errorMsg = "Network access successful, but data content invalid.";
            LogUtil.w(TAG, "Fail to load ads config: " + errorMsg);
            onLoadFail(errorMsg);
            dispatchFailureCallback(5001, errorMsg);
        }
    }

    @Override
    public void onError(int errorCode, String detailMsg) {

        releaseLock();

        LogUtil.w(TAG, "Fail to load ads config, error code is " + errorCode
                + ", detail message is " + detailMsg);
        onLoadFail(detailMsg);
        dispatchFailureCallback(errorCode, detailMsg);
    }

    /**
     * 通知其他等待的线程
     */
    private void releaseLock() {
        // notifyAll requires holding mLoadConfigLock's monitor, hence the synchronized block.
        synchronized (mLoadConfigLock) {
            try {
                mLoadConfigLock.notifyAll();
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }

    private synchronized void resetFailureStatus() {
        mErrorNum = 0;
        mErrorMsg = "";
        mBeginOfBreakTime = 0;
    }

    /**
     * 配置加载失败的处理
     */
    private synchronized void onLoadFail(String detailMsg) {
        // Example: failures at t1, t2 and t3 leave mErrorNum at 3 and mBeginOfBreakTime at t3, so
        // loadConfig calls within five minutes of t3 are refused.
        mStatus = STATUS_CODE_CONFIG_LOAD_FAILED;
        mErrorMsg = detailMsg;
        mErrorNum++;

        if (mErrorNum == MAX_RETRY_COUNT) {
            mBeginOfBreakTime = System.currentTimeMillis();
        }
    }

}
