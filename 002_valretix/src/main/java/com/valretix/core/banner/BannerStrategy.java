/*
 * Process-wide coordinator for banner ads. load queues each request, refreshes the block
 * configuration when the config processor asks for it, then drains the whole queue into the
 * platform processor. chooseAndShow checks the display limit and readiness before handing a
 * container to the platform processor, and remembers that container weakly per block id so release
 * can empty it later. Two listener proxies sit between platform callbacks and the caller's
 * listeners, adding logging, show counting and clearing of the display entry on close. The request
 * queue is guarded by REQUEST_LOCK and the display table by its own monitor.
 */
package com.valretix.core.banner;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.valretix.ValretixBannerAd;
import com.valretix.ads.api.AdSlot;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ErrorConstants;
import com.valretix.core.banner.bean.AdRequest;
import com.valretix.core.banner.config.BannerConfigProcessor;
import com.valretix.core.banner.platform.BannerListenerReceiver;
import com.valretix.core.banner.platform.BannerPlatformContainer;
import com.valretix.core.banner.platform.BannerPlatformProcessor;
import com.valretix.core.banner.strategy.StrategyType;
import com.valretix.core.helper.ShowLimitHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BannerStrategy {

    private static final String TAG = "ValretixAds_BannerStrategy";

    /**
     * Guards mAdRequestList for both the enqueue in load and the drain in loadAllBlock.
     */
    private final Object REQUEST_LOCK = new Object();
    /**
     * Holds the last ValretixBannerAd passed to load for each block id; a later load with the same
     * id replaces the earlier entry.
     */
    private final HashMap<String, ValretixBannerAd> mAdInstanceMap;
    /**
     * Holds the container currently showing each block, weakly, so a closed Activity's views can
     * still be collected. A value can be null after onAdClose, and every reader checks for that.
     */
    private final HashMap<String, WeakReference<ViewGroup>> mDisplayTables;
    private volatile List<AdRequest> mAdRequestList;

    private BannerConfigProcessor mConfigProcessor;
    private BannerPlatformProcessor mPlatformProcessor;

    private static BannerStrategy INSTANCE;

    /**
     * Builds the config and platform processors once and reports event "15" with no block id.
     */
    private BannerStrategy() {
        LogUtil.i("ValretixAds_PRODUCT_INFO", "version:4.7.5.0 product:ValretixBannerAd");
        LogUtil.i("ValretixAds_BannerStrategy", "----------ValretixBannerAd INIT----------");

        mAdInstanceMap = new HashMap<>();
        mDisplayTables = new HashMap<>();
        mAdRequestList = new LinkedList<>();

        mConfigProcessor = new BannerConfigProcessor();
        mPlatformProcessor = new BannerPlatformProcessor(new BannerPlatformContainer(),
                new BannerListenerReceiver());
        
        LogUtil.d(TAG, "Platform list : " + mPlatformProcessor.getSDKList());

        reportEvent("15");
    }

    /**
     * Creates the single instance lazily, taking the class lock only while it is still null.
     */
    public static BannerStrategy getInstance() {
        if (INSTANCE == null) {
            synchronized (BannerStrategy.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BannerStrategy();
                }
            }
        }
        return INSTANCE;
    }

    public String getReadyPlatformSet(String blockId) {
        // Falls back to an empty string when no platform processor exists.
        return mPlatformProcessor != null ? mPlatformProcessor.getReadyPlatformSet(blockId) : "";
    }

    /**
     * Empties and forgets the block's container under the display-table lock, then lets the
     * platform processor free that block. A container that was already collected is simply removed
     * from the table.
     */
    public void release(String blockId) {
        LogUtil.d(TAG, "Destroy banner block : " + blockId);
        synchronized (mDisplayTables) {
            WeakReference<ViewGroup> groupRf = mDisplayTables.get(blockId);
            if (groupRf != null && groupRf.get() != null) {
                groupRf.get().removeAllViews();
            }
            mDisplayTables.remove(blockId);
        }
        if (null != mPlatformProcessor) {
            mPlatformProcessor.release(blockId);
        }
    }

    public void release() {
    }

    public void load(ValretixBannerAd instance, @NonNull AdSlot adSlot, @NonNull Activity activity,
                     @Nullable ValretixBannerAd.AdLoadListener listener) {
        LogUtil.d(TAG, "--------------- loadAd ---------------");
        final String ourBlockId = adSlot.getBlockId();
        mAdInstanceMap.put(ourBlockId, instance);
        LogUtil.d(TAG, "Start to load block " + ourBlockId);
        // The caller's listener is wrapped so that a null listener is tolerated and every outcome
        // is logged.
        final AdRequest adRequest = new AdRequest(adSlot, new LoadListenerProxy(listener));
        synchronized (REQUEST_LOCK) {
            mAdRequestList.add(adRequest);
        }
        // When a refresh is needed, success drains every queued request with refresh set to true.
        // Failure reports the server error only to this request and leaves it queued until the
        // next drain.
        if (mConfigProcessor.needRefreshConfig()) {
            mConfigProcessor.refreshBannerConfig(mPlatformProcessor.getSDKList(), new BannerConfigProcessor.RefreshCallback() {
                @Override
                public void onComplete() {
                    loadAllBlock(activity, true);
                }

                @Override
                public void onError(int errorCode, String msg) {
                    LogUtil.i(TAG, "refresh config Failed, errorCode=" + errorCode + ",msg=" + msg);
                    adRequest.getAdLoadListener().onAdLoadFailed(ourBlockId, ErrorConstants.ERROR_CODE_SERVER_RESULT_ERROR, ErrorConstants.ERROR_MSG_SERVER_RESULT_ERROR);
                }
            });
        } else {
            loadAllBlock(activity, false);
        }
    }

    /**
     * Loads every queued request in arrival order while holding REQUEST_LOCK, then clears the
     * queue. An enqueue from another thread waits for the lock and lands after the clear.
     */
    private void loadAllBlock(Activity activity, boolean refresh) {
        synchronized (REQUEST_LOCK) {
            for (AdRequest ad : mAdRequestList) {
                realLoad(activity, ad.getAdSlot(), ad.getAdLoadListener(), refresh);
            }
            mAdRequestList.clear();
        }
    }

    private void realLoad(
            @NonNull Activity activity, @NonNull AdSlot adSlot,
            ValretixBannerAd.AdLoadListener listener, boolean isRefresh) {
        LogUtil.d(TAG, "Start to load ads...");
        parsePlatformConfig(adSlot.getBlockId(), isRefresh);
        // Only the block id and the express view size are copied into the slot handed on; no other
        // AdSlot setting reaches the platform processor.
        AdSlot ourAdSlot = new AdSlot.Builder()
                .setBlockId(adSlot.getBlockId())
                .setExpressViewAcceptedSize(adSlot.getExpressViewAcceptedWidth(),
                        adSlot.getExpressViewAcceptedHeight())
                .build();
        mPlatformProcessor.loadAd(ourAdSlot, activity, listener);
    }

    private void parsePlatformConfig(String blockId, boolean isRefresh) {
        // Without a refresh, a block that was already parsed keeps its platform setup; a refresh
        // always reparses. Prior configs are parsed before Normal ones.
        if (!isRefresh && mPlatformProcessor.isParse(blockId)) {
            return;
        }
        Set priorConfig = mConfigProcessor.getConfigs(blockId, StrategyType.Prior);
        Set normalConfig = mConfigProcessor.getConfigs(blockId, StrategyType.Normal);
        mPlatformProcessor.parseBlockConfig(blockId, StrategyType.Prior, priorConfig, isRefresh);
        mPlatformProcessor.parseBlockConfig(blockId, StrategyType.Normal, normalConfig, isRefresh);
    }

    public void chooseAndShow(@NonNull String blockId, @NonNull ViewGroup container,
                              @NonNull Activity activity, @Nullable ValretixBannerAd.AdInteractionListener listener) {

        final InteractionListenerProxy listenerProxy = new InteractionListenerProxy(listener);
        // Over the limit, the listener gets the exceeded-limits error and the platform processor
        // is told to release the block's ad resources.
        if (mConfigProcessor.isOverLimit(blockId)) {
            LogUtil.w(TAG, "It's over showLimit [blockId = " + blockId + "]");
            listenerProxy.onAdError(blockId, ErrorConstants.ERROR_CODE_DISPLAY_TIMES_EXCEEDED_LIMITS, ErrorConstants.ERROR_MSG_DISPLAY_TIMES_EXCEEDED_LIMITS);
            mPlatformProcessor.releaseAdResource(blockId);
            return;
        }
        // A container still showing this block is emptied first; its table entry is overwritten
        // below only if the ad is ready.
        WeakReference<ViewGroup> old = mDisplayTables.get(blockId);
        if (null != old && old.get() != null) {
            LogUtil.w(TAG, blockId + " already on display.");
            old.get().removeAllViews();
        }
        // A ready block reports event "1700", records the new container and delegates the show
        // with the proxy listener; otherwise the caller gets the no-ad error.
        if (isLoadSuccessful(blockId)) {
            reportEvent("1700", blockId);
            synchronized (mDisplayTables) {
                mDisplayTables.put(blockId, new WeakReference<>(container));
            }
            mPlatformProcessor.chooseAndShow(blockId, container, activity, listenerProxy);
        } else {
            LogUtil.w(TAG, blockId + " no ready");
            listenerProxy.onAdError(blockId, ErrorConstants.ERROR_CODE_NO_AD, ErrorConstants.ERROR_MSG_NO_AD);
        }
    }

    public boolean isLoadSuccessful(String blockId) {
        return mPlatformProcessor.isReady(blockId);
    }

    private void reportEvent(String eventType) {
        reportEvent(eventType, null);
    }

    private void reportEvent(String eventType, String blockId) {
        ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(eventType);
        // A null or empty block id is left off the report.
        if (!TextUtils.isEmpty(blockId)) {
            builder.setBlockId(blockId);
        }
        ReportHelper.getInstance().reportBanner(builder);
    }

    /**
     * Logs each load outcome and forwards it only when a listener was given.
     */
    private class LoadListenerProxy implements ValretixBannerAd.AdLoadListener {
        private ValretixBannerAd.AdLoadListener mListener;
        LoadListenerProxy(ValretixBannerAd.AdLoadListener listener) {
            this.mListener = listener;
        }

        @Override
        public void onAdLoaded(String ourBlockId) {
            LogUtil.i(TAG, "onAdLoaded [ourBlockId=" + ourBlockId + "]");
            if (this.mListener != null) {
                mListener.onAdLoaded(ourBlockId);
            }
        }

        @Override
        public void onAdLoadFailed(String ourBlockId, int errorCode, String msg) {
            LogUtil.i(TAG, "onAdLoadFailed" +
                    " [ourBlockId=" + ourBlockId + ",errorCode=" + errorCode + ",msg=" + msg + "]");
            if (this.mListener != null) {
                mListener.onAdLoadFailed(ourBlockId, errorCode, msg);
            }
        }
    }

    private class InteractionListenerProxy implements ValretixBannerAd.AdInteractionListener {
        private ValretixBannerAd.AdInteractionListener mListener;
        InteractionListenerProxy(@Nullable ValretixBannerAd.AdInteractionListener listener) {
            this.mListener = listener;
        }

        @Override
        public void onAdClicked(String ourBlockId) {
            LogUtil.i(TAG, "onAdClicked" +
                    " [ourBlockId=" + ourBlockId + "]");
            if (this.mListener != null) {
                mListener.onAdClicked(ourBlockId);
            }
        }

        @Override
        public void onAdDisplay(String ourBlockId) {
            // The display is recorded with ShowLimitHelper before forwarding, so it counts even
            // when the caller passed no listener.
            ShowLimitHelper.updateShowLimit(ourBlockId);
            LogUtil.i(TAG, "onAdDisplay [ourBlockId=" + ourBlockId + "]");
            if (this.mListener != null) {
                mListener.onAdDisplay(ourBlockId);
            }
        }

        @Override
        public void onAdClose(String ourBlockId) {
            LogUtil.i(TAG, "onAdClose [ourBlockId=" + ourBlockId + "]");
            synchronized (mDisplayTables) {
                // Stores null rather than removing the key; release and chooseAndShow both treat a
                // null reference as no container.
                mDisplayTables.put(ourBlockId, null);
            }
            if (this.mListener != null) {
                mListener.onAdClose(ourBlockId);
            }
        }

        @Override
        public void onAdError(String ourBlockId, int errorCode, String msg) {
            LogUtil.i(TAG, "onAdError" +
                    " [ourBlockId=" + ourBlockId + ",errorCode=" + errorCode + ",msg=" + msg + "]");
            if (this.mListener != null) {
                mListener.onAdError(ourBlockId, errorCode, msg);
            }
        }
    }
}
