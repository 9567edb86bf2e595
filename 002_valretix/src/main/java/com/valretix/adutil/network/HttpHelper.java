/*
 * Builds and sends this SDK's HTTP traffic through one shared HttpNetClient held by a lazily
 * created singleton: ad-configuration requests, report posts, resumable file downloads and a
 * server-clock probe. A config request body is built from imp, app, device, user and extra JSON
 * parts, turned into a string by genEntity, and posted with a signed AUTHORIZATION header. The
 * response must have status 200 and a non-empty body. It is then parsed, cached in preferences
 * under a key chosen by ad type, and handed to a listener or RequestCallback. Version 2 requests
 * go to the integration endpoint and yield decoded mediation objects; every other version goes to
 * the dsp endpoint and yields the raw data object. Downloads write to a ".tmp" sibling that
 * survives failures, so a later call resumes from that file's length.
 */
package com.valretix.adutil.network;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.ads.checker.CheckPlugin;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.AppBlockInfo;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.common.http.HttpNetClient;
import com.valretix.common.http.builder.Headers;
import com.valretix.common.http.builder.Request;
import com.valretix.common.http.core.Response;
import com.valretix.common.http.core.call.Callback;
import com.valretix.common.http.core.connection.Connection;
import com.valretix.common.http.core.io.JsonContent;
import com.valretix.common.utils.AdUtils;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.DeviceUtil;
import com.valretix.common.utils.EncryptUtil;
import com.valretix.common.utils.IdsUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.common.utils.SystemUtil;
import com.valretix.common.utils.UDIDUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.ErrorConstants;
import com.valretix.core.RequestCallback;
import com.valretix.core.bean.AggregationConfigParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper
{

    /**
     * Log tag shared by every log line in this class, including those written from network
     * callbacks.
     */
    private static final String TAG = "ValretixAds_HttpHelper";
    /**
     * Lazily created by getInstance; after that, every caller shares the same client and the same
     * cached device fields.
     */
    private static HttpHelper sInstance;
    /**
     * Sent as "providerId" in the body of every config request built here, whether it goes to the
     * aggregation or the dsp endpoint.
     */
    private static final String PROVIDER_ID = "1";
    // Cache keys for locally stored configs
    public static final String SPLASH_DATA = "splash_data";
    /**
     * Preference keys for aggregation configs, one per ad type. saveAggrConfig writes them and
     * deleteLocalConfig removes them.
     */
    public static final String VIDEO_DATA = "video_data";
    public static final String INTERSTITIAL_DATA = "interstitial_data";
    public static final String NATIVE_DATA = "native_data";
    public static final String BANNER_DATA = "banner_data";

    /**
     * Preference keys for dsp configs. The feed, native, fixed-native, express-native and banner
     * keys get the block id appended, so each block has its own entry. The video, interstitial and
     * splash keys hold one entry per ad type.
     */
    public static final String DSP_VIDEO_DATA = "dsp_video_data";
    public static final String DSP_INTERSTITIAL_DATA = "dsp_interstitial_data";
    public static final String DSP_SPLASH_DATA = "dsp_splash_data";
    public static final String DSP_FEED_AD_DATA = "dsp_feed_data";
    public static final String DSP_NATIVE_DATA = "dsp_native_data";
    public static final String DSP_FIXED_NATIVE_DATA = "dsp_fixed_native_data";
    public static final String DSP_EXPRESS_NATIVE_DATA = "dsp_express_native_data";
    public static final String DSP_BANNER_DATA = "dsp_banner_data";
    public static final String HTTP_HEADER_RANGE = "Range";
    /**
     * Appended to a download's target path to name the partial file. Its length is the resume
     * offset for the next attempt.
     */
    public static final String FILE_SUFFIX_DOWNLOADING = ".tmp";

    /**
     * The single HTTP client behind every request in this class. Results always come back through
     * Callback objects, never as return values.
     */
    private HttpNetClient mClient;
    
    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private HttpHelper()
    {
        mClient = new HttpNetClient();

    }

    /**
     * Returns the shared instance. The first null check skips locking once the instance exists;
     * the second one, taken under the class lock, keeps two threads from both creating one.
     */
    public static HttpHelper getInstance()
    {
        if (null == sInstance)
        {
            synchronized (HttpHelper.class)
            {
                if (null == sInstance)
                {
                    sInstance = new HttpHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * 拼装请求配置的实体数据
     */
    private JsonContent createConfigRequestEntity(String appKey, String advBlockId, int adType, String advList)
    {
        // Each value is placed as-is into the top-level JSON object by genEntity. Nested parts
        // stay JSONArray or JSONObject, and numbers stay numbers.
        Map<String, Object> datas = new HashMap<>();

        datas.put("providerId", PROVIDER_ID);
        datas.put("adType", adType);
        datas.put("imp", getImpJsonObj(advBlockId));
        datas.put("app", getAppJsonObj(appKey));
        datas.put("device", getDeviceJsonObj());
        datas.put("user", getUserJsonObj());
        datas.put("extra", getExtraJsonObj(advList));
        // Always 0 here, so none of these requests sets the test flag.
        datas.put("isTest", 0);

        // genEntity swallows JSON errors, so an entry that fails leaves a partial body rather than
        // throwing.
        return new JsonContent(genEntity(datas));
    }

    /**
     * 获取聚合配置，结果通过 RequestCallback 回调
     */
    public void loadConfigNew(String appKey, String advBlockId, final int adType, String advList,
                final RequestCallback callback)
    {
        // Always version 2, so this path always hits the integration endpoint, whatever the ad
        // type.
        String reqUrl = getRequestUrl(2);
        LogUtil.i(TAG, "[type=" + adType + "] get config url-->" + reqUrl);
        // The body is built once here. It is used both for the log line and as the request
        // content, so the two always match.
        JsonContent reqJsonContent = createConfigRequestEntity(appKey, advBlockId, adType, advList);        
        LogUtil.i(TAG, "[type=" + adType + "] get config entity-->" + reqJsonContent.intoString());
        // buildHeader runs on every request, so each request carries a fresh timestamp and
        // signature.
        Request request = new Request.Builder().url(reqUrl).method(Connection.Method.POST).headers(buildHeader())
                    .content(reqJsonContent).build();
        mClient.newCall(request).execute(new Callback()
        {
            @Override
            public void onResponse(Response response)
            {
                // Status, body and parse checks all run in handleResponse. Exactly one of
                // onComplete or onError reaches the callback when it is non-null.
                handleResponse(response, adType, callback);
            }

            @Override
            public void onFailure(Exception e)
            {
                // A transport failure is reported with its own numeric code, separate from the
                // codes used for bad status, empty body and parse failure in handleResponse.
                CheckPlugin.get().reportConfigError("异常", 300101, adType);
                LogUtil.e(TAG, "[type=" + adType + "] INTERNAL ERROR\uff1aPlease check your Internet Environment. ErrorMsg=" + e);

                if (null != callback)
                {
                    callback.onError(ErrorConstants.ERROR_CODE_HTTP_REQUEST_ERROR, ErrorConstants.ERROR_MSG_HTTP_REQUEST_ERROR);
                }
            }
        });
    }

    private void handleResponse(Response response, int adType, RequestCallback callback)
    {
        // Only 200 counts as success. Any other status, including other 2xx codes, falls to the
        // response-error branch.
        int code = response.getCode();
        if (code == 200)
        {
            String respStr = response.getBody();
            LogUtil.d(TAG, "[type=" + adType + "] get ad config response-->" + respStr);
            // TextUtils.isEmpty treats both null and "" as empty, so a missing body and a
            // zero-length body both take the empty-response branch.
            if (!TextUtils.isEmpty(respStr))
            {
                // A null return from decode is the only parse failure seen here. Anything non-null
                // goes to the callback as the parsed config.
                AggregationConfigParser configParser = AggregationConfigParser
                            .decode(respStr);

                if (configParser != null)
                {
                    if (callback != null)
                    {
                        callback.onComplete(configParser);
                    }
                } else {
                    // Syntax failures get their own report code and the config-syntax error
                    // constant, so callers can tell them apart from network or empty-body errors.
                    CheckPlugin.get().reportConfigError("异常", 5002, adType);
                    LogUtil.e(TAG, "[type=" + adType + "] Failed to parse the network aggregation config.");
                    if (callback != null) {
                        callback.onError(ErrorConstants.ERROR_CODE_CONFIG_SYNTAX_ERROR, ErrorConstants.ERROR_MSG_CONFIG_SYNTAX_ERROR);
                    }
                }
            } else
            {
                CheckPlugin.get().reportConfigError("异常", 300103, adType);
                LogUtil.e(TAG, "[type=" + adType + "] get ad config response--> null");
                if (null != callback)
                {
                    callback.onError(ErrorConstants.ERROR_CODE_EMPTY_RESPONSE, ErrorConstants.ERROR_MSG_EMPTY_RESPONSE);
                }
            }
        } else
        {
            // Non-200 statuses are reported before the log and callback. The report call does not
            // depend on whether a callback was given.
            CheckPlugin.get().reportConfigError("异常", 300102, adType);

            LogUtil.e(TAG, "[type=" + adType + "] response code not 200, code-->" + code);
            if (null != callback)
            {
                callback.onError(ErrorConstants.ERROR_CODE_HTTP_RESPONSE_ERROR, ErrorConstants.ERROR_MSG_HTTP_RESPONSE_ERROR);
            }
        }
    }

    /**
     * 拉取dsp广告配置
     */
    public void getDSPConfig(int version, int adType, int isVideo, String appKey, String advBlockId, String advList,
                AdRequestStateListener listener)
    {
        // Unlike getConfig, this method always sends the result through postAdxConfigRequest. Only
        // the URL depends on version, and a version of 2 would send the dsp-style parse to the
        // integration endpoint.
        String reqUrl = getRequestUrl(version);
        // 拼装 请求entity
        Map<String, Object> datas = new HashMap<>();
        datas.put("providerId", PROVIDER_ID);
        datas.put("adType", adType);
        // This field is added on top of the shared body fields. The value is stored as the int it
        // was passed as, with no mapping.
        datas.put("adSubType", isVideo);
        datas.put("imp", getImpJsonObj(advBlockId));
        datas.put("app", getAppJsonObj(appKey));
        datas.put("device", getDeviceJsonObj());
        datas.put("user", getUserJsonObj());
        datas.put("extra", getExtraJsonObj(advList));
        datas.put("isTest", 0);
        // Built by hand instead of through createConfigRequestEntity because of the extra
        // adSubType field.
        String reqEntity = genEntity(datas);
        LogUtil.i(TAG, "[API=" + version + "][type=" + adType + "] get config url-->" + reqUrl);
        LogUtil.i(TAG, "[API=" + version + "][type=" + adType + "] get config entity-->" + reqEntity);

        Request request = new Request.Builder().url(reqUrl).method(Connection.Method.POST).headers(buildHeader())
                    .content(new JsonContent(reqEntity)).build();
        // The block id goes along so saveAdxConfig can build per-block cache keys for feed,
        // native, banner and the two native variants.
        postAdxConfigRequest(adType, advBlockId, request, listener);
    }

    /**
     * 拉取广告配置
     */
    public void getConfig(int version, int adType, String appKey, String advBlockId, String advList,
                AdRequestStateListener listener)
    {
        String reqUrl = getRequestUrl(version);
        // 拼装 请求entity
        Map<String, Object> datas = new HashMap<>();
        datas.put("providerId", PROVIDER_ID);
        datas.put("adType", adType);
        datas.put("imp", getImpJsonObj(advBlockId));
        datas.put("app", getAppJsonObj(appKey));
        datas.put("device", getDeviceJsonObj());
        datas.put("user", getUserJsonObj());
        datas.put("extra", getExtraJsonObj(advList));
        datas.put("isTest", 0);
        String reqEntity = genEntity(datas);
        LogUtil.i(TAG, "[API=" + version + "][type=" + adType + "] get config url-->" + reqUrl);
        LogUtil.i(TAG, "[API=" + version + "][type=" + adType + "] get config entity-->" + reqEntity);

        Request request = new Request.Builder().url(reqUrl).method(Connection.Method.POST).headers(buildHeader())
                    .content(new JsonContent(reqEntity)).build();
        // Version 2 picks both the integration URL in getRequestUrl and the mediation parse. Every
        // other version uses the dsp URL and the raw-data parse.
        if (version == 2)
        {
            postAggrConfigRequest(adType, request, listener);
        } else
        {
            postAdxConfigRequest(adType, advBlockId, request, listener);
        }
    }

    /**
     * Checks status and body, then hands off to parseAggrConfig. On every failure path the
     * listener gets onRequestFailed with the ad type it was given.
     */
    private void postAggrConfigRequest(final int adType, Request request, final AdRequestStateListener listener)
    {
        postConfigRequest(request, new Callback()
        {
            @Override
            public void onResponse(Response response)
            {
                int code = response.getCode();
                if (code == 200)
                {
                    String respStr = response.getBody();
                    // An empty 200 body is reported as CONFIG_ERROR, while a non-200 status or
                    // network failure is reported as REQUEST_CONFIG_FAILED.
                    if (TextUtils.isEmpty(respStr))
                    {
                        LogUtil.e(TAG, "reponse body --> null");
                        if (null != listener)
                        {
                            listener.onRequestFailed(adType, ValretixAdsError.CONFIG_ERROR);
                        }
                        // The early return keeps an empty string from reaching the JSON parser.
                        return;
                    }
                    LogUtil.d(TAG, "[type=" + adType + "] get ad config response-->" + respStr);

                    parseAggrConfig(adType, respStr, listener);
                } else
                {
                    LogUtil.e(TAG, "response code not 200, code-->" + code);
                    if (null != listener)
                    {
                        listener.onRequestFailed(adType, ValretixAdsError.REQUEST_CONFIG_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(Exception e)
            {
                LogUtil.e(TAG, "INTERNAL ERROR\uff1aPlease check your Internet Environment");
                if (null != listener)
                {
                    listener.onRequestFailed(adType, ValretixAdsError.REQUEST_CONFIG_FAILED);
                }
                // The stack trace is logged only at debug level, after the listener has been told.
                LogUtil.d(TAG, LogUtil.getStackTrace(e));
            }
        });

    }

    /**
     * Mirrors postAggrConfigRequest and keeps the same error mapping. The difference is that it
     * parses with parseAdxConfig and passes the block id along for caching.
     */
    private void postAdxConfigRequest(final int adType, final String ourBlockId, Request request,
                final AdRequestStateListener listener)
    {
        postConfigRequest(request, new Callback()
        {
            @Override
            public void onResponse(Response response)
            {
                int code = response.getCode();
                if (code == 200)
                {
                    String respStr = response.getBody();
                    if (TextUtils.isEmpty(respStr))
                    {
                        LogUtil.e(TAG, "reponse body --> null");
                        if (null != listener)
                        {
                            listener.onRequestFailed(adType, ValretixAdsError.CONFIG_ERROR);
                        }
                        return;
                    }
                    LogUtil.d(TAG, "[type=" + adType + "] get ad config response-->" + respStr);

                    parseAdxConfig(adType, ourBlockId, respStr, listener);
                } else
                {
                    LogUtil.e(TAG, "response code not 200, code-->" + code);
                    if (null != listener)
                    {
                        listener.onRequestFailed(adType, ValretixAdsError.REQUEST_CONFIG_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(Exception e)
            {
                LogUtil.e(TAG, "INTERNAL ERROR\uff1aPlease check your Internet Environment");
                if (null != listener)
                {
                    listener.onRequestFailed(adType, ValretixAdsError.REQUEST_CONFIG_FAILED);
                }
                LogUtil.d(TAG, LogUtil.getStackTrace(e));
            }
        });
    }

    /**
     * All config posts go through here. Whatever thread the client calls back on is the thread the
     * parsing and listener calls run on.
     */
    private void postConfigRequest(Request request, Callback callback)
    {
        mClient.newCall(request).execute(callback);
    }

    /**
     * Checks the "ret" code, then caches the data object, applies devMode, decodes the mediation
     * objects, reports the config id, and finally calls onRequestSuccess.
     */
    private void parseAggrConfig(int adType, String respStr, final AdRequestStateListener listener)
    {
        try
        {
            JSONObject respData = new JSONObject(respStr);
            // optInt returns 0 when "ret" is missing or not a number, so a response without "ret"
            // is treated as success.
            if (0 != respData.optInt("ret"))
            {
                LogUtil.e(TAG, "response key \"ret\" Not equal 0");
                int errCode = respData.optInt("ret");
                CheckPlugin.get().reportConfigError("异常", errCode, adType);
                // Codes 3002 through 3005 fall through to deleteLocalConfig and then to default.
                // For example, ret 3004 clears the cached aggregation config for this ad type,
                // while ret 3001 only fails the request.
                switch (errCode)
                {
                    case 3002:
                    case 3003:
                    case 3004:
                    case 3005:
                        deleteLocalConfig(adType);
                    default:
                        break;
                }
                if (null != listener)
                {
                    listener.onRequestFailed(adType, ValretixAdsError.CONFIG_ERROR);
                }
                return;
            }
            // optJSONObject returns null when "data" is missing or is not an object, for example
            // an array or a string.
            JSONObject data = respData.optJSONObject("data");

            if (null == data)
            {
                LogUtil.e(TAG, "response key \"data\" is empty");
                if (null != listener)
                {
                    listener.onRequestFailed(adType, ValretixAdsError.CONFIG_ERROR);
                }
                return;
            }
            // 缓存 网络聚合相关配置 到本地sharedpreference
            saveAggrConfig(adType, data);

            // Only the exact string "YES" turns the flag on. Nothing here sets it back to false,
            // so it stays on for the rest of the process.
            if ("YES".equals(respData.optString("devMode")))
            {
                ValretixAdsConfig.DEV_MODE_2 = true;
                ValretixAdsConfig.notifyConfigChange((short) 0);
            }
            // 解析json数据，装入 HashMap 作为回调参数数据传回
            Map<String, Object> resultMap = parseMediationConfig(data);
            // 上报config_id
            reportConfigId(resultMap);
            if (null != listener)
            {
                listener.onRequestSuccess(adType, resultMap);
            }
        } catch (JSONException e)
        {
            LogUtil.e(TAG, "response not valid json\uff1a\n" + LogUtil.getStackTrace(e));
            if (null != listener)
            {
                listener.onRequestFailed(adType, ValretixAdsError.CONFIG_ERROR);
            }
        }
    }

    private void parseAdxConfig(int adType, String ourBlockId, String respStr, final AdRequestStateListener listener)
    {
        try
        {
            JSONObject respData = new JSONObject(respStr);
            // Unlike parseAggrConfig, a nonzero "ret" here leaves any cached dsp config in place.
            if (0 != respData.optInt("ret"))
            {
                LogUtil.e(TAG, "response key \"ret\" Not equal 0");
                int errCode = respData.optInt("ret");
                CheckPlugin.get().reportConfigError("异常", errCode, adType);
                if (null != listener)
                {
                    listener.onRequestFailed(adType, ValretixAdsError.CONFIG_ERROR);
                }
                return;
            }
            JSONObject data = respData.optJSONObject("data");

            if (null == data)
            {
                LogUtil.e(TAG, "response key \"data\" is empty");
                if (null != listener)
                {
                    listener.onRequestFailed(adType, ValretixAdsError.CONFIG_ERROR);
                }
                return;
            }
            // 缓存数据到本地sharedpreference
            saveAdxConfig(adType, ourBlockId, data);

            if ("YES".equals(respData.optString("devMode")))
            {
                ValretixAdsConfig.DEV_MODE_2 = true;
                ValretixAdsConfig.notifyConfigChange((short) 0);
            }

            // The dsp result is the raw data object under the single key "AdData". Callers decode
            // it themselves, unlike the aggregation path, which returns typed objects.
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("AdData", data);
            if (null != listener)
            {
                listener.onRequestSuccess(adType, resultMap);
            }
        } catch (JSONException e)
        {
            LogUtil.e(TAG, "response not valid json\uff1a\n" + LogUtil.getStackTrace(e));
            if (null != listener)
            {
                listener.onRequestFailed(adType, ValretixAdsError.CONFIG_ERROR);
            }
        }
    }

    /**
     * 删除本地网络聚合相关配置
     */
    private void deleteLocalConfig(int adType)
    {
        // Removes only the aggregation keys. Dsp keys, including the per-block ones, are
        // untouched, and other ad types do nothing.
        switch (adType)
        {
            case AdData.AD_TYPE_VIDEO:
                PrefUtil.delete(VIDEO_DATA);
                break;
            case AdData.AD_TYPE_INTERSTITIAL:
                PrefUtil.delete(INTERSTITIAL_DATA);
                break;
            case AdData.AD_TYPE_SPLASH:
                PrefUtil.delete(SPLASH_DATA);
                break;
            case AdData.AD_TYPE_NATIVE:
                PrefUtil.delete(NATIVE_DATA);
                break;
            case AdData.AD_TYPE_BANNER:
                PrefUtil.delete(BANNER_DATA);
                break;
            default:
                break;
        }
    }

    /**
     * 上报configId
     */
    private void reportConfigId(Map<String, Object> dataMap)
    {
        // The cast depends on parseMediationConfig storing a ServerInfo under "serverInfo". When
        // that key is absent, nothing is reported.
        ServerInfo serverInfo = (ServerInfo) dataMap.get("serverInfo");
        if (serverInfo != null)
        {
            CheckPlugin.get().reportConfigId(serverInfo.getConfigId());
        }
    }

    /**
     * 聚合配置缓存到本地
     */
    private void saveAggrConfig(int adType, JSONObject data)
    {
        // Stores the whole data object as a string under the aggregation key for its type. Ad
        // types not listed are not cached at all.
        switch (adType)
        {
            case AdData.AD_TYPE_VIDEO:
                PrefUtil.putString(VIDEO_DATA, data.toString());
                break;
            case AdData.AD_TYPE_INTERSTITIAL:
                PrefUtil.putString(INTERSTITIAL_DATA, data.toString());
                break;
            case AdData.AD_TYPE_SPLASH:
                PrefUtil.putString(SPLASH_DATA, data.toString());
                break;
            case AdData.AD_TYPE_NATIVE:
                PrefUtil.putString(NATIVE_DATA, data.toString());
                break;
            case AdData.AD_TYPE_BANNER:
                PrefUtil.putString(BANNER_DATA, data.toString());
                break;
            default:
                break;
        }

    }

    private void saveAdxConfig(int adType, String ourBlockId, JSONObject data)
    {
        // Video, interstitial and splash use one key per type. The block-based types append the
        // block id, so block "b12" of native type is stored under "dsp_native_datab12".
        switch (adType)
        {
            case AdData.AD_TYPE_VIDEO:
                PrefUtil.putString(DSP_VIDEO_DATA, data.toString());
                break;
            case AdData.AD_TYPE_INTERSTITIAL:
                PrefUtil.putString(DSP_INTERSTITIAL_DATA, data.toString());
                break;
            case AdData.AD_TYPE_SPLASH:
                PrefUtil.putString(DSP_SPLASH_DATA, data.toString());
                break;

            case AdData.AD_TYPE_FEED_AD:// 信息流
                PrefUtil.putString(DSP_FEED_AD_DATA + ourBlockId, data.toString());
                break;
            case AdData.AD_TYPE_NATIVE:
                PrefUtil.putString(DSP_NATIVE_DATA + ourBlockId, data.toString());
                break;
            case AdData.AD_TYPE_BANNER:
                PrefUtil.putString(DSP_BANNER_DATA + ourBlockId, data.toString());
                break;
            case AdData.AD_TYPE_FIXED_NATIVE:
                PrefUtil.putString(DSP_FIXED_NATIVE_DATA + ourBlockId, data.toString());
                break;
            case AdData.AD_TYPE_EXPRESS_NATIVE:
                PrefUtil.putString(DSP_EXPRESS_NATIVE_DATA + ourBlockId, data.toString());
                break;
            default:
                break;
        }
    }

    private String getRequestUrl(int version)
    {
        String reqUrl;
        // Version 2 selects the integration path. Every other value, including 0 or 3, selects the
        // dsp path under the same host.
        if (version == 2)
        {
            // 聚合api
            reqUrl = ValretixAdsConfig.CONFIG_HOST + "adx/v2/intergration";
        } else
        {
            // dsp及adx
            reqUrl = ValretixAdsConfig.CONFIG_HOST + "adx/v2/dsp";
        }
        return reqUrl;
    }

    /**
     * Builds the "imp" array. A non-empty block id gives one element {"blockId": id}; a null or
     * empty id gives an empty array, so the request names no block.
     */
    private JSONArray getImpJsonObj(String impId)
    {
        JSONArray imp = new JSONArray();
        // 将blockId放在数组里
        try
        {
            if (!TextUtils.isEmpty(impId))
            {
                JSONObject obj = new JSONObject();
                obj.put("blockId", impId);
                imp.put(obj);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return imp;
    }

    /**
     * Every field except appKey is read from the application context in ClientProperties, which
     * must be set before any config request is built.
     */
    private JSONObject getAppJsonObj(String appKey)
    {
        JSONObject app = new JSONObject();
        try
        {
            app.put("appKey", appKey);
            app.put("name", PackageUtil.getAppName(ClientProperties.sApplicationContext));
            app.put("bundle", ClientProperties.sApplicationContext.getPackageName());
            app.put("version", PackageUtil.getVersionName(ClientProperties.sApplicationContext));
            app.put("channelId", IdsUtil.getChannel(ClientProperties.sApplicationContext));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return app;
    }

    /**
     * Passes the application context along so the device lookup never holds an activity.
     */
    private JSONObject getDeviceJsonObj()
    {
        return getDeviceJSONObj(ClientProperties.sApplicationContext);
    }

    /**
     * The "user" object carries just the id from UDIDUtil.
     */
    private JSONObject getUserJsonObj()
    {
        JSONObject user = new JSONObject();
        try
        {
            user.put("id", UDIDUtil.getUdid(ClientProperties.sApplicationContext));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * The "adList" value is sent as the caller's string as-is, not parsed into an array. A null
     * advList leaves the key out, because JSONObject.put removes a key when given null.
     */
    private JSONObject getExtraJsonObj(String advList)
    {
        JSONObject extra = new JSONObject();
        try
        {
            extra.put("adList", advList);// 上次拉取成功的adBlockId集合
            extra.put("sdkVersion", "4.7.5.0");
            extra.put("isNewUser", AdUtils.isNewUser(ClientProperties.sApplicationContext));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return extra;
    }


/**
     * 聚合上报
     *
     * @param report_url:聚合上报基地址
     * @param reportEntity:聚合上报实体数据
     *
     */
    void postReport(final String report_url, String reportEntity)
    {
        // Logs the URL and the full entity at debug level before sending.
        LogUtil.d(TAG, "report url-->" + report_url);
        LogUtil.d(TAG, "report entity-->" + reportEntity);
        JsonContent entity = new JsonContent(reportEntity);

        // Report posts carry the same signed AUTHORIZATION header as config requests.
        Request request = new Request.Builder().url(report_url).method(Connection.Method.POST)
                    .headers(buildHeader()).content(entity).build();
        mClient.newCall(request).execute(new Callback() {

            @Override
            public void onResponse(Response response)
            {
                // The outcome is only logged. Callers get no result, and a non-200 status is
                // silently ignored.
                if (response.getCode() == 200)
                {
                    if (null != response.getBody())
                    {
                        // 仅打印小于2KB的响应
                        if (response.getBody().getBytes().length < 2048)
                        {
                            String respStr = response.getBody();
                            // 日志控制台打印上报请求返回结果
                            LogUtil.d(TAG, "report response-->" + respStr);
                        } else
                        {
                            LogUtil.w(TAG, "response too large!!!");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Exception e)
            {
                LogUtil.d(TAG, LogUtil.getStackTrace(e));
            }
        });
    }

    /**
     * 聚合上报给dsp
     */
    public void reportToDsp(String url)
    {
        LogUtil.d(TAG, "dsp report url-->" + url);
        // Built from the bare URL string, with no AUTHORIZATION header and no body.
        mClient.newCall(url).execute(new Callback()
        {
            @Override
            public void onResponse(Response response)
            {
                try
                {
                    int code = response.getCode();
                    String respStr = response.getBody();
                    // Both a 200 status and a non-empty body are required before anything is
                    // logged. Other responses are dropped without a message.
                    if (code == 200 && !TextUtils.isEmpty(respStr))
                    {
                        // 仅打印小于2KB的响应
                        if (respStr.getBytes().length < 2048)
                        {
                            LogUtil.d(TAG, "dsp report response-->" + respStr);
                        } else
                        {
                            LogUtil.w(TAG, "dsp response too large!!!");
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                } finally
                {
                    // Runs in finally, so the response is closed after logging, after an empty
                    // body, and after an exception.
                    response.close();
                }
            }

            @Override
            public void onFailure(Exception e)
            {
                LogUtil.d(TAG, LogUtil.getStackTrace(e));
            }
        });
    }

    /**
     * 使用 Range 方式进行分段下载
     */
    public void rangeDownload(String url, final String filePath, final DownloadListener downloadListener)
    {

        // 若 url 为空，找不到url，则直接返回
        if (TextUtils.isEmpty(url))
        {
            if (downloadListener != null)
            {
                downloadListener.onDownloadFailed("The url to download is empty.");
            }
            return;
        }

        // 若 目标文件路径为空，找不到目标路径，则直接返回
        if (TextUtils.isEmpty(filePath))
        {
            if (downloadListener != null)
            {
                downloadListener.onDownloadFailed("The local path for downloading is unavailable.");
            }
            return;
        }
        File targetFile = new File(filePath);

        // 若 目标文件路径已存在，则直接回调下载完成
        if (targetFile.exists())
        {
            if (null != downloadListener)
            {
                downloadListener.onDownloadStarted();
                downloadListener.onDownloadCompleted(); // 视为下载完成
            }
            return;
        }

        LogUtil.d(TAG, "Target file path : " + targetFile.getAbsolutePath());
        LogUtil.d(TAG, "Target file parent folder file : " + targetFile.getParentFile());
        File parentFolder = targetFile.getParentFile();
        // 若 目标文件父目录为空，则无法创建父目录，则直接返回
        if (parentFolder == null)
        {
            if (downloadListener != null)
            {
                downloadListener.onDownloadFailed("Failed to create target file's parent folder.");
            }
            return;
        }
        // 若 目标文件父目录不存在，且父目录对应的文件夹创建失败，则直接返回
        if (!parentFolder.exists() && !parentFolder.mkdirs())
        {
            if (downloadListener != null)
            {
                downloadListener.onDownloadFailed("Failed to create target file's parent folder.");
            }
            return;
        }

        // 创建 目标路径对应文件 的temporary文件，后续进行文件写入
        // 目标路径 downloadTemporaryFilePath
        String downloadTemporaryFilePath = filePath + FILE_SUFFIX_DOWNLOADING;
        // 目标文件 downloadTemporaryFile
        final File downloadTemporaryFile = new File(downloadTemporaryFilePath);

        // 记录已下载文件长度
        long offset;
        // The length of the partial file is the resume point. A 3000-byte ".tmp" file gives offset
        // 3000 and a header of "bytes=3000-"; a missing file gives 0 and "bytes=0-".
        if (downloadTemporaryFile.exists())
        {
            offset = downloadTemporaryFile.length();
        } else
        {
            offset = 0L;
        }

        RandomAccessFile currentRandomAccessFile = null;
        try
        {
            // Mode "rw" creates the ".tmp" file if it is missing. FileNotFoundException here means
            // it could not be opened or created.
            currentRandomAccessFile = new RandomAccessFile(downloadTemporaryFile, "rw");
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
            LogUtil.e(TAG, "Download failed, target file not found.");
            if (downloadListener != null)
            {
                downloadListener.onDownloadFailed("Download failed, target file not found.");
            }
            return;
        }
        try
        {
            // Moves the write position to the end of the existing bytes. If the seek fails, the
            // offset is reset to 0, so the Range header then asks for the whole file.
            currentRandomAccessFile.seek(offset);
        } catch (IOException e)
        {
            e.printStackTrace();
            offset = 0;
        }
        LogUtil.d(TAG, "Start to download, the source url --> " + url);
        LogUtil.d(TAG, "Start to download, the target path-->" + downloadTemporaryFilePath);
        if (null != downloadListener)
        {
            downloadListener.onDownloadStarted();
        }

        // Copied into a final local so the callback can use it as the starting count of bytes
        // written.
        final long startOffset = offset;
        Headers.Builder builder = new Headers.Builder();
        // Range方式下，设置header.range
        builder.addHeader("Range", "bytes=" + offset + "-");

        // 使用自定义Request.Builder，设置Headers
        Request request = new Request.Builder().url(url).headers(builder).build();
        // The anonymous callback needs a final reference. This one handle is written and closed
        // only inside the callback.
        final RandomAccessFile finalCurrentRandomAccessFile = currentRandomAccessFile;
        mClient.newCall(request).execute(new Callback()
        {
            @Override
            public void onResponse(Response response)
            {
                double percentLast = 0;
                double percent = 0;

                // Bytes counted so far, starting at the resume offset. The long offset is cast to
                // int here.
                int currentLength = (int) startOffset;

                // Content length of this response. With a 206 reply it covers only the requested
                // range, not the whole file.
                int serverFileLength = response.getContentLength();

                int responseCode = response.getCode();
                // Only 200 and 206 continue. Any other status closes the response and the file and
                // fails, leaving the ".tmp" bytes in place for a later try.
                if (responseCode != 200 && responseCode != 206)
                {
                    response.close();
                    try
                    {
                        finalCurrentRandomAccessFile.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    if (null != downloadListener)
                    {
                        downloadListener.onDownloadFailed("Download failed, response code: " + responseCode);
                    }
                    return;
                }
                // A 200 means the whole file is coming, so the partial file is cut to zero and the
                // count reset. Appending instead would put the full body after the old bytes.
                if (responseCode == 200)
                {
                    // The server sent the whole file, so the earlier bytes are discarded.
                    try
                    {
                        finalCurrentRandomAccessFile.setLength(0);
                        finalCurrentRandomAccessFile.seek(0);
                        currentLength = 0;
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                        response.close();
                        try
                        {
                            finalCurrentRandomAccessFile.close();
                        } catch (IOException e1)
                        {
                            e1.printStackTrace();
                        }
                        if (null != downloadListener)
                        {
                            downloadListener.onDownloadFailed("Download failed, cache file reset failed.");
                        }
                        return;
                    }
                }

                // The response stream is wrapped in a 64 KB buffer, while each read copies at most
                // 4096 bytes into buff.
                BufferedInputStream bis = new BufferedInputStream(response.toStream(), 64 * 1024);

                LogUtil.d(TAG, "rangeDownload response code -->" + response.getCode());
                LogUtil.d(TAG, "rangeDownload server file length -->" + serverFileLength);

                byte[] buff = new byte[4096]; // 文件输出缓存
                int byteRead = -1; // 每次读取的字节长度
                try
                {
                    while ((byteRead = bis.read(buff)) != -1)
                    {
                        finalCurrentRandomAccessFile.write(buff, 0, byteRead);
                        currentLength += byteRead;
                        percentLast = percent;
                        // Percent is the bytes counted so far over this response's content length.
                        // For example, 512 of 2048 bytes gives 25.0, reported through
                        // onDownloadProcess after every chunk.
                        percent = currentLength / ((double) serverFileLength) * 100;

                        if (null != downloadListener)
                        {
                            // 抛出下载百分比
                            downloadListener.onDownloadProcess(percent, serverFileLength);
                        }
                        // Logged only when a single chunk moves the percentage by more than one
                        // point, for example from 10.2 to 11.5.
                        if (percent - percentLast > 1)
                        {
                            LogUtil.d(TAG, "rangeDownload percent --> " + percent);
                        }
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                    try
                    {
                        finalCurrentRandomAccessFile.close();
                    } catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                    if (null != downloadListener)
                    {
                        downloadListener.onDownloadFailed("The request is successful but read is failure.");
                    }
                    return;
                }
                // The response and the file are both closed before the rename, so all written
                // bytes are flushed when the file moves.
                response.close();
                try
                {
                    finalCurrentRandomAccessFile.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }

                // The rename is what makes the download visible at filePath. If it fails, the
                // listener is told and the full data stays under the ".tmp" name.
                boolean isSuccess = downloadTemporaryFile.renameTo(new File(filePath));

                if (isSuccess)
                {
                    if (null != downloadListener)
                    {
                        downloadListener.onDownloadCompleted();
                    }
                } else
                {
                    if (null != downloadListener)
                    {
                        downloadListener.onDownloadFailed("Cache file rename failed.");
                    }
                }
            }

            @Override
            public void onFailure(Exception e)
            {
                // A transport failure leaves the ".tmp" file and its bytes untouched. The listener
                // gets the exception message with a prefix.
                LogUtil.i(TAG, "Download failed, reason --> " + LogUtil.getStackTrace(e));
                if (null != downloadListener)
                {
                    downloadListener.onDownloadFailed("Network request failed: " + e.getMessage());
                }
            }
        });

    }

    /*
     * 创建鉴权header
     * AUTHORIZATION：版本,时间戳,签名
     */
    private Headers.Builder buildHeader()
    {
        // The version is fixed at "1" and goes into both the hashed input and the encoded header
        // value.
        String version = "1";
        // The timestamp is in whole seconds, so two requests within the same second get the same
        // header.
        long timestamp = System.currentTimeMillis() / 1000;

        // SHA1(版本 + 时间戳)
        String signature = EncryptUtil.encryptSHA1ToString(version + timestamp);
        // Base64(版本 + "," + 时间戳 + "," + 签名)
        String controlId = Base64.encodeToString((version + "," + timestamp + "," + signature).getBytes(), Base64.NO_WRAP);

        Headers.Builder headers = new Headers.Builder();
        headers.addHeader("AUTHORIZATION", controlId);
        return headers;
    }

    /**
     * 聚合数据解析
     */
    public static Map<String, Object> parseMediationConfig(JSONObject dataJson)
    {
        // Each section is added only when present and valid. Arrays with no usable object elements
        // leave their key out, so callers must handle any key being absent.
        Map<String, Object> resultMap = new HashMap<>();
        // 解析第三方广告id
        JSONArray appBlockIdJSONArray = dataJson.optJSONArray("appBlockIdList");
        if (null != appBlockIdJSONArray && appBlockIdJSONArray.length() > 0)
        {
            List<AppBlockInfo> blockInfos = new ArrayList<>();
            int len = appBlockIdJSONArray.length();
            for (int i = 0; i < len; i++)
            {
                // optJSONObject returns null for elements that are not objects, so non-object
                // entries are skipped rather than failing the parse.
                JSONObject tmpObj = appBlockIdJSONArray.optJSONObject(i);
                if (null != tmpObj)
                {
                    AppBlockInfo blockInfo = new AppBlockInfo();
                    // Decoding is left to each info class. This loop only collects the decoded
                    // objects in array order.
                    blockInfo.decode(tmpObj);
                    blockInfos.add(blockInfo);
                }
            }
            if (!blockInfos.isEmpty())
            {
                resultMap.put("appBlockIdList", blockInfos);
            }
        }
        // 解析第三方广告appId
        JSONArray thirdPartyAppJSONArray = dataJson.optJSONArray("thirdPartyAppInfo");
        if (null != thirdPartyAppJSONArray && thirdPartyAppJSONArray.length() > 0)
        {
            List<ThirdPartyAppInfo> appInfos = new ArrayList<>();
            int len = thirdPartyAppJSONArray.length();
            for (int i = 0; i < len; i++)
            {
                JSONObject tmpObj = thirdPartyAppJSONArray.optJSONObject(i);
                if (null != tmpObj)
                {
                    ThirdPartyAppInfo appInfo = new ThirdPartyAppInfo();
                    appInfo.decode(tmpObj);
                    appInfos.add(appInfo);
                }
            }
            if (!appInfos.isEmpty())
            {
                resultMap.put("thirdPartyAppInfo", appInfos);
            }
        }
        // 解析第三方广告blockId
        JSONArray thirdPartyBlockJSONArray = dataJson.optJSONArray("thirdBlockList");
        if (null != thirdPartyBlockJSONArray && thirdPartyBlockJSONArray.length() > 0)
        {
            List<ThirdPartyBlockInfo> blockInfos = new ArrayList<>();
            int len = thirdPartyBlockJSONArray.length();
            for (int i = 0; i < len; i++)
            {
                JSONObject tmpObj = thirdPartyBlockJSONArray.optJSONObject(i);
                if (null != tmpObj)
                {
                    ThirdPartyBlockInfo blockInfo = new ThirdPartyBlockInfo();
                    blockInfo.decode(tmpObj);
                    blockInfos.add(blockInfo);
                }
            }
            if (!blockInfos.isEmpty())
            {
                resultMap.put("thirdBlockList", blockInfos);
            }
        }
        // 解析全局配置
        JSONObject globalConfig = dataJson.optJSONObject("globalConfig");
        // globalConfig and serverInfo are single objects. Each is decoded into one instance and
        // stored as-is, not as a list.
        if (null != globalConfig)
        {
            GlobalConfig globalConfigObj = new GlobalConfig();
            globalConfigObj.decode(globalConfig);
            resultMap.put("globalConfig", globalConfigObj);
        }
        // 解析服务端配置
        JSONObject serverInfo = dataJson.optJSONObject("serverInfo");
        if (null != serverInfo)
        {
            ServerInfo serverInfoObj = new ServerInfo();
            serverInfoObj.decode(serverInfo);
            resultMap.put("serverInfo", serverInfoObj);
        }

        return resultMap;
    }

    /**
     * 将Map转换json字符串
     */
    private String genEntity(Map<String, Object> datas)
    {
        // Keys come out in HashMap order, so the field order in the JSON text is not fixed.
        JSONObject json = new JSONObject();
        try
        {
            for (Map.Entry<String, Object> entry : datas.entrySet())
            {
                // The value goes into the JSONObject as given: nested JSON objects stay nested and
                // ints stay numbers. Appending "" leaves a non-null key unchanged.
                json.put(entry.getKey() + "", entry.getValue());
            }
        } catch (JSONException e)
        {
            // An error stops the loop and the partial object is returned, so the request can go
            // out missing later fields.
            LogUtil.e(TAG, "json data error for post");
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Cached after the first device lookup and reused on every later request from this instance.
     */
    private String brand;
    /**
     * Stays 0 unless the cleaned, lowercased brand matches one of the names in the switch below.
     */
    private int brandInt = 0;
    private String model;
    /**
     * Starts empty. It is filled only by a lookup made on the main thread.
     */
    private String userAgent = "";

    /*
     *
     * 获取设备信息
     */
    private JSONObject getDeviceJSONObj(Context context)
    {
        JSONObject device = new JSONObject();
        /* 品牌 */
        if (TextUtils.isEmpty(brand))
        {
            brand = Build.BRAND;
            // 过滤特殊符号
            brand = ContextUtil.stringClean(brand);
            // 统一转小写
            brand = brand.toLowerCase();
        }
        // If cleaning leaves an empty string, the cached brand becomes "UNKNOWN". brandInt is then
        // left as it was, 0 unless an earlier call set it.
        if (TextUtils.isEmpty(brand))
        {

            brand = "UNKNOWN";
        } else
        {
            // Only the numeric code is sent, not the brand text. Matching is exact on the
            // lowercased value, and any brand not listed keeps code 0.
            switch (brand)
            {

                case "samsung":
                    brandInt = 4;
                    break;

                case "oppo":
                    brandInt = 5;
                    break;

                case "huawei":
                    brandInt = 6;
                    break;

                case "vivo":
                    brandInt = 7;
                    break;

                case "xiaomi":
                    brandInt = 8;
                    break;

                case "gionee":
                    brandInt = 9;
                    break;

                case "lenovo":
                    brandInt = 10;
                    break;

                case "tcl":
                    brandInt = 11;
                    break;

                case "lg":
                    brandInt = 12;
                    break;

                case "google":
                    brandInt = 13;
                    break;

                case "sony":
                    brandInt = 14;
                    break;
                default:
                    break;
            }

        }

        /* 型号 */
        if (TextUtils.isEmpty(model))
        {
            model = Build.MODEL;
            // 过滤特殊符号
            model = ContextUtil.stringClean(model);
            if ("".equals(model))
            {
                model = "UNKNOWN";
            }
        }
        try
        {
            /* UA */
            if (Looper.getMainLooper() == Looper.myLooper() && TextUtils.isEmpty(userAgent))
                userAgent = SystemUtil.getUserAgent(context);
            device.put("ua", userAgent);
            /* 品牌 */
            device.put("brand", brandInt);
            /* 型号 */
            device.put("model", model);
            /* 操作系统 */
            device.put("platform", 1);
            /* 系统版本号 */
            device.put("version", Build.VERSION.RELEASE);
            /* 分辨率 */
            int[] resolutions = SystemUtil.getResolution(context);
            // Sent as width and height joined with "*", for example 1080 and 1920 give
            // "1080*1920". The array must have at least two entries.
            device.put("resolution", resolutions[0] + "*" + resolutions[1]);
            /* 运营商 */
            device.put("operator", SystemUtil.getOperator(context));
            /* 网络类型 */
            device.put("net", SystemUtil.getNetworkType(context));
            /* 设备ID*/
            if (ContextUtil.checkPermission(context, android.Manifest.permission.READ_PHONE_STATE))
                device.put("deviceId", SystemUtil.getIMEI(context));
            else
                device.put("deviceId", "-1");
            /* imsi */
            device.put("imsi", ContextUtil.getIMEI(context));
            /* AndroidId*/
            device.put("andriodId", SystemUtil.getAndroidId(context));
            /** MAC地址 */
            device.put("mac", DeviceUtil.getMacAddress(context));
            // 屏幕方向
            device.put("screenDirection", SystemUtil.getScreenDirection(context));
            // 物理屏幕尺寸
            device.put("screenSize", SystemUtil.getPhysicalScreenSize(context));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return device;
    }

    /**
     * Measures how far the local clock is from the server's, using the Date header of a plain
     * request to the config host. Nothing is returned; the result is stored in a global.
     */
    public void getServerTime()
    {
        mClient.newCall(ValretixAdsConfig.CONFIG_HOST).execute(new Callback()
        {
            @Override
            public void onResponse(Response response)
            {
                try
                {
                    // A missing Date header makes get return null, so the next line throws. The
                    // catch below absorbs that, and sDraftTime keeps its previous value.
                    List<String> list_date = response.getHeaders().get("Date");
                    String serverTime = list_date.get(0);
                    Date d = new Date(serverTime);
                    // Stores server time minus local time in milliseconds. A server 5000 ms ahead
                    // gives +5000. The header has whole-second precision, so the value can be off
                    // by up to a second plus the request delay.
                    ClientProperties.sDraftTime = d.getTime() - System.currentTimeMillis();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // Network failures are ignored, so sDraftTime keeps whatever value it had before.
            @Override
            public void onFailure(Exception e)
            {

            }
        });
    }

}
