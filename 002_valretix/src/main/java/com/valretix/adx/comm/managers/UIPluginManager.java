/*
 * Maps UI target strings to plugin classes and launches them through DelegateActivity.
 * startBrowserActivity builds an intent for DelegateActivity that carries the browser target
 * string and the AdData. getPlugin later reads that target back from an intent, looks the class up
 * in the static registry and instantiates it as an IAPlugin. Only the browser target is put in the
 * registry, so any other target gives null.
 */
package com.valretix.adx.comm.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.valretix.adutil.parser.AdData;
import com.valretix.adx.api.DelegateActivity;
import com.valretix.adx.comm.app.BrowserActivity;
import com.valretix.adx.comm.pi.IAPlugin;

import java.util.HashMap;

public class UIPluginManager {

    public static final int RESULT_ERROR = 100;

    private static final String EXTRA_TARGET = "targetActivity";
    private static final String UI_HOST_ADX_INSERT_ACTIVITY = "ui://activity/adx/insert";
    private static final String UI_HOST_BROWSER_ACTIVITY = "ui://activity/browser";
    private static final String UI_HOST_ADX_NATIVE_INSERT_ACTIVITY = "ui://activity/adx/native_insert";
    private static final UIPluginManager ourInstance = new UIPluginManager();
    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final HashMap<String, Class<?>> activityRegistryTable = new HashMap<>();

    static {
        activityRegistryTable.put(UI_HOST_BROWSER_ACTIVITY, BrowserActivity.class);
    }

    public static UIPluginManager getInstance() {
        return ourInstance;
    }

    private UIPluginManager() {
    }

    /**
     * Returns null when the target extra is missing or unregistered, or when reflection cannot
     * create the class through its no-argument constructor. The cast requires every registered
     * class to implement IAPlugin.
     */
    public IAPlugin getPlugin(@NonNull Intent intent) {
        String target = intent.getStringExtra(EXTRA_TARGET);
        Class<?> impl = activityRegistryTable.get(target);
        IAPlugin plugin = null;
        if (impl != null) {
            try {
                plugin = (IAPlugin) impl.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return plugin;
    }

    public static void startBrowserActivity(Context context, AdData adData) {
        Intent launchIntent = new Intent();
        // NEW_TASK is required for the non-Activity branch, where the context has no task to start
        // into.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra(EXTRA_TARGET, UI_HOST_BROWSER_ACTIVITY);
        launchIntent.putExtra(BrowserActivity.PARAM_AD_DATA, adData);
        launchIntent.setClass(context, DelegateActivity.class);

        if(context instanceof Activity) {
            ((Activity)context).startActivityForResult(launchIntent, Activity.RESULT_OK);
        } else {
            context.startActivity(launchIntent);
        }
    }
}
