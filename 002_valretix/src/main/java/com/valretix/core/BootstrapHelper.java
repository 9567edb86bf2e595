/*
 * Runs the SDK's one-time start-up and tear-down as a single shared instance, and turns app
 * foreground and background changes into session refreshes. init first stores the app key and
 * context in ClientProperties, then checks permissions. It then starts reporting, cache folders,
 * lifecycle hooks, heartbeat, receivers and plugins, and only after all of these marks the SDK
 * ready. release undoes most of these steps and clears that flag, so init can run again. Going to
 * the background starts a 60-second timer; when it finishes it reports an exit and asks for a new
 * session, which the next foreground change creates.
 */
package com.valretix.core;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.ads.checker.CheckPlugin;
import com.valretix.adutil.collect.ADTransportManager;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.common.app.ApkInstallReceiver;
import com.valretix.common.app.CompleteReceiver;
import com.valretix.common.app.EnvironmentJudge;
import com.valretix.common.utils.FileUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.app.AppVisibilityListener;
import com.valretix.core.app.LifecycleManager;
import com.valretix.core.app.NetworkReceiver;
import com.valretix.core.app.PermissionChecker;
import com.valretix.core.strategy.InsertAdStrategy;
import com.valretix.core.strategy.NativeAdStrategy;
import com.valretix.core.strategy.SplashAdStrategy;
import com.valretix.core.strategy.VideoAdStrategy;
import com.valretix.core.tasks.SessionHeartbeatTask;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import xcrash.XCrash;

/**
 * <P>
 *  初始化执行的操作集中在这里
 * </P>
 */
public final class BootstrapHelper implements AppVisibilityListener {

    private static final String TAG = "ValretixAds_BootstrapHelper";
    /**
     * 至少需要保留5MB的剩余空间
     */
    private static final long MIN_STORAGE_SPACE = 5 * 1024 * 1024;

    /**
     * Set true only after every init step has finished without throwing; init and release both
     * test it so they don't run twice.
     */
    private AtomicBoolean isSdkReady = new AtomicBoolean(false);
    /**
     * Non-null from a background change until the next foreground change or release.
     */
    private CountDownTimer mSessionRefreshTimer;
    private CompleteReceiver mCompleteReceiver;
    private ApkInstallReceiver mInstallReceiver;

    private BootstrapHelper() {
    }

    public static BootstrapHelper get() {
        return InnerInstance.mInstance;
    }

    /**
     * Holder class: the JVM creates the instance once, on the first get() call, and class
     * initialization guards against concurrent creation.
     */
    protected static class InnerInstance {
        static final BootstrapHelper mInstance = new BootstrapHelper();
    }

    public boolean isSdkReady() {
        return isSdkReady.get();
    }

    public void init(Context context, String appKey, ValretixAds.InitCallback callback) {
        // A repeated call still reports success, so callers can call init more than once without
        // harm.
        if (isSdkReady.get()) {
            Log.w("tag_valretix", "ValretixAds is already initialized. Repeated initialization will do nothing.");
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        // 初始化 XCrash 崩溃捕获
        try {
            // Any failure to set up crash capture is swallowed so the rest of start-up still runs.
            XCrash.init(context.getApplicationContext(), new XCrash.a()
                    .a(getAppVersionName(context) + ":" + ValretixAds.getSdkVersion())// 版本号
                    .a(new String[] {       // 线程名匹配规则
                        "^main$", "^Binder:.*", ".*Finalizer.*"
                    }).e(20)
            );
        } catch (Throwable e) {
            // ignore
        }
        EnvironmentJudge.environmentChange();
        EnvironmentJudge.checkDeveloperTool();
        try {
            // Must come first, because later steps read sApplicationContext and sAppKey from
            // ClientProperties.
            ClientProperties.init(context.getApplicationContext(), appKey);
            // 检查权限
            if (!checkPermissions(context, callback)) {
                return;
            }
            // Builds the session id used by the reports sent below.
            ClientProperties.refreshSession();
            // Prefs are set up before initReportHelper, which reads and deletes the stored
            // last-session keys.
            PrefUtil.getInstance(context.getApplicationContext(), "ValretixAds");
            initReportHelper();
            initStorageSpace();
            registerLifecycleCallback();
            SessionHeartbeatTask.execute();
            reportSdkInit();
            registerReceiver();
            initColorful(context, appKey);
            ADTransportManager.init();
            CheckPlugin.get().initialize(context);
            // Reached only when every step above returned normally.
            isSdkReady.set(true);
        } catch (Throwable e) {
            // Any throwable from a step above lands here, such as the Application cast in
            // registerLifecycleCallback; steps already done stay in place.
            isSdkReady.set(false);
            LogUtil.e(TAG, "Initialization failed! Error message is " + e.getMessage());
            if (callback != null) {
                callback.onError(e);
            }
            return;
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Loads the extra module by reflection and calls its static init(Context, String). If the
     * class or method is absent, the error is printed and start-up continues.
     */
    private void initColorful(Context context, String appKey) {
        try {
            Class colorFulClass = Class.forName("com.valretix.extra.NewColorfulApi");
            Method init = colorFulClass.getMethod("init", Context.class, String.class);
            init.invoke(null, context, appKey);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Both receivers are registered on the application context, so they stay active until release
     * calls unregisterReceiver.
     */
    private void registerReceiver() {
        NetworkReceiver.register();
        Context context = ClientProperties.sApplicationContext;
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        mCompleteReceiver = new CompleteReceiver();
        context.registerReceiver(mCompleteReceiver, filter);
        IntentFilter filter1 = new IntentFilter();
        // Package added and replaced broadcasts carry a package: data URI, so the filter needs
        // this scheme or it would match none of them.
        filter1.addDataScheme("package");
        filter1.addAction("android.intent.action.PACKAGE_ADDED");
        filter1.addAction("android.intent.action.PACKAGE_REPLACED");
        mInstallReceiver = new ApkInstallReceiver();
        context.registerReceiver(mInstallReceiver, filter1);
    }

    private void unregisterReceiver() {
        Context context = ClientProperties.sApplicationContext;
        if (context != null) {
            if (mCompleteReceiver != null) {
                context.unregisterReceiver(mCompleteReceiver);
            }
            if (mInstallReceiver != null) {
                context.unregisterReceiver(mInstallReceiver);
            }
        }
    }

    // 获取客户应用版本号.
    private static String getAppVersionName(Context context) {
        // Falls back to "Unknown" when the lookup throws or the version name is null or empty.
        String versionName = "Unknown";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = pInfo.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "Unknown";
            }
        } catch (Throwable e) {
            // ignore
        }
        return versionName;
    }

    /**
     * INTERNET and ACCESS_NETWORK_STATE are hard requirements: if either is missing, onError is
     * sent and init stops. The later checks only log.
     */
    private boolean checkPermissions(Context context, ValretixAds.InitCallback callback) {
        // 广告平台的运行必须有网络权限
        if (!PermissionChecker.checkInternetPermission(context)) {
            LogUtil.e(TAG, "Initialization failed! No INTERNET permission!");
            if (callback != null) {
                callback.onError(new Throwable("No INTERNET permission!"));
            }
            return false;
        }
        if (!PermissionChecker.checkAccessNetworkStatePermission(context)) {
            LogUtil.e(TAG, "Initialization failed! No ACCESS_NETWORK_STATE permission!");
            if (callback != null) {
                callback.onError(new Throwable("No ACCESS_NETWORK_STATE permission!"));
            }
            return false;
        }
        // 以下权限缺失只输出日志，不中断初始化
        if (!PermissionChecker.checkPhoneStatePermission(context)) {
            LogUtil.e(TAG, "Initialization failed! No READ_PHONE_STATE permission!");
        }
        if (!PermissionChecker.checkWriteExternalStoragePermission(context)) {
            LogUtil.e(TAG, "Initialization failed! No WRITE_EXTERNAL_STORAGE permission!");
        }
        PermissionChecker.checkOtherIndispensablePermission(context);
        return true;
    }

    /**
     * Fails when external storage is not mounted or has less than MIN_STORAGE_SPACE (5,242,880
     * bytes) free. Exactly 5,242,880 bytes passes, because the test is strictly less than.
     */
    private boolean checkStorageSpace(ValretixAds.InitCallback callback) {
        if (!isSDCardEnable() || getSdCardFreeSpace() < MIN_STORAGE_SPACE) {
            LogUtil.e(TAG, "Initialization failed! No SD card or no storage space!");
            if (callback != null) {
                callback.onError(new Throwable("No SD card or no storage space!"));
            }
            return false;
        }
        return true;
    }

    // SD卡是否存在
    private static boolean isSDCardEnable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // 获取当前可用空间
    @SuppressWarnings("deprecation")
    private static long getSdCardFreeSpace() {
        // Free space is block size times available blocks, e.g. 4096 × 1280 = 5,242,880 bytes.
        if (isSDCardEnable()) {
            StatFs stat = new StatFs(
                    Environment.getExternalStorageDirectory().getPath());
            // The long-returning StatFs getters exist only from API 18. Older devices multiply the
            // int values after widening to long, so the product cannot overflow an int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            } else {
                return (long) stat.getBlockSize() * stat.getAvailableBlocks();
            }
        }
        // -1 is below any space threshold.
        return -1; // 有问题，无法获取空间
    }

    /**
     * Must run after PrefUtil is set up and before any new report, so the old session's exit is
     * sent before this session's init event.
     */
    private void initReportHelper() {
        ReportHelper.getInstance().init(ClientProperties.sApplicationContext
                , ClientProperties.sAppKey);
        // 存在上次会话记录时，补报上次会话的退出事件
        if (PrefUtil.getInt("last_event_time") > 0 && !TextUtils.isEmpty(PrefUtil
                .getString("last_session_id"))) {
            // The exit report carries the stored time and session id, not the current ones.
            // Deleting both keys afterwards keeps it from being sent again on the next start.
            reportSdkExit(true);
            PrefUtil.delete("last_event_time");
            PrefUtil.delete("last_session_id");
        }
    }

    private void reportSdkInit() {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType("15")
                .setAdType(AdData.AD_TYPE_SDK);
        ReportHelper.getInstance().postReport(builder);
    }

    private void reportSdkExit() {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType("18")
                .setAdType(AdData.AD_TYPE_SDK);
        ReportHelper.getInstance().postReport(builder);
    }

    /**
     * With hasLastSession false the builder keeps its defaults, so release reports the exit for
     * the current session.
     */
    private static void reportSdkExit(boolean hasLastSession) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType("18")
                .setAdType(AdData.AD_TYPE_SDK);
        if (hasLastSession) {
            builder.setEventTime(PrefUtil.getInt("last_event_time"));
            builder.setSessionId(PrefUtil.getString("last_session_id"));
        }
        ReportHelper.getInstance().postReport(builder);
    }

    /**
     * The cast needs the stored context to be an Application; otherwise the ClassCastException is
     * caught by init.
     */
    private void registerLifecycleCallback() {
        ClientProperties.sApplicationContext.registerComponentCallbacks(LifecycleManager.get());
        ((Application)ClientProperties.sApplicationContext).registerActivityLifecycleCallbacks(
                LifecycleManager.get());
        // Registers this helper so LifecycleManager can call onAppEnterInForeground and
        // onAppEnterInBackground.
        LifecycleManager.get().registerCallback(this);
    }

    private void unregisterLifecycleCallback() {
        LifecycleManager.get().unregisterCallback(this);
        ClientProperties.sApplicationContext.unregisterComponentCallbacks(LifecycleManager.get());
        ((Application)ClientProperties.sApplicationContext)
                .unregisterActivityLifecycleCallbacks(LifecycleManager.get());
    }

    /**
     * Points every ad folder path in ValretixAdsConfig at this app's storage, creates the folders,
     * then prunes old cached files. If no root path is found, the configured paths are left
     * unchanged.
     */
    private void initStorageSpace() {
        String cacheRootPath = getCacheRootPath();
        if (TextUtils.isEmpty(cacheRootPath)) {
            return;
        }
        // The absolute path has no trailing separator, so AD_ROOT_NAME is appended directly.
        // Subfolders then add names such as "Video/" to AD_ROOT_PATH.
        ValretixAdsConfig.AD_ROOT_PATH = cacheRootPath + ValretixAdsConfig.AD_ROOT_NAME;
        ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH = ValretixAdsConfig.AD_ROOT_PATH + "Interstitial/";
        ValretixAdsConfig.AD_SPLASH_ROOT_PATH = ValretixAdsConfig.AD_ROOT_PATH + "Splash/";
        ValretixAdsConfig.AD_VIDEO_ROOT_PATH = ValretixAdsConfig.AD_ROOT_PATH + "Video/";
        ValretixAdsConfig.AD_HTML_ROOT_PATH = ValretixAdsConfig.AD_ROOT_PATH + "Html/";
        ValretixAdsConfig.AD_NATIVE_ROOT_PATH = ValretixAdsConfig.AD_ROOT_PATH + "Native/";
        ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH = ValretixAdsConfig.AD_NATIVE_ROOT_PATH + "Platform/";
        ValretixAdsConfig.AD_APK_ROOT_PATH = ValretixAdsConfig.AD_ROOT_PATH + "Apk/";
        LogUtil.d(TAG, "AD_ROOT_PATH: " + ValretixAdsConfig.AD_ROOT_PATH);
        LogUtil.d(TAG, "AD_INTERSTITIAL_ROOT_PATH: " + ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH);
        LogUtil.d(TAG, "AD_SPLASH_ROOT_PATH: " + ValretixAdsConfig.AD_SPLASH_ROOT_PATH);
        LogUtil.d(TAG, "AD_VIDEO_ROOT_PATH: " + ValretixAdsConfig.AD_VIDEO_ROOT_PATH);
        LogUtil.d(TAG, "AD_HTML_ROOT_PATH: " + ValretixAdsConfig.AD_HTML_ROOT_PATH);
        LogUtil.d(TAG, "AD_NATIVE_ROOT_PATH: " + ValretixAdsConfig.AD_NATIVE_ROOT_PATH);
        LogUtil.d(TAG, "AD_NATIVE_PLATFORM_PATH: " + ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH);
        LogUtil.d(TAG, "AD_APK_ROOT_PATH: " + ValretixAdsConfig.AD_APK_ROOT_PATH);
        // Folders are created before listing, so the listings below see existing directories.
        FileUtil.createOrExistsDir(ValretixAdsConfig.AD_ROOT_PATH);
        FileUtil.createOrExistsDir(ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH);
        FileUtil.createOrExistsDir(ValretixAdsConfig.AD_VIDEO_ROOT_PATH);
        FileUtil.createOrExistsDir(ValretixAdsConfig.AD_HTML_ROOT_PATH);
        FileUtil.createOrExistsDir(ValretixAdsConfig.AD_SPLASH_ROOT_PATH);
        FileUtil.createOrExistsDir(ValretixAdsConfig.AD_NATIVE_ROOT_PATH);
        FileUtil.createOrExistsDir(ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH);
        FileUtil.createOrExistsDir(ValretixAdsConfig.AD_APK_ROOT_PATH);
        // Each folder is pruned by age; the HTML folder is listed with the flag true, unlike the
        // others.
        deleteFileByTimeStamp(
                FileUtil.listFilesInDir(ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH, false));
        deleteFileByTimeStamp(FileUtil.listFilesInDir(ValretixAdsConfig.AD_VIDEO_ROOT_PATH, false));
        deleteFileByTimeStamp(FileUtil.listFilesInDir(ValretixAdsConfig.AD_HTML_ROOT_PATH, true));
        deleteFileByTimeStamp(FileUtil.listFilesInDir(ValretixAdsConfig.AD_SPLASH_ROOT_PATH, false));
        deleteFileByTimeStamp(FileUtil.listFilesInDir(ValretixAdsConfig.AD_NATIVE_ROOT_PATH, false));
        deleteFileByTimeStamp(FileUtil.listFilesInDir(ValretixAdsConfig.AD_APK_ROOT_PATH, false));
        // 清空平台文件夹
        FileUtil.deleteFilesInDir(ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH);
    }

    // 获取应用外部私有目录，卸载时可清除
    @NonNull
    private String getCacheRootPath() {
        // Prefers the app-specific external files directory and falls back to internal files
        // storage. Returns "" when no context has been stored, which makes initStorageSpace skip.
        String cacheRootPath = "";
        Context application = ClientProperties.sApplicationContext;
        if (null != application) {
            File externalCacheDir = application.getExternalFilesDir(null);
            if (externalCacheDir != null && externalCacheDir.isDirectory()) {
                cacheRootPath = externalCacheDir.getAbsolutePath();
            } else {
                cacheRootPath = application.getFilesDir().getAbsolutePath();
            }
        }
        return cacheRootPath;
    }

    // 删除修改时间超过一周的文件
    private static void deleteFileByTimeStamp(List<File> files) {
        // Files modified more than 604,800,000 ms (7 × 24 × 3600 × 1000, one week) before now are
        // deleted. A file 8 days old (691,200,000 ms) is removed; a 6-day-old one stays.
        long deadline = System.currentTimeMillis();
        if ((null == files) || files.isEmpty()) {
            return;
        }
        for (File file : files) {
            // Directories are skipped, so only plain files are removed.
            if (!file.isFile()) {
                continue;
            }
            if (deadline - file.lastModified() <= 604800000L) {
                continue;
            }
            try {
                byte[] path = file.getPath().getBytes();
                // A failed delete is only logged, and the loop goes on with the next file.
                if (!file.delete()) {
                    LogUtil.w(TAG, "delete failed: " + new String(path, "UTF-8"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAppEnterInForeground() {
        // A null timer means there was no background change since the last foreground one, so
        // nothing is done.
        if (null != mSessionRefreshTimer) {
            mSessionRefreshTimer.cancel();
            mSessionRefreshTimer = null;
            LogUtil.i(TAG, "enter foreground stop count down.");
            // The refresh runs only if the 60-second timer finished while the app was in the
            // background. Returning sooner just cancels the timer and keeps the current session.
            if (LifecycleManager.get().isNeedRefreshSession()) {
                LogUtil.i(TAG, "start to refresh UI.");
                ClientProperties.refreshSession();
                // Clears ReportHelper state before sending the fresh init report for the new
                // session.
                ReportHelper.getInstance().clearMap();
                reportSdkInit();
                LifecycleManager.get().setNeedRefreshSession(false);
            }
        }
    }

    @Override
    public void onAppEnterInBackground() {
        // 60,000 ms in total with a tick every 5,000 ms, so onTick runs about 12 times before
        // onFinish.
        mSessionRefreshTimer = new CountDownTimer(60000L,
                5000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                LogUtil.v(TAG, "SessionRefreshTimer#onTicker");
            }

            @Override
            public void onFinish() {
                // Sends the exit report and flags the session for refresh. The timer field stays
                // set, so the next foreground call still enters its refresh branch.
                reportSdkExit();
                LifecycleManager.get().setNeedRefreshSession(true);
                LogUtil.i(TAG, "End of countdown, you need to refresh UI.");
            }
        }.start();
    }

    /**
     * Does nothing unless init completed; otherwise tears down in roughly the reverse order of
     * init.
     */
    public void release() {
        if (!isSdkReady.get()) {
            return;
        }
        LogUtil.d(TAG, "Release ValretixAds resource.");
        unregisterReceiver();
        // Reports the exit for the current session, then clears the stored last-session keys so
        // the next init does not send it again.
        reportSdkExit(false);
        PrefUtil.delete("last_event_time");
        PrefUtil.delete("last_session_id");
        if (null != mSessionRefreshTimer) {
            mSessionRefreshTimer.cancel();
            mSessionRefreshTimer = null;
        }
        SplashAdStrategy.get().release();
        InsertAdStrategy.get().release();
        VideoAdStrategy.get().release();
        NativeAdStrategy.get().release();
        unregisterLifecycleCallback();
        NetworkReceiver.unregister();
        LifecycleManager.get().release();
        SessionHeartbeatTask.cancel();
        // 清空了一些静态的属性，便于重新初始化
        ClientProperties.onDestroy();
        // Cleared last, so a later init runs the full start-up again.
        isSdkReady.set(false);
    }
}
