/*
 * Base for express native ad platforms whose ads have type T. It keeps one supplier block config,
 * the loaded ad list, a status code and the time of the latest load. Events reach onEvent, which
 * reports some of them to ReportHelper. It also forwards some of them to mAdEventListener, with
 * this platform as the source. A subclass supplies getPlatformSDKVersion and should call
 * setOurBlockId before events arrive, so that reports carry the block id. isTimeout measures from
 * the most recent loadAd call.
 */
package com.valretix.platform.nativead;

import android.app.Activity;

import com.valretix.ads.api.AdSlot;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.config.SupplierBlockInfo;
import com.valretix.core.strategy.AdEvent;
import com.valretix.core.strategy.AdEventListener;
import com.valretix.platform.core.IPlatform;
import com.valretix.platform.core.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 抽象的信息流原生模板广告
 */
public abstract class AbstractExpressNativePlatform<T> implements AdEventListener, IPlatform {
    /**
     * 3 * 60 * 1000 = 180000 ms, so an ad counts as expired three minutes after the latest loadAd
     * call.
     */
    protected static final long MAX_TIMEOUT_INTERVAL = 3 * 60 * 1000L;
    public static final int STATUS_CODE_INIT = 0;
    public static final int STATUS_CODE_LOADING = 1;
    public static final int STATUS_CODE_READY = 2;
    public static final int STATUS_CODE_FINISHED = 3;
    public static final int STATUS_CODE_ERROR = 4;

    /***  是否强行配置了sdk */
    private volatile boolean enablePriorGenericConfig;
    /**
     * Config of the supplier block; every getter below returns an empty string, or false for
     * isPrior, when it is null instead of throwing.
     */
    private SupplierBlockInfo supplierBlockInfo;
    /**
     * Starts as an empty list; setNativeADData replaces the reference rather than copying items,
     * so the platform and the caller share whatever list was passed in.
     */
    private List<T> mNativeAdList;
    private AdEventListener mAdEventListener;
    /**
     * Only read by reportEvent to decide whether to log a warning; the report is still sent either
     * way, with a null block id before setOurBlockId runs.
     */
    private boolean isBindOurBlockId = false; // 默认为未绑定REPORT参数  用于打印日志
    /**
     * Zero until loadAd runs, so isTimeout reports true for a platform that was never loaded.
     */
    private volatile long lastLoadTime;
    /**
     * Written through the synchronized setter and read by getStatusCode without a lock; volatile
     * keeps the latest write visible to readers on other threads.
     */
    private volatile int mStatusCode;

    private volatile String mOurBlockId;

    public AbstractExpressNativePlatform(SupplierBlockInfo supplierBlockInfo) {
        this.supplierBlockInfo = supplierBlockInfo;
        mNativeAdList = new ArrayList<>();
    }

    public void setAdEventListener(AdEventListener adEventListener) {
        this.mAdEventListener = adEventListener;
    }

    public AdEventListener getAdEventListener() {
        return mAdEventListener;
    }

    public void setPriorGenericConfigEnable() {
        this.enablePriorGenericConfig = true;
    }

    public boolean isPriorGenericConfigEnable() {
        return enablePriorGenericConfig;
    }

    public SupplierBlockInfo getSupplierBlockInfo() {
        return supplierBlockInfo;
    }

    public String getPlatformId() {
        if (null == supplierBlockInfo) {
            return "";
        }
        // The id combines supplier name, app key and block id, so two platforms with the same
        // three values get equal ids; getId returns this same value.
        return Utils.generateUniquePlatformId(supplierBlockInfo.getSupplierName(),
                supplierBlockInfo.getAppKey(),
                supplierBlockInfo.getBlockId());
    }

    public String getMaskPlatformName() {
        if (null == supplierBlockInfo) {
            return "";
        }
        // 隐藏后的DSP名称
        return supplierBlockInfo.getSupplierName();
    }

    public String getRealPlatformName() {
        if (null == supplierBlockInfo) {
            return "";
        }
        // DSP名称
        return supplierBlockInfo.getRealSupplierName();
    }

    public boolean isPrior() {
        if (null == supplierBlockInfo) {
            return false;
        }
        return supplierBlockInfo.isPrior();
    }

    /**
     * 原生广告获取成功后，获取原生广告的相关属性
     */
    public List<T> getNativeADData() {
        // Returns the live list, so changes made by the caller show up in this platform.
        return mNativeAdList;
    }

    /*package*/
    void setNativeADData(List<T> list) {
        this.mNativeAdList = list;
    }

    String getThirdPartyAppKey() {
        if (null == supplierBlockInfo) {
            return "";
        }
        return supplierBlockInfo.getAppKey();
    }

    String getThirdPartyBlockId() {
        if (null == supplierBlockInfo) {
            return "";
        }
        return supplierBlockInfo.getBlockId();
    }

    /**
     * 上报
     *
     * @param eventType 广告事件类型
     */
    /*package*/
    void reportEvent(String eventType) {
        // A missing binding only logs; the builder below still sends the event, tagged with the
        // masked supplier name and the subclass SDK version.
        if (!isBindOurBlockId) {
            LogUtil.e("请绑定MobGi平台广告位ID！！！！");
        }

        // 广告事件
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType) // 广告事件类型
                .setDspId(getMaskPlatformName()) // DSP名称
                .setDspVersion(getPlatformSDKVersion()) // DSP版本号
                .setBlockId(mOurBlockId); // MobGi广告位ID

        ReportHelper.getInstance().reportExpressNative(builder);
    }

    /**
     * 绑定REPORT参数
     */
    /*package*/
    void setOurBlockId(String mOurBlockId) {
        // Marks the binding even when the given id is null or empty, which also silences the
        // warning in reportEvent.
        this.isBindOurBlockId = true;
        this.mOurBlockId = mOurBlockId;
    }

    abstract String getPlatformSDKVersion();

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String getId() {
        return getPlatformId();
    }

    /**
     * 是否已经超过广告的有效期
     */
    public boolean isTimeout() {
        // Example: loaded at t=1000 ms, the ad has timed out at t=181001 because 180001 exceeds
        // 180000; at exactly t=181000 it has not, since the comparison is strict.
        return System.currentTimeMillis() - lastLoadTime > MAX_TIMEOUT_INTERVAL;
    }

    /**
     * 设置广告状态
     */
    protected synchronized void setStatusCode(int statusCode) {
        this.mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public void loadAd(Activity context, AdSlot adSlot) {
        // Only records the time; a subclass that overrides loadAd has to call this version for
        // isTimeout to measure from its own load.
        lastLoadTime = System.currentTimeMillis();
    }

    @Override
    public void onEvent(AdEvent adEvent) {
        if (null == adEvent) {
            return;
        }

        // Type -1 is only forwarded and type 3 is only reported; types 4, 5 and 6 are both
        // reported and forwarded; any other type is dropped.
        switch (adEvent.getType()) {
            case -1:
                if (null != mAdEventListener) {
                    // The listener receives a fresh event whose source is this platform, not the
                    // incoming event object.
                    mAdEventListener.onEvent(new AdEvent(-1, this));
                }
                break;

            case 3: // 广告展示
                reportEvent("14");
                break;

            case 4:
                reportEvent("05");
                if (null != mAdEventListener) {
                    mAdEventListener.onEvent(new AdEvent(4, this));
                }
                break;

            case 5:
                reportEvent("06");
                if (null != mAdEventListener) {
                    mAdEventListener.onEvent(new AdEvent(5, this));
                }
                break;

            case 6:
                reportEvent("07");
                if (null != mAdEventListener) {
                    mAdEventListener.onEvent(new AdEvent(6, this));
                }
                break;
        }
    }
}
