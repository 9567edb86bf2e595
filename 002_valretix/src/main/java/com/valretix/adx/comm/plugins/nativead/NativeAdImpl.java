/*
 * Loads native ad data for one block. fetchAd asks ADXConfigManager to load config using the type,
 * sub type, app key and block id taken from the parameter map. A single config listener turns the
 * result into either a one-item list of NativeAdDataImpl or an error for the outer AdLoadListener.
 * A volatile status moves from IDLE to LOADING to FINISHED, so fetchAd calls that arrive during a
 * load are counted instead of starting another request. destroy drops the references and returns
 * to IDLE.
 */
package com.valretix.adx.comm.plugins.nativead;

import android.app.Activity;

import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adx.api.nativead.AdLoadListener;
import com.valretix.adx.api.nativead.NativeAd;
import com.valretix.adx.api.nativead.NativeAdData;
import com.valretix.adx.comm.pi.NAI;
import com.valretix.adx.config.ADXConfigManager;
import com.valretix.adx.listener.AdxConfigRequestListener;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.helper.MainThreadScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 原生广告接口的具体实现
 */
public class NativeAdImpl implements NAI {

    private static final String TAG = "ValretixAds_ADX_NativeAdImpl";

    /**
     * 配置加载的超时时间设置为30秒
     */
    private static final long TIMEOUT_LOAD_CONFIG = 30 * 1000;

    /**
     * 外部传入的广告类型和广告子类型
     */
    private int adType = AdData.AD_TYPE_FIXED_NATIVE;
    private int adSubType = 0;

    /**
     * 状态标志
     */
    private static final int STATUS_IDLE = 0x0;
    private static final int STATUS_LOADING = 0x1;
    private static final int STATUS_FINISHED = 0x2;
    /**
     * Written by fetchAd, the config callbacks and destroy. Only LOADING blocks a new load, so
     * fetchAd after FINISHED or IDLE loads again.
     */
    private volatile int mStatus = STATUS_IDLE;
    /**
     * 加载计数
     */
    private volatile int adLoadCount = 0;

    private Activity mCurrentActivity;
    private NativeAd mOuterNativeAd;
    private AdLoadListener mOutwardAdListener;
    private Map<String, Object> mAdParams;

    private String mAppKey;
    private String mBlockId;

    private AdxConfigRequestListener mConfigRequestListener;

    /**
     * adParams must be non-null. Each key is optional and keeps the field default when absent (app
     * key and block id null, type AD_TYPE_FIXED_NATIVE, sub type 0). A value of the wrong type
     * makes its cast throw ClassCastException.
     */
    public NativeAdImpl(NativeAd nativeAd, Activity activity, Map<String, Object> adParams, AdLoadListener listener) {
        this.mOuterNativeAd = nativeAd;
        this.mCurrentActivity = activity;
        this.mAdParams = adParams;
        this.mOutwardAdListener = listener;

        if (adParams.containsKey("param_app_key")) {
            mAppKey = (String) adParams.get("param_app_key");
        }
        if (adParams.containsKey("param_block_id")) {
            mBlockId = (String) adParams.get("param_block_id");
        }
        if (adParams.containsKey("param_ad_type")) {
            adType = (Integer) adParams.get("param_ad_type");
        }
        if (adParams.containsKey("param_ad_sub_type")) {
            adSubType = (Integer) adParams.get("param_ad_sub_type");
        }

        // This one listener instance is created here and reused for every load.
        mConfigRequestListener = new AdxConfigRequestListener() {
            @Override
            public void onFinished(String jsonStr) {
                // jsonStr is not parsed here; the data is read from ADXConfigManager by mBlockId.
                AdData adData = ADXConfigManager.getInstance().getConfigDataByBlockId(mBlockId);
                if (null == adData
                        || null == adData.getAdInfos()
                        || adData.getAdInfos().size() <= 0) {
                    LogUtil.w(TAG, "ValreTix-Adx native ads config load failed: ad data is empty.");
                    // Calls this listener's own onError, which sets FINISHED and posts
                    // onAdLoadFailed with 1001; the status assignment that follows repeats that.
                    onError(1001, "Ads data is empty.");
                    mStatus = STATUS_FINISHED;
                    return;
                }

                LogUtil.d(TAG, "ValreTix-Adx native ads config load success!");
                AdData.AdInfo adInfo = adData.findAdData();
                if (null == adInfo) {
                    LogUtil.w(TAG, "ValreTix-Adx native ads config load failed: ad data info is invalided.");
                    onError(1001, "Ads data is invalided.");
                    mStatus = STATUS_FINISHED;
                    return;
                }

                // 上报，上报成功是SDK配置加载成功
                AdxReportHelper.report(adInfo, adData.getBlockId(), "02");
                // 回调给外部广告监听器
                final List<NativeAdData> adDataList = new ArrayList<>();
                // The list always holds exactly one item built from the whole AdData;
                // NativeAdDataImpl picks the ad again with findAdData.
                adDataList.add(new NativeAdDataImpl(adData));
                // The listener field is read when the runnable runs, so a result that arrives
                // after destroy is dropped.
                MainThreadScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mOutwardAdListener) {
                            mOutwardAdListener.onAdLoaded(adDataList);
                        }
                    }
                });
                // 更新状态
                mStatus = STATUS_FINISHED;
            }

            @Override
            public void onError(int error, String msg) {
                // The status is set before the failure is posted, so a fetchAd made from
                // onAdLoadFailed starts a new load.
                LogUtil.w(TAG, "ValreTix-Adx native ads config load failed: code = " + error + ", msg = " + msg);
                // 更新状态
                mStatus = STATUS_FINISHED;
                MainThreadScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mOutwardAdListener) {
                            mOutwardAdListener.onAdLoadFailed(error, msg);
                        }
                    }
                });
            }
        };
    }

    @Override
    public void fetchAd() {
        // Example: fetchAd, then a second fetchAd before the callback, gives one request and one
        // callback; the second call only increments adLoadCount.
        if (mStatus != STATUS_LOADING) {
            loadNetworkAdData();
        } else {
            // 正在加载中，合并重复的请求
            adLoadCount++;
            LogUtil.d("ADX native ads are loading, merging duplicate requests.");
        }
    }

    /**
     * Marks LOADING before starting the request so that repeat calls are merged; the manager is
     * given the 30 s timeout.
     */
    private void loadNetworkAdData() {
        // 更新状态
        mStatus = STATUS_LOADING;
        // 加载配置
        ADXConfigManager.getInstance().loadAdxConfig(adType, adSubType, mAppKey, mBlockId,
                TIMEOUT_LOAD_CONFIG, mConfigRequestListener);
    }

    @Override
    public void destroy() {
        // Once the outward listener is null, callbacks that are still pending reach no one; a load
        // still in flight can later set the status to FINISHED.
        mOuterNativeAd = null;
        mCurrentActivity = null;
        mOutwardAdListener = null;
        mStatus = STATUS_IDLE;
    }
}
