/*
 * Forwards lists of ad strings, by reflection, to a static collector method on a class that exists
 * only in some host apps. init must run first: it decides once whether that class is present and
 * fills in the method's parameter types. Until then, both collectADInfo overloads return without
 * doing anything. The Iterator overload drains the iterator into a list and hands it to the List
 * overload, which makes the reflective call and logs any failure instead of throwing.
 */
package com.valretix.adutil.collect;

import com.valretix.common.utils.LogUtil;
import com.valretix.core.helper.ReflectHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 自动化收集AD信息 <br/><br/>
 */
public class ADTransportManager {

    private static final String TAG = "ValretixAds_ADTransportManager";
    private static final String ADWareHouseClass = "com.idreamsky.mobgiad.demo.config.ADWarehouse";
    private static final String ADCollectMethod = "collectADConfig";
    /**
     * Stays null until init runs; it is only read after isDemoApp is confirmed true.
     */
    private static Class[] ADCollectMethodParameter = null;

    /**
     * volatile so a value set by init on one thread is seen by collectors running on other
     * threads.
     */
    private static volatile boolean isDemoApp = false;

    private ADTransportManager() {

    }

    public static void init() {
        try {
            // Any exception here leaves isDemoApp false, which turns every later collection call
            // into a no-op.
            isDemoApp = ReflectHelper.classExists(ADWareHouseClass);
            ADCollectMethodParameter = new Class[]{int.class, List.class};
        } catch (Exception e) {
            // ignore
        }
    }

    // 平滑收集广告信息
    public static void collectADInfo(int adType, List<String> adInfo) {
        // Skips the reflective call when the class is absent or there is nothing to send,
        // including an empty list.
        if (!isDemoApp ||
                adInfo == null ||
                adInfo.isEmpty()
                ) {
            return;
        }
        try {
            // adType is boxed into the Object array and matched against the int parameter type
            // declared in init.
            ReflectHelper.invokeStaticMethod(ADWareHouseClass, ADCollectMethod, ADCollectMethodParameter,
                    new Object[]{adType, adInfo});
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, " reflect error : " + e);
        }
    }

    public static void collectADInfo(int adType, Iterator<String> adInfo) {
        if (isDemoApp
                && adInfo != null
                && adInfo.hasNext()
                ) {
            // The iterator is fully consumed here, so the caller cannot reuse it; an iterator with
            // no items is left untouched and nothing is sent.
            List<String> ad = new ArrayList<>();
            while (adInfo.hasNext()) {
                ad.add(adInfo.next());
            }
            LogUtil.d(TAG, "collectADInfo: " + ad.toString());
            collectADInfo(adType, ad);
        }
    }

}
