/*
 * Loads and caches the video ad configuration through one process-wide instance. loadConfig queues
 * a task on a single-thread executor; the task asks ConfigManager for the video config with this
 * object as callback and waits on a latch for up to ten seconds. onComplete and onError record the
 * outcome in mStatus, the container or the error fields, and release the latch. The waiting task
 * then reports completion, failure or timeout to the caller, and the cached container answers the
 * block impression and probability checks.
 */
package com.valretix.core.config;

import android.text.TextUtils;

import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.ShowLimit;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ErrorConstants;
import com.valretix.core.RequestCallback;
import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.core.helper.ShowLimitHelper;

import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 视频广告相关的配置管理器, 单例模式
 */
public class VideoAdProcessor implements RequestCallback {

    private static final String TAG = "ValretixAds_VideoAdProcessor";

    /**
     * 空闲, 未进行加载配置
     */
    private static final int STATUS_CODE_IDLE = 0;

    /**
     * 开始加载配置
     */
    private static final int STATUS_CODE_CONFIG_LOADING = 11;

    /**
     * 加载配置完毕
     */
    private static final int STATUS_CODE_CONFIG_LOAD_COMPLETED = 12;

    /**
     * 加载配置失败
     */
    private static final int STATUS_CODE_CONFIG_LOAD_FAILED = 13;

    /**
     * Volatile because the callbacks write it and the executor task reads it after the latch wait.
     */
    private volatile int mStatus = STATUS_CODE_IDLE;
    /**
     * Single thread, so overlapping loadConfig calls run their tasks one after another.
     */
    private static final ExecutorService INIT_EXECUTOR = Executors.newSingleThreadExecutor();

    private ConfigContainer mVideoConfigContainer;

    private CountDownLatch mCountDownLatch;
    private int errorCode;
    private String errorMessage;

    private static final class Singleton {
        private static final VideoAdProcessor INSTANCE = new VideoAdProcessor();
    }

    public static VideoAdProcessor getInstance() {
        return Singleton.INSTANCE;
    }

    private VideoAdProcessor() {
    }

    public synchronized void loadConfig(final RequestCallback requestCallback) {
        INIT_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "[type=" + 1 + "] Start a new load config process...");
                // The cache is used only after a successful load; a previous failure or timeout
                // falls through and retries.
                if (mStatus == STATUS_CODE_CONFIG_LOAD_COMPLETED
                        && mVideoConfigContainer != null) {
                    if (null != requestCallback) {
                        requestCallback.onComplete(mVideoConfigContainer);
                    }
                    return;
                }
                mStatus = STATUS_CODE_CONFIG_LOADING;
                // Created before the request is issued, so a callback that fires at once still
                // finds a latch to release.
                mCountDownLatch = new CountDownLatch(1);
                reportEvent("01");
                ConfigManager.get().loadConfig(AdData.AD_TYPE_VIDEO, false, VideoAdProcessor.this);
                long waitingBegin = System.currentTimeMillis();
                try {
                    // Returns on a count-down or after ten seconds. The boolean result is not used
                    // because the outcome is read from mStatus below.
                    mCountDownLatch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // An interrupt also falls through to the status check, which reports a timeout
                    // if no callback has arrived yet.
                    e.printStackTrace();
                }
                LogUtil.d("加载视频配置等待时间: " + (System.currentTimeMillis() - waitingBegin) + " ms.");

                if (mStatus == STATUS_CODE_CONFIG_LOAD_COMPLETED) {
                    if (null != requestCallback) {
                        requestCallback.onComplete(mVideoConfigContainer);
                    }
                } else if (mStatus == STATUS_CODE_CONFIG_LOAD_FAILED) {
                    if (null != requestCallback) {
                        requestCallback.onError(errorCode, errorMessage);
                    }
                } else if (mStatus == STATUS_CODE_CONFIG_LOADING) {
                    if (null != requestCallback) {
                        requestCallback.onError(ErrorConstants.ERROR_CODE_LOAD_CONFIG_TIMEOUT, ErrorConstants.ERROR_MSG_LOAD_CONFIG_TIMEOUT);
                    }
                }
            }
        });
    }

    private void reportEvent(String eventCode) {
        ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(eventCode);
        ReportHelper.getInstance().reportVideo(builder);
    }

    @Override
    public void onComplete(Object... result) {
        // result[0] must be a RealConfig; any other type throws ClassCastException, and an empty
        // array throws as well.
        AggregationConfigParser.RealConfig realConfig = (AggregationConfigParser.RealConfig) result[0];
        ConfigContainer newVideoConfigContainer = new ConfigContainer(AdData.AD_TYPE_VIDEO, realConfig);
        if (newVideoConfigContainer.isEffective()) {
            LogUtil.d(TAG, "Load ads config successfully.");

            // The container is replaced only when effective, so an invalid response leaves the
            // previous container in place.
            mVideoConfigContainer = newVideoConfigContainer;
            reportEvent("02");
            mStatus = STATUS_CODE_CONFIG_LOAD_COMPLETED;
            synchronized (this) {
                if (mCountDownLatch != null) {
                    mCountDownLatch.countDown();
                }
            }
        } else {
            // Invalid content goes through onError with code 5001, so the waiting task reports a
            // failure.
            onError(5001, "Network access successful, but data content invalid.");
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        LogUtil.w(TAG, "Fail to load ads config: " +
                "ErrorCode=" + errorCode + ", " +
                "ErrorMessage=" + errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        synchronized (this) {
            mStatus = STATUS_CODE_CONFIG_LOAD_FAILED;
            if (mCountDownLatch != null) {
                mCountDownLatch.countDown();
            }
        }
    }

    /**
     * True while the block may still be shown: a configured limit of 0 means no limit, otherwise
     * impressions must be below it. With a limit of 3, counts 0 to 2 give true and 3 gives false.
     * An unknown block or no loaded config gives false.
     */
    public boolean impressionLimitNew(String blockId) {
        if (TextUtils.isEmpty(blockId) || mVideoConfigContainer == null || mVideoConfigContainer.getBlockConfigById(blockId) == null) {
            LogUtil.e(TAG, "The block ID(" + blockId + ") does not match or not exist.");
            return false;
        }
        ShowLimit showLimit = ShowLimitHelper.getShowLimit(blockId);
        LogUtil.d(TAG, "showLimit-->" + showLimit);
        AppBlockConfig blockConfig = mVideoConfigContainer.getBlockConfigById(blockId);
        LogUtil.i(TAG, "This block impressions: " + showLimit.getImpression()
                + ", display limit：" + blockConfig.getShowLimit());
        if (0 == blockConfig.getShowLimit() || showLimit.getImpression() < blockConfig.getShowLimit()) {
            return true;
        }
        return false;
    }

    /**
     * Needs a loaded config whose entry for the id has a non-empty block id; then random decides
     * by the block's rate.
     */
    public boolean judgeBlockIsAllowNew(String blockId) {
        if (TextUtils.isEmpty(blockId) || mVideoConfigContainer == null || mVideoConfigContainer.getBlockConfigById(blockId) == null) {
            LogUtil.w(TAG, "The position[" + blockId + "]'s block info is empty in probability check.");
            return false;
        }
        AppBlockConfig blockConfig = mVideoConfigContainer.getBlockConfigById(blockId);
        if (TextUtils.isEmpty(blockConfig.getBlockId())) {
            return false;
        }
        if (random(blockConfig.getRate())) {
            return true;
        }
        LogUtil.w(TAG, "The position[" + blockId + "] is not hit in probability check.");
        return false;
    }

    /**
     * Rate 1 always passes. Any other rate draws 0 to 99 and passes below (int)(rate*100): 0.25
     * gives threshold 25, so draws 0 to 24 pass. A rate of 0 or below never passes, and 1.5 gives
     * 150, so it always passes.
     */
    private static boolean random(double randomRate) {
        if (randomRate == 1) {
            return true;
        } else if (randomRate <= 0 && randomRate > 1) {
            return false;
        } else {
            Random random = new Random();
            int randomInt = random.nextInt(100);
            return randomInt < (int) (randomRate * 100);
        }
    }

}
