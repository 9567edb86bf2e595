/*
 * Fetches ad configuration for the ADX path from the server and keeps each decoded result in an
 * in-memory map on one shared instance. Each load or sync entry point first posts a request
 * report, then passes a new ConfigRequestListener to HttpHelper. On success that listener decodes
 * the returned JSON into an AdData, replaces its macros and stores it; on failure it falls back to
 * a copy saved in preferences. Splash, interstitial and video configs are stored under fixed keys
 * and read with getConfigData, while other types are stored under their block id and read with
 * getConfigDataByBlockId. An optional countdown turns a slow request into a timeout error, and an
 * atomic flag lets only the first of response and timeout reach the caller's listener.
 */
package com.valretix.adx.config;

import android.text.TextUtils;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.AdRequestStateListener;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adx.listener.AdxConfigRequestListener;
import com.valretix.adx.utils.MacroReplace;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.ErrorConstants;
import com.valretix.core.helper.WorkCountDownTimer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * ADX功能的广告配置、策略信息的请求
 */
public class ADXConfigManager {

    private static final String TAG = "ValretixAds-ADXConfigManager";

    /**
     * Fixed map keys for the three ad types that hold one config each, so a new response for one
     * of these types replaces the previous one whatever its block id.
     */
    private static final String KEY_SPLASH_AD = "mg-splash-ad";
    private static final String KEY_INSERT_AD = "mg-insert-ad";
    private static final String KEY_VIDEO_AD = "mg-video-ad";

    /**
     * Written by setDspMemoryConfig from request callbacks and read by the getters; volatile
     * applies only to the reference, which is never reassigned here.
     */
    private volatile Map<String, AdData> mCachedAdxConfig = new HashMap<>();
    private static ADXConfigManager INSTANCE;

    private ADXConfigManager() {
    }

    /**
     * Lazily creates the single shared instance, checking once without the lock and again inside
     * it.
     */
    public static ADXConfigManager getInstance() {
        if (null == INSTANCE) {
            synchronized (ADXConfigManager.class) {
                if (null == INSTANCE) {
                    INSTANCE = new ADXConfigManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 以adType为key获取配置信息
     */
    public AdData getConfigData(int adType) {
        // Only splash, interstitial and video have a fixed slot; any other type returns null here
        // even when a config was cached for it, because those configs are stored by block id.
        switch (adType) {
            case AdData.AD_TYPE_SPLASH:
                return mCachedAdxConfig.get(KEY_SPLASH_AD);
            case AdData.AD_TYPE_INTERSTITIAL:
                return mCachedAdxConfig.get(KEY_INSERT_AD);
            case AdData.AD_TYPE_VIDEO:
                return mCachedAdxConfig.get(KEY_VIDEO_AD);
            default:
                return null;

        }
    }

    /**
     * 以blockId为key获取配置信息
     */
    public AdData getConfigDataByBlockId(String blockId) {
        // Configs for splash, interstitial and video are stored under fixed keys rather than block
        // ids, so they are not found through this method.
        return mCachedAdxConfig.get(blockId);
    }

    /**
     * 请求广告配置
     */
    public void loadAdxConfig(int adType, String appKey, AdxConfigRequestListener listener) {
        // The empty block id is used for both the report and the listener, so a config for a type
        // without a fixed key is stored under the empty string.
        reportRequestConfig(adType, "");
        HttpHelper.getInstance().getConfig(1, adType, appKey, "", "",
                new ConfigRequestListener("", listener));
    }

    /**
     * 请求广告配置
     */
    public void loadAdxConfig(int adType, String appKey, String blockId, AdxConfigRequestListener listener) {
        reportRequestConfig(adType, blockId);
        HttpHelper.getInstance().getConfig(1, adType, appKey, blockId, "",
                new ConfigRequestListener(blockId, listener));
    }

    /**
     * 请求广告配置，超时后回调错误
     */
    public void loadAdxConfig(int adType, String appKey, String blockId, long timeOut, AdxConfigRequestListener listener) {
        reportRequestConfig(adType, blockId);
        // A timeOut of zero or less starts no countdown, so the caller then depends on HttpHelper
        // alone for a callback.
        HttpHelper.getInstance().getConfig(1, adType, appKey, blockId, "",
                new ConfigRequestListener(blockId, timeOut, listener));
    }

    /**
     * 请求指定DSP的广告配置
     */
    public void loadAdxConfig(int adType, int dspType, String appKey, String blockId, long timeOut, AdxConfigRequestListener listener) {
        reportRequestConfig(adType, blockId);
        // Same flow as the timed overload, except that the request goes through getDSPConfig and
        // also carries dspType.
        HttpHelper.getInstance().getDSPConfig(1, adType, dspType, appKey, blockId, "",
                new ConfigRequestListener(blockId, timeOut, listener));
    }

    /**
     * 携带策略信息请求广告配置
     */
    public void syncAdxConfig(int adType, String appKey, String blockId, String strategyInfo, AdxConfigRequestListener listener) {
        reportRequestConfig(adType, blockId);
        // Unlike the other entry points this passes strategyInfo in place of the empty string, and
        // it starts no timeout.
        HttpHelper.getInstance().getConfig(1, adType, appKey, blockId, strategyInfo,
                new ConfigRequestListener(blockId, listener));
    }

    private void reportRequestConfig(int type, String blockId) {
        // Posted before the network call with SSP type 1, the ad type, the block id and event type
        // "01"; AdxReportHelper adds extra fields that depend on the ad type.
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setSspType(1)
                .setAdType(type).setBlockId(blockId)
                .setEventType("01");
        ReportHelper.getInstance().postReport(AdxReportHelper.addExtraInfo(type, builder));
    }

    /**
     * Decodes json into a new AdData tagged with blockId, replaces its macros, caches it and then
     * reports completion. listener.onFinished is also called when json is null, and in that case
     * nothing is cached. Example: a banner config for block "b1" is stored under "b1", while an
     * interstitial config goes under the fixed interstitial key whatever its block id.
     */
    private void setDspMemoryConfig(int adType, String blockId, JSONObject json, AdxConfigRequestListener listener) {
        if (null != json) {
            AdData bean = new AdData();
            bean.setBlockId(blockId);
            bean.decode(json);

            //对config信息的宏做替换
            MacroReplace.replaceMacro(ClientProperties.sApplicationContext, bean);

            switch (adType) {
                case AdData.AD_TYPE_SPLASH:
                    mCachedAdxConfig.put(KEY_SPLASH_AD, bean);
                    break;
                case AdData.AD_TYPE_INTERSTITIAL:
                    mCachedAdxConfig.put(KEY_INSERT_AD, bean);
                    break;
                case AdData.AD_TYPE_VIDEO:
                    mCachedAdxConfig.put(KEY_VIDEO_AD, bean);
                    break;
                default:
                    mCachedAdxConfig.put(blockId, bean);
                    break;
            }

            if (listener != null) {
                listener.onFinished(blockId);
            }
        } else if (listener != null) {
            listener.onFinished(blockId);
        }
    }

    /**
     * Banner and the native-style types append the block id to the preference key, while splash,
     * interstitial and video use one key each. For a banner with block id "b1" the key is
     * "dsp_banner_data" followed by "b1". Types without a case return the empty string, which the
     * caller treats as no cache.
     */
    private String getDiskCacheConfig(int adType, String blocksId) {
        String adxContent = "";
        switch (adType) {
            case AdData.AD_TYPE_BANNER:
                adxContent = PrefUtil.getString("dsp_banner_data" + blocksId);
                break;
            case AdData.AD_TYPE_SPLASH:
                adxContent = PrefUtil.getString("dsp_splash_data");
                break;
            case AdData.AD_TYPE_INTERSTITIAL:
                adxContent = PrefUtil.getString("dsp_interstitial_data");
                break;
            case AdData.AD_TYPE_VIDEO:
                adxContent = PrefUtil.getString("dsp_video_data");
                break;
            case AdData.AD_TYPE_NATIVE:
                adxContent = PrefUtil.getString("dsp_native_data" + blocksId);
                break;
            case AdData.AD_TYPE_FEED_AD:
                adxContent = PrefUtil.getString("dsp_feed_data" + blocksId);
                break;
            case AdData.AD_TYPE_EXPRESS_NATIVE:
                adxContent = PrefUtil.getString("dsp_express_native_data" + blocksId);
                break;
            case AdData.AD_TYPE_FIXED_NATIVE:
                adxContent = PrefUtil.getString("dsp_fixed_native_data" + blocksId);
                break;
            default:
                break;

        }
        return adxContent;
    }

    /**
     * 请求广告配置的回调
     */
    private class ConfigRequestListener implements AdRequestStateListener {

        /**
         * Step length handed to WorkCountDownTimer together with the total timeout, which comes
         * from the interval argument.
         */
        private static final long INTERVAL_SECOND = 1 * 1000;
        private String ourBlockId;
        /**
         * Set by whichever of success, failure or timeout runs first; later arrivals find it true
         * and only log.
         */
        private AtomicBoolean requestFinished = new AtomicBoolean();
        private WorkCountDownTimer.OnFinishListener onFinishListener;
        private AdxConfigRequestListener listener;
        private WorkCountDownTimer countDownTimer;

        public ConfigRequestListener(String blockId, AdxConfigRequestListener listener) {
            this(blockId, 0, listener);
        }

        /**
         * The countdown starts here at construction, which happens as the argument to the
         * HttpHelper call, so the clock runs from request time. An interval of zero or less
         * creates no timer and leaves countDownTimer null.
         */
        public ConfigRequestListener(String blockId, long interval, AdxConfigRequestListener listener) {
            this.ourBlockId = blockId;
            this.listener = listener;
            if (interval > 0) {
                //设置倒计时超时回调
                onFinishListener = new WorkCountDownTimer.OnFinishListener() {
                    @Override
                    public void onFinish() {
                        //countDownTimer finished
                        if (!requestFinished.getAndSet(true)) {
                            if (ConfigRequestListener.this.listener != null) {
                                ConfigRequestListener.this.listener.onError(ErrorConstants.ERROR_CODE_LOAD_CONFIG_TIMEOUT, ErrorConstants.ERROR_MSG_LOAD_CONFIG_TIMEOUT);
                            }
                        } else {
                            LogUtil.w("The timeout countdown end, and config request has been returned.");
                        }
                    }
                };
                countDownTimer = new WorkCountDownTimer(interval, INTERVAL_SECOND, onFinishListener);
                countDownTimer.start();
            }
        }

        @Override
        public void onRequestSuccess(int adType, Map<String, Object> params) {
            // A bad payload clears the flag again before the nested onRequestFailed calls below,
            // so they fall back to the disk cache or notify the listener.
            if (!requestFinished.getAndSet(true)) {
                // Stops the countdown so that it cannot report a timeout after the response has
                // been handled.
                if (countDownTimer != null) {
                    countDownTimer.quit();
                }
                if (null != params && !params.isEmpty()) {
                    try {
                        // A value that is not a JSONObject throws ClassCastException, which the
                        // catch below handles with the same fallback as a missing value.
                        JSONObject json = (JSONObject) params.get("AdData");
                        if (null == json) {
                            requestFinished.set(false);
                            onRequestFailed(adType, ValretixAdsError.CONFIG_DATA_ERROR);
                        } else {
                            // An exception from decoding, macro replacement or the listener's
                            // onFinished also reaches the catch below, which sends the request
                            // into the disk-cache fallback.
                            setDspMemoryConfig(adType, ourBlockId, json, listener);
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, "Failed to setup the ads config, error msg: " + e.getMessage());
                        requestFinished.set(false);
                        onRequestFailed(adType, ValretixAdsError.CONFIG_DATA_ERROR);
                    }
                } else {
                    requestFinished.set(false);
                    onRequestFailed(adType, ValretixAdsError.CONFIG_ERROR);
                }
            } else {
                LogUtil.w("Config request return success, but timeout callback already be called.");
            }
        }

        @Override
        public void onRequestFailed(int adType, ValretixAdsError errorCode) {
            // Reached either from the network layer or again from onRequestSuccess after it
            // cleared the flag; in both cases the saved preference copy is the only fallback.
            if (!requestFinished.getAndSet(true)) {
                if (countDownTimer != null) {
                    countDownTimer.quit();
                }
                //网络请求配置失败，尝试从本地缓存读取配置
                LogUtil.i(TAG, "onRequestFailed: adType=" + adType + "error=" + errorCode);
                String adxContent = getDiskCacheConfig(adType, ourBlockId);

                if (!TextUtils.isEmpty(adxContent)) {
                    try {
                        JSONObject json = new JSONObject(adxContent);
                        // A cached copy goes through the same decoding and caching path as a fresh
                        // response, so the listener gets the same onFinished callback for both.
                        setDspMemoryConfig(adType, ourBlockId, json, listener);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "Failed to setup the ads config, error msg: " + e.getMessage());
                        if (listener != null) {
                            // Appending an empty string turns a null exception message into the
                            // text "null" rather than passing a null reference.
                            listener.onError(-1, e.getMessage() + "");
                        }
                    }
                } else {
                    LogUtil.d(TAG, "Failed to getPlatformStrategy ads config, local cache is empty.");
                    if (listener != null) {
                        listener.onError(-1, "Failed to load network config and local cache did not exist.");
                    }
                }
            } else {
                LogUtil.w("Config request return failure, but timeout callback already be called.");
            }
        }
    }
}
