/*
 * Decides whether the app may draw overlay windows, picking a check by API level: on 8.0+ it adds
 * and removes a probe view, on 6.0–7.1 it uses Settings.canDrawOverlays, on 4.4–5.1 it runs a
 * reflective app-ops query, and below 4.4 it returns true. It is package-private and is called by
 * CheckerWindow.Builder.build on the main thread before the floating window is made.
 */
package com.valretix.ads.checker;

import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;

class FloatPermissionUtil {

    public static boolean checkPermission(Context context){
       // Branches run from newest API to oldest, so each device takes the first branch whose
       // minimum level it meets.
       if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return checkPermissionForO(context);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return checkPermissionForMar(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return checkPermissionKitkat(context);
        }
        return true;
    }

    /***
     *  android 8.0及以上：尝试添加并移除一个悬浮窗来判断是否有权限
     */
    private static boolean checkPermissionForO(Context context) {
        try {
            WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // A missing WindowManager is treated as no permission.
            if (mWindowManager == null) {
                return false;
            }

            View mView = new View(context);

            //如果api是26以上
            int mType = Build.VERSION.SDK_INT >= 26 ?
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

            int mFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(0,
                    0, mType , mFlags , PixelFormat.TRANSPARENT);
            mView.setLayoutParams(mParams);
            mWindowManager.addView(mView, mParams);
            mWindowManager.removeView(mView);
            return true;
        }catch (Exception e){
            return false;
        }

    }

    /**
     * android 6.0及以上：用Settings.canDrawOverlays(context)判断
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private static boolean checkPermissionForMar(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /***
     * android 4.4 到 android 6.0
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static boolean checkPermissionKitkat(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                Class clazz = AppOpsManager.class;
                Method method = clazz.getDeclaredMethod("checkOp", int.class, int.class, String.class);
                int value =  (int) method.invoke(manager, 24, Binder.getCallingUid(), context.getPackageName());

                if (value == AppOpsManager.MODE_ALLOWED) {
                    return true;
                } else {
                    return false;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }

}
