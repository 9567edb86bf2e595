/*
 * Bridges to an optional statistics agent class through reflection, so the app runs whether or not
 * that class is on the classpath. init must run before onEvent. It resolves the agent's singleton,
 * initializes it with the Application, and stores the class last, so a failed init leaves the
 * class null and onEvent skips the call. onEvent forwards events by reflection and logs the
 * unavailable state only once per instance.
 */
package com.valretix.core.stat;

import android.app.Application;
import android.util.Log;

import com.valretix.common.utils.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 *
 * 魅族统计SDK的反射类
 *
 */
public class MeiZuStat {


    public static final String TAG = "MZStat";

    public static final String EVENT_NAME = "event_name";
    public static final String APP_KEY = "app_key";
    public static final String APP_VERSION = "app_version";
    public static final String AD_TYPE = "ad_type";
    public static final String BLOCK_ID = "block_id";

    private static final String CLASS_NAME = "com.meizu.statads.StatAgent";
    /**
     * Assigned only after getInstance and init both succeeded, so non-null here means the agent is
     * ready.
     */
    private Class<?> mMeiZuStatClass;
    private Object mMeiZuStatAgent;
    private boolean isPrinted = false;

    static final class Singleton {
        static final MeiZuStat INSTANCE = new MeiZuStat();
    }

    public static MeiZuStat getInstance() {
        return Singleton.INSTANCE;
    }

    public void init(Application application) {
        try {
            Class clazz = Class.forName(CLASS_NAME);
            // getInstance is a static method, so invoke gets null as its target.
            mMeiZuStatAgent = clazz.getMethod("getInstance").invoke(null);
            clazz.getMethod("init", Application.class).invoke(mMeiZuStatAgent, application);
            mMeiZuStatClass = clazz;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e(TAG, "Can not find MeiZu stat agent class.");
        }
    }

    public void onEvent(String eventName, Map<String, String> map) {
        try {
            if(mMeiZuStatClass != null && mMeiZuStatAgent != null) {
                LogUtil.d(TAG, "#onEvent : " + eventName);
                mMeiZuStatClass.getMethod("onEvent", String.class, Map.class).invoke(mMeiZuStatAgent, eventName, map);
                return;
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
        // 统计SDK不可用时只打印一次错误
        if(!isPrinted){
            isPrinted = true;
            Log.e(TAG, "Can not find MeiZu stat agent class .");
        }
    }

}
