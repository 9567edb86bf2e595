/*
 * Checker overlay window for the ad SDK. Static report methods fan each event out to every
 * registered info view. Builder collects app info, display settings and check-task JSON, then, on
 * the main thread and with overlay permission, creates one info view and a floating button window
 * around it. sInfoViews is the state they share: it stays empty until a build completes, so
 * reports sent before then are dropped. Members marked @Keep keep their names through code
 * shrinking, which matters because they are reached by name through reflection.
 */
package com.valretix.ads.checker;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.util.Log;

import com.valretix.ads.checker.bean.AppInfoBean;
import com.valretix.ads.checker.bean.CacheBean;
import com.valretix.ads.checker.bean.ConfigErrorBean;
import com.valretix.ads.checker.bean.LogBean;
import com.valretix.ads.checker.view.FloatButtonView;
import com.valretix.ads.checker.view.FloatInfoBuilder;
import com.valretix.ads.checker.view.FloatValretixInfoView;
import com.valretix.ads.checker.view.FloatWindow;
import com.valretix.ads.checker.view.IValretixInfoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class CheckerWindow {
    private static final String TAG = "ValretixAds_CheckerWindow";
    
    /**
     * Info codes use the low byte and ad types the 0xf00 nibble, so one int can carry both.
     */
    public static final int UNDEFINED = 0x0000;
    public static final int LOG = 0x0001;
    public static final int PRINT = 0x0002;
    /** 从服务器获取广告位ID */
    public static final int BLOCK_ID_FROM_SERVER = 0x0003;
    /** 从客户端本地配置获取广告位ID */
    public static final int BLOCK_ID_FROM_CLIENT = 0x0004;
    public static final int CONFIG_ID = 0x0005;
    public static final int AD_CACHE_READY = 0x0006;
    public static final int AD_CACHE_LOADING = 0x0007;
    public static final int AD_CACHE_FAILED = 0x0008;

    public static final int AD_TYPE_VIDEO = 0x100;
    public static final int AD_TYPE_INTERSTITIAL = 0x200;
    public static final int AD_TYPE_NATIVE = 0x300;
    public static final int AD_TYPE_SPLASH = 0x400;
    public static final int AD_TYPE_BANNER = 0x600;
    public static final int AD_TYPE_NONE = 0x500;

    /**
     * Example: AD_TYPE_VIDEO | AD_CACHE_READY = 0x106; masking with AD_TYPE_MASK gives 0x100, and
     * masking with INFO_MASK gives 0x006.
     */
    public static final int AD_TYPE_MASK = 0xf00;
    public static final int INFO_MASK = 0x0ff;


    /**
     * Static list filled only by buildWindow(); nothing in this class removes entries, so building
     * twice adds a second view that also gets every report.
     */
    private static final List<IValretixInfoView> sInfoViews = new ArrayList<>();

    /**
     * Private constructor: the class is used only through its static members and Builder.
     */
    private CheckerWindow() {
    }

    @SuppressWarnings("unused")
    @Keep
    public static Builder create(Context context) {
        return new Builder(context);
    }

    @Keep
    public static void reportConfigError(String status, String msg) {

        ConfigErrorBean configErrorBean = new ConfigErrorBean()
                .setCacheStatus(status)
                .setMsg(msg);

        for (IValretixInfoView view : sInfoViews) {
            view.receiveConfigError(configErrorBean);
        }
    }

    @Keep
    public static void reportCache(String platform, String id, String readyStatus, String msg) {

        CacheBean cacheBean = new CacheBean()
                .setCacheStatus(readyStatus)
                .setThirdId(id)
                .setThirdName(platform)
                .setMsg(msg);

        for (IValretixInfoView view : sInfoViews) {
            view.receiveCacheStatus(cacheBean);
        }
    }

    @Keep
    public static void reportConfigId(String configId) {

        // Returning early has the same effect as an empty loop; it only skips the iteration.
        if (sInfoViews.isEmpty()) {
            return;
        }

        for (IValretixInfoView view : sInfoViews) {
            view.receiveConfigId(configId);
        }
    }

    @Keep
    public static void reportLog(String log){

        // Skips creating the bean when no view is listening.
        if(sInfoViews.isEmpty()){
            return;
        }

        LogBean logBean = new LogBean();
        logBean.setMessage(log);

        for(IValretixInfoView view : sInfoViews){
            view.receiveLog(logBean);
        }
    }

    /**
     * Integer fields left null mean "not set" and are passed on as null for FloatInfoBuilder to
     * resolve; string fields default to empty.
     */
    public static class Builder {
        private Context mApplication;
        private Set<String> mBlockIds = new HashSet<>();
        private Class[] mActivities = null;
        private JSONObject mCheckJson = null;
        private Integer mTextColor = null;
        private Integer mTextSize = null;
        private Integer mWidth = null;
        private Integer mHeight = null;
        private Integer mBackgroundColor = null;
        private String mAppName = "";
        private String mSdkVersion = "";
        private String mPackageName = "";
        private String mCheckJsonStr = "";
        private String mChannelId = "";
        private String mEnvironment = "";

        /**
         * Keeps only an application context, so the builder holds no Activity. If
         * getApplicationContext() returns null, build() later logs an error and stops.
         */
        private Builder(Context context) {
            if (!(context instanceof Application))
                context = context.getApplicationContext();
            mApplication = context;
        }

        @SuppressWarnings("unused")
        @Keep
        public Builder setAppName(String appName) {
            mAppName = appName;
            return this;
        }

        @SuppressWarnings("unused")
        @Keep
        public Builder setEnvironment(String environment) {
            mEnvironment = environment;
            return this;
        }

        @SuppressWarnings("unused")
        @Keep
        public Builder setSdkVersion(String version) {
            mSdkVersion = version;
            return this;
        }

        @SuppressWarnings("unused")
        @Keep
        public Builder setPackageName(String packageName){
            mPackageName = packageName;
            return this;
        }

        @SuppressWarnings("unused")
        @Keep
        public Builder addBlockId(@Nullable String... ids) {
            if (ids != null)
                mBlockIds.addAll(Arrays.asList(ids));
            return this;
        }

        @SuppressWarnings("unused")
        @Keep
        public Builder activitiesNotShow(@Nullable Class... activities) {
            mActivities = activities;
            return this;
        }

        @SuppressWarnings("unused")
        @Keep
        public Builder setTextColor(int textColor) {
            mTextColor = textColor;
            return this;
        }

        @SuppressWarnings("unused")
        @Keep
        public Builder setTextSize(int textSize) {
            mTextSize = textSize;
            return this;
        }

        @SuppressWarnings("unused")
        @Keep
        public Builder setWidth(int width) {
            mWidth = width;
            return this;
        }

        @SuppressWarnings("unused")
        @Keep
        public Builder setHeight(int height) {
            mHeight = height;
            return this;
        }

        @SuppressWarnings("unused")
        @Keep
        public Builder setBackgroundColor(int backgroundColor) {
            mBackgroundColor = backgroundColor;
            return this;
        }

        @SuppressWarnings("unused")
        @Keep
        public Builder setChecksTasks(JSONObject json) {
            mCheckJson = json;
            return this;
        }

        @SuppressWarnings("unused")
        @Keep
        public Builder setChecksTasks(String json) {
            mCheckJsonStr = json;
            return this;
        }

        @SuppressWarnings("unused")
        @Keep
        public Builder setChannelId(String channelId){
            mChannelId = channelId;
            return this;
        }

        /**
         * 从assets下的文件读取检查任务配置
         */
        @Keep
        public Builder setCheckTasksFromAssets(String checkTaskPath){
            StringBuilder stringBuilder = new StringBuilder();
            try {
                AssetManager assetManager = mApplication.getAssets();
                BufferedReader bf = new BufferedReader(new InputStreamReader(
                        assetManager.open(checkTaskPath)));
                String line;
                while((line = bf.readLine())!=null){
                    stringBuilder.append(line);
                }
                bf.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            mCheckJsonStr = stringBuilder.toString();
            return this;
        }

        @SuppressWarnings("unused")
        @Keep
        public void build() {
            if (mApplication == null) {
                Log.e(TAG, "Failed to create checker window: context cannot be null.");
                return;
            }

            // The permission probe adds a window, which needs the main thread: off it, build again there.
            boolean granted = Looper.myLooper() != Looper.getMainLooper() || FloatPermissionUtil.checkPermission(mApplication);
            // Trace: called on a worker thread, granted is true without a check and build() is
            // reposted. On the main thread the permission is checked for real; if it is denied,
            // the call only logs and no view is registered.
            if (granted){
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    buildWindow();
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            build();
                        }
                    });
                }
            }else {
                Log.d("ValretixAds", "没有悬浮窗使用权限，需要手动打开");
            }

        }

        /**
         * Runs on the main thread only. The info view joins sInfoViews before the floating window
         * is created, and the button view wraps that same info view.
         */
        private void buildWindow() {

            //验包面板展示的app基本信息
            AppInfoBean appInfoBean = new AppInfoBean()
                    .setAppName(mAppName)
                    .setPackageName(mPackageName)
                    .setSdkVersion(mSdkVersion)
                    .setChannelId(mChannelId)
                    .setEnvironment(mEnvironment);

            FloatValretixInfoView valretixInfo = FloatInfoBuilder.create(mApplication)
                    .setWidth(mWidth)
                    .setHeight(mHeight)
                    .setAppInfoBean(appInfoBean)
                    .setBackgroundColor(mBackgroundColor)
                    .setTextColor(mTextColor)
                    .setTextSize(mTextSize)
                    .setJsonObjectString(mCheckJsonStr)
                    .setJsonObject(mCheckJson)
                    .setBlockIdsFromClients(mBlockIds)
                    .build();

            sInfoViews.add(valretixInfo);
            FloatButtonView view = new FloatButtonView(mApplication, valretixInfo);
            FloatWindow.create(mApplication)
                    .setView(view)
                    .setActivitiesFilter(false, mActivities)
                    .build();
        }
    }
}
