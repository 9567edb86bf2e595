/*
 * Picks, creates and sets up the banner ad adapter for a platform key, using reflection on class
 * names fixed in a key-to-class map. The constructor loads each class with this factory's class
 * loader and builds it through its public no-arg constructor. It keeps a key only if the object
 * reports both isSDKIncluded and isSupported, and joins the kept keys into a comma list.
 * obtainAdPlugin builds a new adapter on every call, passes it the credentials through init, and
 * drops the key from the map when the adapter cannot be used. The comma list is fixed at
 * construction, so those later removals never change what getAdsList returns.
 */
package com.valretix.core.factory;

import android.text.TextUtils;

import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.StringUtil;
import com.valretix.platform.banner.BaseBannerPlatform;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Banner广告工厂
 */
public class BannerFactory {

    private static final String TAG = "ValretixAds_" + BannerFactory.class.getSimpleName();

    //平台名称-反射类的路径
    private Map<String, String> platformReflectMap = new ConcurrentHashMap<>();
    private ClassLoader mClassLoader;

    //广告平台列表
    private final String adPluginList;

    /**
     * Created lazily by get(); it is never reset, so the probe in the constructor runs once per
     * process.
     */
    private static BannerFactory INSTANCE;

    /**
     * The first call pays for the constructor's reflective probe of every mapped adapter class.
     */
    public static BannerFactory get() {
        if (null == INSTANCE)
            INSTANCE = new BannerFactory();
        return INSTANCE;
    }

    private BannerFactory() {
        // 初始化对应广告平台类反射列表
        // Valretix_V1
        platformReflectMap.put("Valretix", "com.valretix.platform.banner.AdxBannerAd");
        // 穿山甲_V1
        platformReflectMap.put("Toutiao", "com.valretix.platform.banner.ToutiaoBanner");
        // 穿山甲_V2
        platformReflectMap.put("Toutiao_V2", "com.valretix.platform.banner.Toutiao2Banner");
        // 优量汇_V1
        platformReflectMap.put("GDT", "com.valretix.platform.banner.GDTBanner");
        // 优量汇_V2
        platformReflectMap.put("GDT_V2", "com.valretix.platform.banner.GDT2Banner");
        //优量汇_v2
        platformReflectMap.put("GDT_New", "com.valretix.platform.banner.GDT2Banner");
        // 百度
        platformReflectMap.put("Baidu", "com.valretix.platform.banner.BaiduBanner");
        // AdMob
        platformReflectMap.put("AdMob", "com.valretix.platform.banner.AdMobBanner");
        // Adview
        platformReflectMap.put("Adview", "com.valretix.platform.banner.AdViewBanner");
        // Applovin
        platformReflectMap.put("Applovin", "com.valretix.platform.banner.AppLovinBanner");
        // InMobi
        platformReflectMap.put("Inmobi", "com.valretix.platform.banner.InMobiBanner");
        // Facebook
        platformReflectMap.put("Facebook", "com.valretix.platform.banner.FacebookBanner");

        // Must be set before the loop below, because isPluginIncluded loads classes through this
        // loader.
        mClassLoader = getClass().getClassLoader();

        StringBuilder adsListBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> namePlatformIterator = platformReflectMap.entrySet().iterator();

        // Removal goes through the iterator, and ConcurrentHashMap allows it while iterating. Hash
        // order is not insertion order, so the order of names in the list is not fixed.
        while (namePlatformIterator.hasNext()) {
            Map.Entry<String, String> entry = namePlatformIterator.next();
            String platformName = entry.getKey();
            String reflectName = entry.getValue();
            if (StringUtil.isEmpty(reflectName)){
                //说明该广告平台为不存在的
                namePlatformIterator.remove();
                continue;
            }
            //说明该广告平台已经纳入sDK但是SDK却没有集成
            if (!isPluginIncluded(reflectName)) {
                // Once removed, the key makes obtainAdPlugin return null straight away, without
                // trying to load the class again.
                namePlatformIterator.remove();
            } else {
                adsListBuilder.append(platformName).append(",");
            }
        }

        // With no platform included the builder is empty and the list stays "", otherwise
        // "Valretix,GDT," is trimmed to "Valretix,GDT".
        int lastComma = adsListBuilder.length();
        //去掉最后的逗号
        if (lastComma > 0)
            adsListBuilder.setLength(lastComma - 1);
        // Built only here; getAdsList always returns this same string, even after removePlatform
        // shrinks the map.
        adPluginList = adsListBuilder.toString();
    }

    /**
     * 获得并创建广告平台插件，不可用时从通用map中移除该平台
     */
    public BaseBannerPlatform obtainAdPlugin(String platformName, String appkey, String appSecret, String blockId, int version) {
        // Versions 1 and below use the bare key. For example, "Valretix" with version 2 becomes
        // "Valretix_V2", which is not mapped, so the method returns null.
        if (version > 1) {
            platformName = platformName + "_V" + version;
        }
        //平台类名称内置通用map中，则验证支持可用性
        String cls = platformReflectMap.get(platformName);
        // A null result from get covers keys that were never mapped or were removed earlier.
        if (cls == null || TextUtils.isEmpty(cls)) {
            return null;
        }
        try {
            Class mClass = mClassLoader.loadClass(cls);
            if (mClass != null) {
                // Needs an accessible no-arg constructor. Otherwise the exception is caught below
                // and the key is removed.
                Object classObj = mClass.newInstance();
                if (!(classObj instanceof BaseBannerPlatform)) {
                    LogUtil.w(TAG, "Cannot convert type BaseBannerPlatform or SDK include error");
                } else {
                    BaseBannerPlatform returnObj = (BaseBannerPlatform) classObj;
                    // The checks run again on each call; init is called only when they pass, and
                    // only that path returns an adapter.
                    if (returnObj.isSDKIncluded() && returnObj.isSupported()) {
                        returnObj.init(appkey, appSecret, blockId);
                        return returnObj;
                    }
                }
            }
        } catch (Exception e) {
            // Only the exception's simple class name is logged, with no message or stack trace.
            LogUtil.w(TAG, e.getClass().getSimpleName());
        }
        // Reached when the object has the wrong type, fails either check or throws. The suffixed
        // key is removed, so every later call with it returns null.
        removePlatform(platformName);
        return null;
    }

    public String getAdsList() {
        return adPluginList;
    }

    /**
     * 判断广告平台是否集成
     */
    private boolean isPluginIncluded(String reflectString) {
        boolean included = false;
        try {
            Class cls = mClassLoader.loadClass(reflectString);
            if (null != cls) {
                // Only a public no-arg constructor is found. Any missing class, constructor or
                // failed cast is swallowed by the Throwable catch, and the method returns false.
                Constructor constructor = cls.getConstructor();
                constructor.setAccessible(true);
                BaseBannerPlatform mPlugin = (BaseBannerPlatform) constructor.newInstance();
                included = mPlugin.isSDKIncluded() && mPlugin.isSupported();
            }
        } catch (Throwable throwable) {
        }
        return included;
    }

    /**
     * 从内置的通用platformMap中移除不存在的广告平台
     */
    private void removePlatform(String platformName) {
        platformReflectMap.remove(platformName);
    }
}
