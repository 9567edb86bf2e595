/*
 * Builds, checks and caches native ad platform adapters in the same way as the interstitial
 * factory. The constructor loads each mapped adapter class, keeps those whose SDK is included and
 * supported, and records the kept names. obtainAdPlugin caches adapters under a key built from the
 * full configured name, the media id and the slot id; no platform is shared across slots.
 * onDestory empties the cache.
 */
package com.valretix.core.factory;

import android.text.TextUtils;

import com.valretix.platform.core.IPlatform;
import com.valretix.platform.core.PlatformGroupName;
import com.valretix.platform.core.Utils;
import com.valretix.platform.nativead.BaseNativePlatform;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 平台简易工厂类
 * Singleton
 */
public class NativeFactory {

    /**
     * Keyed by Utils.generateUniquePlatformId(full name, mediaId, slot). The same slot under two
     * media ids therefore gets two separate adapters.
     */
    private HashMap<String, BaseNativePlatform> mPlatformMap = new HashMap<>();

    private static NativeFactory INSTANCE;

    public static NativeFactory getInstance() {
        if (INSTANCE == null) {
            synchronized (NativeFactory.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NativeFactory();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * mClassLoader must be set before the loop, because isPluginIncluded loads classes through it.
     * The fields are declared further down, but they are assigned here in order.
     */
    private NativeFactory() {
        platformFacadeMap = new HashMap<>();
        platformFacadeMap.put("Valretix", "com.valretix.platform.nativead.ValretixNative");
        platformFacadeMap.put("Baidu", "com.valretix.platform.nativead.BaiduNativeAd");
        platformFacadeMap.put("GDT", "com.valretix.platform.nativead.GDTNative");
        platformFacadeMap.put("Uniplay", "com.valretix.platform.nativead.UniplayNative");
        platformFacadeMap.put("Oppo", "com.valretix.platform.nativead.OppoNative");
        platformFacadeMap.put("Vivo", "com.valretix.platform.nativead.VivoNative");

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

        // Removes the trailing comma; with no platform integrated, the list is an empty string.
        int length = adPlatformNameListBuilder.length();
        if (length > 0) {
            adPlatformNameListBuilder.setLength(length - 1);
        }

        adPlatformNameList = adPlatformNameListBuilder.toString();
    }

    /**
     * Builds a throwaway instance and requires it to be an IPlatform that reports both
     * isSDKIncluded and isSupported. Any Throwable counts as not integrated.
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
                Constructor<?> con = clazz.getConstructor();
                con.setAccessible(true);
                Object obj = con.newInstance();
                if (!(obj instanceof IPlatform)) {
                    return false;
                }
                IPlatform platformObj = (IPlatform) obj;
                if (!platformObj.isSDKIncluded()) {
                    return false;
                }
                if (!platformObj.isSupported()) {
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

    private ClassLoader mClassLoader;
    private HashMap<String, String> platformFacadeMap;
    private final String adPlatformNameList;

    public String getPlatformList() {
        return adPlatformNameList;
    }

    public BaseNativePlatform obtainAdPlugin(String nativePlatformName, String mediaId, String platformSlotId, String adBlockSlotId, int platformVersion) {
        if (TextUtils.isEmpty(nativePlatformName)) {
            return null;
        }
        // getLevel() is passed to init as nativeType. getPlatformName() gives the lookup name; a
        // "_V<n>" suffix is added to it only when platformVersion is greater than 1.
        PlatformGroupName platformGroupName = new PlatformGroupName(nativePlatformName);
        int nativeType = platformGroupName.getLevel();
        String realPlatformName = platformGroupName.getPlatformName();

        String realPlatformNameTemp = realPlatformName;
        if (platformVersion > 1) {
            realPlatformNameTemp = realPlatformNameTemp + "_V" + platformVersion;
        }

        // The key uses the unsplit configured name, so two group names that resolve to the same
        // platform get separate adapters.
        String platformUniqueKey = Utils.generateUniquePlatformId(nativePlatformName, mediaId, adBlockSlotId);
        if (mPlatformMap.containsKey(platformUniqueKey)) {
            return mPlatformMap.get(platformUniqueKey);
        }

        // 平台不在集合内
        if (!platformFacadeMap.containsKey(realPlatformNameTemp)) {
            return null;
        }
        String platformFacadeClassPath = platformFacadeMap.get(realPlatformNameTemp);
        BaseNativePlatform platform = null;
        try {
            Class<?> clazz = mClassLoader.
                    loadClass(platformFacadeClassPath);
            if (clazz == null) {
                return null;
            }
            // Only the three exception types caught below become null; other throwables propagate.
            Object obj = clazz.newInstance();
            if (!(obj instanceof BaseNativePlatform)) {
                return null;
            }
            platform = (BaseNativePlatform) obj;
            if (!platform.isSDKIncluded()) {
                return null;
            }
            if (!platform.isSupported()) {
                return null;
            }
            // 初始化
            platform.init(mediaId, platformSlotId, adBlockSlotId, nativeType);

        } catch (ClassNotFoundException | IllegalAccessException
                | InstantiationException e) {
            return null;
        }

        // Failed calls cache nothing, so a later call tries again.
        mPlatformMap.put(platformUniqueKey, platform);
        return platform;
    }

    /**
     * Only forgets the cached adapters; nothing is called on them. The next obtainAdPlugin call
     * builds and initializes fresh ones.
     */
    public void onDestory() {
        mPlatformMap.clear();
    }

}
