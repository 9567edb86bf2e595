/*
 * Static helpers for an Android app. They compute an MD5 hex digest of a string, count whole days
 * between a timestamp and now, check for an asset file, read the package name from an APK file on
 * disk, and find the current process name. The process-name lookup first asks ActivityManager and
 * then falls back to the private /proc cmdline reader. Failures come back as empty strings, false
 * or null rather than as exceptions.
 */
package com.valretix.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;

public class Utils {


    private static final String TAG = "ValretixAds_Utils";

    /**
     * Hashes source.getBytes() in the platform default charset and writes each byte as two
     * lowercase hex digits, so a successful result is always 32 characters. A null source throws
     * inside the try and so also returns null.
     */
    public static String md5(String source) {
        StringBuffer sb = new StringBuffer(32);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(source.getBytes());
            for (int i = 0; i < array.length; ++i) {
                int temp = array[i] & 0xff;
                String tempHex = Integer.toHexString(temp);
                // Integer.toHexString drops leading zeros, so a byte such as 0x0a gives "a" and
                // needs the "0" prefix to stay two digits wide.
                if (tempHex.length() == 1) {
                    sb.append("0").append(tempHex);
                } else {
                    sb.append(tempHex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return sb.toString();
    }
    /**
     * Divides both millisecond times by 86,400,000 before subtracting, so days break at UTC
     * midnight rather than 24 hours apart. For example, a time created at 23:00 UTC and checked at
     * 01:00 UTC the next day gives 1. A future createDate gives a negative count.
     */
    public static int getInterval(long createDate){
        long createTime = createDate;
        long saveTime = new Date().getTime();
        return (int) (saveTime/(1000*60*60*24) -  createTime/(1000*60*60*24));
    }




    /**
     * Returns true only when open does not throw for the asset name. A null context or empty name
     * gives false without trying.
     */
    public static boolean exitsAssets(Context context,String name){
        if(context == null || StringUtil.isEmpty(name)){
            return false;
        }else{
            try {
                context.getApplicationContext().getAssets().open(name);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }


    /**
     * Parses the APK archive at apkPath without installing it. A null context, empty path, missing
     * file, null PackageInfo or any thrown error all give "", so callers cannot tell these cases
     * apart.
     */
    public static String getPackageNameForApk(Context context , String apkPath){
        if(context == null || StringUtil.isEmpty(apkPath)){
            return "";
        }
        File file = new File(apkPath);
        if(!file.exists()){
            return "";
        }
        PackageManager pm=context.getPackageManager();
        try{
            PackageInfo info=pm.getPackageArchiveInfo(apkPath,
                    PackageManager.GET_ACTIVITIES);
            if(info == null){
                return "";
            }
            return info.packageName;
        }catch(Throwable t){
            t.printStackTrace();
        }
        return "";

    }

    /**
     * 获取当前进程的名称
     *
     * @param context
     * @return
     */
    public static String getProcessName(Context context) {
        if (context == null) {
            return "";
        }
        final int pid = android.os.Process.myPid(); // 获得自己的进程ID
        Context appContext = context.getApplicationContext();
        ActivityManager mActivityManager
                = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE); // 获得 ActivityManager 对象
        if (mActivityManager != null) {
            // 获取正在运行的进程
            List<ActivityManager.RunningAppProcessInfo> appList
                    = mActivityManager.getRunningAppProcesses();
            // The first running process whose pid matches and whose name is non-empty is returned.
            for (ActivityManager.RunningAppProcessInfo localRunningAppProcessInfo : appList) {
                if (localRunningAppProcessInfo.pid == pid
                        && !TextUtils.isEmpty(localRunningAppProcessInfo.processName)) {
                    return localRunningAppProcessInfo.processName;
                }
            }
        }

        // 通过另外一种方式获取当前进程的名称
        String processName = getProcessNameByCmdline(pid);
        // A null or empty fallback result is rejected. A name that does not contain this app's
        // package name also ends in "".
        if (!TextUtils.isEmpty(processName)) {
            if (processName.contains(context.getPackageName())) {
                return processName;
            }
        }
        return "";
    }

    /**
     * 通过读取"/proc/" + pid + "/cmdline"里面的进程名称
     *
     * @param pid
     * @return
     */
    private static String getProcessNameByCmdline(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            // readLine stops at the first line break. Since cmdline separates arguments with NUL
            // characters, trim also strips trailing NULs, because it removes every leading and
            // trailing character up to U+0020.
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Exception e) {
            LogUtil.e(TAG, "getProcessName read is fail. exception=" + e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                LogUtil.e(TAG, "getProcessName close is fail. exception=" + e);
            }
        }
        // Reached only after an exception, and by then the finally block has already tried to
        // close the reader.
        return null;
    }
}
