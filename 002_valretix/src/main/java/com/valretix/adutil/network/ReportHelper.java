/*
 * Turns ad lifecycle events into reports: each reportX method stamps the Builder with SSP type 2
 * and its ad type, writes a check-log line, copies bid id, user type and config id from the
 * current server config for that ad type and, for PLAY events, attaches the set of ready
 * platforms, then calls postReport. postReport first forwards the event to a stat map, then merges
 * the Builder's fields with device and app data captured once in init into a JSON body that
 * HttpHelper posts. Three per-ad-type counters on the singleton number PLAY, CLICK and 17xx events
 * across calls until clearMap resets them. init must run first or the device fields and context
 * stay null.
 */
package com.valretix.adutil.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.valretix.ValretixAdsConfig;
import com.valretix.ads.checker.CheckPlugin;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.IdsUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.common.utils.SystemUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.banner.BannerStrategy;
import com.valretix.core.banner.config.BannerConfigContainer;
import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.ConfigManager;
import com.valretix.core.config.InterstitialConfigManager;
import com.valretix.core.config.NativeConfigManager;
import com.valretix.core.stat.MeiZuStat;
import com.valretix.core.strategy.ExpressNativeAdStrategy;
import com.valretix.core.strategy.FixedNativeAdStrategy;
import com.valretix.core.strategy.InsertAdStrategy;
import com.valretix.core.strategy.NativeAdStrategy;
import com.valretix.core.strategy.VideoAdStrategy;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that turns ad lifecycle events into JSON reports posted to ValretixAdsConfig.STAT_HOST +
 * "adx/v1/reportAdx". Each report also goes to MeiZuStat and, for known event types, to the
 * CheckPlugin log. Device and app fields come from init(); per-event fields come from the Builder
 * passed in.
 */
public class ReportHelper {


    /**
     * Written unchanged as the platform field of every report.
     */
    private static final int PLATFORM_ANDROID = 1;

    private static final String KEY_PROVIDER_ID = "providerId";
    private static final String KEY_BID_ID = "bidId";
    private static final String KEY_OUT_BID_ID = "outBidId";
    private static final String KEY_DSP_ID = "dspId";
    private static final String KEY_AD_ID = "adId";
    private static final String KEY_BLOCK_ID = "blockId";
    private static final String KEY_APP_KEY = "appKey";
    private static final String KEY_AD_TYPE = "adType";
    private static final String KEY_EVENT_TYPE = "eventType";
    private static final String KEY_BRAND = "brand";
    private static final String KEY_MODEL = "model";
    private static final String KEY_IMEI = "imei";
    private static final String KEY_IMSI = "imsi";
    private static final String KEY_NET_TYPE = "netType";
    private static final String KEY_OPERATOR = "operator";
    private static final String KEY_PLATFORM = "platform";
    private static final String KEY_RESOLUTION = "resolution";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_SDK_VERSION = "sdkVersion";
    private static final String KEY_PRICE = "price";
    private static final String KEY_CURRENCY = "currency";
    private static final String KEY_CHARGE_TYPE = "chargeType";
    private static final String KEY_DSP_VERSION = "dspVersion";
    private static final String KEY_SSP_TYPE = "sspType";
    /**
     * The channel id goes out under the short key "cid", filled from mChannelId captured in init.
     */
    private static final String KEY_CHANNEL_ID = "cid";
    private static final String KEY_ORIGINALITY_ID = "originalityId";
    private static final String KEY_AD_SUB_TYPE = "adSubType";
    /**
     * The JSON key is "usedTime" but its value comes from Builder.userTime.
     */
    private static final String KEY_USED_TIME = "usedTime";
    private static final String KEY_VH = "vh";
    private static final String KEY_POINT_X = "pointX";
    private static final String KEY_POINT_Y = "pointY";
    private static final String KEY_SESSION_ID = "sessionId";
    /**
     * Only written for PLAY, CLICK and 17xx events; every other report omits the key.
     */
    private static final String KEY_EVENT_SORT = "eventSort";
    private static final String KEY_EVENT_TIME = "eventTime";
    private static final String KEY_CLIENT_TIME = "clientTime";
    private static final String KEY_EVENT_VALUE = "eventValue";
    private static final String KEY_USER_TYPE = "userType";
    private static final String KEY_CONFIG_ID = "configId";

    /**
     * Lazily created by getInstance and cleared by onDestory, after which the next getInstance
     * builds a fresh instance with empty counters and no init data.
     */
    private static ReportHelper sInstance;
    /**
     * Application context stored by init; each postReport passes it to SystemUtil for network
     * type, operator and resolution.
     */
    private Context mContext;
    private String mBrand;
    private String mModel;
    private String mIMEI;
    private String mIMSI;
    private String mUUID;
    private String mVersionName;
    /**
     * Set only by init, which rejects an empty key, so the "-1" fallback in postReport applies
     * only when init never ran.
     */
    private String appKey;
    private String mChannelId;
    /**
     * Last eventSort sent for PLAY, keyed by ad type; each PLAY report for that type adds one.
     */
    private SparseIntArray playMap = new SparseIntArray();
    /**
     * Last eventSort sent for CLICK, keyed by ad type, kept the same way as playMap.
     */
    private SparseIntArray clickMap = new SparseIntArray();
    /**
     * Despite its name, this counts every event whose code starts with "17" (NORMAL and the error
     * codes), not CACHE_READY events; all those codes share one counter per ad type.
     */
    private SparseIntArray cacheReadyMap = new SparseIntArray();

    /**
     * Ad type labels used only for reportChecker log text; an ad type with no entry here yields
     * null, which string concatenation prints as "null".
     */
    private SparseArray<String> adTypeNames = new SparseArray<>();

    /**
     * Fills the label table once; labels are keyed by the AdData ad type constants that the
     * reportX methods set.
     */
    private ReportHelper() {
        adTypeNames.append(AdData.AD_TYPE_BANNER, "横幅");
        adTypeNames.append(AdData.AD_TYPE_NATIVE, "原生(1.0)");
        adTypeNames.append(AdData.AD_TYPE_SPLASH, "开屏");
        adTypeNames.append(AdData.AD_TYPE_VIDEO, "激励视频");
        adTypeNames.append(AdData.AD_TYPE_INTERSTITIAL, "插页");
        adTypeNames.append(AdData.AD_TYPE_FEED_AD, "信息流");
        adTypeNames.append(AdData.AD_TYPE_FIXED_NATIVE, "自渲染原生");
        adTypeNames.append(AdData.AD_TYPE_EXPRESS_NATIVE, "模板原生");
    }

    /**
     * Double-checked creation: the unsynchronized test skips the lock once the instance exists,
     * and the second test inside the lock stops two threads from both constructing it.
     */
    public static ReportHelper getInstance() {
        if (null == sInstance) {
            synchronized (ReportHelper.class) {
                if (null == sInstance) {
                    sInstance = new ReportHelper();
                }
            }
        }

        return sInstance;
    }

    /**
     * A null context or empty appKey returns early and leaves every device field unset, so later
     * reports carry "-1" or omitted values for them.
     */
    public void init(Context context, String appKey) {
        if (null == context) {
            return;
        }

        if (TextUtils.isEmpty(appKey)) {
            return;
        }

        // Keeps the application context rather than the caller's, so this long-lived singleton
        // does not hold a short-lived component such as an Activity.
        mContext = context.getApplicationContext();
        this.appKey = appKey;
        mBrand = Build.BRAND;
        // The brand is cleaned before the empty test, so a value that cleans down to nothing also
        // becomes "UNKNOWN"; once init has run, postReport never falls back to "-1" for brand or
        // model.
        mBrand = ContextUtil.stringClean(mBrand);
        if (TextUtils.isEmpty(mBrand)) {
            mBrand = "UNKNOWN";
        }

        mModel = Build.MODEL;
        mModel = ContextUtil.stringClean(mModel);
        if (TextUtils.isEmpty(mModel)) {
            mModel = "UNKNOWN";
        }

        // IMEI, IMSI, UUID, version name and channel are stored as returned; any that come back
        // empty are dropped from the JSON by postReport rather than sent as "-1".
        mIMEI = ContextUtil.getIMEI(mContext);
        mIMSI = ContextUtil.getIMSI(mContext);
        mUUID = ContextUtil.getUUID(mContext);
        mVersionName = PackageUtil.getVersionName(mContext);
        mChannelId = IdsUtil.getChannel(mContext);
    }

    /**
     * Video reports take bid, user type and config id from ConfigManager for the video ad type.
     * The block id is not used for the lookup.
     */
    public void reportVideo(Builder builder) {
        if (null != builder) {
            // The ad type is set before reportChecker because reportChecker uses it to pick the
            // log label.
            builder.setSspType(2).setAdType(AdData.AD_TYPE_VIDEO);
            reportChecker(builder);

            // Server values overwrite any bid id, user type or config id the caller put on the
            // Builder; when there is no config or no serverInfo, the caller's values are kept.
            AggregationConfigParser.RealConfig config = ConfigManager.get().getConfig(AdData.AD_TYPE_VIDEO);
            if (null != config && (null != config.serverInfo)) {
                builder.setBidId(config.serverInfo.bidId);
                builder.setUserType(config.serverInfo.userType);
                builder.setConfigId(config.serverInfo.configId);
            }

            // Only PLAY events record which platforms had ads ready; other events keep whatever
            // eventValue the caller set, or "-1".
            if (EventType.PLAY.equals(builder.getEventType())) {
                builder.setEventValue(VideoAdStrategy.get().getReadyPlatformSet());
            }
            postReport(builder);
        }
    }

    /**
     * Interstitial config is fetched with a null block id, so every interstitial block shares one
     * ServerInfo, while the ready platform set is looked up per block id.
     */
    public void reportInterstitial(Builder builder) {
        if (null != builder) {
            builder.setSspType(2).setAdType(AdData.AD_TYPE_INTERSTITIAL);
            reportChecker(builder);

            // The returned processor is cast to InterstitialConfigManager; any other processor
            // type for this ad type would throw ClassCastException here.
            InterstitialConfigManager configProcessor = (InterstitialConfigManager) AdConfigManager.getInstance().getConfigProcessor(AdData.AD_TYPE_INTERSTITIAL, null);
            if (null != configProcessor) {
                ServerInfo serverInfo = configProcessor.getServerInfo();
                if (null != serverInfo) {
                    builder.setBidId(serverInfo.getBidId());
                    builder.setUserType(serverInfo.getUserType());
                    builder.setConfigId(serverInfo.getConfigId());
                }
            }

            if (EventType.PLAY.equals(builder.getEventType())) {
                builder.setEventValue(InsertAdStrategy.get().getReadyPlatformSet(builder.getBlockId()));
            }
            postReport(builder);
        }
    }

    /**
     * Splash reports never fill eventValue, even for PLAY, so it stays as the caller set it or
     * goes out as "-1".
     */
    public void reportSplash(Builder builder) {
        if (null != builder) {
            builder.setSspType(2).setAdType(AdData.AD_TYPE_SPLASH);
            reportChecker(builder);


            AggregationConfigParser.RealConfig config = ConfigManager.get().getConfig(AdData.AD_TYPE_SPLASH);
            if (null != config && (null != config.serverInfo)) {
                builder.setBidId(config.serverInfo.bidId);
                builder.setUserType(config.serverInfo.userType);
                builder.setConfigId(config.serverInfo.configId);
            }
            postReport(builder);
        }
    }

    /**
     * Unlike interstitial and banner, the native config processor is looked up by the event's
     * block id, so each block can carry its own bid and config id.
     */
    public void reportNative(Builder builder) {
        if (null != builder) {
            builder.setSspType(2).setAdType(AdData.AD_TYPE_NATIVE);
            reportChecker(builder);

            NativeConfigManager configProcessor = (NativeConfigManager) AdConfigManager.getInstance().getConfigProcessor(AdData.AD_TYPE_NATIVE, builder.getBlockId());
            if (null != configProcessor) {
                ServerInfo serverInfo = configProcessor.getServerInfo();
                if (null != serverInfo) {
                    builder.setBidId(serverInfo.getBidId());
                    builder.setUserType(serverInfo.getUserType());
                    builder.setConfigId(serverInfo.getConfigId());
                }
            }
            if (EventType.PLAY.equals(builder.getEventType())) {
                builder.setEventValue(NativeAdStrategy.get().getReadyPlatformSet(builder.getBlockId()));
            }
            postReport(builder);
        }
    }

    /**
     * Banner uses the shared processor fetched with a null block id, then reads ready platforms
     * per block id from BannerStrategy.
     */
    public void reportBanner(Builder builder) {

        if (null != builder) {
            builder.setSspType(2).setAdType(AdData.AD_TYPE_BANNER);
            reportChecker(builder);

            BannerConfigContainer configProcessor = (BannerConfigContainer) AdConfigManager.getInstance().getConfigProcessor(AdData.AD_TYPE_BANNER, null);
            if (null != configProcessor) {
                ServerInfo serverInfo = configProcessor.getServerInfo();
                if (null != serverInfo) {
                    builder.setBidId(serverInfo.getBidId());
                    builder.setUserType(serverInfo.getUserType());
                    builder.setConfigId(serverInfo.getConfigId());
                }
            }

            if (EventType.PLAY.equals(builder.getEventType())) {
                builder.setEventValue(BannerStrategy.getInstance().getReadyPlatformSet(builder.getBlockId()));
            }
            postReport(builder);
        }
    }

    /**
     * Feed ads, like splash, take server fields from ConfigManager and never attach a ready
     * platform set.
     */
    public void reportFeedAd(Builder builder) {
        if (null != builder) {
            builder.setSspType(2).setAdType(AdData.AD_TYPE_FEED_AD);
            reportChecker(builder);
            AggregationConfigParser.RealConfig config = ConfigManager.get().getConfig(AdData.AD_TYPE_FEED_AD);
            if (null != config && (null != config.serverInfo)) {
                builder.setBidId(config.serverInfo.bidId);
                builder.setUserType(config.serverInfo.userType);
                builder.setConfigId(config.serverInfo.configId);
            }

            postReport(builder);
        }
    }

    /**
     * Fixed native uses the per-ad-type RealConfig for server fields but asks
     * FixedNativeAdStrategy for ready platforms per block id.
     */
    public void reportFixedNative(Builder builder) {
        if (null != builder) {
            builder.setSspType(2).setAdType(AdData.AD_TYPE_FIXED_NATIVE);
            reportChecker(builder);
            AggregationConfigParser.RealConfig config = ConfigManager.get().getConfig(AdData.AD_TYPE_FIXED_NATIVE);
            if (null != config && (null != config.serverInfo)) {
                builder.setBidId(config.serverInfo.bidId);
                builder.setUserType(config.serverInfo.userType);
                builder.setConfigId(config.serverInfo.configId);
            }
            if (EventType.PLAY.equals(builder.getEventType())) {
                builder.setEventValue(FixedNativeAdStrategy.getInstance().getReadyPlatformSet(builder.getBlockId()));
            }
            postReport(builder);
        }
    }

    /**
     * Express native follows the same steps as fixed native, using ExpressNativeAdStrategy for the
     * ready platform set.
     */
    public void reportExpressNative(Builder builder) {
        if (null != builder) {
            builder.setSspType(2).setAdType(AdData.AD_TYPE_EXPRESS_NATIVE);
            reportChecker(builder);
            AggregationConfigParser.RealConfig config = ConfigManager.get().getConfig(AdData.AD_TYPE_EXPRESS_NATIVE);
            if (null != config && (null != config.serverInfo)) {
                builder.setBidId(config.serverInfo.bidId);
                builder.setUserType(config.serverInfo.userType);
                builder.setConfigId(config.serverInfo.configId);
            }
            if (EventType.PLAY.equals(builder.getEventType())) {
                builder.setEventValue(ExpressNativeAdStrategy.getInstance().getReadyPlatformSet(builder.getBlockId()));
            }
            postReport(builder);
        }
    }

    /**
     * Writes one check-log line per known event type; events such as REPLAY, EXIT, NORMAL or the
     * download and install codes fall to default and log nothing.
     */
    private void reportChecker(ReportHelper.Builder builder) {
        if (builder == null) {
            return;
        }
        // The log subject is the DSP id followed directly by the type label, for example dspId "3"
        // with a video ad gives "3" plus the video label; a null dspId prints as "null".
        String adTypeName = adTypeNames.get(builder.getAdType());
        String dspAdName = builder.getDspId() + adTypeName;
        // The Builder's event type must be set: a switch on a null String throws
        // NullPointerException before anything is logged or posted.
        switch (builder.getEventType()) {
            case EventType.INIT_SDK:
                CheckPlugin.get().reportLog("构造：" + adTypeName + "广告SDK开始初始化");
                break;
            case EventType.REQUEST_CONFIG:
                CheckPlugin.get().reportLog("配置：开始请求");
                break;
            case EventType.CONFIG_READY:
                CheckPlugin.get().reportLog("配置：请求成功");
                break;
            case EventType.CACHE_START:
                CheckPlugin.get().reportLog("加载：" + dspAdName + "开始加载");
                break;
            case EventType.CACHE_READY:
                CheckPlugin.get().reportLog("加载：" + dspAdName + "加载成功");
                break;
            case EventType.SDK_SHOW:
                CheckPlugin.get().reportLog("展示：" + dspAdName + "准备展示");
                break;
            case EventType.PLAY:
                CheckPlugin.get().reportLog("展示：" + dspAdName + "成功展示");
                break;
            case EventType.CLICK:
                CheckPlugin.get().reportLog("展示：" + dspAdName + "被点击");
                break;
            case EventType.CLOSE:
                CheckPlugin.get().reportLog("展示：" + dspAdName + "被关闭");
                break;
            case EventType.REWARD:
                CheckPlugin.get().reportLog("展示：" + dspAdName + "发放奖励");
                break;
            case EventType.SKIP:
                CheckPlugin.get().reportLog("展示：" + dspAdName + "跳过");
                break;
            case EventType.PARAM_ERROR:
                CheckPlugin.get().reportLog("错误：参数错误");
                break;
            case EventType.NO_PLATFORM:
                CheckPlugin.get().reportLog("错误：没有缓存就绪的平台");
                break;
            case EventType.NETWORK_ERROR:
                CheckPlugin.get().reportLog("错误：无符合条件的网络环境");
                break;
            case EventType.IMPRESSION_UPPER:
                CheckPlugin.get().reportLog("错误：广告位展示次数上限");
                break;
            case EventType.ADVERTISER_IMPRESSION_UPPER:
                CheckPlugin.get().reportLog("错误：广告商展示次数上限");
                break;
            case EventType.RANDOM_FAILED:
                CheckPlugin.get().reportLog("错误：广告位概率随机未通过");
                break;
            default:
                break;
        }
    }

    /**
     * Public, so a caller can bypass the reportX wrappers; in that case sspType stays -1 and no
     * server fields or ready platform set are filled unless the caller set them.
     */
    public void postReport(Builder builder) {

        // The stat event is sent before the JSON is built, so it still goes out if building the
        // JSON later fails.
        onMeiZuEvent(builder);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_PROVIDER_ID, "1");
            // Empty or null string fields become the literal "-1", so the server always receives
            // these keys.
            jsonObject.put(KEY_BID_ID, TextUtils.isEmpty(builder.bidId) ? "-1" : builder.bidId);
            jsonObject.put(KEY_OUT_BID_ID, TextUtils.isEmpty(builder.outBidId) ? "-1" : builder.outBidId);
            jsonObject.put(KEY_DSP_ID, TextUtils.isEmpty(builder.dspId) ? "-1" : builder.dspId);
            jsonObject.put(KEY_AD_ID, TextUtils.isEmpty(builder.adId) ? "-1" : builder.adId);
            jsonObject.put(KEY_BLOCK_ID, TextUtils.isEmpty(builder.blockId) ? "-1" : builder.blockId);
            jsonObject.put(KEY_APP_KEY, TextUtils.isEmpty(appKey) ? "-1" : appKey);
            jsonObject.put(KEY_AD_TYPE, builder.adType);
            jsonObject.put(KEY_EVENT_TYPE, TextUtils.isEmpty(builder.eventType) ? "-1" : builder.eventType);
            jsonObject.put(KEY_BRAND, TextUtils.isEmpty(mBrand) ? "-1" : mBrand);
            jsonObject.put(KEY_MODEL, TextUtils.isEmpty(mModel) ? "-1" : mModel);
            // org.json's put with a null value removes the key, so an empty IMEI, IMSI, UUID, app
            // version, channel or config id is left out of the body rather than sent as "-1".
            jsonObject.put(KEY_IMEI, TextUtils.isEmpty(mIMEI) ? null : mIMEI);
            jsonObject.put(KEY_IMSI, TextUtils.isEmpty(mIMSI) ? null : mIMSI);
            jsonObject.put(KEY_NET_TYPE, SystemUtil.getNetworkType(mContext));
            jsonObject.put(KEY_OPERATOR, SystemUtil.getOperator(mContext));
            jsonObject.put(KEY_PLATFORM, PLATFORM_ANDROID);
            // Formats the screen size as width*height, for example {1080, 2340} becomes
            // "1080*2340".
            int[] resolution = SystemUtil.getResolution(mContext);
            jsonObject.put(KEY_RESOLUTION, String.valueOf(resolution[0]) + "*" + resolution[1]);
            jsonObject.put(KEY_UUID, TextUtils.isEmpty(mUUID) ? null : mUUID);
            jsonObject.put(KEY_APP_VERSION, TextUtils.isEmpty(mVersionName) ? null : mVersionName);
            jsonObject.put(KEY_SDK_VERSION, "4.7.5.0");
            // Price defaults to 0.0, which is sent; only an explicit NaN from the caller omits the
            // key.
            if (!Float.isNaN(builder.price)) {
                jsonObject.put(KEY_PRICE, builder.price);
            }
            jsonObject.put(KEY_CURRENCY, builder.currency);
            jsonObject.put(KEY_CHARGE_TYPE, builder.chargeType);
            jsonObject.put(KEY_DSP_VERSION, TextUtils.isEmpty(builder.dspVersion) ? "-1" : builder.dspVersion);
            jsonObject.put(KEY_SSP_TYPE, builder.sspType);
            jsonObject.put(KEY_CHANNEL_ID, TextUtils.isEmpty(mChannelId) ? null : mChannelId);
            jsonObject.put(KEY_ORIGINALITY_ID, TextUtils.isEmpty(builder.originalityId) ? "-1" : builder.originalityId);
            jsonObject.put(KEY_USED_TIME, builder.userTime);
            jsonObject.put(KEY_POINT_X, builder.pointX);
            jsonObject.put(KEY_POINT_Y, builder.pointY);
            // The event's own session id wins; when it is empty, the client-wide
            // ClientProperties.sSessionId is sent instead.
            if (!TextUtils.isEmpty(builder.getSessionId())) {
                jsonObject.put(KEY_SESSION_ID, builder.getSessionId());
            } else {
                jsonObject.put(KEY_SESSION_ID, ClientProperties.sSessionId);
            }


            // Per ad type numbering: the first PLAY for a type gets 1 and is stored, the next gets
            // 2, and so on; the CLICK and 17xx branches work the same way on their own maps.
            if (builder.eventType.equals(EventType.PLAY)) {
                int sort = 0;
                if (playMap.indexOfKey(builder.adType) >= 0) {
                    sort = playMap.get(builder.adType) + 1;
                    playMap.put(builder.adType, sort);
                } else {
                    playMap.put(builder.adType, ++sort);
                }

                jsonObject.put(KEY_EVENT_SORT, sort);

            } else if (builder.eventType.equals(EventType.CLICK)) {
                int sort = 0;
                if (clickMap.indexOfKey(builder.adType) >= 0) {
                    sort = clickMap.get(builder.adType) + 1;
                    clickMap.put(builder.adType, sort);
                } else {
                    clickMap.put(builder.adType, ++sort);
                }

                jsonObject.put(KEY_EVENT_SORT, sort);


            } else if (builder.eventType.startsWith("17")) {
                int sort = 0;
                if (cacheReadyMap.indexOfKey(builder.adType) >= 0) {
                    sort = cacheReadyMap.get(builder.adType) + 1;
                    cacheReadyMap.put(builder.adType, sort);
                } else {
                    cacheReadyMap.put(builder.adType, ++sort);
                }

                jsonObject.put(KEY_EVENT_SORT, sort);
            }

            // SDK initialisation events for AD_TYPE_SDK always send 0; otherwise a positive
            // caller-supplied eventTime is used, and 0 or less falls through to a computed value.
            if (EventType.INIT_SDK.equals(builder.getEventType()) && builder.getAdType() == AdData.AD_TYPE_SDK) {
                jsonObject.put(KEY_EVENT_TIME, 0);
            } else if (builder.getEventTime() > 0) {
                jsonObject.put(KEY_EVENT_TIME, builder.getEventTime());
            } else {
                // Milliseconds since ClientProperties.sLandingTime, for example 1,500 when the
                // event comes 1.5 s after landing; the int cast wraps once the gap passes
                // Integer.MAX_VALUE ms, about 24.8 days.
                jsonObject.put(KEY_EVENT_TIME, (int) (System.currentTimeMillis() - ClientProperties.sLandingTime));
            }

            // Client time in whole seconds after adding the sDraftTime offset, for example 5,000
            // ms plus a 2,000 ms offset gives 7.
            jsonObject.put(KEY_CLIENT_TIME, (int) ((System.currentTimeMillis() + ClientProperties.sDraftTime) / 1000));
            jsonObject.put(KEY_EVENT_VALUE, TextUtils.isEmpty(builder.getEventValue()) ? "-1" : builder.getEventValue());
            jsonObject.put(KEY_USER_TYPE, builder.userType);
            // The empty test reads the field but the value is read through the getter; both refer
            // to the same configId.
            jsonObject.put(KEY_CONFIG_ID, TextUtils.isEmpty(builder.configId) ? null : builder.getConfigId());

            // Every report goes to the same path under STAT_HOST; delivery is left to HttpHelper.
            String url = ValretixAdsConfig.STAT_HOST + "adx/v1/reportAdx";
            String data = jsonObject.toString();
            HttpHelper.getInstance().postReport(url, data);

        } catch (JSONException e) {
            // On a JSON error nothing is posted, but the stat event has already gone out and any
            // eventSort counter above has already moved on.
            e.printStackTrace();
        }

    }

    /**
     * Builds a raw map of event name, app key, app version and ad type as text, adding block_id
     * for display lifecycle events only.
     */
    private void onMeiZuEvent(Builder builder) {
        Map map = new HashMap();
        map.put("event_name", builder.getEventType());
        // App key and version come from the Builder, not from init; the reportX wrappers never set
        // them, so they are whatever the caller supplied, possibly null.
        map.put("app_key", builder.getAppKey());
        map.put("app_version", builder.getAppVersion());
        map.put("ad_type", builder.getAdType() + "");
        // Only the seven cache, show, play, click, reward and close events carry a block id;
        // config, init and error events do not. A null event type throws NullPointerException
        // here.
        switch (builder.getEventType()) {
            case ReportHelper.EventType.CACHE_START:
            case ReportHelper.EventType.CACHE_READY:
            case ReportHelper.EventType.SDK_SHOW:
            case ReportHelper.EventType.PLAY:
            case ReportHelper.EventType.CLICK:
            case ReportHelper.EventType.REWARD:
            case ReportHelper.EventType.CLOSE:
                map.put("block_id", builder.getBlockId());
                break;
            default:
                break;
        }
        MeiZuStat.getInstance().onEvent(builder.getEventType(), map);
    }

    /**
     * An empty or null URL is ignored; otherwise the URL is handed unchanged to HttpHelper.
     */
    public void reportToDsp(String reportUrl) {
        if (TextUtils.isEmpty(reportUrl)) {
            return;
        }
        HttpHelper.getInstance().reportToDsp(reportUrl);
    }

    /**
     * Resets all three eventSort counters, so the next PLAY, CLICK or 17xx report for any ad type
     * starts again at 1.
     */
    public void clearMap() {

        if (null != playMap) {
            playMap.clear();
        }

        if (null != clickMap) {
            clickMap.clear();
        }

        if (null != cacheReadyMap) {
            cacheReadyMap.clear();
        }
    }

    /**
     * Only drops the static reference; callers that still hold the old instance keep using its
     * counters and init data.
     */
    public void onDestory() {
        if (null != sInstance) {
            sInstance = null;
        }
    }

    /**
     * Carries per-event fields into the reportX methods and postReport; postReport reads the
     * fields directly, and the reportX methods overwrite sspType, adType and, where config exists,
     * the server fields.
     */
    public static class Builder {
        private int providerId = -1;
        private String bidId;
        private String outBidId;
        private String dspId;
        private String adId;
        private String blockId;
        private String appKey;
        private int adType = -1;
        private String eventType;
        private String brand;
        private String model;
        private String imei;
        private String imsi;
        private int netType = -1;
        private int operator = -1;
        private int platform = -1;
        private String resolution;
        private String uuid;
        private String appVersion;
        private String sdkVersion;
        /**
         * Defaults to 0.0, which postReport sends as a real price; set NaN to leave the price key
         * out.
         */
        private float price;
        private int currency = -1;
        private int chargeType = -1;
        private String dspVersion;
        private int sspType = -1;
        private String chanenelId;
        private String originalityId;
        private int adSubType;
        /**
         * Sent under the JSON key "usedTime".
         */
        private int userTime;
        /**
         * Touch coordinates default to -1 and are always written to the report, so -1 reaches the
         * server when no point was set.
         */
        private int pointX = -1;
        private int pointY = -1;
        /**
         * Leave empty to fall back to the client-wide session id in postReport.
         */
        private String sessionId;
        private int eventSort = 0;
        /**
         * 0 (the default) or less tells postReport to compute the time since landing instead.
         */
        private int eventTime = 0;
        private int clientTime = 0;
        /**
         * Filled with the ready platform set on PLAY by most reportX methods; empty goes out as
         * "-1".
         */
        private String eventValue;

        /**
         * Defaults to 0 and is overwritten from ServerInfo when the reportX method finds a config.
         */
        private int userType;


        /**
         * Empty or null configId leaves the key out of the report.
         */
        private String configId;


        public int getProviderId() {
            return providerId;
        }

        public Builder setProviderId(int providerId) {
            this.providerId = providerId;
            return this;
        }

        public String getBidId() {
            return bidId;
        }

        public Builder setBidId(String bidId) {
            this.bidId = bidId;
            return this;
        }

        public String getOutBidId() {
            return outBidId;
        }

        public Builder setOutBidId(String outBidId) {
            this.outBidId = outBidId;
            return this;
        }

        public String getDspId() {
            return dspId;
        }

        public Builder setDspId(String dspId) {
            this.dspId = dspId;
            return this;
        }

        public String getAdId() {
            return adId;
        }

        public Builder setAdId(String adId) {
            this.adId = adId;
            return this;
        }

        public String getBlockId() {
            return blockId;
        }

        public Builder setBlockId(String blockId) {
            this.blockId = blockId;
            return this;
        }

        public String getAppKey() {
            return appKey;
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public int getAdType() {
            return adType;
        }

        public Builder setAdType(int adType) {
            this.adType = adType;
            return this;
        }

        public String getEventType() {
            return eventType;
        }

        public Builder setEventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public String getBrand() {
            return brand;
        }

        public Builder setBrand(String brand) {
            this.brand = brand;
            return this;
        }

        public String getModel() {
            return model;
        }

        public Builder setModel(String model) {
            this.model = model;
            return this;
        }

        public String getImei() {
            return imei;
        }

        public Builder setImei(String imei) {
            this.imei = imei;
            return this;
        }

        public String getImsi() {
            return imsi;
        }

        public Builder setImsi(String imsi) {
            this.imsi = imsi;
            return this;
        }

        public int getNetType() {
            return netType;
        }

        public Builder setNetType(int netType) {
            this.netType = netType;
            return this;
        }

        public int getOperator() {
            return operator;
        }

        public Builder setOperator(int operator) {
            this.operator = operator;
            return this;
        }

        public int getPlatform() {
            return platform;
        }

        public Builder setPlatform(int platform) {
            this.platform = platform;
            return this;
        }

        public String getResolution() {
            return resolution;
        }

        public Builder setResolution(String resolution) {
            this.resolution = resolution;
            return this;
        }

        public String getUuid() {
            return uuid;
        }

        public Builder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public Builder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public String getSdkVersion() {
            return sdkVersion;
        }

        public Builder setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public float getPrice() {
            return price;
        }

        public Builder setPrice(float price) {
            this.price = price;
            return this;
        }

        public int getCurrency() {
            return currency;
        }

        public Builder setCurrency(int currency) {
            this.currency = currency;
            return this;
        }

        public int getChargeType() {
            return chargeType;
        }

        public Builder setChargeType(int chargeType) {
            this.chargeType = chargeType;
            return this;
        }

        public String getDspVersion() {
            return dspVersion;
        }

        public Builder setDspVersion(String dspVersion) {
            this.dspVersion = dspVersion;
            return this;
        }

        public int getSspType() {
            return sspType;
        }

        public Builder setSspType(int sspType) {
            this.sspType = sspType;
            return this;
        }

        public String getChanenelId() {
            return chanenelId;
        }

        public Builder setChanenelId(String chanenelId) {
            this.chanenelId = chanenelId;
            return this;
        }

        public String getOriginalityId() {
            return originalityId;
        }

        public Builder setOriginalityId(String originalityId) {
            this.originalityId = originalityId;
            return this;
        }

        public int getAdSubType() {
            return adSubType;
        }

        /**
         * Returns void, unlike most setters here, so it cannot sit inside a setter chain.
         */
        public void setAdSubType(int adSubType) {
            this.adSubType = adSubType;
        }

        public int getUserTime() {
            return userTime;
        }

        public Builder setUserTime(int userTime) {
            this.userTime = userTime;
            return this;
        }

        public int getPointX() {
            return pointX;
        }

        /**
         * Returns void, so pointX and pointY must be set as separate statements rather than
         * chained.
         */
        public void setPointX(int pointX) {
            this.pointX = pointX;
        }

        public int getPointY() {
            return pointY;
        }

        public void setPointY(int pointY) {
            this.pointY = pointY;
        }

        public String getSessionId() {
            return sessionId;
        }

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public int getEventSort() {
            return eventSort;
        }

        public void setEventSort(int eventSort) {
            this.eventSort = eventSort;
        }

        public int getEventTime() {
            return eventTime;
        }

        public Builder setEventTime(int eventTime) {
            this.eventTime = eventTime;
            return this;
        }

        public int getClientTime() {
            return clientTime;
        }

        public void setClientTime(int clientTime) {
            this.clientTime = clientTime;
        }

        public String getEventValue() {
            return eventValue;
        }

        /**
         * Returns void; the reportX methods call it on its own after the chained setters.
         */
        public void setEventValue(String eventValue) {
            this.eventValue = eventValue;
        }

        public int getUserType() {
            return userType;
        }

        /**
         * Returns void, so setUserType and setConfigId are called as separate statements, as the
         * reportX methods do.
         */
        public void setUserType(int userType) {
            this.userType = userType;
        }

        public String getConfigId() {
            return configId;
        }

        public void setConfigId(String configId) {
            this.configId = configId;
        }
    }


    /**
     * Event codes sent as the eventType string; the two-digit codes are lifecycle steps, while the
     * 1700 to 1706 codes share one eventSort counter per ad type in postReport.
     */
    public static class EventType {

        public static final String REQUEST_CONFIG = "01";
        public static final String CONFIG_READY = "02";
        public static final String CACHE_START = "03";
        public static final String CACHE_READY = "04";
        public static final String PLAY = "05";
        public static final String CLICK = "06";
        public static final String CLOSE = "07";
        public static final String REWARD = "08";
        public static final String REPLAY = "09";
        public static final String JUMP_APP_BROWSER = "10";
        public static final String JUMP_INTE_BROWSER = "11";
        public static final String JUMP_MARKET = "12";
        public static final String SDK_SHOW = "14";
        public static final String INIT_SDK = "15";
        public static final String SKIP = "16";
        public static final String EXIT = "18";
        public static final String DOWNLOAD_APP = "41";
        public static final String DOWNLOAD_APP_SUCCESS = "42";
        public static final String INSTALL_APP = "43";
        public static final String INSTALL_APP_SUCCESS = "44";
        /**
         * Counted with the 17xx codes in postReport but not logged by reportChecker.
         */
        public static final String NORMAL = "1700";

        /**
         * The 1701 to 1706 codes each get an error line in reportChecker and advance the same 17xx
         * counter.
         */
        public static final String PARAM_ERROR = "1701";

        public static final String NO_PLATFORM = "1702";

        public static final String NETWORK_ERROR = "1703";

        public static final String IMPRESSION_UPPER = "1704";

        public static final String RANDOM_FAILED = "1705";

        public static final String ADVERTISER_IMPRESSION_UPPER = "1706";


    }

}
