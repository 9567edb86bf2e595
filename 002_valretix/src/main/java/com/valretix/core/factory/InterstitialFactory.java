/*
 * Builds, checks and caches interstitial ad platform adapters, which it loads by class name
 * through reflection. The constructor maps platform names to adapter classes and test-builds each
 * one. It keeps only those whose SDK is included and supported, and records the kept names as a
 * comma-joined list. obtainAdPlugin turns a configured name, plus an optional version suffix, into
 * an initialized adapter and caches it. onResume, onPause and onDestroy pass the matching
 * lifecycle call to every cached adapter that implements the right interface. Both maps are plain
 * HashMaps with no locking.
 */
package com.valretix.core.factory;

import android.text.TextUtils;

import com.valretix.common.utils.LogUtil;
import com.valretix.platform.core.IPlatform;
import com.valretix.platform.core.IUIDestroy;
import com.valretix.platform.core.IUIDisplay;
import com.valretix.platform.core.PlatformGroupName;
import com.valretix.platform.core.Utils;
import com.valretix.platform.interstitial.BaseInsertPlatform;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * 插屏广告平台工厂类
 * Singleton
 */
public class InterstitialFactory {

    /**
     * Log tag prefixed with "ValretixAds_" so this factory's messages share one filter with the rest
     * of the SDK's logs.
     */
    private static final String TAG = "ValretixAds_" + InterstitialFactory.class.getSimpleName();

    /**
     * Cache of initialized adapters. The key is Utils.generateUniquePlatformKey(name, slot), or
     * just the bare platform name for names in singletonPatternPlatformSet. Nothing here removes
     * entries, and onDestroy leaves them in place.
     */
    private HashMap<String, BaseInsertPlatform> adPlatformMap = new HashMap<>();

    /**
     * Created lazily by getInstance().
     */
    private static InterstitialFactory INSTANCE;
    private ClassLoader mClassLoader;
    /**
     * Maps a platform name to an adapter class name. After the constructor runs, only entries that
     * passed isPluginIncluded remain, so obtainAdPlugin returns null for any name that was
     * removed.
     */
    private HashMap<String, String> platformFacadeMap;
    /**
     * 可创建单一实例的平台名集合，即在实例id不同的情况下，多个实例对应的是同一个平台实例
     */
    private HashSet<String> singletonPatternPlatformSet = new HashSet<>();

    private InterstitialFactory() {
        // 初始化可创建单一实例的平台
        singletonPatternPlatformSet.add("Valretix");
        // obtainAdPlugin matches these entries against getPlatformName(), checked before any "_V"
        // version suffix is added.
        singletonPatternPlatformSet.add("Valretix_YS");
        singletonPatternPlatformSet.add("Adview");
        singletonPatternPlatformSet.add("Oneway");
        singletonPatternPlatformSet.add("Uniplay");
        singletonPatternPlatformSet.add("Unity");
        singletonPatternPlatformSet.add("Unity-CY");
        singletonPatternPlatformSet.add("Adcolony");
        singletonPatternPlatformSet.add("Applovin");

        // 初始化平台实例对应的平台外观类
        platformFacadeMap = new HashMap<>();
        platformFacadeMap.put("Valretix", "com.valretix.platform.interstitial.ValretixInterstitial");
        platformFacadeMap.put("Valretix_YS", "com.valretix.platform.interstitial.Valretix_YSInterstitial");
        platformFacadeMap.put("GDT", "com.valretix.platform.interstitial.GDTInterstitial");
        // obtainAdPlugin reaches "GDT_V2" when the base name is "GDT" and platformVersion is 2;
        // "Toutiao_V2" is reached the same way.
        platformFacadeMap.put("GDT_V2", "com.valretix.platform.interstitial.GDT2Interstitial");
        platformFacadeMap.put("GDT_YS", "com.valretix.platform.interstitial.GDT_YSInterstitial");
        platformFacadeMap.put("GDT_CY", "com.valretix.platform.interstitial.GDTVideoInterstitial");
        platformFacadeMap.put("Toutiao", "com.valretix.platform.interstitial.ToutiaoInterstitial");
        // 头条插屏广告 V2 版本
        platformFacadeMap.put("Toutiao_V2", "com.valretix.platform.interstitial.Toutiao2Interstitial");
        platformFacadeMap.put("Toutiao_YS", "com.valretix.platform.interstitial.Toutiao_YSInterstitial");
        platformFacadeMap.put("Toutiao-CY", "com.valretix.platform.interstitial.ToutiaoVideoInterstitial");
        platformFacadeMap.put("Uniplay", "com.valretix.platform.interstitial.UniplayInterstitial");
        platformFacadeMap.put("Mobvista", "com.valretix.platform.interstitial.MintegralInterstitial");
        platformFacadeMap.put("Mobvista-CY", "com.valretix.platform.interstitial.MintegralVideoInterstitial");
        platformFacadeMap.put("Aliyun-common", "com.valretix.platform.interstitial.CommonAliyunInterstitial");
        platformFacadeMap.put("Adview", "com.valretix.platform.interstitial.AdViewInterstitial");
        platformFacadeMap.put("Oneway", "com.valretix.platform.interstitial.OnewayVideoInterstitial");
        // 百度插屏广告
        platformFacadeMap.put("Baidu", "com.valretix.platform.interstitial.BaiduInterstitial");
        // SigMob插屏广告
        platformFacadeMap.put("Sigmob", "com.valretix.platform.interstitial.SigmobInterstitial");
        platformFacadeMap.put("AdMob", "com.valretix.platform.interstitial.AdMobInterstitial");
        // AppLovin 插屏广告
        platformFacadeMap.put("Applovin", "com.valretix.platform.interstitial.AppLovinInterstitial");
        // AdColony 插屏广告
        platformFacadeMap.put("Adcolony", "com.valretix.platform.interstitial.AdColonyInterstitial");
        // InMobi 插屏广告
        platformFacadeMap.put("Inmobi", "com.valretix.platform.interstitial.InMobiInterstitial");
        // InMobi CY 插屏广告
        platformFacadeMap.put("Inmobi-CY", "com.valretix.platform.interstitial.InMobiVideoInterstitial");
        // Facebook 插屏广告
        platformFacadeMap.put("Facebook", "com.valretix.platform.interstitial.FacebookInterstitial");
        // Unity 插屏广告
        platformFacadeMap.put("Unity", "com.valretix.platform.interstitial.UnityInterstitial");
        // Unity CY(videoAD) 插屏广告
        platformFacadeMap.put("Unity-CY", "com.valretix.platform.interstitial.UnityVideoInterstitial");
        platformFacadeMap.put("Aliyun", "com.valretix.platform.interstitial.AliyunInterstitial");
        // Huawei 插屏广告
        platformFacadeMap.put("Huawei", "com.valretix.platform.interstitial.HwInterstitial");
        // Lenovo 插屏广告
        platformFacadeMap.put("LenovoAd", "com.valretix.platform.interstitial.LenovoInterstitial");
        // Meizu 插屏广告
        platformFacadeMap.put("Meizu", "com.valretix.platform.interstitial.ShenQiInterstitial");
        platformFacadeMap.put("Oppo", "com.valretix.platform.interstitial.OppoInterstitial");
        platformFacadeMap.put("Vivo", "com.valretix.platform.interstitial.VivoInterstitial");
        platformFacadeMap.put("Vivo_YS", "com.valretix.platform.interstitial.Vivo_YSInterstitial");
        platformFacadeMap.put("Xiaomi", "com.valretix.platform.interstitial.MiInterstitial");

        // This must be set before the test loop, because isPluginIncluded loads classes through
        // this loader.
        mClassLoader = this.getClass().getClassLoader();

        StringBuilder adPlatformNameListBuilder = new StringBuilder();
        // Removing through the iterator, not through the map, lets the loop prune entries while it
        // walks them. isPluginIncluded reads the current key, which is still present while it is
        // being tested.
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

        // Removes the trailing comma, so "GDT,Baidu," becomes "GDT,Baidu". If no platform passes,
        // the list stays empty. The order follows HashMap iteration, not insertion order.
        int length = adPlatformNameListBuilder.length();
        if (length > 0) {
            adPlatformNameListBuilder.setLength(length - 1);
        }

        adPlatformNameList = adPlatformNameListBuilder.toString();
    }

    /**
     * Returns true only when all of these hold: the mapped class loads, it has a public
     * no-argument constructor, the new object is an IPlatform, and that object reports both
     * isSDKIncluded and isSupported. Any Throwable counts as not integrated, including linkage
     * errors raised when a third-party SDK class is absent. The test instance is thrown away.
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

    /**
     * Double-checked lazy creation. The constructor's test loop runs on whichever thread calls
     * this first.
     */
    public static InterstitialFactory getInstance() {
        if (INSTANCE == null) {
            synchronized (InterstitialFactory.class) {
                if (INSTANCE == null) {
                    INSTANCE = new InterstitialFactory();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Assigned once, at the end of the constructor.
     */
    private final String adPlatformNameList;

    /**
     * Returns the comma-separated names that passed the test, e.g. "GDT,Toutiao_V2". Versioned
     * keys appear as they are.
     */
    public String getPlatformList() {
        return adPlatformNameList;
    }

    /**
     * 根据平台名实例化对应平台对象
     *
     * @param platformName     平台名
     * @param mediaId          平台 appKey
     * @param platformSlotId   平台 appSecret
     * @param adBlockSlotId    广告位 id
     * @param platformVersion  平台版本
     * @return 平台对象，无法创建时返回 null
     */
    public BaseInsertPlatform obtainAdPlugin(String platformName, String mediaId,
                                                String platformSlotId, String adBlockSlotId, int platformVersion) {
        if (TextUtils.isEmpty(platformName)) {
            return null;
        }
        // getLevel() is passed to init as the screen type.
        PlatformGroupName platformGroupName = new PlatformGroupName(platformName);
        String realPlatformName = platformGroupName.getPlatformName();
        int screenType = platformGroupName.getLevel();
        String uniqueKey = Utils.generateUniquePlatformKey(platformName, adBlockSlotId);
        // For these platforms the key is the bare name, so all ad slots share one adapter. That
        // adapter is initialized with the ids from the first call; ids in later calls are ignored.
        if (singletonPatternPlatformSet.contains(realPlatformName)) {
            LogUtil.d(TAG, "该平台不能创建多实例：" + platformName);
            uniqueKey = realPlatformName;
        }
        // The cache is checked before the version suffix is resolved, and the key holds no
        // version. So a cached adapter is returned even when platformVersion differs from the one
        // it was built with.
        if(adPlatformMap.containsKey(uniqueKey)){
            return adPlatformMap.get(uniqueKey);
        }

        String realPlatformNameTemp = realPlatformName;
        // Versions 0 and 1 use the base name. "Toutiao" with version 2 looks up "Toutiao_V2";
        // version 3 has no entry, so the call returns null.
        if (platformVersion > 1) {
            realPlatformNameTemp = realPlatformNameTemp + "_V" + platformVersion;
        }

        // 平台不在集合内
        String platformFacadeClassPath = platformFacadeMap.get(realPlatformNameTemp);
        if (platformFacadeClassPath == null || TextUtils.isEmpty(platformFacadeClassPath)) {
            return null;
        }
        BaseInsertPlatform platform = null;
        try {
            Class<?> clazz = mClassLoader.
                    loadClass(platformFacadeClassPath);
            if (clazz == null) {
                return null;
            }
            // Only the three exception types caught below become null. Other throwables raised
            // here or by the adapter's checks propagate to the caller.
            Object obj = clazz.newInstance();
            if (!(obj instanceof BaseInsertPlatform)) {
                return null;
            }
            platform = (BaseInsertPlatform) obj;
            if (!platform.isSDKIncluded()) {
                return null;
            }
            if (!platform.isSupported()) {
                return null;
            }
            // 初始化
            platform.init(mediaId, platformSlotId, adBlockSlotId, screenType);

        } catch (ClassNotFoundException | IllegalAccessException
                | InstantiationException e) {
            return null;
        }

        // Only adapters that passed every check and were initialized reach the cache. A failed
        // call caches nothing, so the next call tries again.
        adPlatformMap.put(uniqueKey, platform);
        return platform;
    }

    /**
     * A Throwable from one adapter ends the loop, so the adapters after it do not get the call.
     */
    public void onResume() {
        try {
            Collection<BaseInsertPlatform> valueList = adPlatformMap.values();
            for (BaseInsertPlatform platform : valueList) {
                if (platform instanceof IUIDisplay) {
                    ((IUIDisplay) platform).onResume();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as onResume: if one adapter throws, the adapters after it are skipped.
     */
    public void onPause() {
        try {
            Collection<BaseInsertPlatform> valueList = adPlatformMap.values();
            for (BaseInsertPlatform platform : valueList) {
                if (platform instanceof IUIDisplay) {
                    ((IUIDisplay) platform).onPause();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes onDestroy to adapters that implement IUIDestroy. The cache is not cleared, so later
     * obtainAdPlugin calls return these same objects.
     */
    public void onDestroy() {
        try {
            Collection<BaseInsertPlatform> valueList = adPlatformMap.values();
            for (BaseInsertPlatform platform : valueList) {
                if (platform instanceof IUIDestroy) {
                    ((IUIDestroy) platform).onDestroy();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
