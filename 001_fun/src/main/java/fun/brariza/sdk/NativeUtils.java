/*
 * Helpers that bridge Android code and game engines: toasts on the UI thread, a phone brand check,
 * and calls into Cocos or LayaAir JavaScript found by reflection. registerActivity stores the
 * Activity in the static context field. showToast posts its work through that field and PrefUtils
 * opens preferences through it, so registerActivity must run before either is used. init hands the
 * Application to the toast library.
 */
package fun.brariza.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.support.annotation.Keep;
import android.util.Log;

import com.hjq.toast.ToastUtils;

import fun.brariza.sdk.ad.AdUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * @Description Native 工具类
 */
public class NativeUtils {

    public static Activity context;

    public static void init(Application application) {
        ToastUtils.init(application);
    }

    public static void registerActivity(Activity activity) {
        context = activity;
    }

    @Keep
    public static void showToast(final String content) {
        Log.d("NativeUtils", "Native showToast: " + content);
        // The toast is posted to the Activity's UI thread whatever thread the caller is on.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(content);
            }
        });
    }

    public static void shortVibrate() {
        Log.d("NativeUtils", "Native ShortVibrate()");
    }

    public static boolean isOppo() {
        Log.d("NativeUtils", "Native isOppo()");
        Log.d("NativeUtils", Build.BRAND);
        // The brand is matched case-insensitively, so "OPPO" and "Realme" both return true.
        return Build.BRAND.equalsIgnoreCase("realme") || Build.BRAND.equalsIgnoreCase("oppo");
    }

    public static void invokeCocosJS(Object act, final String js) {
        Method runOnGLThread = null;

        try {
            final Class clazz = act.getClass();
            // Looks up runOnGLThread(Runnable) on the object's runtime class; if it is missing, a
            // toast is shown and no script runs.
            runOnGLThread = clazz.getMethod("runOnGLThread", Runnable.class);
        } catch (NoSuchMethodException | SecurityException e) {
            AdUtils.makeToast("找不到Cocos回调");
        }

        if (runOnGLThread != null) {
            try {
                // evalString is called inside the posted Runnable, so it runs on the thread
                // runOnGLThread uses; failures there are only printed.
                runOnGLThread.invoke(act, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Class javascriptJavaBridgeClass = Class.forName("org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge");
                            Method evalString = javascriptJavaBridgeClass.getMethod("evalString", String.class);
                            evalString.invoke(null, js);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void invokeLayaJS(Object act, final String js) {
        try {
            // LayaAir ConchJNI
            Class ConchJNI = Class.forName("layaair.game.browser.ConchJNI");
            Method RunJS = ConchJNI.getMethod("RunJS", String.class);
            // RunJS is static, so it is invoked with a null receiver.
            RunJS.invoke(null, js);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            AdUtils.makeToast("找不到 LayaAir ConchJNI，可能不在LayaAir环境");
        }
    }

}
