/*
 * Picks the fixed native ad adapter for a supplier block, using reflection on class names fixed in
 * a key-to-class map. The constructor drops every key whose class cannot be loaded, and joins the
 * remaining keys into a comma list that is fixed from then on. The probe only loads the class; it
 * does not create an object or check SDK support. obtainAdPlugin builds the key from the block's
 * supplier name and version, then asks ReflectHelper to build the class through a constructor that
 * takes the SupplierBlockInfo. Nothing is cached, so each call returns a new object.
 */
package com.valretix.core.factory;

import com.valretix.core.config.SupplierBlockInfo;
import com.valretix.core.helper.ReflectHelper;
import com.valretix.platform.nativead.AbstractFixedNativePlatform;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FixedNativeAdFactory {
    private HashMap<String, AbstractFixedNativePlatform> mPlatformMap = new HashMap<>();
    // <Platform Name, Reflect Instance Path>
    private HashMap<String, String> platformFacadeMap = new HashMap<>();

    private ClassLoader mClassLoader;
    private final String adPlatformNameList;


    private static FixedNativeAdFactory INSTANCE;

    public static FixedNativeAdFactory getInstance() {
        if (null == INSTANCE) {
            synchronized (FixedNativeAdFactory.class) {
                if (null == INSTANCE) {
                    INSTANCE = new FixedNativeAdFactory();
                }
            }
        }
        return INSTANCE;
    }

    private FixedNativeAdFactory() {
        // Valretix_V1
        platformFacadeMap.put("Valretix", "com.valretix.platform.nativead.MGFixedNativeAd");

        // 优量汇
        platformFacadeMap.put("GDT", "com.valretix.platform.nativead.FixedGDTNativeAd");
        // Version 2 requests map to the same class as the bare key.
        platformFacadeMap.put("GDT_V2", "com.valretix.platform.nativead.FixedGDTNativeAd");
        // 头条
        platformFacadeMap.put("Toutiao", "com.valretix.platform.nativead.FixedToutiaoNativeAd");
        platformFacadeMap.put("Baidu", "com.valretix.platform.nativead.FixedBaiduNativeAd");

        mClassLoader = this.getClass().getClassLoader();

        StringBuilder tempStrBuilder = new StringBuilder();

        Iterator<Map.Entry<String, String>> iterator = platformFacadeMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String platformName = entry.getKey();
            // isPluginIncluded only reads the map, so removing through the iterator keeps the loop
            // valid.
            if (!isPluginIncluded(platformName)) {
                iterator.remove();
            } else {
                tempStrBuilder.append(platformName).append(",");
            }
        }

        int lastComma = tempStrBuilder.length();
        if (lastComma > 0) {
            //去掉最后一个逗号
            tempStrBuilder.setLength(lastComma - 1);
        }
        this.adPlatformNameList = tempStrBuilder.toString();

    }


    /**
     * A key passes when its class can be loaded. Any Throwable during loading counts as absent.
     */
    private boolean isPluginIncluded(String platformName) {
        if (platformFacadeMap.containsKey(platformName)) {
            try {
                String cls = platformFacadeMap.get(platformName);
                Object object = mClassLoader.loadClass(cls);
                return object != null;
            } catch (Throwable throwable) {
                return false;
            }
        }
        return false;
    }

    public String getPlatformList() {
        return adPlatformNameList;
    }


    public AbstractFixedNativePlatform obtainAdPlugin(SupplierBlockInfo info) {
        if (null == info) {
            return null;
        }
        String realSdkName = info.getRealSupplierName();
        // For example, supplier "Baidu" with ads version 2 becomes "Baidu_V2", which is not
        // mapped, so null is returned.
        if (info.getAdsVersion() > 1) {
            realSdkName = realSdkName + "_V" + info.getAdsVersion();
        }
        if (platformFacadeMap.containsKey(realSdkName)) {
            // The object is built through a constructor that takes the SupplierBlockInfo.
            // ReflectHelper's result is cast to the abstract type as is.
            return (AbstractFixedNativePlatform) ReflectHelper.getInstance(platformFacadeMap.get(realSdkName),
                    new Class[]{SupplierBlockInfo.class}, new Object[]{info});
        }
        return null;
    }

    public void release() {
        mPlatformMap.clear();
    }


}
