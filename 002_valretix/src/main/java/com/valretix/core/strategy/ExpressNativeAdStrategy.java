/*
 * Coordinates express native ad loading through one lazily created shared instance. initialize
 * records each ad with a weak reference to its activity and, on its first call only, reports
 * config events and starts a config load. Each loadAd asks the config processor for config again
 * with a callback. On an effective config, the callback builds the shared platform pool once, then
 * reuses or creates one processor per block id and hands it the request. Config failures are
 * wrapped in an error event and posted to a main-looper WeakHandler, whose handleMessage passes
 * them to the request's listener on the main thread.
 */
package com.valretix.core.strategy;

import android.app.Activity;
import android.os.Looper;
import android.os.Message;

import com.valretix.ads.api.AdError;
import com.valretix.ads.api.AdSlot;
import com.valretix.ads.api.ValretixExpressNativeAd;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ErrorConstants;
import com.valretix.core.RequestCallback;
import com.valretix.core.app.WeakHandler;
import com.valretix.core.config.ConfigContainer;
import com.valretix.core.config.ExpressNativeAdConfigProcessor;
import com.valretix.core.factory.ExpressNativeAdFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes the core strategy when ads are requested
 * 1、handleMessage only handle error msg.
 */
public class ExpressNativeAdStrategy implements WeakHandler.HandlerCallback{

    private static final String TAG = "ValretixAds_ExpressNativeAdStrategy";
    private static final int MSG_CONFIG_LOAD_SUCCESS = 0x10;
    private static final int MSG_CONFIG_LOAD_FAILED = 0x11;
    /**
     * Created on the first getInstance call, using double-checked locking on the class object.
     */
    private static ExpressNativeAdStrategy INSTANCE;
    private boolean initialized = false;
    /**
     * Set after the first effective config and cleared when a config load fails, so the "02" event
     * is reported again after a later success.
     */
    private volatile boolean configReady = false;
    /**
     * Holds the result of the latest config callback: true only for a non-null config that reports
     * itself effective.
     */
    private volatile boolean configEnable = false;
    private WeakHandler mMainHandler;
    /**
     * Built from the first effective config and kept afterwards; later configs do not rebuild it.
     */
    private ExpressNativeAdPlatformPool mAdPlatformPool;
    private ExpressNativeAdConfigProcessor mConfigProcessor;
    /**
     * Activities are held weakly, so keeping an ad here does not keep its activity reachable.
     */
    private Map<ValretixExpressNativeAd, WeakReference<Activity>> mAdInstanceTable;
    /**
     * One processor per block id, created on that block's first effective config callback and
     * reused after that.
     */
    private Map<String, ExpressNativeAdProcessor> mAdDispatcherMap;

    private ExpressNativeAdStrategy() {
        // Bound to the main looper, so failure messages sent from whatever thread runs the config
        // callback are handled on the UI thread.
        mMainHandler = new WeakHandler(Looper.getMainLooper(), this);
        mConfigProcessor = new ExpressNativeAdConfigProcessor();
        mAdInstanceTable = new HashMap();
        mAdDispatcherMap = new HashMap<>();
    }

    public static ExpressNativeAdStrategy getInstance() {
        if (INSTANCE == null) {
            synchronized (ExpressNativeAdStrategy.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ExpressNativeAdStrategy();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Initially pull config.
     *
     * @param ad
     */
    public void initialize(ValretixExpressNativeAd ad, Activity anchor) {
        LogUtil.i(TAG, "version:4.7.5.0 productName:ValretixExpressNativeAd");
        LogUtil.i(TAG, "----------ValretixExpressNativeAd INIT----------");
        // Every call records the ad, even after config loading has started.
        mAdInstanceTable.put(ad, new WeakReference<>(anchor));
        // initialized is never reset, so later calls skip the reports and the config load.
        if (!initialized) {
            LogUtil.d(TAG, "Ad platforms: " + ExpressNativeAdFactory.getInstance().getPlatformList());
            initialized = true;
            reportConfigEvent("15");
            configReady = false;
            reportConfigEvent("01");
            // This load has no callback; loadAd requests the config again with one.
            mConfigProcessor.loadConfig();
        }
    }

    private void reportConfigEvent(String eventType){
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType);
        ReportHelper.getInstance().reportExpressNative(builder);
    }

    /**
     * Loads ads for the slot's block once the config is available.
     * An invalid or failed config is reported to the listener on the main thread.
     *
     * @param activity
     * @param ad
     * @param listener
     */
    public synchronized void loadAd(final Activity activity, ValretixExpressNativeAd ad,
                                    AdSlot slot, final AdEventListener listener) {
        final AdRequest adRequest = new AdRequest(ad, AdData.AD_TYPE_EXPRESS_NATIVE, slot, listener);
        final String blockId = adRequest.getSlot().getBlockId();
        LogUtil.i(TAG, "Start to load express native ads for block " + blockId);
        // The callback may run on another thread, as its log lines suggest; the ad load runs
        // inside it, while failures go through mMainHandler.
        mConfigProcessor.loadConfig(new RequestCallback() {

            @Override
            public void onComplete(Object... result) {
                LogUtil.i(TAG, "Load config successfully, the current thread : "
                        + Thread.currentThread().getName());
                ConfigContainer configContainer = mConfigProcessor.getConfig();
                AdEvent adEvent;
                configEnable = configContainer != null && configContainer.isEffective();
                if (configEnable) {
                    LogUtil.d(TAG, "Config is effective " + mConfigProcessor.getConfig().isEffective());
                    if(!configReady){
                        configReady = true;//只需要上报一次
                        reportConfigEvent("02");
                    }
                    // Because the pool comes from this first effective config, a later config only
                    // reaches block processors created after it.
                    if (mAdPlatformPool == null) {
                        mAdPlatformPool = new ExpressNativeAdPlatformPool(configContainer);
                    }
                    ExpressNativeAdProcessor adDispatcher = mAdDispatcherMap.get(blockId);
                    if (adDispatcher == null) {
                        adDispatcher = new ExpressNativeAdProcessor(blockId, configContainer, mAdPlatformPool.getPlatformList(blockId));
                        mAdDispatcherMap.put(blockId, adDispatcher);
                    }
                    adDispatcher.performLoadAd(activity, adRequest);
                } else {
                    LogUtil.w(TAG, "Network config already return, but it is invalid.");
                    // Event code 2 with an invalid-config error; the request travels with the
                    // event so handleMessage can find its listener.
                    adEvent = new AdEvent(2,
                            new AdError(ErrorConstants.ERROR_CODE_INVALID_CONFIG, ErrorConstants.ERROR_MSG_INVALID_CONFIG), adRequest);
                    Message message = mMainHandler.obtainMessage(MSG_CONFIG_LOAD_FAILED);
                    message.obj = adEvent;
                    message.sendToTarget();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                LogUtil.i(TAG, "Failed to load config, the current thread : "
                        + Thread.currentThread().getName());
                // Clearing this lets the next effective config report "02" again.
                configReady = false;
                AdEvent adEvent = new AdEvent(2,
                        new AdError(errorCode, message), adRequest);
                Message msg = mMainHandler.obtainMessage(MSG_CONFIG_LOAD_FAILED);
                msg.obj = adEvent;
                msg.sendToTarget();
            }

        });
    }

    /**
     * Returns an empty string while no processor exists for the block, that is, before its first
     * effective config callback.
     */
    public String getReadyPlatformSet(String blockId) {
        ExpressNativeAdProcessor adProcessor = mAdDispatcherMap.get(blockId);
        if (adProcessor != null) {
            return adProcessor.getReadyPlatformSet();
        }
        return "";
    }

    @Override
    public void handleMessage(Message msg) {
        AdEvent adEvent;
        switch (msg.what) {
            // Only failure messages are handled; any other code is ignored.
            case MSG_CONFIG_LOAD_FAILED:
                adEvent = (AdEvent) msg.obj;
                Object[] extras = adEvent != null ? adEvent.getExtras() : null;
                // The request is expected at extras[1]; an event without it, or with some other
                // object there, reaches no listener.
                if (extras != null && extras.length > 1) {
                    Object obj = extras[1];
                    if (obj instanceof AdRequest) {
                        AdRequest adRequest = (AdRequest) obj;
                        // The request slot is nulled before the listener is called.
                        extras[1] = null;
                        if (adRequest.getListener() != null) {
                            adRequest.getListener().onEvent(adEvent);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
