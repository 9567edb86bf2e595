/*
 * Answers whether the host app holds the permissions the ad code relies on. The phone-state and
 * external-storage queries pass two gates in order: first ContextUtil.checkPermission, then
 * ContextCompat.checkSelfPermission for the runtime grant. The remaining queries use only the
 * first gate. checkOtherIndispensablePermission runs four of those single-gate queries and only
 * logs the missing ones, so its callers carry on either way. No state is kept between calls.
 */
package com.valretix.core.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;

/**
 * 权限检测类
 */
public final class PermissionChecker {

    private static final String TAG = "ValretixAds_PermissionChecker";

    /**
     * Returns true only when both gates pass; a failed ContextUtil check returns early, so the
     * runtime query is never made.
     */
    public static boolean checkPhoneStatePermission(Context context) {
        // 如果静态代码检测未通过，则判定为没有权限
        if (!ContextUtil.checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return false;
        }
        // 检测动态权限
        int status = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        return status == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The mount state is checked first, so a missing or read-only card yields false before any
     * permission lookup. A mounted card plus both gates passing gives true.
     */
    public static boolean checkPermissionAndExternalStoreReady(Context context) {
        // 外部存储是否已挂载
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        // 如果静态代码检测未通过，则判定为没有权限
        if (!ContextUtil.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return false;
        }
        // 检测动态权限
        int status = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return status == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same two-gate check as above but without the mount test, for callers that need only the
     * write grant.
     */
    public static boolean checkWriteExternalStoragePermission(Context context) {
        // 如果静态代码检测未通过，则判定为没有权限
        if (!ContextUtil.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return false;
        }
        // 检测动态权限
        int status = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return status == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Produces no result: each failed check writes one error log line, and no failure stops the
     * checks after it.
     */
    public static void checkOtherIndispensablePermission(Context context) {
        if (!PermissionChecker.checkAccessWifiStatePermission(context)) {
            LogUtil.e(TAG, "The " + Manifest.permission.ACCESS_WIFI_STATE + " permission does not exist!");
        }
        if (!PermissionChecker.checkGetTasksPermission(context)) {
            LogUtil.e(TAG, "The " + Manifest.permission.GET_TASKS + " permission does not exist!");
        }
        if (!PermissionChecker.checkRequestInstallPackagesPermission(context)) {
            LogUtil.e(TAG, "The " + Manifest.permission.REQUEST_INSTALL_PACKAGES + " permission does not exist!");
        }
        if (!PermissionChecker.checkWakeLockPermission(context)) {
            LogUtil.e(TAG, "The " + Manifest.permission.WAKE_LOCK + " permission does not exist!");
        }
    }

    public static boolean checkInternetPermission(Context context) {
        return ContextUtil.checkPermission(context, Manifest.permission.INTERNET);
    }
    
    public static boolean checkAccessNetworkStatePermission(Context context) {
        return ContextUtil.checkPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
    }
    
    public static boolean checkAccessWifiStatePermission(Context context) {
    	return ContextUtil.checkPermission(context, Manifest.permission.ACCESS_WIFI_STATE);
    }
    
    public static boolean checkGetTasksPermission(Context context) {
    	return ContextUtil.checkPermission(context, Manifest.permission.GET_TASKS);
    }
    
    /**
     * Below API 23 this returns true without any lookup. From 23 on, the package's
     * requestedPermissions are scanned for REQUEST_INSTALL_PACKAGES, and the result is true only
     * if it is found there and ContextUtil.checkPermission also passes.
     */
    public static boolean checkRequestInstallPackagesPermission(Context context){
        boolean validPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
          PackageManager pm = context.getPackageManager();
          boolean handlePermission = false;
          try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] per = packageInfo.requestedPermissions;
            for (String s : per) {
              if (Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(s)) {
                handlePermission = true;
                break;
              }
            }
          } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
          }
          // This warning is logged on every call at API 23 or above, whether or not the permission
          // was found.
          Log.w("tag_valretix", "Manifest.permission#REQUEST_INSTALL_PACKAGES may not be declared in AndroidManifest.xml.");
          validPermission = handlePermission
              && ContextUtil.checkPermission(context, Manifest.permission.REQUEST_INSTALL_PACKAGES);
        }
        return validPermission;
      }
    
    public static boolean checkWakeLockPermission(Context context) {
    	return ContextUtil.checkPermission(context, Manifest.permission.WAKE_LOCK);
    }
}
