/*
 * Loads GDT unified native ads and wraps each result in FixedGDTNativeAdData, which reports its
 * events back to this platform. loadAd checks the slot and the third-party keys, moves the status
 * from LOADING to READY to FINISHED, and reports progress codes. The SDK loader is built on the
 * first load and reused on later loads. When an ad reports its exposure (type 4), onEvent records
 * it in mShowingAdData. The UI lifecycle hooks then resume those recorded ads, or destroy them and
 * clear the list. The list is guarded by its own monitor, so SDK callbacks and lifecycle calls can
 * touch it from different threads.
 */
package com.valretix.platform.nativead;

import android.app.Activity;
import android.text.TextUtils;

import com.valretix.ads.api.AdError;
import com.valretix.ads.api.AdSlot;
import com.valretix.ads.api.FixedNativeAdData;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.ErrorConstants;
import com.valretix.core.config.SupplierBlockInfo;
import com.valretix.core.strategy.AdEvent;
import com.valretix.core.strategy.AdEventListener;
import com.valretix.platform.core.IUILifecycle;
import com.valretix.platform.thirdparty.GDTAdHolder;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;

import java.util.ArrayList;
import java.util.List;

/**
 * Description：广点通信息流
 */
public class FixedGDTNativeAd extends AbstractFixedNativePlatform implements IUILifecycle {

    private static final String TAG = "ValretixAds_FixedGDTNativeAd";
    /**
     * 记录当前正在展示的广告
     */
    private final List<FixedNativeAdData> mShowingAdData = new ArrayList<>();
    /**
     * Created once on the first load and reused, so later loads keep the activity captured then.
     */
    private NativeUnifiedAD mNativeUnifiedAD;

    public FixedGDTNativeAd(SupplierBlockInfo supplierBlockInfo) {
        super(supplierBlockInfo);
    }

    @Override
    String getPlatformSDKVersion() {
        return "4.110.980";
    }

    @Override
    public boolean isSDKIncluded() {
        return GDTAdHolder.isSDKIncluded(ClientProperties.sApplicationContext);
    }

    @Override
    public boolean isSupported() {
        // Support depends only on the version code PackageUtil reports for the application context
        // being at least 16.
        return PackageUtil.getVersionCode(ClientProperties.sApplicationContext) >= 16;
    }

    @Override
    public void loadAd(final Activity activity, AdSlot adSlot) {
        // The base load runs first, so any shared bookkeeping it does happens even when the checks
        // below fail.
        super.loadAd(activity, adSlot);
        LogUtil.d(TAG, "Start to load gdt fixed native ad: AppKey=" + getThirdPartyAppKey()
                + "， TPBlockId=" + getThirdPartyBlockId());
        LogUtil.i(TAG, "Current thread is " + Thread.currentThread());
        // A missing slot or either third-party id fails at once with a type -1 invalid-arguments
        // event. The block id and LOADING status are never set, and the SDK is not called.
        if (adSlot == null || TextUtils.isEmpty(getThirdPartyAppKey()) || TextUtils.isEmpty(getThirdPartyBlockId())) {
            LogUtil.w("NullParams : [appKey=" + getThirdPartyAppKey() + "thirdBlockId=" + getThirdPartyBlockId() + "]");
            setStatusCode(STATUS_CODE_ERROR);
            if (getAdEventListener() != null) {
                getAdEventListener().onEvent(new AdEvent(-1, new AdError(ErrorConstants.ERROR_CODE_INVALID_ARGUMENTS, ErrorConstants.ERROR_MSG_INVALID_ARGUMENTS)));
            }
            return;
        }

        this.setOurBlockId(adSlot.getBlockId());
        setStatusCode(STATUS_CODE_LOADING);
        reportEvent("03");

        // The callbacks read the listener when they run, so a listener changed after the first load
        // is seen by them even though the SDK object is reused.
        if (mNativeUnifiedAD == null) {
            // The activity passed on this first call is the one the SDK loader keeps, because the
            // null check above skips creation on every later load.
            mNativeUnifiedAD = new NativeUnifiedAD(activity, getThirdPartyAppKey(), getThirdPartyBlockId(), new NativeADUnifiedListener() {
                @Override
                public void onADLoaded(List<NativeUnifiedADData> list) {
                    final AdEventListener listener = getAdEventListener();
                    // An empty or null result is treated like onNoAD: ERROR status and a type 2
                    // event. It carries its own -1 code, because the SDK gave none.
                    if (list == null || list.size() <= 0) {
                        LogUtil.w(TAG, "Load ads failed, method '#onADLoaded' is invoked, but no data return.");
                        setStatusCode(STATUS_CODE_ERROR);
                        if (listener != null) {
                            listener.onEvent(new AdEvent(2, new AdError(-1, "The method '#onADLoaded' is invoked, but no data return.")));
                        }
                        return;
                    }

                    LogUtil.d(TAG, "Load ads success, total number of ads is " + list.size());
                    // 更新状态码
                    setStatusCode(STATUS_CODE_READY);
                    reportEvent("04");
                    setStatusCode(STATUS_CODE_FINISHED);

                    // 处理广告
                    List<FixedNativeAdData> fixedNativeAdDataList = new ArrayList<>(list.size());
                    for (NativeUnifiedADData adData : list) {
                        // The platform itself is passed as each wrapper's AdEventListener.
                        // Exposure events from a wrapper therefore reach onEvent below, which
                        // records the wrapper for the lifecycle hooks.
                        fixedNativeAdDataList.add(new FixedGDTNativeAdData(FixedGDTNativeAd.this, adData));
                    }

                    // The wrappers are stored before the type 1 event fires, so a listener that
                    // reads the ad data in its callback finds it already set.
                    setNativeADData(fixedNativeAdDataList);
                    AdEvent event = new AdEvent(1, FixedGDTNativeAd.this);
                    if (null != listener) {
                        listener.onEvent(event);
                    }
                }

                @Override
                public void onNoAD(com.qq.e.comm.util.AdError adError) {
                    final AdEventListener listener = getAdEventListener();
                    LogUtil.w(TAG, "Load ads failed, ErrorCode= " + adError.getErrorCode() + ", ErrorMsg= " + adError.getErrorMsg());
                    setStatusCode(STATUS_CODE_ERROR);
                    if (listener != null) {
                        listener.onEvent(new AdEvent(2, new AdError(adError.getErrorCode(), adError.getErrorMsg())));
                    }
                }
            });
        }
        // Each call asks the reused SDK loader for the slot's ad count. The same listener above
        // handles every response.
        mNativeUnifiedAD.loadData(adSlot.getAdCount());
    }

    @Override
    public void onEvent(AdEvent event) {
        super.onEvent(event);
        // Only a type 4 (exposure) event whose first extra is a FixedNativeAdData is kept. Load
        // and error events pass through super.onEvent alone.
        if (null != event && event.getType() == 4
                && event.getExtras() != null && event.getExtras().length > 0
                && event.getExtras()[0] instanceof FixedNativeAdData) {
            synchronized (mShowingAdData) {
                mShowingAdData.add((FixedNativeAdData) event.getExtras()[0]);
            }
        }
    }

    /**
     * Nothing is done on pause. Recorded ads are only resumed or destroyed.
     */
    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "The current activity is on destroy, please destroy ad data.");
        // destroy 的时候调用 ad data 的 destroy
        synchronized (mShowingAdData) {
            // Every recorded GDT ad is destroyed, and then the list is cleared. A later onResume
            // therefore finds it empty and never resumes a destroyed ad.
            if (mShowingAdData.size() > 0) {
                for (FixedNativeAdData adData : mShowingAdData) {
                    if (adData instanceof FixedGDTNativeAdData) {
                        NativeUnifiedADData unifiedADData = ((FixedGDTNativeAdData) adData).getRealAdData();
                        if (unifiedADData != null) {
                            unifiedADData.destroy();
                        }
                    }
                }
                mShowingAdData.clear();
            }
        }
    }

    @Override
    public void onResume() {
        LogUtil.d(TAG, "The current activity is on resumed, please resume ad data.");
        // resume 的时候调用 ad data 的 resume
        if (mShowingAdData.size() > 0) {
            for (FixedNativeAdData adData : mShowingAdData) {
                if (adData instanceof FixedGDTNativeAdData) {
                    NativeUnifiedADData unifiedADData = ((FixedGDTNativeAdData) adData).getRealAdData();
                    if (unifiedADData != null) {
                        unifiedADData.resume();
                    }
                }
            }
        }
    }
}
