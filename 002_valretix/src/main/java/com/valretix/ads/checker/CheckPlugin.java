/*
 * Connects the ad SDK to an optional checker overlay tool, reaching the tool only through
 * reflection so the SDK still runs when its classes are not packaged. The singleton looks up the
 * tool classes once, at construction, and registers for config changes. initialize() then
 * configures the tool's builder, and the window is built only after that setup succeeded and while
 * DEV_MODE_2 is on, either right away or later from receiveConfigChanged. Report methods forward
 * to static methods on the tool class and do nothing until the window is built. Reflection
 * failures are logged as warnings and not rethrown.
 */
package com.valretix.ads.checker;

import android.content.Context;
import android.util.Log;

import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.parser.AdData;
import com.valretix.common.utils.IdsUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.platform.core.IPlatform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("WeakerAccess")
public class CheckPlugin implements ValretixAdsConfig.ConfigObserver {

    public static final String TAG = "CheckPlugin";
    /**
     * Both class refs are null when lookup failed, and isJarExists() requires both, so every
     * public method treats the tool as absent.
     */
    private Class<?> checkWindowClass;
    private Class<?> checkWindowBuildClass;
    /**
     * Builder instance returned by the tool's static create(); null until initialize() gets that
     * far, and the receiver of build() in tryBuild().
     */
    private Object builder;
    /**
     * isInit is set only when every configuring call succeeded, and isBuilt only after build()
     * returned normally; together they let tryBuild() build at most once and keep
     * callStaticMethod() silent before that.
     */
    private boolean isBuilt = false;
    private boolean isInit = false;

    /**
     * Status labels that callers pass as readyStatus or status; they reach the tool's beans
     * unchanged.
     */
    public interface Constant{

        String CACHE_LOADING = "加载";
        String CACHE_READY = "就绪";
        String CACHE_FAILED = "失败";

        String CONFIG_ERROR = "异常";
    }

    /**
     * Registration happens before the class lookup, so this observer is registered even when the
     * tool is missing. If only the second lookup fails, the catch still nulls both refs so
     * isJarExists() stays consistent.
     */
    private CheckPlugin() {
        ValretixAdsConfig.registerObserver(this);
        try {
            checkWindowClass = Class.forName("com.valretix.ads.checker.CheckerWindow");
            checkWindowBuildClass = Class.forName("com.valretix.ads.checker.CheckerWindow$Builder");
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "Can't find class");
            checkWindowClass = null;
            checkWindowBuildClass = null;
        }
    }

    /**
     * Holder class: INSTANCE is created when get() first touches Singleton, not when CheckPlugin
     * itself loads.
     */
    private static class Singleton {
        private static CheckPlugin INSTANCE = new CheckPlugin();
    }

    public static CheckPlugin get() {
        return Singleton.INSTANCE;
    }

    public boolean isJarExists() {
        return checkWindowClass != null && checkWindowBuildClass != null;
    }

    /**
     * Must run before any report can reach the tool. If the tool classes are missing it returns
     * before touching the config or the context.
     */
    public void initialize(Context context) {

        if (!isJarExists()) {
            Log.w(TAG, "Tool are not import.");
            return;
        }

        // Environment label shown by the tool; any appMode other than test or release gets the
        // unknown label.
        String modeStr;
        switch (ValretixAdsConfig.appMode) {
            case MODE_TEST:
                modeStr = "测试环境";
                break;
            case MODE_RELEASE:
                modeStr = "正式环境";
                break;
            default:
                modeStr = "未知环境";
                break;
        }

        try {

            Method builderMethod = checkWindowClass.getMethod("create", Context.class);

            // create is static, so the receiver is null; the application context is passed so the
            // builder holds no Activity.
            builder = builderMethod.invoke(null, context.getApplicationContext());

            // 每个setter都作用于同一个builder，方法从上一次调用的返回值的类中查找
            Object result = checkWindowBuildClass.getMethod("setPackageName", String.class).invoke(builder, context.getPackageName());

            Class<?> buildClass = result.getClass();

            result = buildClass.getMethod("setSdkVersion", String.class).invoke(builder, "4.7.5.0");

            buildClass = result.getClass();

            result = buildClass.getMethod("setAppName", String.class).invoke(builder, PackageUtil.getAppName(context));

            buildClass = result.getClass();

            result = buildClass.getMethod("setEnvironment", String.class).invoke(builder, modeStr);

            buildClass = result.getClass();

            // Height is fixed at 650 and width is never set, so the tool's Builder keeps mWidth
            // null and leaves the choice to its info-view builder.
            result = buildClass.getMethod("setHeight", int.class).invoke(builder , 650);

            buildClass = result.getClass();

            result = buildClass.getMethod("setChannelId", String.class).invoke(builder, IdsUtil.getChannel(context));

            buildClass = result.getClass();

            // The tool reads this file from the app's assets; it catches its own IOException and
            // keeps an empty task string, so a missing file still lets isInit become true.
            buildClass.getMethod("setCheckTasksFromAssets", String.class).invoke(builder, "checkTask.json");

            // Reached only when every call above succeeded; any of the caught exceptions leaves
            // isInit false, and the tryBuild() below then returns at once.
            isInit = true;
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "AA" + e.getClass().getSimpleName());
        } catch (IllegalAccessException e) {
            Log.w(TAG, e.getClass().getSimpleName());
        } catch (InvocationTargetException e) {
            Log.w(TAG, e.getClass().getSimpleName());
        }

        tryBuild();
    }

    /**
     * Guards: setup must have succeeded, the window must not be built yet, and the tool must be
     * present; otherwise nothing happens.
     */
    private void tryBuild() {

        if (!isInit || isBuilt || !isJarExists()) {
            return;
        }

        // With DEV_MODE_2 off the build is only postponed: receiveConfigChanged() calls this again
        // later.
        if (ValretixAdsConfig.DEV_MODE_2) {

            try {
                // The tool's build() returns normally even when it lacks overlay permission or
                // hands work to the main thread, so isBuilt becomes true in those cases too; later
                // reports then reach an empty view list and show nothing.
                checkWindowBuildClass.getMethod("build").invoke(builder);
                isBuilt = true;
                Log.i(TAG, "验包工具创建成功");
            } catch (NoSuchMethodException e) {
                Log.w(TAG, e.getClass().getSimpleName());
            } catch (InvocationTargetException e) {
                Log.w(TAG, e.getClass().getSimpleName());
            } catch (IllegalAccessException e) {
                Log.w(TAG, e.getClass().getSimpleName());
            }

        } else {
            Log.w(TAG, "验包工具创建失败:非开发者模式");
        }
    }

    @Override
    public void receiveConfigChanged(short changeDev) {
        if (changeDev == 0 && !isBuilt) {
            Log.i(TAG, "receiver changeDev [DEV2=" + ValretixAdsConfig.DEV_MODE_2 + "]");
            tryBuild();
        }
    }

    /**
     * Same as the three-argument form with an empty message.
     */
    public void reportCache(IPlatform platform, String readyStatus) {
        reportCache(platform, readyStatus, "");
    }

    /**
     * The tool receives the platform's simple class name and its id, then the status and the
     * message; a null platform is logged and dropped.
     */
    public void reportCache(IPlatform platform, String readyStatus, String msg) {

        if (platform == null) {
            Log.w(TAG, "platform is null");
            return;
        }

        callStaticMethod(
                "reportCache",
                new Class[]{String.class, String.class, String.class, String.class},
                new Object[]{platform.getClass().getSimpleName(), platform.getId(), readyStatus, msg});
    }

    public void reportConfigId(String configId) {
        callStaticMethod("reportConfigId", new Class[]{String.class}, new Object[]{configId});
    }

    /**
     * Turns the numeric adType into a readable name for the message. Example: errorCode 3 with
     * AD_TYPE_VIDEO appends "[retCode=3,adType=Video]" to the fixed prefix; an unmatched adType
     * gets the unknown label.
     */
    public void reportConfigError(String status, int errorCode, int adType){

        String adTypeString;

        switch (adType) {
            case AdData.AD_TYPE_BANNER:
                adTypeString = "Banner";
                break;
            case AdData.AD_TYPE_FEED_AD:
                adTypeString = "FeedAd";
                break;
            case AdData.AD_TYPE_INTERSTITIAL:
                adTypeString = "Interstitial";
                break;
            case AdData.AD_TYPE_VIDEO:
                adTypeString = "Video";
                break;
            case AdData.AD_TYPE_FIXED_NATIVE:
                adTypeString = "FixedNative";
                break;
            case AdData.AD_TYPE_NATIVE:
                adTypeString = "Native";
                break;
            case AdData.AD_TYPE_EXPRESS_NATIVE:
                adTypeString = "ExpressNative";
                break;
            case AdData.AD_TYPE_SPLASH:
                adTypeString = "Splash";
                break;
            default:
                adTypeString = "未知";
                break;
        }

        String msg = "配置加载失败[retCode=" + errorCode + ",adType=" + adTypeString + "]";

        callStaticMethod("reportConfigError", new Class[]{String.class, String.class}, new Object[]{status, msg});

    }

    public void reportLog(String log){
        callStaticMethod("reportLog", new Class[]{String.class}, new Object[]{log});
    }

    /**
     * Looks up a public static method on the tool class by name and parameter types on every call
     * and invokes it with a null receiver. Exceptions thrown inside the tool arrive as
     * InvocationTargetException and are only logged.
     */
    private void callStaticMethod(String methodName, Class<?>[] classes, Object[] objects) {

        if (!isJarExists() || !isBuilt) {
            return;
        }

        if (null != checkWindowClass) {
            try {
                Method method = checkWindowClass.getMethod(methodName, classes);
                method.invoke(null, objects);
            } catch (IllegalAccessException e) {
                Log.w(TAG, e.getClass().getSimpleName());
            } catch (InvocationTargetException e) {
                Log.w(TAG, e.getClass().getSimpleName());
            } catch (NoSuchMethodException e) {
                Log.w(TAG, e.getClass().getSimpleName());
            }
        }
    }
}
