/*
 * Keeps one process-wide, in-memory store of native ad entries, keyed by block id joined with
 * platform name. Writers either store a NativeAdBeanPro directly or have one built from a
 * NativeAdBean through exchange. Readers get back whatever clone() returns for the stored entry,
 * never the map's own reference. The map is wrapped by Collections.synchronizedMap and the put
 * methods also lock the manager, so single reads and writes may come from any thread.
 */
package com.valretix.adutil;

import android.text.TextUtils;

import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adutil.parser.NativeAdBeanPro;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Native 广告的缓存处理类
 */
public class NativeCacheManager {

    /**
     * Created lazily by getInstance and never reset, so every caller shares one map.
     */
    private static NativeCacheManager INSTANCE;
    private Map<String, NativeAdBeanPro> mCacheMap;

    private NativeCacheManager() {
        mCacheMap = Collections.synchronizedMap(new HashMap<String, NativeAdBeanPro>());
    }

    public static synchronized NativeCacheManager getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new NativeCacheManager();
        }
        return INSTANCE;
    }

    /**
     * Returns the live map, not a copy; under the Collections.synchronizedMap contract, iterating
     * it needs a synchronized block on the map itself.
     */
    Map<String, NativeAdBeanPro> getNativeCache() {
        return mCacheMap;
    }

    public NativeAdBeanPro getNativeCache(String blockId, String platformName) {
        if (TextUtils.isEmpty(blockId) || TextUtils.isEmpty(platformName)) {
            return null;
        }
        // The key is plain concatenation with no separator, e.g. blockId "block1" and platform
        // "PlatA" give "block1PlatA"; both put methods build it the same way, so lookups and
        // writes must use the same two parts.
        String key = blockId + platformName;
        NativeAdBeanPro info = null;
        if (null != mCacheMap && !mCacheMap.isEmpty()) {
            if (mCacheMap.containsKey(key)) {
                NativeAdBeanPro tempInfo = mCacheMap.get(key);
                try {
                    // If cloning throws, the exception is printed and null is returned, which the
                    // caller cannot tell apart from a cache miss.
                    info = tempInfo.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
        return info;
    }

    /** Build NativeAdBeanPro object from the NativeAdBean and cache it in the memory. */
    public synchronized void putNativeBean(String blockId, NativeAdBean bean) {
        // A null bean is ignored; otherwise any entry already stored under the same block and
        // platform is replaced.
        if (null != bean) {
            NativeAdBeanPro proBean = new NativeAdBeanPro();
            // The key uses the bean's own platformName, so the entry is found later by the
            // platform the bean reports, not by any value the caller passes.
            proBean.exchange(bean);
            mCacheMap.put(blockId + bean.platformName, proBean);
        }
    }

    public synchronized void putNativeBeanPro(String blockId, NativeAdBeanPro bean) {
        if (null != bean) {
            // Stores the given object itself with no conversion, replacing any earlier entry for
            // the same key.
            mCacheMap.put(blockId + bean.platformName, bean);
        }
    }

}
