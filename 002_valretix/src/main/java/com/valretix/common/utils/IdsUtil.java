package com.valretix.common.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.valretix.ValretixAdsConfig;

import java.io.File;
import java.util.List;

public class IdsUtil {

    /**
     * The channel id the app ships in its config asset ("channel_id"), or "".
     */
    public static String getChannel(Context context) {
        if (null == context) {
            return "";
        }
        return ResourceLoader.getDefault(context).getConfig("channel_id");
    }

    /**
     * The file name at the end of the url's path, with its extension, e.g. "a.zip" for
     * "http://host/x/a.zip?v=1"; "" when the path ends in a slash.
     */
    public static String getFileAllNameByUrl(String url) {
        String path = url;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The file name of the url without its extension, e.g. "a" for ".../a.zip".
     */
    public static String getFileNameByUrl(String url) {
        String name = getFileAllNameByUrl(url);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The extension of the url's file name without the dot, e.g. "zip"; "" when it has none.
     */
    public static String getFileFormat(String url) {
        String name = getFileAllNameByUrl(url);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1) : "";
    }

    /**
     * Unpacks the html template downloaded from the url (AD_HTML_ROOT_PATH + its file name) into the
     * folder named after the file without its extension.
     */
    public static boolean gunzip(String url) {
        if (StringUtil.isEmpty(url)) {
            return false;
        }
        return uncompressZip(ValretixAdsConfig.AD_HTML_ROOT_PATH + getFileAllNameByUrl(url),
                ValretixAdsConfig.AD_HTML_ROOT_PATH + getFileNameByUrl(url));
    }

    /**
     * Unpacks the zip file into the folder, making it when needed; true when every entry was written.
     */
    public static boolean uncompressZip(String zipPath, String dirPath) {
        File zipFile = new File(zipPath);
        if (!zipFile.isFile() || !FileUtil.createOrExistsDir(dirPath)) {
            return false;
        }
        return ZipUtil.upZipFile(zipFile, dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    /**
     * True when no process of this app runs in the foreground.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = null == am ? null : am.getRunningAppProcesses();
        if (null == processes) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && null != process.pkgList) {
                for (String pkg : process.pkgList) {
                    if (pkg.equals(context.getPackageName())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
