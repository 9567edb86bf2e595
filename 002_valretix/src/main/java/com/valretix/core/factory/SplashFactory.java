/*
 * Builds and caches splash ad platform adapters from a block configuration. The constructor keeps
 * only the mapped adapter classes that the class loader can load, and records their names as a
 * comma-joined list. obtainAdPlugin reads the platform name, keys, block id and version from the
 * config. It then returns a cached adapter, or builds, checks, initializes and caches a new one.
 * Unlike the other factories, the SDK and support checks happen only when an adapter is requested.
 */
package com.valretix.core.factory;

import android.text.TextUtils;

import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.platform.core.PlatformGroupName;
import com.valretix.platform.core.Utils;
import com.valretix.platform.splash.BaseSplashPlatform;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Singleton reached through getInstance(); the constructor runs the class-loading check once.
 */
public class SplashFactory {

    /**
     * Keyed by Utils.generateUniquePlatformId(full name, appKey, block id). Nothing here removes
     * entries.
     */
    private HashMap<String, BaseSplashPlatform> adPlatformMap;
    private static SplashFactory INSTANCE;
    private ClassLoader mClassLoader;
    /**
     * Maps a platform name to an adapter class name, pruned in the constructor to the classes that
     * load.
     */
    private HashMap<String, String> platformFacadeMap;

    private SplashFactory() {
        adPlatformMap = new HashMap<>();
        platformFacadeMap = new HashMap<>();
        platformFacadeMap.put("Valretix",
                "com.valretix.platform.splash.ValretixSplash");
        platformFacadeMap.put("Valretix_YS",
                "com.valretix.platform.splash.Valretix_YSSplash");
        platformFacadeMap.put("GDT",
                "com.valretix.platform.splash.GDTSplash");
        platformFacadeMap.put("GDT_YS",
                "com.valretix.platform.splash.GDT_YSSplash");
        platformFacadeMap.put("Toutiao",
                "com.valretix.platform.splash.ToutiaoSplash");
        platformFacadeMap.put("Adview",
                "com.valretix.platform.splash.AdviewSplash");
        platformFacadeMap.put("Baidu",
                "com.valretix.platform.splash.BaiduSplash");
        platformFacadeMap.put("Sigmob",
                "com.valretix.platform.splash.SigMobSplash");
        platformFacadeMap.put("Huawei",
                "com.valretix.platform.splash.HwSplash");
        platformFacadeMap.put("Oppo",
                "com.valretix.platform.splash.OppoSplash");
        platformFacadeMap.put("Oppo_YS",
                "com.valretix.platform.splash.Oppo_YSSplash");
        platformFacadeMap.put("Vivo",
                "com.valretix.platform.splash.VivoSplash");
        platformFacadeMap.put("Vivo_YS",
                "com.valretix.platform.splash.Vivo_YSSplash");
        platformFacadeMap.put("Xiaomi",
                "com.valretix.platform.splash.MiSplash");

        // Must be set before the loop, because isPluginIncluded loads classes through this loader.
        mClassLoader = this.getClass().getClassLoader();

        StringBuilder adPlatformNameListBuilder = new StringBuilder();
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

        // Removes the trailing comma, so "GDT,Oppo," becomes "GDT,Oppo"; the order follows HashMap
        // iteration.
        int length = adPlatformNameListBuilder.length();
        if (length > 0) {
            adPlatformNameListBuilder.setLength(length - 1);
        }

        adPlatformNameList = adPlatformNameListBuilder.toString();

    }

    /**
     * Double-checked lazy creation; the first caller's thread runs the constructor's class
     * loading.
     */
    public static SplashFactory getInstance() {
        if (INSTANCE == null) {
            synchronized (SplashFactory.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SplashFactory();
                }
            }
        }
        return INSTANCE;
    }


    /**
     * A null config throws NullPointerException at the first field read. An empty thirdPartyName
     * returns null before any lookup.
     */
    public BaseSplashPlatform obtainAdPlugin(AggregationConfigParser.BlockConfig config) {
        String platformName = config.thirdPartyName;
        String mediaId = config.appKey;
        String appSecret = config.appSecret;
        String platformBlockId = config.thirdPartyBlockId;
        int platformVersion = config.adsVersion;

        if (TextUtils.isEmpty(platformName)) {
            return null;
        }
        PlatformGroupName platformGroupName = new PlatformGroupName(platformName);
        // getLevel() is passed to init as the screen type.
        int screenType = platformGroupName.getLevel();
        String realPlatformName = platformGroupName.getPlatformName();

        String realPlatformNameTemp = realPlatformName;
        // Only versions above 1 change the lookup: "GDT" with version 2 looks up "GDT_V2", which
        // has no entry, so the call returns null.
        if (platformVersion > 1) {
            realPlatformNameTemp = realPlatformNameTemp + "_V" + platformVersion;
        }
        // The cache lookup comes before the facade check, so a cached adapter is returned without
        // checking it again.
        String platformUniqueKey = Utils.generateUniquePlatformId(platformName, mediaId, platformBlockId);
        if (adPlatformMap.containsKey(platformUniqueKey)) {
            return adPlatformMap.get(platformUniqueKey);
        }
        // 平台不在集合内
        if (!platformFacadeMap.containsKey(realPlatformNameTemp)) {
            return null;
        }
        String platformFacadeClassPath = platformFacadeMap.get(realPlatformNameTemp);
        BaseSplashPlatform platform = null;
        try {
            Class<?> clazz = mClassLoader.
                    loadClass(platformFacadeClassPath);
            if (clazz == null) {
                return null;
            }
            // This is where the SDK and support checks first happen for splash adapters. Only the
            // three caught exception types become null; other throwables propagate.
            Object obj = clazz.newInstance();
            if (!(obj instanceof BaseSplashPlatform)) {
                return null;
            }
            platform = (BaseSplashPlatform) obj;
            if (!platform.isSDKIncluded()) {
                return null;
            }
            if (!platform.isSupported()) {
                return null;
            }
            // 初始化
            platform.init(mediaId, appSecret, platformBlockId, screenType);

        } catch (ClassNotFoundException | IllegalAccessException
                | InstantiationException e) {
            return null;
        }

        // Only fully checked and initialized adapters are cached; a failed call leaves nothing
        // behind, so a later call retries.
        adPlatformMap.put(platformUniqueKey, platform);
        return platform;
    }

    /**
     * Returns true as soon as the class loads. It does not construct an instance or check the SDK
     * or support, so getPlatformList may name a platform for which obtainAdPlugin later returns
     * null.
     */
    private boolean isPluginIncluded(String platformName) {
        boolean result = false;
        if (platformFacadeMap.containsKey(platformName)) {
            try {
                Class<?> clazz = mClassLoader.
                        loadClass(platformFacadeMap.get(platformName));
                if (clazz == null) {
                    return false;
                }
                result = true;
            } catch (Throwable e) {
                // 插件无法加载，视为未集成
                result = false;
            }
        }
        return result;
    }

    private final String adPlatformNameList;

    /**
     * Returns the comma-separated names whose adapter classes loaded, or an empty string if none
     * did.
     */
    public String getPlatformList() {
        return adPlatformNameList;
    }

}
