/*
 * Singleton that serves fixed native ad loads. initialize records each ad's Activity and, on the
 * first call only, sends report events and starts the config load. loadAd waits on the config
 * processor; once a usable config exists, it builds one shared platform pool and one
 * FixedNativeAdProcessor per block id, and reuses both on later loads. Config failures go to the
 * main thread through a WeakHandler and reach the request's listener in handleMessage.
 */
package com.valretix.core.strategy;

import android.app.Activity;
import android.os.Looper;
import android.os.Message;

import com.valretix.ads.api.AdError;
import com.valretix.ads.api.AdSlot;
import com.valretix.ads.api.ValretixFixedNativeAd;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ErrorConstants;
import com.valretix.core.RequestCallback;
import com.valretix.core.app.WeakHandler;
import com.valretix.core.config.ConfigContainer;
import com.valretix.core.config.FixedNativeAdConfigProcessor;
import com.valretix.core.factory.FixedNativeAdFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The fixed native twin of ExpressNativeAdStrategy (ad type 10): loads the config, builds the
 * platform pool from it, and hands each load to the block's FixedNativeAdProcessor.
 * handleMessage only handles config failures.
 */
public class FixedNativeAdStrategy implements WeakHandler.HandlerCallback {

    private static final String TAG = "ValretixAds_FixedNativeAdStrategy";
    /**
     * Message code used for an invalid or failed config. handleMessage ignores every other code.
     */
    private static final int MSG_CONFIG_LOAD_FAILED = 0x11;
    private static FixedNativeAdStrategy INSTANCE;
    private boolean initialized = false;
    /**
     * Records whether the "02" event has been sent. initialize and onError clear it, so the next
     * usable config reports it again.
     */
    private volatile boolean configReady = false;
    private WeakHandler mMainHandler;
    private FixedNativeAdPlatformPool mAdPlatformPool;
    private FixedNativeAdConfigProcessor mConfigProcessor;
    /**
     * Maps each ad to a weak reference to its Activity, so the table does not keep screens alive.
     * initialize adds the entries.
     */
    private Map<ValretixFixedNativeAd, WeakReference<Activity>> mAdInstanceTable;
    /**
     * One processor per block id, created in loadAd and then reused, so a block's ready-platform
     * state carries across loads.
     */
    private Map<String, FixedNativeAdProcessor> mAdDispatcherMap;

    private FixedNativeAdStrategy() {
        // The WeakHandler runs on the main looper and calls back into this instance's
        // handleMessage.
        mMainHandler = new WeakHandler(Looper.getMainLooper(), this);
        mConfigProcessor = new FixedNativeAdConfigProcessor();
        mAdInstanceTable = new HashMap<>();
        mAdDispatcherMap = new HashMap<>();
    }

    public static FixedNativeAdStrategy getInstance() {
        if (INSTANCE == null) {
            synchronized (FixedNativeAdStrategy.class) {
                if (INSTANCE == null) {
                    INSTANCE = new FixedNativeAdStrategy();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Records the ad against its activity; the first call starts the config load.
     */
    public void initialize(ValretixFixedNativeAd ad, Activity anchor) {
        LogUtil.i(TAG, "----------ValretixFixedNativeAd INIT----------");
        mAdInstanceTable.put(ad, new WeakReference<>(anchor));
        // Only the first ad starts the config load. Later ads are just recorded in the table.
        if (!initialized) {
            LogUtil.d(TAG, "Ad platforms: " + FixedNativeAdFactory.getInstance().getPlatformList());
            initialized = true;
            reportConfigEvent("15");
            configReady = false;
            reportConfigEvent("01");
            mConfigProcessor.loadConfig();
        }
    }

    private void reportConfigEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType);
        ReportHelper.getInstance().reportFixedNative(builder);
    }

    /**
     * Loads ads for the slot's block once the config is available. An invalid or failed config is
     * reported to the listener on the main thread.
     */
    public synchronized void loadAd(final Activity activity, ValretixFixedNativeAd ad,
                                    AdSlot slot, final AdEventListener listener) {
        // The request bundles the ad, the type, the slot and the listener, so a config failure can
        // later reach the listener through the AdEvent extras.
        final AdRequest adRequest = new AdRequest(ad, AdData.AD_TYPE_FIXED_NATIVE, slot, listener);
        final String blockId = adRequest.getSlot().getBlockId();
        LogUtil.i(TAG, "Start to load fixed native ads for block " + blockId);
        // Everything else happens in this callback: a usable config leads to the block's
        // processor, and anything else leads to a load-failed event.
        mConfigProcessor.loadConfig(new RequestCallback() {

            @Override
            public void onComplete(Object... result) {
                ConfigContainer configContainer = mConfigProcessor.getConfig();
                if (configContainer != null && configContainer.isEffective()) {
                    if (!configReady) {
                        configReady = true;//只需要上报一次
                        reportConfigEvent("02");
                    }
                    // The pool is built from the first usable config only. Each new block's
                    // processor still receives the current config.
                    if (mAdPlatformPool == null) {
                        mAdPlatformPool = new FixedNativeAdPlatformPool(configContainer);
                    }
                    // Example: two loads for block "b1" share one processor. A load for "b2"
                    // creates a second one, with b2's platform list taken from the same pool.
                    FixedNativeAdProcessor adDispatcher = mAdDispatcherMap.get(blockId);
                    if (adDispatcher == null) {
                        adDispatcher = new FixedNativeAdProcessor(blockId, configContainer,
                                mAdPlatformPool.getPlatformList(blockId));
                        mAdDispatcherMap.put(blockId, adDispatcher);
                    }
                    adDispatcher.performLoadAd(activity, adRequest);
                } else {
                    LogUtil.w(TAG, "Network config already return, but it is invalid.");
                    // Type 2 means load failed. The AdRequest goes second in the extras because
                    // handleMessage looks for it at index 1.
                    sendConfigFailure(new AdEvent(2, new AdError(ErrorConstants.ERROR_CODE_INVALID_CONFIG, ErrorConstants.ERROR_MSG_INVALID_CONFIG), adRequest));
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // Clearing the flag makes the next usable config report "02" again.
                configReady = false;
                sendConfigFailure(new AdEvent(2, new AdError(errorCode, message), adRequest));
            }
        });
    }

    /**
     * Posting to the main looper means listeners always hear about config failures on the main
     * thread, whatever thread the callback ran on.
     */
    private void sendConfigFailure(AdEvent adEvent) {
        Message message = mMainHandler.obtainMessage(MSG_CONFIG_LOAD_FAILED);
        message.obj = adEvent;
        message.sendToTarget();
    }

    /**
     * An unknown block id, or one not loaded yet, gives an empty string.
     */
    public String getReadyPlatformSet(String blockId) {
        // Delegates to the block's processor. A block whose loadAd has not yet seen a usable
        // config has no processor, so the result is the empty string.
        FixedNativeAdProcessor adProcessor = mAdDispatcherMap.get(blockId);
        if (adProcessor != null) {
            return adProcessor.getReadyPlatformSet();
        }
        return "";
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_CONFIG_LOAD_FAILED) {
            // The listener is reached only when extras hold the AdRequest at index 1.
            Object[] extras = ((AdEvent) msg.obj).getExtras();
            if (extras != null && extras.length > 1 && extras[1] instanceof AdRequest) {
                AdRequest adRequest = (AdRequest) extras[1];
                // Clearing the slot drops the event's reference to the request before the listener
                // runs. The listener sees the AdError at index 0 and null at index 1.
                extras[1] = null;
                if (adRequest.getListener() != null) {
                    adRequest.getListener().onEvent((AdEvent) msg.obj);
                }
            }
        }
    }
}
