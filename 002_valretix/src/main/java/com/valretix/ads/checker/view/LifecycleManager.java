/*
 * Keeps one process-wide instance per Application, registered for activity callbacks when it is
 * built, and counts started activities to know when the app leaves the front. onActivityResumed
 * applies each builder's filter to the resumed activity. onActivityStopped hides every window when
 * the count drops to zero. addBuilder applies the filter at once, with no activity, when the app
 * is already in the front. mBuilders is a plain list with no locking, so every call belongs on the
 * main thread.
 */
package com.valretix.ads.checker.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the built float windows of an application and shows or hides them as its activities come
 * and go: an activity that comes to the front shows each window its filter lets through and hides
 * the others, and the app going to the background hides them all. Windows that control their life
 * by themselves are left alone. Not to be confused with core.app.LifecycleManager, the SDK's own
 * activity tracker.
 */
public class LifecycleManager implements Application.ActivityLifecycleCallbacks {

    private static LifecycleManager sInstance;

    private final Application mApplication;
    private final List<FloatWindow.Builder> mBuilders = new ArrayList<>();
    /**
     * Activities between onStart and onStop. Those started before this manager are not seen, so
     * an app in the front counts as one.
     */
    private int mStarted;

    private LifecycleManager(Application application) {
        mApplication = application;
        // Example: one activity was started before this manager, so the count is seeded at 1. That
        // activity's onActivityStopped takes the count to 0 and hides the windows. With a seed of
        // 0, the guard in onActivityStopped would skip that hide.
        mStarted = isInForeground(application) ? 1 : 0;
        application.registerActivityLifecycleCallbacks(this);
    }

    public static synchronized LifecycleManager getInstance(Context context) {
        Application application = (Application) context.getApplicationContext();
        // A different Application replaces the instance. The old instance stays registered with
        // its own application and keeps its builders.
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new LifecycleManager(application);
        }
        return sInstance;
    }

    /**
     * Must run on the main thread. While the app is in the front, the window shows at once, as on
     * an activity that its filter does not list.
     */
    public void addBuilder(FloatWindow.Builder builder) {
        // Builders are never removed, and a builder added twice is updated twice on every resume.
        mBuilders.add(builder);
        if (mStarted > 0) {
            update(builder, null);
        }
    }

    /**
     * Windows that control their own life are skipped before any filter work. A null activity or a
     * null activities list counts as not listed.
     */
    private static void update(FloatWindow.Builder builder, Activity activity) {
        IFloatView view = builder.floatView;
        if (view.isControlLifeBySelf()) {
            return;
        }
        // isShow true: only the listed activities show the window; false: all but those.
        boolean listed = false;
        if (activity != null && builder.activities != null) {
            for (Class clazz : builder.activities) {
                // Compares exact classes, so a subclass of a listed activity is not listed.
                listed |= activity.getClass() == clazz;
            }
        }
        // Trace: with isShow true and activities {A}, resuming A gives listed true, which equals
        // isShow, so onShow. Resuming B gives false, so onHide. With isShow false, both outcomes
        // flip.
        if (listed == builder.isShow) {
            view.onShow();
        } else {
            view.onHide();
        }
    }

    /**
     * Looks for this process's pid among the running app processes, and only IMPORTANCE_FOREGROUND
     * counts. A missing service, a null list or no matching pid all give false.
     */
    private static boolean isInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == android.os.Process.myPid()) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Every start counts, even for activities no filter lists. Windows are shown on resume,
        // not on start.
        mStarted++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (FloatWindow.Builder builder : mBuilders) {
            update(builder, activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below zero when a stop arrives for an activity this
        // manager never saw start. Windows are hidden only on the step from 1 to 0.
        if (mStarted > 0 && --mStarted == 0) {
            for (FloatWindow.Builder builder : mBuilders) {
                if (!builder.floatView.isControlLifeBySelf()) {
                    builder.floatView.onHide();
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
