/*
 * Base for fixed native ad platforms. Like the express base, it keeps one supplier block config, a
 * status code and the last load time. It stores loaded ads as a list of FixedNativeAdData and
 * sends reports through ReportHelper.reportFixedNative. onEvent only reports event type 3, and
 * both reports and forwards types 4, 5 and 6 to mAdEventListener, with this platform as the
 * source; every other type, including -1, is ignored. Subclasses provide getPlatformSDKVersion and
 * should call setOurBlockId before events arrive so that reports carry the block id.
 */
package com.valretix.platform.nativead;

import android.app.Activity;

import com.valretix.ads.api.AdSlot;
import com.valretix.ads.api.FixedNativeAdData;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.config.SupplierBlockInfo;
import com.valretix.core.strategy.AdEvent;
import com.valretix.core.strategy.AdEventListener;
import com.valretix.platform.core.IPlatform;
import com.valretix.platform.core.Utils;

import java.util.List;

/**
 * 抽象的固定信息流原生模板广告
 */
public abstract class AbstractFixedNativePlatform implements AdEventListener, IPlatform {
    /**
     * 180000 ms: three minutes after the latest loadAd call, isTimeout starts returning true.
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
     * Every getter below falls back to an empty string, or to false for isPrior, when this is
     * null.
     */
    private SupplierBlockInfo supplierBlockInfo;
    private AdEventListener mAdEventListener;
    /**
     * Only decides whether reportEvent logs a warning; unlike the fields around it, it is not
     * volatile.
     */
    private boolean isBindOurBlockId = false; // 默认为未绑定REPORT参数  用于打印日志
    /**
     * Stays 0 until loadAd runs, so an unloaded platform already reads as timed out.
     */
    private volatile long lastLoadTime;
    private volatile int mStatusCode;

    private volatile String mOurBlockId;
    /**
     * Not set by the constructor, so getNativeADData returns null until setNativeADData runs;
     * volatile makes a list set on one thread visible to readers on others.
     */
    private volatile List<FixedNativeAdData> mCachedADData;

    public AbstractFixedNativePlatform(SupplierBlockInfo supplierBlockInfo) {
        this.supplierBlockInfo = supplierBlockInfo;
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
        // Platforms that share supplier name, app key and block id get equal ids, and getId
        // returns this value.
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
     * 广告获取成功后，获取广告的相关属性
     */
    public List<FixedNativeAdData> getNativeADData() {
        // May be null before any load, so callers need to check.
        return mCachedADData;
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

    /*package*/
    void setNativeADData(List<FixedNativeAdData> mCachedADData) {
        // Stores the caller's list reference; later changes by the caller are visible through
        // getNativeADData.
        this.mCachedADData = mCachedADData;
    }

    /**
     * 上报
     *
     * @param eventType 广告事件类型
     */
    /*package*/
    void reportEvent(String eventType) {
        // Without a bound block id the report still goes out, carrying a null block id.
        if (!isBindOurBlockId) {
            LogUtil.e("请绑定MobGi平台广告位ID！！！！");
        }

        // 广告事件
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType) // 广告事件类型
                .setDspId(getMaskPlatformName()) // DSP名称
                .setDspVersion(getPlatformSDKVersion()) // DSP版本号
                .setBlockId(mOurBlockId); // MobGi广告位ID

        // Unlike the express base, this sends through the fixed native report channel.
        ReportHelper.getInstance().reportFixedNative(builder);
    }

    /**
     * 绑定REPORT参数
     */
    /*package*/
    void setOurBlockId(String mOurBlockId) {
        // Any value, including null, counts as bound.
        this.isBindOurBlockId = true;
        this.mOurBlockId = mOurBlockId;
    }

    abstract String getPlatformSDKVersion();

    @Override
    public String getId() {
        return getPlatformId();
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * 是否已经超过广告的有效期
     */
    public boolean isTimeout() {
        // The comparison is strict: measured from the load, the ad is still valid at 180000 ms and
        // timed out at 180001 ms.
        return System.currentTimeMillis() - lastLoadTime > MAX_TIMEOUT_INTERVAL;
    }

    /**
     * 设置广告状态
     */
    protected synchronized void setStatusCode(int statusCode) {
        // synchronized orders concurrent writers; getStatusCode reads the volatile field without
        // taking the lock.
        this.mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public void loadAd(Activity context, AdSlot adSlot) {
        // Only stamps the time; an overriding subclass needs to call it so the expiry clock
        // restarts on each load.
        lastLoadTime = System.currentTimeMillis();
    }

    @Override
    public void onEvent(AdEvent adEvent) {
        if (null == adEvent) {
            return;
        }

        // There is no case for -1 here, so that type is dropped rather than forwarded.
        switch (adEvent.getType()) {
            case 3: // 广告展示
                reportEvent("14");
                break;

            case 4:
                reportEvent("05");
                if (null != mAdEventListener) {
                    // Forwards a new event whose source is this platform rather than the incoming
                    // event.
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
