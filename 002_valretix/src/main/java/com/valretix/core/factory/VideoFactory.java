/*
 * Creates and caches one video platform adapter per configured name and block id, loading adapter
 * classes by name through reflection. The constructor probes every known adapter once and keeps
 * only those that load and report their SDK as present and supported. obtainAdPlugin maps a
 * configured name, with an optional version suffix, to one of those classes, then creates,
 * initialises and caches the instance. onResume, onPause and onDestroy forward lifecycle calls to
 * each cached adapter that implements the matching interface.
 */
package com.valretix.core.factory;

import android.text.TextUtils;

import com.valretix.platform.core.IPlatform;
import com.valretix.platform.core.IUIDestroy;
import com.valretix.platform.core.IUIDisplay;
import com.valretix.platform.core.PlatformGroupName;
import com.valretix.platform.core.Utils;
import com.valretix.platform.video.BaseVideoPlatform;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 视频广告平台工厂类
 * Singleton
 */
public class VideoFactory {

    /**
     * Created on the first call to getInstance.
     */
    private static VideoFactory INSTANCE;

    /**
     * Created platforms keyed by platform name and block id.
     */
    private HashMap<String, BaseVideoPlatform> adPlatformMap = new HashMap<>();
    private ClassLoader mClassLoader;
    /**
     * Maps a configured platform name to an adapter class name; after construction it holds only
     * the platforms that passed probing.
     */
    private HashMap<String, String> platformFacadeMap;
    private final String adPlatformNameList;

    /**
     * Keeps only the platforms whose class loads and whose SDK is in the app.
     */
    private VideoFactory() {
        // 初始化平台实例对应的平台外观类
        platformFacadeMap = new HashMap<>();
        platformFacadeMap.put("Valretix", "com.valretix.platform.video.ValretixVideo");
        platformFacadeMap.put("GDT", "com.valretix.platform.video.GDTVideo");
        platformFacadeMap.put("Toutiao", "com.valretix.platform.video.ToutiaoVideo");
        platformFacadeMap.put("Mobvista", "com.valretix.platform.video.MintegralVideo");
        platformFacadeMap.put("Baidu", "com.valretix.platform.video.BaiduVideo");
        platformFacadeMap.put("Sigmob", "com.valretix.platform.video.SigMobVideo");
        platformFacadeMap.put("Oneway", "com.valretix.platform.video.OnewayVideo");
        platformFacadeMap.put("Uniplay", "com.valretix.platform.video.UniplayVideo");
        platformFacadeMap.put("Tuia", "com.valretix.platform.video.TuiaVideo");

        // Must be set before the loop below, which loads each class through it.
        mClassLoader = this.getClass().getClassLoader();

        StringBuilder adPlatformNameListBuilder = new StringBuilder();
        // An explicit iterator is needed to remove entries while walking the map; removing through
        // the map itself would throw ConcurrentModificationException.
        Iterator<Map.Entry<String, String>> it = platformFacadeMap.entrySet().iterator();
        while (it.hasNext()) {
            String platformName = it.next().getKey();
            if (!isPluginIncluded(platformName)) {
                // 本地没有集成对应平台，将该平台移除出去
                it.remove();
            } else {
                adPlatformNameListBuilder.append(platformName).append(",");
            }
        }
        // Drops the trailing comma, so two surviving platforms give "A,B". The order follows
        // HashMap iteration, which is not fixed.
        int length = adPlatformNameListBuilder.length();
        if (length > 0) {
            adPlatformNameListBuilder.setLength(length - 1);
        }
        adPlatformNameList = adPlatformNameListBuilder.toString();
    }

    /**
     * Builds a throwaway instance through the public no-arg constructor. Any failure counts as not
     * included, including an Error thrown when a platform SDK class is missing.
     */
    private boolean isPluginIncluded(String platformName) {
        try {
            Class<?> clazz = mClassLoader.loadClass(platformFacadeMap.get(platformName));
            Constructor<?> con = clazz.getConstructor();
            Object obj = con.newInstance();
            return obj instanceof IPlatform && ((IPlatform) obj).isSDKIncluded()
                    && ((IPlatform) obj).isSupported();
        } catch (Throwable e) {
            // 插件无法加载，视为未集成
            return false;
        }
    }

    public static VideoFactory getInstance() {
        if (INSTANCE == null) {
            synchronized (VideoFactory.class) {
                if (INSTANCE == null) {
                    INSTANCE = new VideoFactory();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Comma-separated names of the platforms that passed probing.
     */
    public String getPlatformList() {
        return adPlatformNameList;
    }

    /**
     * 根据平台名实例化对应平台对象
     *
     * @param platformName    平台名
     * @param appKey          平台 appKey
     * @param appSecret       平台 appSecret
     * @param blockId         平台广告位 id
     * @param platformVersion 平台版本
     * @return 平台对象，无法创建时返回 null
     */
    public synchronized BaseVideoPlatform obtainAdPlugin(String platformName, String appKey, String appSecret,
                                                         String blockId, int platformVersion) {
        if (TextUtils.isEmpty(platformName)) {
            return null;
        }
        // PlatformGroupName supplies both the base name used for lookup and the level passed to
        // init.
        PlatformGroupName platformGroupName = new PlatformGroupName(platformName);
        String realPlatformName = platformGroupName.getPlatformName();
        // The cache key uses the full configured name plus the block id, so one platform on two
        // blocks gets two adapters. The version is not part of the key, so once an adapter is
        // cached, a call with a different version returns it anyway.
        String uniqueKey = Utils.generateUniquePlatformKey(platformName, blockId);
        if (adPlatformMap.containsKey(uniqueKey)) {
            return adPlatformMap.get(uniqueKey);
        }
        // Example: Baidu at version 2 is looked up as Baidu_V2, while versions 0 and 1 use the
        // plain name.
        if (platformVersion > 1) {
            realPlatformName = realPlatformName + "_V" + platformVersion;
        }
        String platformFacadeClassPath = platformFacadeMap.get(realPlatformName);
        // Both unknown names and names removed during probing return null here.
        if (TextUtils.isEmpty(platformFacadeClassPath)) {
            return null;
        }
        BaseVideoPlatform platform;
        try {
            // Each new instance is checked again for its SDK and support before init runs.
            Object obj = mClassLoader.loadClass(platformFacadeClassPath).newInstance();
            if (!(obj instanceof BaseVideoPlatform)) {
                return null;
            }
            platform = (BaseVideoPlatform) obj;
            if (!platform.isSDKIncluded() || !platform.isSupported()) {
                return null;
            }
            // 初始化
            platform.init(appKey, appSecret, blockId, platformGroupName.getLevel());
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            return null;
        }
        // Only fully initialised adapters are cached, so a failed attempt is retried on the next
        // call.
        adPlatformMap.put(uniqueKey, platform);
        return platform;
    }

    /**
     * Lifecycle forwarding holds the same lock as obtainAdPlugin, so the map cannot change while
     * it is being iterated.
     */
    public synchronized void onResume() {
        for (BaseVideoPlatform platform : adPlatformMap.values()) {
            if (platform instanceof IUIDisplay) {
                ((IUIDisplay) platform).onResume();
            }
        }
    }

    public synchronized void onPause() {
        for (BaseVideoPlatform platform : adPlatformMap.values()) {
            if (platform instanceof IUIDisplay) {
                ((IUIDisplay) platform).onPause();
            }
        }
    }

    /**
     * The map keeps the adapters after this call, so later lookups return these same instances.
     */
    public synchronized void onDestroy() {
        for (BaseVideoPlatform platform : adPlatformMap.values()) {
            if (platform instanceof IUIDestroy) {
                ((IUIDestroy) platform).onDestroy();
            }
        }
    }

    /**
     * The video platforms show their ads in their own screens, which take the back key
     * themselves, so the app's screen is left to handle it.
     */
    public boolean onBackPressed() {
        return false;
    }
}
