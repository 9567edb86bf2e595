/*
 * Holds the global configuration (app key, allowed network type, a lifetime, view and template
 * display settings, app icon, name, description and an interval) and maps it to and from a
 * JSONObject under the KEY_ constants. The timestamp belongs to neither mapping: it gets a value
 * only through setTimeStamp, and isTimeout compares the current wall-clock time with that
 * timestamp plus the lifetime. The two booleans use different wire forms: the show-view flag
 * travels as the integer 1 or 0, the template flag as a JSON boolean.
 */
package com.valretix.adutil.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mobgi全局配置实体
 */

public class GlobalConfig extends BaseModel {

    /**
     * appkey
     */
    public static final String KEY_APPKEY = "appkey";


    /**
     * Decoded as an int; the NETWORKTYPE_ constants give the two defined values, 0 and 1.
     */
    public static final String KEY_SUPPORT_NETWORK_TYPE = "supportNetworkType";
    /**
     * The lifetime must be in the same unit as timeStamp, because isTimeout subtracts timeStamp
     * from System.currentTimeMillis() and compares the result with it.
     */
    public static final String KEY_LIFE_CYCLE = "lifeCycle";

    /**
     * Neither decode nor encode reads or writes this key.
     */
    public static final String KEY_TIME_STAMP = "timeStamp";

    /**
     * Decoded with optInt and compared with 1, so any other number or a missing key gives false.
     */
    public static final String KEY_IS_SHOW_VIEW = "isShowView";
    public static final String KEY_VIEW_DELAY = "viewDelay";

    public static final String KEY_IS_USE_TEMPLATE = "isUseTemplate";
    public static final String KEY_TEMPLATE_SHOW_TIME = "templateShowTime";
    public static final String KEY_TEMPLATE_URL = "templateUrl";

    public static final String KEY_ICON = "icon";
    public static final String KEY_APP_NAME = "appName";
    public static final String KEY_APP_DESC = "appDesc";

    public static final String KEY_INTERVAL = "interval";


    /**
     * 仅WiFi
     */
    public static final int NETWORKTYPE_ONLY_WIFI = 0;

    /**
     * 2/3/4G+wifi
     */
    public static final int NETWORKTYPE_ALL = 1;

    /**
     * mobgi全局配置实体
     */
    public static final String KEY_GLOBAL_CONFIG = "globalConfig";

    /**
     * 应用key
     */
    private String appkey;

    /**
     * 支持的网络环境
     */
    private int supportNetworkType;

    /**
     * 配置的生命周期,这个是相对时间
     */
    private long lifeCycle;

    /**
     * 时间戳,这个是绝对时间
     */
    private volatile long timeStamp;

    /**
     * 是否显示视图
     */
    private boolean isShowView;

    /**
     * 视图延迟显示时间
     */
    private long viewDelay;

    /**
     * 是否使用模板
     */
    private boolean isUseTemplate;

    /**
     * 模板显示时间
     */
    private int templateShowTime;

    /**
     * 模板地址
     */
    private String templateUrl;

    /**
     * 应用图标
     */
    private String icon;

    /**
     * 应用名称
     */
    private String appName;

    /**
     * 应用介绍
     */
    private String appDesc;

    /**
     * 间隔
     */
    private int interval;

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public int getSupportNetworkType() {
        return supportNetworkType;
    }

    public void setSupportNetworkType(int supportNetworkType) {
        this.supportNetworkType = supportNetworkType;
    }

    public long getLifeCycle() {
        return lifeCycle;
    }

    public void setLifeCycle(long lifeCycle) {
        this.lifeCycle = lifeCycle;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * This setter is the only place the timestamp is assigned; the field is volatile, so a value
     * written on one thread is visible to isTimeout on another.
     */
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * 是否超时
     */
    public boolean isTimeout() {
        long now = System.currentTimeMillis();
        // A non-positive timestamp or lifetime always counts as expired, so a fresh object is
        // timed out. For example, timeStamp 1000 and lifeCycle 500 give false while now is below
        // 1500 and true from 1500 on, the boundary included.
        return timeStamp <= 0 || lifeCycle <= 0 || (now - timeStamp) >= lifeCycle;
    }

    public boolean isShowView() {
        return isShowView;
    }

    public void setShowView(boolean isShowView) {
        this.isShowView = isShowView;
    }

    public long getViewDelay() {
        return viewDelay;
    }

    public void setViewDelay(long viewDelay) {
        this.viewDelay = viewDelay;
    }

    public boolean isUseTemplate() {
        return isUseTemplate;
    }

    public void setUseTemplate(boolean isUseTemplate) {
        this.isUseTemplate = isUseTemplate;
    }

    public int getTemplateShowTime() {
        return templateShowTime;
    }

    public void setTemplateShowTime(int templateShowTime) {
        this.templateShowTime = templateShowTime;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public void setTemplateUrl(String templateUrl) {
        this.templateUrl = templateUrl;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public void setAppDesc(String appDesc) {
        this.appDesc = appDesc;
    }

    @Override
    public void decode(JSONObject jsonObject) {
        // There is no null guard here: a null argument throws NullPointerException at the first
        // optString call, so callers must pass an object.
        this.appkey = jsonObject.optString(KEY_APPKEY);
        // optInt and optLong give 0 for absent keys, so a missing network type decodes as 0
        // (NETWORKTYPE_ONLY_WIFI) and a missing lifetime as 0, which makes isTimeout return true.
        this.supportNetworkType = jsonObject.optInt(KEY_SUPPORT_NETWORK_TYPE);

        this.lifeCycle = jsonObject.optLong(KEY_LIFE_CYCLE);

        this.isShowView = (jsonObject.optInt(KEY_IS_SHOW_VIEW) == 1);
        this.viewDelay = jsonObject.optInt(KEY_VIEW_DELAY);
        // optBoolean accepts a JSON true or the string "true" in any case; the number 1 gives
        // false here, unlike the show-view flag above.
        this.isUseTemplate = jsonObject.optBoolean(KEY_IS_USE_TEMPLATE);
        this.templateShowTime = jsonObject.optInt(KEY_TEMPLATE_SHOW_TIME);
        this.templateUrl = jsonObject.optString(KEY_TEMPLATE_URL);
        this.icon = jsonObject.optString(KEY_ICON);
        this.appName = jsonObject.optString(KEY_APP_NAME);
        this.appDesc = jsonObject.optString(KEY_APP_DESC);

        this.interval = jsonObject.optInt(KEY_INTERVAL);
    }

    @Override
    public JSONObject encode(Object extra) {
        // timeStamp is not written, so a config that is encoded and then decoded into a new
        // instance has timestamp 0 and is timed out until setTimeStamp is called.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_APPKEY, this.appkey);
            jsonObject.put(KEY_SUPPORT_NETWORK_TYPE, this.supportNetworkType);
            jsonObject.put(KEY_LIFE_CYCLE, this.lifeCycle);
            // Written as 1 or 0 so that decode's comparison with 1 restores the same flag.
            jsonObject.put(KEY_IS_SHOW_VIEW, this.isShowView ? 1 : 0);
            jsonObject.put(KEY_VIEW_DELAY, this.viewDelay);
            // Written as a boolean to match optBoolean in decode.
            jsonObject.put(KEY_IS_USE_TEMPLATE, this.isUseTemplate);
            jsonObject.put(KEY_TEMPLATE_SHOW_TIME, this.templateShowTime);
            // JSONObject.put with a null value removes the key, so a null string field is left out
            // and comes back from decode as an empty string.
            jsonObject.put(KEY_TEMPLATE_URL, this.templateUrl);
            jsonObject.put(KEY_ICON, this.icon);
            jsonObject.put(KEY_APP_DESC, this.appDesc);
            jsonObject.put(KEY_APP_NAME, this.appName);
            jsonObject.put(KEY_INTERVAL, this.interval);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "GlobalConfig{" +
                "appkey='" + appkey + '\'' +
                ", supportNetworkType=" + supportNetworkType +
                ", lifeCycle=" + lifeCycle +
                ", timeStamp=" + timeStamp +
                ", isShowView=" + isShowView +
                ", viewDelay=" + viewDelay +
                ", isUseTemplate=" + isUseTemplate +
                ", templateShowTime=" + templateShowTime +
                ", templateUrl='" + templateUrl + '\'' +
                ", icon='" + icon + '\'' +
                ", appName='" + appName + '\'' +
                ", appDesc='" + appDesc + '\'' +
                ", interval='" + interval + '\'' +
                '}';
    }
}
