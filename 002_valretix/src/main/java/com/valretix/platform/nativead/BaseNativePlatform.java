/*
 * Base for third-party native platforms: init stores the supplier keys and price level and sets
 * isInitialized. Subclasses supply click handling and a platform name. getId is derived from the
 * object's hash code.
 */
package com.valretix.platform.nativead;

import android.view.View;

import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.platform.core.IPlatform;

import java.util.Map;

/**
 * 第三方广告公司的抽象类
 */
public abstract class BaseNativePlatform implements IPlatform, NativePlatformInterface {

    protected String appKey;
    protected String appSecret;
    protected String thirdPartyBlockId;
    protected int platformPriceLevel;

    /**
     * Set only by init; volatile so that a check on another thread sees it once init has finished.
     */
    volatile boolean isInitialized;

    public void init(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.thirdPartyBlockId = thirdPartyBlockId;
        this.platformPriceLevel = platformPriceLevel;

        this.isInitialized = true;
    }

    /**
     * 平台的id值
     */
    @Override
    public String getId() {
        // With Object's hashCode, a hash of 12345 becomes "12345", and two instances configured
        // with the same keys still get different ids.
        return hashCode() + "";
    }

    /**
     * 此平台是否支持
     */
    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public abstract void click(View clickView, Map<String, Float> clickPoints, NativeAdBeanPro nativeAdBeanPro);

    public abstract String getPlatformName();
}
