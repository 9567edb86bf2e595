/*
 * Tracks activity lifecycle events for the SDK. It keeps a list of visible activities to tell
 * foreground from background, and it notifies AppVisibilityListener objects on each transition. It
 * also forwards lifecycle events for registered splash, video and interstitial activities to
 * SplashAdStrategy, VideoFactory and InterstitialFactory. Any activity can additionally be
 * registered with a set of Status values and a LifecycleCallback, so that only those events are
 * delivered. The lists hold activities through WeakReference and drop collected ones whenever they
 * are scanned. The single instance comes from get(), and the lifecycle methods only run once it is
 * registered with Android as activity lifecycle callbacks.
 */
package com.valretix.core.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.factory.InterstitialFactory;
import com.valretix.core.factory.VideoFactory;
import com.valretix.core.strategy.SplashAdStrategy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 应用生命周期管理器<br/>
 */
public class LifecycleManager implements Application.ActivityLifecycleCallbacks, ComponentCallbacks {
    private final static String TAG = "ValretixAds_LifecycleManager";

    private static LifecycleManager instance = null;

    /**
     * 记录可见(UI明显可交互)Activity
     */
    private ArrayList<WeakReference<Activity>> mVisibleActivities;

    /**
     * Holds activities added by registerVideoActivity. The list is created on the first
     * registration and stays null until then, which contains and remove tolerate by returning
     * early.
     */
    private ArrayList<WeakReference<Activity>> mVideoActivities;

    /**
     * Holds interstitial activities added by registerInsertActivity; like the video list, it is
     * created on the first registration.
     */
    private ArrayList<WeakReference<Activity>> mInsertActivities;

    /**
     * Holds splash activities added by registerSplashActivity; it is also created on the first
     * registration.
     */
    private ArrayList<WeakReference<Activity>> mSplashActivities;

    /**
     * Entries are strong keys and are removed when the activity is destroyed or by release(), so a
     * registered activity stays reachable until then.
     */
    private Map<Activity, StatusBean> mLifecycleActivities;

    /**
     * Listeners told of foreground and background transitions. Because this is a HashSet,
     * registering the same listener twice keeps one entry, and that listener is notified once per
     * transition.
     */
    private HashSet<AppVisibilityListener> mListenerSet;

    /**
     * This flag is only stored and returned through its setter and getter. It is volatile so that
     * a value written on one thread is seen by reads on another.
     */
    private volatile boolean needRefreshSession = false;

    /**
     * The events a caller can subscribe to in registerActivity. onActivitySaveInstanceState has no
     * matching value and never triggers a callback.
     */
    public static enum Status {
        ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY
    }

    public static interface LifecycleCallback {
        void callback(Status status);
    }

    /**
     * Pairs the set of events a caller asked for with the callback to run. Every lifecycle method
     * checks statuses before invoking callback.
     */
    class StatusBean {
        Set<Status> statuses;

        LifecycleCallback callback;

        StatusBean(Set<Status> statuses, LifecycleCallback callback) {
            this.statuses = statuses;
            this.callback = callback;
        }
    }

    /**
     * Only the visible list and the listener set are created here. The three ad lists and the
     * callback map are created on their first registration.
     */
    private LifecycleManager() {
        mVisibleActivities = new ArrayList<>();
        mListenerSet = new HashSet<>();
    }

    /**
     * Uses double-checked lazy creation: the lock is taken only while instance is null. The second
     * check inside the lock stops two threads that both saw null from each building a manager.
     * After release() sets instance to null, the next call builds a fresh, empty manager.
     */
    public static LifecycleManager get() {
        if (null == instance) {
            synchronized (LifecycleManager.class) {
                if (null == instance) {
                    instance = new LifecycleManager();
                }
            }
        }
        return instance;
    }

    /**
     * <p>
     * Is the application in the background.
     * <p/>
     *
     * @return Boolean true is in the background.
     */
    public boolean isAppInBackground() {
        // Background means the visible list is empty. That list gains entries in onActivityResumed
        // and loses them in onActivityStopped, so one activity resumed and then stopped leaves a
        // size of 0 and a result of true.
        return 0 == mVisibleActivities.size();
    }

    /**
     * <p>
     * Is the application in the foreground.
     * <p/>
     *
     * @return Boolean true is in the foreground.
     */
    public boolean isAppInForeground() {
        return 0 < mVisibleActivities.size();
    }

    /**
     * <p>
     * Set the refresh session flag.
     * <p/>
     *
     * @param needRefreshSession Boolean
     */
    public void setNeedRefreshSession(boolean needRefreshSession) {
        this.needRefreshSession = needRefreshSession;
    }

    /**
     * <p>
     * Obtain the refresh session flag.
     * <p/>
     *
     * @return Boolean
     */
    public boolean isNeedRefreshSession() {
        return needRefreshSession;
    }

    // Also drops references whose activity has been collected.
    private static boolean contains(List<WeakReference<Activity>> activityList, Activity activity) {
        // A null list or activity returns false, so callers can pass the lazily created lists
        // before anything is registered. The scan stops at the first match, which means collected
        // references after that point stay until a later scan reaches them.
        if (null != activityList && null != activity) {
            Iterator<WeakReference<Activity>> iterator = activityList.iterator();
            while (iterator.hasNext()) {
                WeakReference<Activity> ref = iterator.next();
                Activity current = ref.get();
                if (null == ref.get()) {
                    iterator.remove();
                } else if (current.equals(activity)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void remove(ArrayList<WeakReference<Activity>> activityList, Activity activity) {
        if (null != activityList && null != activity) {
            // Unlike contains, this scan runs to the end, removing every reference to the activity
            // as well as every collected one, so no duplicate can remain. Removal goes through the
            // iterator, so the walk does not throw a ConcurrentModificationException.
            Iterator<WeakReference<Activity>> iterator = activityList.iterator();
            while (iterator.hasNext()) {
                WeakReference<Activity> ref = iterator.next();
                Activity current = ref.get();
                if (null == ref.get()) {
                    iterator.remove();
                } else if (current.equals(activity)) {
                    iterator.remove();
                }
            }
        }
    }

    public void registerVideoActivity(Activity videoActivity) {
        if (null != videoActivity) {
            // An activity is accepted only if it is not finishing and, from API 17 where
            // isDestroyed exists, not destroyed. An activity already in the list is left alone, so
            // each one appears at most once.
            boolean aliveAboveApi17 = Build.VERSION.SDK_INT >= 17 && !videoActivity.isDestroyed() && !videoActivity.isFinishing();
            boolean aliveBelowApi17 = Build.VERSION.SDK_INT < 17 && !videoActivity.isFinishing();
            if (aliveAboveApi17 || aliveBelowApi17) {
                if (null == mVideoActivities) {
                    mVideoActivities = new ArrayList<>();
                    mVideoActivities.add(new WeakReference<Activity>(videoActivity));
                } else if (contains(mVideoActivities, videoActivity)) {
                    LogUtil.v(TAG, "Activity already exist.");
                } else {
                    mVideoActivities.add(new WeakReference<Activity>(videoActivity));
                }

            } else {
                LogUtil.w(TAG, "Failed to register video play activity, activity is destroyed or finishing.");
            }
        } else {
            LogUtil.w(TAG, "Failed to register video play activity, activity is null.");
        }
    }

    public void registerInsertActivity(Activity insertActivity) {
        if (null != insertActivity) {
            // Uses the same acceptance and duplicate rules as registerVideoActivity, for the list
            // whose activities are forwarded to InterstitialFactory.
            boolean aliveAboveApi17 = Build.VERSION.SDK_INT >= 17 && !insertActivity.isDestroyed() && !insertActivity.isFinishing();
            boolean aliveBelowApi17 = Build.VERSION.SDK_INT < 17 && !insertActivity.isFinishing();
            if (aliveAboveApi17 || aliveBelowApi17) {
                if (null == mInsertActivities) {
                    mInsertActivities = new ArrayList<>();
                    mInsertActivities.add(new WeakReference<Activity>(insertActivity));
                } else if (contains(mInsertActivities, insertActivity)) {
                    LogUtil.v(TAG, "Insert activity already exist.");
                } else {
                    mInsertActivities.add(new WeakReference<Activity>(insertActivity));
                }

            } else {
                LogUtil.w(TAG, "Failed to register video play activity, activity is destroyed or finishing.");
            }
        } else {
            LogUtil.w(TAG, "Failed to register video play activity, activity is null.");
        }
    }

    public void registerSplashActivity(Activity videoActivity) {
        if (null != videoActivity) {
            // Uses the same rules again; activities in this list drive SplashAdStrategy's resume,
            // pause, stop and destroy.
            boolean aliveAboveApi17 = Build.VERSION.SDK_INT >= 17 && !videoActivity.isDestroyed() && !videoActivity.isFinishing();
            boolean aliveBelowApi17 = Build.VERSION.SDK_INT < 17 && !videoActivity.isFinishing();
            if (aliveAboveApi17 || aliveBelowApi17) {
                if (null == mSplashActivities) {
                    mSplashActivities = new ArrayList<>();
                    mSplashActivities.add(new WeakReference<Activity>(videoActivity));
                } else if (contains(mSplashActivities, videoActivity)) {
                    LogUtil.v(TAG, "Activity already exist.");
                } else {
                    mSplashActivities.add(new WeakReference<Activity>(videoActivity));
                }

            } else {
                LogUtil.w(TAG, "Failed to register splash activity, activity is destroyed or finishing.");
            }
        } else {
            LogUtil.w(TAG, "Failed to register splash activity, activity is null.");
        }
    }

    public void registerActivity(Activity videoActivity, Set<Status> statusSet, LifecycleCallback lifecycleCallback) {
        // Unlike the other register methods, this one has no liveness check and stores the
        // activity as a plain map key. Calling put replaces any earlier entry for the same
        // activity, so only the last status set and callback are kept. For example, registering
        // with ON_RESUME and ON_DESTROY calls back on every resume and once on destroy, after
        // which the entry is removed.
        if (mLifecycleActivities == null) {
            mLifecycleActivities = new HashMap<>();
        }
        mLifecycleActivities.put(videoActivity, new StatusBean(statusSet, lifecycleCallback));
    }

    public void registerCallback(AppVisibilityListener callback) {
        // Null listeners are ignored, both here and in unregisterCallback.
        if (null != callback) {
            mListenerSet.add(callback);
        }
    }

    public void unregisterCallback(AppVisibilityListener callback) {
        if (null != callback) {
            mListenerSet.remove(callback);
        }
    }

    public synchronized void release() {
        // Empties every list, the listener set and the callback map, then clears the singleton. It
        // is synchronized on the same instance lock as the two notify loops, so release cannot
        // clear the listener set while one of those loops is iterating it.
        mListenerSet.clear();
        mVisibleActivities.clear();
        if (null != mSplashActivities) {
            mSplashActivities.clear();
        }
        if (null != mInsertActivities) {
            mInsertActivities.clear();
        }
        if (null != mVideoActivities) {
            mVideoActivities.clear();
        }
        if (mLifecycleActivities != null) {
            mLifecycleActivities.clear();
        }
        instance = null;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Every lifecycle method follows the same pattern: look up the activity's StatusBean, then
        // run its callback only if that event is in the registered set.
        if (mLifecycleActivities != null && mLifecycleActivities.containsKey(activity)) {
            StatusBean statusBean = mLifecycleActivities.get(activity);
            if (statusBean != null && statusBean.statuses != null) {
                if (statusBean.statuses.contains(Status.ON_CREATE)) {
                    statusBean.callback.callback(Status.ON_CREATE);
                }
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mLifecycleActivities != null && mLifecycleActivities.containsKey(activity)) {
            StatusBean statusBean = mLifecycleActivities.get(activity);
            if (statusBean != null && statusBean.statuses != null) {
                if (statusBean.statuses.contains(Status.ON_START)) {
                    statusBean.callback.callback(Status.ON_START);
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (mLifecycleActivities != null && mLifecycleActivities.containsKey(activity)) {
            StatusBean statusBean = mLifecycleActivities.get(activity);
            if (statusBean != null && statusBean.statuses != null) {
                if (statusBean.statuses.contains(Status.ON_RESUME)) {
                    statusBean.callback.callback(Status.ON_RESUME);
                }
            }
        }

        //Determining if the application enters the foreground.
        if (0 == mVisibleActivities.size()) {
            // The size is checked before the activity is added, so the foreground event fires on
            // the first resume after the list became empty. For example, when moving from activity
            // A to activity B, B resumes before A stops. The list still holds A at that moment, so
            // no foreground event fires.
            LogUtil.v(TAG, "The application is coming to the foreground.");
            performEnterInForeground();
        }
        // Current activity could be a new one.
        if (!contains(mVisibleActivities, activity)) {
            // This check prevents a second entry when an activity resumes again without having
            // stopped, for example after being paused behind a dialog.
            mVisibleActivities.add(new WeakReference<Activity>(activity));
        }

        // The three ad lists are checked independently, so an activity registered in more than one
        // list reaches each matching component's onResume.
        if (contains(mSplashActivities, activity)) {
            // Splash onResume
            SplashAdStrategy.get().onResume();
        }

        if (contains(mVideoActivities, activity)) {
            // Video onResume
            VideoFactory.getInstance().onResume();
        }

        if (contains(mInsertActivities, activity)) {
            // Insert onResume
            InterstitialFactory.getInstance().onResume();
        }
    }

    /**
     * Synchronized on the manager, so it never runs alongside release or the background
     * notification loop.
     */
    private synchronized void performEnterInForeground() {
        for (AppVisibilityListener listener : mListenerSet) {
            listener.onAppEnterInForeground();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mLifecycleActivities != null && mLifecycleActivities.containsKey(activity)) {
            StatusBean statusBean = mLifecycleActivities.get(activity);
            if (statusBean != null && statusBean.statuses != null) {
                if (statusBean.statuses.contains(Status.ON_PAUSE)) {
                    statusBean.callback.callback(Status.ON_PAUSE);
                }
            }
        }

        // Pausing leaves the visible list untouched; only onActivityStopped removes an activity. A
        // paused but still visible activity therefore keeps the app in the foreground.
        if (contains(mVideoActivities, activity)) {
            // Video onPause
            VideoFactory.getInstance().onPause();
        }

        if (contains(mInsertActivities, activity)) {
            // Insert onPause
            InterstitialFactory.getInstance().onPause();
        }

        if (contains(mSplashActivities, activity)) {
            SplashAdStrategy.get().onPause();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mLifecycleActivities != null && mLifecycleActivities.containsKey(activity)) {
            StatusBean statusBean = mLifecycleActivities.get(activity);
            if (statusBean != null && statusBean.statuses != null) {
                if (statusBean.statuses.contains(Status.ON_STOP)) {
                    statusBean.callback.callback(Status.ON_STOP);
                }
            }
        }

        // A stopped activity is no longer visible.
        remove(mVisibleActivities, activity);

        // Determining if the application enters the background.
        if (0 == mVisibleActivities.size()) {
            // The stopped activity is removed before the size check. Stopping the last visible
            // activity therefore takes the size to 0 and sends exactly one background event.
            LogUtil.v(TAG, "The application is coming into the background.");
            performEnterInBackground();
        }

        // Splash is the only ad type whose onStop is forwarded; video and interstitial receive
        // only resume, pause and destroy.
        if (contains(mSplashActivities, activity)) {
            // Splash onStop
            SplashAdStrategy.get().onStop();
        }
    }

    /**
     * Synchronized on the manager, for the same reason as performEnterInForeground.
     */
    private synchronized void performEnterInBackground() {
        for (AppVisibilityListener listener : mListenerSet) {
            listener.onAppEnterInBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The map entry is removed after its callback runs, even when ON_DESTROY was not
        // requested, so the map stops holding the destroyed activity. The ad lists are not cleaned
        // here; their references only go once the activity is collected and a later scan prunes
        // them.
        if (mLifecycleActivities != null && mLifecycleActivities.containsKey(activity)) {
            StatusBean statusBean = mLifecycleActivities.get(activity);
            if (statusBean != null && statusBean.statuses != null) {
                if (statusBean.statuses.contains(Status.ON_DESTROY)) {
                    statusBean.callback.callback(Status.ON_DESTROY);
                }
            }
            mLifecycleActivities.remove(activity);
        }

        if (contains(mVideoActivities, activity)) {
            // The video onDestroy is forwarded only when ClientProperties.sdkMap has a "video"
            // key. Interstitial and splash are forwarded on every registered destroy.
            if (ClientProperties.sdkMap.containsKey("video")) {
                // Video onDestroy
                VideoFactory.getInstance().onDestroy();
            }
        }

        if (contains(mInsertActivities, activity)) {
            // Insert onDestroy
            InterstitialFactory.getInstance().onDestroy();
        }

        if (contains(mSplashActivities, activity)) {
            // Splash onDestroy
            SplashAdStrategy.get().onDestroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
        // This only logs a warning; nothing is freed here.
        LogUtil.w(TAG, "The application memory is in crisis, you need to do something for free it.");
    }
}
