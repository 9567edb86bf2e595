/*
 * Shared base for interstitial adapters. It holds the configuration given to init and offers
 * validation helpers that report a failure to the listener and return true, so a subclass can stop
 * early. Subclasses implement preload, show and getStatusCode and track their own status, because
 * the helpers never change it.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;
import android.text.TextUtils;

import com.valretix.ValretixAdsError;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.core.IPlatform;
import com.valretix.platform.core.LogMsgConstants;

/**
 * 插屏广告适配器
 */

public abstract class BaseInsertPlatform implements IPlatform, InterstitialPlatformInterface {
    /**
     * These codes are passed to checkStringEmpty to choose the parameter label and the error type.
     */
    public static final int PARAM_CODE_APPKEY = 1;
    public static final int PARAM_CODE_OUR_BLOCK_ID = 2;
    public static final int PARAM_CODE_THIRD_BLOCK_ID = 3;
    public static final int PARAM_CODE_APPSERCT = 4;
    protected String appKey;
    protected String appSecret;
    protected String thirdPartyBlockId;
    protected int platformPriceLevel;//平台价格等级
    /**
     * Set only by init; the field is volatile so the write is visible to other threads that read
     * it.
     */
    volatile boolean isInitialized = false;

    public BaseInsertPlatform() {
    }

    /**
     * Stores configuration that subclasses read later, such as thirdPartyBlockId in preload and
     * platformPriceLevel when building reports.
     */
    public void init(String appkey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        this.appKey = appkey;
        this.appSecret = appSecret;
        this.thirdPartyBlockId = thirdPartyBlockId;
        this.platformPriceLevel = platformPriceLevel;
        this.isInitialized = true;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String getId() {
        // The id is this object's hash code as a string, so it identifies the adapter instance
        // rather than any block id.
        return hashCode() + "";
    }

    @Override
    public abstract void preload(Activity activity, String appKey, String thirdBlockId, String appSecret, String ourBlockId, InterstitialAdEventListener eventListener);

    @Override
    public abstract void show(Activity activity, String thirdBlockId, String ourBlockId);

    @Override
    public abstract int getStatusCode(String ourBlockId);

    /**
     * 检测参数是否为空
     *
     * @param listener      事件监听器
     * @param ourBlockId    请求的广告位
     * @param code          类型
     * @param parameterName 参数值
     * @return 参数为空时返回true
     */
    protected boolean checkStringEmpty(InterstitialAdEventListener listener, String ourBlockId, int code, String parameterName) {
        String parameter = null;
        ValretixAdsError error;
        // parameterName holds the value being tested, and the code only selects the label and the
        // error. For example, code 1 with an empty value sends CONFIG_ERROR with the message for
        // "appKey" and returns true. Unknown codes use INTERNAL_ERROR.
        switch (code) {
            case PARAM_CODE_APPKEY:
                parameter = "appKey";
                error = ValretixAdsError.CONFIG_ERROR;
                break;
            case PARAM_CODE_APPSERCT:
                parameter = "appSecret";
                error = ValretixAdsError.CONFIG_ERROR;
                break;
            case PARAM_CODE_OUR_BLOCK_ID:
                parameter = "ourBlockId";
                error = ValretixAdsError.INVALID_ARGUMENT;
                break;
            case PARAM_CODE_THIRD_BLOCK_ID:
                parameter = "thirdBlockId";
                error = ValretixAdsError.CONFIG_ERROR;
                break;
            default:
                parameter = "unknown";
                error = ValretixAdsError.INTERNAL_ERROR;
                break;
        }
        // TextUtils.isEmpty treats both null and a zero-length string as empty.
        if (TextUtils.isEmpty(parameterName)) {
            String msg = LogMsgConstants.getParameterEmptyLogger(parameter);
            callbackFailed(listener, ourBlockId, error, msg);
            return true;
        }
        return false;
    }

    /**
     * 检测activity是否为null
     *
     * @param listener   事件监听器
     * @param ourBlockId 广告位
     * @param activity   待检测的activity
     * @return activity为null时返回true
     */
    protected boolean isActivityNull(InterstitialAdEventListener listener, String ourBlockId, Activity activity) {
        if (activity == null) {
            String msg = LogMsgConstants.getParameterEmptyLogger("activity");
            callbackFailed(listener, ourBlockId, ValretixAdsError.INVALID_ARGUMENT, msg);
            return true;
        }
        return false;
    }

    private void callbackFailed(InterstitialAdEventListener listener, String ourBlockId, ValretixAdsError error, String msg) {
        // With a null listener the failure is silent, and only the true return value signals it.
        if (listener != null) {
            listener.onAdFailed(ourBlockId, error, msg);
        }
    }

}
