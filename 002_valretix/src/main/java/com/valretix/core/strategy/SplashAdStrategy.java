/*
 * Shows one splash ad per screen. init first checks the network-state permission, connectivity and
 * the activity's state. It then wraps the caller's container in a transparent touchable layer and
 * asks ConfigManager for the block's config while a 3000 ms timer runs on the main thread. The
 * config callback and the timer each check the other's flag under the instance lock, so only the
 * one that gets there first reports. On success a SplashAdDispatcher picks a platform and shows
 * the ad into the wrapper, and SplashListenerProxy relays platform events to the caller's
 * listener. The host activity must forward onResume, onPause, onStop and onDestroy, because a
 * dismissal can be held until the activity regains focus.
 */
package com.valretix.core.strategy;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.IValretixAdsListener;
import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;
import com.valretix.ValretixSplashAdListener;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.RequestCallback;
import com.valretix.core.app.LifecycleManager;
import com.valretix.core.app.PermissionChecker;
import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.core.config.ConfigManager;
import com.valretix.core.factory.SplashFactory;
import com.valretix.listener.SplashAdListener;
import com.valretix.platform.interstitialnative.TouchableLayout;
import com.valretix.platform.splash.BaseSplashPlatform;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SplashAdStrategy {

    private static final String TAG = "ValretixAds_SplashAdStrategy";
    /**
     * Milliseconds the config request may take before TimeoutRunnable reports CONFIG_ERROR;
     * startCountdown posts the timer with this delay.
     */
    private static final long MAX_TIME_LOAD_CONFIG = 3000;
    private SplashAdDispatcher mAdDispatcher;

    private SplashListenerProxy mInnerSplashAdListener;
    private IValretixAdsListener mUserAdsListener;

    /**
     * The activity, skip view and caller's container are held weakly so the singleton does not
     * keep them alive; each init clears them and replaces them.
     */
    private WeakReference<Activity> mCurrentSplashActivity;
    private WeakReference<View> mUserSkipView;
    private WeakReference<ViewGroup> mUserAdContainer;
    /**
     * Created by init and added to the caller's container so that it fills it; ads are shown into
     * this layer, and onDestroy empties it and drops it.
     */
    private ViewGroup mWrapperAdContainer;

    private String mOurBlockId;
    /**
     * Set false by onPause and true by onResume and onDestroy; while false, a platform dismissal
     * is stored in mPlatformFinishState instead of being delivered.
     */
    private boolean isActivityFocused = true;
    /**
     * Set by onStop and cleared when onResume or onDestroy runs; together with isActivityFocused
     * being false, it tells onResume that the user left and came back.
     */
    private boolean leftApplication = false;
    private static SplashAdStrategy INSTANCE;
    private boolean isInitInvoked;
    /**
     * Pending platform finish state waiting for onResume, where 0, 1 and 2 map as in
     * getFinishState; -1 means nothing is pending.
     */
    private int mPlatformFinishState = -1;
    private TimeoutRunnable mTimeoutTask;
    private Handler mMainHandler;
    /**
     * Under the instance lock, the config callback sets loadConfigFinish and the timer sets
     * overtimeLoadConfig, so whichever runs second sees the other's flag and does nothing.
     */
    private AtomicBoolean loadConfigFinish = new AtomicBoolean(false);
    private AtomicBoolean overtimeLoadConfig = new AtomicBoolean(false);
    /**
     * System.nanoTime value taken at each init; calculateDuration measures elapsed time from it.
     */
    private long mStartTime = 0L;

    /**
     * Get an instance of SplashAdStrategy.
     *
     * @return the shared instance
     */
    public static SplashAdStrategy get() {
        // Double-checked lazy creation: the second check inside the class lock stops two
        // concurrent first calls from each building an instance.
        if (INSTANCE == null) {
            synchronized (SplashAdStrategy.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SplashAdStrategy();
                }
            }
        }
        return INSTANCE;
    }

    private SplashAdStrategy() {
        // Bound to the main looper, so the timeout task runs on the UI thread whichever thread
        // calls init.
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Init
     */
    public void init(final Activity activity, final ViewGroup container, View skipView, final String blockId, final IValretixAdsListener listener) {
        LogUtil.i(TAG, "Version: 4.7.5.0, productName: ValretixSplashAd");
        LogUtil.i(TAG, "----------ValretixSplashAd INIT----------");
        LogUtil.d(TAG, "Platform list : " + SplashFactory.getInstance().getPlatformList());
        mStartTime = System.nanoTime();
        // The report happens only once per instance; because onDestroy nulls INSTANCE, the next
        // get() builds a new instance whose flag is false, so it reports again.
        if (!isInitInvoked) {
            reportEvent("15");
            isInitInvoked = true;
        }
        updateCurrentActivity(activity, skipView);
        updateAdContainer(container);
        mOurBlockId = blockId;
        mUserAdsListener = listener;
        // A new proxy is made on each init; it reads mUserAdsListener when each event fires, so a
        // later init or onDestroy changes where events go.
        mInnerSplashAdListener = new SplashListenerProxy();
        // Each failed check reports onAdsFailure and returns without starting the timer or
        // requesting config.
        if (PermissionChecker.checkAccessNetworkStatePermission(activity)) {
            if (NetworkUtil.isConnected(activity)) {
                if (isActivityActive(activity)) {
                    // Removes whatever the caller had in the container before the wrapper is
                    // added, so the wrapper is its only child.
                    container.removeAllViews();
                    // 背景透明
                    mWrapperAdContainer = new TouchableLayout(activity);
                    mWrapperAdContainer.setBackgroundColor(Color.TRANSPARENT);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    container.addView(mWrapperAdContainer, params);

                    requestAggregationConfig();
                } else {
                    Log.e("tag_valretix", "The current activity is destroyed or finishing.");
                    if (mUserAdsListener != null) {
                        mUserAdsListener.onAdsFailure(mOurBlockId, ValretixAdsError.ACTIVITY_ERROR, "The current activity is destroyed or finishing.");
                    }
                }
            } else {
                Log.e("tag_valretix", "Network disconnect!");
                if (null != listener) {
                    listener.onAdsFailure(blockId, ValretixAdsError.INITIALIZE_FAILED, "Network disconnect!");
                }
            }
        } else {
            Log.e("tag_valretix", "No ACCESS_NETWORK_STATE permission!");
            if (null != listener) {
                listener.onAdsFailure(blockId, ValretixAdsError.INITIALIZE_FAILED, "No ACCESS_NETWORK_STATE permission!");
            }
        }
    }

    /**
     * Old references are cleared before being replaced, and the activity is registered with
     * LifecycleManager on every init.
     */
    private void updateCurrentActivity(Activity activity, View skipView) {
        if (mCurrentSplashActivity != null) {
            mCurrentSplashActivity.clear();
        }
        mCurrentSplashActivity = new WeakReference<>(activity);

        if (mUserSkipView != null) {
            mUserSkipView.clear();
        }
        mUserSkipView = new WeakReference<>(skipView);
        LifecycleManager.get().registerSplashActivity(activity);
    }

    private void updateAdContainer(ViewGroup container) {
        if (mUserAdContainer != null) {
            mUserAdContainer.clear();
        }
        mUserAdContainer = new WeakReference<>(container);

    }

    /**
     * Any value other than 0 or 1, including -1, maps to ERROR; for example, 1 gives SKIPPED and 5
     * gives ERROR.
     */
    private ValretixAds.FinishState getFinishState(int state) {
        switch (state) {
            case 0:
                return ValretixAds.FinishState.COMPLETED;
            case 1:
                return ValretixAds.FinishState.SKIPPED;
            case 2:
                return ValretixAds.FinishState.ERROR;
            default:
                return ValretixAds.FinishState.ERROR;
        }
    }


    /**
     * Tags the report with whatever mOurBlockId holds at the time of the call.
     */
    private void reportEvent(String type) {
        ReportHelper.Builder builder = new ReportHelper.Builder();
        builder.setBlockId(mOurBlockId).setEventType(type);
        ReportHelper.getInstance().reportSplash(builder);
    }

    /**
     * Applies the same test as isActivityActive to the stored weak reference and returns false
     * once the activity has been collected; API 17 is the level where isDestroyed exists.
     */
    private boolean isActivityActivated() {
        return mCurrentSplashActivity != null && mCurrentSplashActivity.get() != null
                && !mCurrentSplashActivity.get().isFinishing()
                && (android.os.Build.VERSION.SDK_INT < 17 || !mCurrentSplashActivity.get().isDestroyed());
    }

    /**
     * 检测activity 是否是活跃的
     *
     * @param activity activity
     * @return true for active
     */
    private boolean isActivityActive(Activity activity) {
        if (activity == null) {
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return !activity.isFinishing() && !activity.isDestroyed();
        } else {
            return !activity.isFinishing();
        }
    }

    /**
     * Receives platform callbacks and decides whether to pass them to the caller now, hold them,
     * or drop them.
     */
    private class SplashListenerProxy implements SplashAdListener {
        @Override
        public void onAdsReady(final String ourBlockId) {
            LogUtil.i(TAG, "onAdsReady " + ourBlockId);
        }

        @Override
        public void onAdsPresent(final String ourBlockId) {
            LogUtil.i(TAG, "onAdsPresent " + ourBlockId);
            if (null != mUserAdsListener) {
                mUserAdsListener.onAdsPresent(ourBlockId);
            }
        }

        /**
         * Unlike onAdsDismissed, reports SKIPPED at once, without checking focus or whether the
         * activity is alive.
         */
        @Override
        public void onAdSkip(final long extra) {
            LogUtil.i(TAG, "The splash ad lasts " + calculateDuration() + " s.");
            LogUtil.i(TAG, "onAdSkip " + extra);
            if (null != mUserAdsListener) {
                mUserAdsListener.onAdsDismissed(mOurBlockId, ValretixAds.FinishState.SKIPPED);
            }
        }

        @Override
        public void onTick(final long millis) {
            // Ticks are forwarded only to listeners that implement ValretixSplashAdListener. Other
            // listeners do not receive them.
            if (mUserAdsListener instanceof ValretixSplashAdListener) {
                ((ValretixSplashAdListener) mUserAdsListener).onTick(millis);
            }
        }

        @Override
        public void onAdsClick(final String ourBlockId) {
            LogUtil.i(TAG, "onAdsClick " + ourBlockId);
            if (null != mUserAdsListener) {
                mUserAdsListener.onAdsClick(ourBlockId);
            }
        }

        /**
         * When the activity is focused and alive, the dismissal goes out now; otherwise the state
         * is stored for onResume. Example: the platform reports 0 while another app is in front,
         * so mPlatformFinishState becomes 0 and the next onResume sends COMPLETED.
         */
        @Override
        public void onAdsDismissed(final String ourBlockId, int finishState) {
            LogUtil.i(TAG, "The splash ad lasts " + calculateDuration() + "s.");
            LogUtil.d(TAG, "The splash view will be dismissed. " + isActivityFocused);
            LogUtil.d(TAG, "onAdsDismissed FinishState:" + finishState);
            if (isActivityFocused && isActivityActivated()) {
                LogUtil.i(TAG, "Real onAdsDismissed");
                if (null != mUserAdsListener) {
                    mUserAdsListener.onAdsDismissed(mOurBlockId, getFinishState(finishState));
                }
            } else {
                mPlatformFinishState = finishState;
            }
        }

        @Override
        public void onAdsFailure(final String ourBlockId, final int error, String msg) {
            LogUtil.i(TAG, "The splash ad lasts " + calculateDuration() + " s.");
            LogUtil.w(TAG, "onAdsFailure [ourBlockId=" + ourBlockId + ",error=" + error + "] msg:" + msg);
            // Clearing the pending state stops onResume from also sending a dismissal after a
            // failure; the platform code is replaced by INTERNAL_ERROR, the message is kept, and
            // nothing is sent if the activity is gone.
            mPlatformFinishState = -1;
            if (isActivityActivated()) {
                if (null != mUserAdsListener) {
                    mUserAdsListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, msg);
                }
            }
        }
    }

    /**
     * Both flags are reset and the timer is started before the request, so this load gets its own
     * race; startCountdown cancels any earlier timer.
     */
    private void requestAggregationConfig() {
        loadConfigFinish.set(false);
        overtimeLoadConfig.set(false);
        startCountdown();
        reportEvent("01");
        ConfigManager.get().loadSplashAdConfig(mOurBlockId, new RequestCallback() {
            @Override
            public void onComplete(Object... params) {
                reportEvent("02");
                LogUtil.v(TAG, "Load splash AD config completed, time--> " + calculateDuration() + "s");
                LogUtil.v(TAG, "Load splash AD config overtime load config:  " + overtimeLoadConfig);
                // Uses the same lock as TimeoutRunnable, so the flag check and the reporting
                // cannot interleave with the timeout.
                synchronized (SplashAdStrategy.this) {
                    if (!overtimeLoadConfig.get()) {
                        loadConfigFinish.set(true);
                        resetCountDown();
                        Log.d("tag_valretix", "Load splash ad config success.");
                        if (mCurrentSplashActivity != null && mCurrentSplashActivity.get() != null) {
                            // Drops any finish state left by an earlier ad before a new dispatcher
                            // starts.
                            mPlatformFinishState = -1;
                            // params[0] is cast to RealConfig, so the callback must pass one as
                            // its first argument.
                            mAdDispatcher = new SplashAdDispatcher((AggregationConfigParser.RealConfig) params[0]);
                            mAdDispatcher.chooseAndShow(mCurrentSplashActivity.get(), mWrapperAdContainer, mUserSkipView.get(), mOurBlockId, mInnerSplashAdListener);
                        } else {
                            Log.e("tag_valretix", "Load splash ad config failure.");
                            if (null != mInnerSplashAdListener) {
                                mInnerSplashAdListener.onAdsFailure(mOurBlockId, -1, "Activity is null or destroyed.");
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                LogUtil.v(TAG, "Load splash AD config time--> " + calculateDuration() + "s");
                synchronized (SplashAdStrategy.this) {
                    if (!overtimeLoadConfig.get()) {
                        loadConfigFinish.set(true);
                        resetCountDown();
                        Log.e("tag_valretix", "Load splash ad config failure.");
                        if (null != mInnerSplashAdListener) {
                            mInnerSplashAdListener.onAdsFailure(mOurBlockId, errorCode, "Load splash ad config failure.");
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns an empty string until a dispatcher exists, and again after onDestroy.
     */
    public String getPlatformName() {
        String platformName = "";
        if (mAdDispatcher != null) {
            platformName = mAdDispatcher.getSplashPlatformName();
        }
        return platformName;
    }


    /**
     * A dismissal fires in two cases: the user returned after onStop while unfocused, which sends
     * SKIPPED, or a finish state is pending, which is mapped. Example: onPause, onStop, onResume
     * with state -1 gives SKIPPED. Both values are reset so this fires once, and the platform is
     * told to report the close whenever this path ran.
     */
    public void onResume() {
        boolean onAdsDismissed = false;
        if ((leftApplication && !isActivityFocused) || (mPlatformFinishState >= 0)) {
            LogUtil.i(TAG, "Splash activity onResume twice or more. call onAdDismissed");
            onAdsDismissed = true;
            if (isActivityActivated()) {
                LogUtil.i(TAG, "Real onAdsDismissed");
                if (null != mUserAdsListener) {
                    mUserAdsListener.onAdsDismissed(mOurBlockId, mPlatformFinishState >= 0 ? getFinishState(mPlatformFinishState) : ValretixAds.FinishState.SKIPPED);
                }
            }
            mPlatformFinishState = -1;
            leftApplication = false;
        }
        isActivityFocused = true;
        if (mAdDispatcher != null) {
            BaseSplashPlatform platform = mAdDispatcher.getSplashPlatform();
            if (platform != null) {
                platform.onResume();
                if (onAdsDismissed) {
                    platform.reportCloseSplashAd();
                }
            }
        }
    }

    /**
     * Marks the activity unfocused before forwarding, so dismissals that arrive from now on are
     * held.
     */
    public void onPause() {
        isActivityFocused = false;
        if (mAdDispatcher != null) {
            BaseSplashPlatform platform = mAdDispatcher.getSplashPlatform();
            if (platform != null) {
                platform.onPause();
            }
        }
    }

    /**
     * Has effect only in onResume, and only while isActivityFocused is false.
     */
    public void onStop() {
        leftApplication = true;
    }

    /**
     * Nulls the caller's listener first so that later proxy events reach no one, then tears down
     * the wrapper and platform, releases splash config and cancels the timer; nulling INSTANCE
     * makes the next get() build a fresh strategy.
     */
    public void onDestroy() {
        isActivityFocused = true;
        leftApplication = false;
        mUserAdsListener = null;
        if (mWrapperAdContainer != null) {
            mWrapperAdContainer.removeAllViews();
            mWrapperAdContainer = null;
        }
        if (mAdDispatcher != null) {
            BaseSplashPlatform platform = mAdDispatcher.getSplashPlatform();
            if (platform != null) {
                platform.onDestroy();
            }
            mAdDispatcher = null;
        }
        ConfigManager.get().release(AdData.AD_TYPE_SPLASH);
        resetCountDown();
        INSTANCE = null;
    }

    /**
     * Same as onDestroy.
     */
    public void release() {
        onDestroy();
    }

    /**
     * Posted with a delay of MAX_TIME_LOAD_CONFIG; it fires only if resetCountDown has not removed
     * it first.
     */
    private class TimeoutRunnable implements Runnable {
        @Override
        public void run() {
            LogUtil.d(TAG, "The countdown is finish, load splash AD config success? " + loadConfigFinish.get());
            synchronized (SplashAdStrategy.this) {
                if (!loadConfigFinish.get()) {
                    overtimeLoadConfig.set(true);
                    Log.e("tag_valretix", "Load splash ad config timeout.");
                    if (mUserAdsListener != null) {
                        mUserAdsListener.onAdsFailure(mOurBlockId, ValretixAdsError.CONFIG_ERROR, "Load ads config timeout.");
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no timer is pending; otherwise it removes the posted task and forgets it.
     */
    private void resetCountDown() {
        if (mTimeoutTask != null) {
            mMainHandler.removeCallbacks(mTimeoutTask);
            mTimeoutTask = null;
        }
    }

    private void startCountdown() {
        resetCountDown();
        // The new runnable is kept in mTimeoutTask so that resetCountDown can remove this exact
        // task later.
        mMainHandler.postDelayed(mTimeoutTask = new TimeoutRunnable(), MAX_TIME_LOAD_CONFIG);
    }

    /**
     * Returns the seconds since init as a float; for example, 1,500,000,000 ns elapsed gives 1.5.
     */
    private float calculateDuration() {
        long currentTimestamp = System.nanoTime();
        return (currentTimestamp - mStartTime) / (1000.0f * 1000 * 1000);
    }
}
