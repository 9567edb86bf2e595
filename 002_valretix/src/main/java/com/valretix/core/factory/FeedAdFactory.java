/*
 * Creates, sets up and caches feed ad adapters chosen by the block configuration. The constructor
 * keeps a mapped key only if its class loads, builds through a public no-arg constructor,
 * implements IPlatform, and reports both SDK inclusion and support. The kept keys are then joined
 * into a fixed comma list. obtainAdPlugin caches each adapter it sets up under an id from
 * Utils.generateUniquePlatformId. Later requests for the same name, app key and block id get that
 * same instance back, until onDestroy clears the pool. Names in singletonPatternPlatformSet share
 * one instance per group name instead.
 */
package com.valretix.core.factory;

import android.text.TextUtils;

import com.valretix.common.utils.LogUtil;
import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.platform.core.IPlatform;
import com.valretix.platform.core.PlatformGroupName;
import com.valretix.platform.core.Utils;
import com.valretix.platform.feed.BaseFeedAdAdapter;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class FeedAdFactory {
    private static final String TAG = "ValretixAds_" + FeedAdFactory.class.getSimpleName();

    //广告平台名称列表
    private final String adPlatformNameList;

    private ClassLoader mClassLoader;

    //不能创建多实例的平台集合
    private HashSet<String> singletonPatternPlatformSet = new HashSet<>();

    //信息流广告平台实例池
    private HashMap<String, BaseFeedAdAdapter> adPlatformMap = new HashMap<>();

    //平台名称模板-反射类的路径
    private HashMap<String, String> platformFacadeMap = new HashMap<>();

    /**
     * Created once through getInstance with double-checked locking; later calls reuse it.
     */
    private static FeedAdFactory INSTANCE;

    private FeedAdFactory() {
        // Mobvista
        platformFacadeMap.put("Mobvista", "com.valretix.platform.feed.MTGFeedAdAdapter");

        platformFacadeMap.put("Toutiao", "com.valretix.platform.feed.TTFeedAdAdapter");

        mClassLoader = this.getClass().getClassLoader();

        StringBuilder tempStrBuilder = new StringBuilder();


        Iterator<Map.Entry<String, String>> iter = platformFacadeMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String platformName = entry.getKey();
            // isPluginIncluded only reads the map, so removing through the iterator while looping
            // leaves the iteration valid.
            if(!isPluginIncluded(platformName)){
                iter.remove();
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
     * 判断广告平台是否集成
     */
    private boolean isPluginIncluded(String platformName) {
        if(platformFacadeMap.containsKey(platformName)){
            try{
                String cls = platformFacadeMap.get(platformName);
                Object object = mClassLoader.loadClass(cls);
                if(object != null){
                    //还要判断是否是实现类型
                    Class clz = mClassLoader.loadClass(platformFacadeMap.get(platformName));
                    if (clz != null) {
                        // getConstructor throws NoSuchMethodException when there is no public
                        // no-arg constructor. The empty catch below turns that into false.
                        Constructor mConstructor = clz.getConstructor(new Class[]{});
                        if (mConstructor != null) {
                            mConstructor.setAccessible(true);
                        }
                        Object classObj = mConstructor.newInstance(new Object[]{});
                        // Objects that do not implement IPlatform are rejected before the SDK and
                        // support checks are called.
                        if (!(classObj instanceof IPlatform)) {
                            return false;
                        }
                        IPlatform plugin = (IPlatform) classObj;
                        return plugin.isSDKIncluded() && plugin.isSupported();
                    }
                }
            }catch (Throwable throwable){
            }
        }
        return false;
    }

    public static FeedAdFactory getInstance() {
        if (null == INSTANCE) {
            synchronized (InterstitialFactory.class) {
                if (null == INSTANCE) {
                    INSTANCE = new FeedAdFactory();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 获得支持信息流广告的平台名称列表
     */
    public String getPlatformList() {
        return adPlatformNameList;
    }

    /**
     * 获得并创建信息流广告平台
     */
    public BaseFeedAdAdapter obtainAdPlugin(AggregationConfigParser.BlockConfig block) {
        // The block is read before any null check, so a null block throws NullPointerException.
        String platformName = block.thirdPartyName;
        String appkey = block.appKey;
        String appSecret = block.appSecret;
        String blockId = block.thirdPartyBlockId;
        int version = block.adsVersion;
        if (TextUtils.isEmpty(platformName)) {
            return null;
        }
        // The lookup key comes from the PlatformGroupName result, not the raw name. The raw name
        // is still used for the cache id and for init.
        String groupName = new PlatformGroupName(platformName).getPlatformName();

        String returnName = groupName;
        if (version > 1) {
            // For example, a group name "Toutiao" with adsVersion 2 gives "Toutiao_V2", which is
            // not mapped, so the method ends up returning null.
            returnName = groupName + "_V" + version;
        }

        // The version is not part of this id. A cached instance is therefore returned before the
        // versioned key is even checked.
        String uniqueId = Utils.generateUniquePlatformId(block.thirdPartyName, appkey, blockId);

        // For names in this set, the per-block id is replaced by the group name. Every block of
        // such a platform then shares a single adapter.
        if (singletonPatternPlatformSet.contains(platformName)) {
            LogUtil.d(TAG, "该平台不能创建多实例：" + platformName);
            //单例平台以平台名称作为唯一标识
            uniqueId = groupName;
        }

        //去集合中获取一个可用的唯一平台实例
        if (adPlatformMap.containsKey(uniqueId)) {
            // Cache hits skip creation and init, so the returned adapter keeps the credentials
            // from its first setup.
            return adPlatformMap.get(uniqueId);
        }

        if (platformFacadeMap.containsKey(returnName)) {
            String cls = platformFacadeMap.get(returnName);
            try {
                Class clz = mClassLoader.loadClass(cls);
                if (clz != null) {
                    Object classObj = clz.newInstance();
                    if (!(classObj instanceof BaseFeedAdAdapter)) {
                        return null;
                    }
                    BaseFeedAdAdapter plugin = (BaseFeedAdAdapter) classObj;

                    // An adapter that fails either check is neither initialised nor cached, so the
                    // next request builds and tests it again.
                    if (plugin.isSDKIncluded() && plugin.isSupported()) {
                        plugin.init(platformName, appkey, appSecret, blockId);
                        // Only adapters that have been initialised are stored, under the id worked
                        // out above.
                        adPlatformMap.put(uniqueId, (BaseFeedAdAdapter) classObj);
                        return (BaseFeedAdAdapter) classObj;
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                // Only these three reflection exceptions are caught. Anything else, such as an
                // exception thrown by init, reaches the caller.
                return null;
            }
        }
        return null;
    }

    /**
     * 回收所有信息流广告平台的引用
     */
    public void onDestroy() {
        // Drops every cached adapter, so later calls build and set up new instances.
        adPlatformMap.clear();
    }
}
