/*
 * Adapts a splash-ad source to the platform's splash interface. preload only checks and stores its
 * arguments, then reports ready at once without fetching anything. show builds the display
 * strategy once, reports a request event and asks the config manager for splash config. The config
 * callback passes the ad data to that strategy or reports failure. Strategy events reach the
 * caller's listener through the nested wrapper. The lifecycle methods forward to the strategy, and
 * onDestroy drops it, so a config reply that arrives afterwards becomes a failure.
 */
package com.valretix.platform.splash;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adx.SplashAdxStrategy;
import com.valretix.adx.config.ADXConfigManager;
import com.valretix.adx.listener.AdxConfigRequestListener;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.SplashAdListener;

import java.lang.ref.WeakReference;

public class ValretixSplash extends BaseSplashPlatform {

    private static final String TAG = "ValretixAds_ValretixSplash";
    public static final String CLASS_NAME = "com.valretix.platform.splash.ValretixSplash";
    public static final String NAME = "Valretix";
    /**
     * Sent as the DSP version on every report built by reportEvent.
     */
    public static final String VERSION = "4.7.5.0";
    /**
     * A weak reference, so this adapter does not keep the activity alive. It is set by preload,
     * and onDestroy nulls it.
     */
    private WeakReference<Activity> mActivity;

    private SplashAdxStrategy mSplashAdxStrategy;
    private SplashAdListener mSplashAdListener;
    private MGAdListener mInnerAdListener;

    private String mOurBlockId = "";        // Mobgi平台的blockId
    private String mBlockId = "";        // adx定制平台的blockId
    private String mAppKey = "";        // adx定制平台的appKey
    /**
     * Written in onDestroy and read only for logging in downloadAd, which runs from the config
     * callback.
     */
    private volatile boolean isActivityDestroyed;   // activity是否已经销毁
    /**
     * Stays 0 until preload passes every check, then becomes 2. getStatusCode returns it whatever
     * block id is passed.
     */
    private int mStatusCode = 0;

    @Override
    public boolean isSDKIncluded() {
        return true;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void preload(Activity activity, String appKey, String appId, String blockId, String ourBlockId, SplashAdListener listener) {
        mSplashAdListener = listener;

        // The checks run in order, and each failure reports code 10002 and stops. Fields are
        // stored as each check passes, so a failed call can still leave mActivity or mAppKey
        // updated. The last check reports the same empty ourBlockId it rejected.
        if (null == activity) {
            if (mSplashAdListener != null) {
                mSplashAdListener.onAdsFailure(ourBlockId, 10002, "Activity is null.");
            }
            return;
        }

        mActivity = new WeakReference<>(activity);
        if (TextUtils.isEmpty(appKey)) {
            if (mSplashAdListener != null) {
                mSplashAdListener.onAdsFailure(ourBlockId, 10002, "App key is null.");
            }
            return;
        }

        mAppKey = appKey;
        if (TextUtils.isEmpty(blockId)) {
            if (mSplashAdListener != null) {
                mSplashAdListener.onAdsFailure(ourBlockId, 10002, "Third-party blockId is null.");
            }
            return;
        }

        mBlockId = blockId;
        if (TextUtils.isEmpty(ourBlockId)) {
            if (mSplashAdListener != null) {
                mSplashAdListener.onAdsFailure(ourBlockId, 10002, "BlockId is null.");
            }
            return;
        }

        this.mOurBlockId = ourBlockId;

        // 原生开屏的预加载没意义，加载后直接onAdsReady
        LogUtil.i(TAG, "ValretixSplash preload: " + appKey + "   " + blockId + "   " + ourBlockId);
        // The status is set before onAdsReady is called, so a caller that checks status inside the
        // callback sees 2.
        mStatusCode = 2;
        if (null != mSplashAdListener) {
            mSplashAdListener.onAdsReady(mOurBlockId);
        }

    }

    private void reportEvent(String event) {
        // Always tagged with the Valretix block id and this class's VERSION, never the third-party
        // blockId.
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(event)
                .setDspId("Valretix")
                .setDspVersion(VERSION)
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportSplash(builder);

    }

    @Override
    public void show(ViewGroup parent, String appId, String blockId) {
        LogUtil.i(TAG, "ValretixSplash show: " + parent + " " + appId + " " + blockId);

        // 只创建一次
        if (mSplashAdxStrategy == null) {
            // The wrapper captures the listener that is current at this first show. Later preload
            // calls replace mSplashAdListener but not the wrapper's copy, because this block runs
            // only while no strategy exists.
            mInnerAdListener = new MGAdListener(mSplashAdListener);
            // Relies on an earlier successful preload for mActivity and mBlockId. get() returns
            // null if the activity has already been collected.
            mSplashAdxStrategy = new SplashAdxStrategy(mActivity.get(), parent, mBlockId, mInnerAdListener);
        }

        // Event "14" is reported on every show call, before the config request is made.
        reportEvent("14"); // 请求数据之前上报
        loadAdxConfig();
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        return mStatusCode;
    }

    @Override
    public void onPause() {
        if (null != mSplashAdxStrategy) {
            mSplashAdxStrategy.onPause();
        }
    }

    @Override
    public void onResume() {
        if (null != mSplashAdxStrategy) {
            mSplashAdxStrategy.onResume();
        }
    }

    @Override
    public void onDestroy() {
        mActivity = null;
        isActivityDestroyed = true;
        if (null != mSplashAdxStrategy) {
            mSplashAdxStrategy.onDestroy();
            mSplashAdxStrategy = null;
        }
    }

    /**
     * 加载adx开屏在线参数配置
     */
    private void loadAdxConfig() {
        AdxConfigRequestListener listener = new AdxConfigRequestListener() {
            @Override
            public void onFinished(String blockId) {
                // The callback's blockId argument is not used for lookup; the config is read back
                // from the manager by ad type. Only the first AdInfo is checked. It is reported
                // with event "02", and then the whole AdData goes to the strategy.
                AdData adData = ADXConfigManager.getInstance().getConfigData(AdData.AD_TYPE_SPLASH);
                AdData.AdInfo adInfo;
                if (adData != null && adData.getAdInfos() != null && adData.getAdInfos().size() > 0 && (adInfo = adData.getAdInfos().get(0)) != null) {
                    AdxReportHelper.report(adInfo, adData.getBlockId(), "02");
                    downloadAd(adData);
                } else {
                    LogUtil.w(TAG, "Failed to load ValreTix-Adx splash config.");
                    if (null != mSplashAdListener) {
                        // Uses the blockId given to the callback, while onError below reports an
                        // empty blockId and appends the error code to the message.
                        mSplashAdListener.onAdsFailure(blockId, 10001, "Adx splash ads config error!");
                    }
                }
            }

            @Override
            public void onError(int code, String error) {
                LogUtil.w(TAG, String.format("Failed to load ValreTix-Adx splash config [code=%s, msg=%s]", code, error));
                if (null != mSplashAdListener) {
                    mSplashAdListener.onAdsFailure("", 10001, "Adx splash ads config error!" + code);
                }
            }
        };
        ADXConfigManager.getInstance().loadAdxConfig(AdData.AD_TYPE_SPLASH, mAppKey, mBlockId, listener);
    }

    /**
     * 执行开屏广告下载逻辑
     *
     * @param adData 广告数据
     */
    private void downloadAd(AdData adData) {

        // onDestroy sets the strategy to null, so config that arrives after destruction takes the
        // failure branch and reports 10001 with the Valretix block id.
        if (mSplashAdxStrategy != null) {
            mSplashAdxStrategy.downloadAndShowAd(adData);
        } else {
            // 异步回调过来之后发现这个activity已经挂了
            LogUtil.w(TAG, "The current activity may be destroyed. " + isActivityDestroyed);
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsFailure(mOurBlockId, 10001, "The current activity may be destroyed.");
            }
        }
    }


    /**
     * Static nested, so it holds no reference to the adapter or its activity. Only the outer
     * listener passed in at construction is kept.
     */
    static class MGAdListener implements SplashAdListener {
        SplashAdListener mSplashAdListener;

        MGAdListener(SplashAdListener listener) {
            this.mSplashAdListener = listener;
        }

        @Override
        public void onAdSkip(long currentTime) {
            LogUtil.d(TAG, "onAdSkip: " + currentTime);
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdSkip(currentTime);
            }
        }

        /**
         * Tick events are dropped and not forwarded.
         */
        @Override
        public void onTick(long second) {

        }

        /**
         * Only logged: the outer listener already received onAdsReady from preload, so it is not
         * called a second time here.
         */
        @Override
        public void onAdsReady(String blockId) {
            LogUtil.d(TAG, "onAdLoaded: " + blockId);

        }

        @Override
        public void onAdsPresent(String blockId) {
            LogUtil.d(TAG, "onAdDisplayed: " + blockId);
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsPresent(blockId);
            }
        }

        @Override
        public void onAdsClick(String blockId) {
            LogUtil.d(TAG, "onAdClicked: " + blockId);
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsClick(blockId);
            }
        }

        @Override
        public void onAdsDismissed(String blockId, int duration) {
            LogUtil.d(TAG, "onAdsDismissed: " + blockId);
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsDismissed(blockId, duration);
            }
        }

        @Override
        public void onAdsFailure(String blockId, int code, String msg) {
            LogUtil.d(TAG, "onAdsFailure: " + blockId);
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsFailure(blockId, code, msg);
            }
        }
    }
}
