/*
 * Small helpers shared by the ad code: posting work to the Android main thread, debug-only toast
 * and log output gated by Config flags, and looking up the app's resource IDs by name through
 * reflection.
 */
package fun.brariza.sdk.ad;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;

import java.lang.reflect.Field;

import fun.brariza.sdk.Config;
import fun.brariza.sdk.NativeAdManager;
import fun.brariza.sdk.NativeUtils;
import fun.brariza.sdk.ZLog;

public class AdUtils {


    public static void runAfterOnMain(Runnable action, int milis) {
        new Handler(Looper.getMainLooper()).postDelayed(action, milis);
    }

    public static void runOnMain(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }


    @Keep
    public static void makeToast(String title){
        if (Config.TOAST_DEBUG) {
            NativeUtils.showToast(title);
        }
        if(Config.LOG_DEBUG) {
            ZLog.log(title);
        }
    }

    @Keep
    public static void makeToast(String title,Object... args){
        // Formats before checking the flags, so a pattern that does not match args throws even
        // when both outputs are off.
        makeToast(String.format(title,args));
    }


    public static int getResByName(String type, String name) {
        int res = 0;
        try{
            // For type drawable and name icon this loads <package>.R$drawable and reads its static
            // icon field; any failure, including a missing class or field or an unset application,
            // is caught and leaves res at 0.
            Class<?> drawableClass = Class.forName(NativeAdManager.application.getPackageName() + ".R$" + type);
            Field field = drawableClass.getField(name);
            res = field.getInt(drawableClass);
        }catch(Exception e){

            e.printStackTrace();
        }
        return res;
    }

}
