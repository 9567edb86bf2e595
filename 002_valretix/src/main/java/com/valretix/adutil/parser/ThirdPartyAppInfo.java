/*
 * Holds a third-party channel's name, app key and app secret and maps them to and from a
 * JSONObject under the thirdParty keys. decode skips a null object and reads each key with
 * optString, so absent keys become empty strings. encode writes the three fields back under the
 * same keys, so decoding its output restores each non-null field.
 */
package com.valretix.adutil.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方应用信息实体
 */

public class ThirdPartyAppInfo extends BaseModel {

    /**
     * 第三方应用信息实体
     */
    public static final String KEY_INFO = "thirdPartyAppInfo";

    /**
     * 第三方应用key
     */
    private static final String KEY_APPKEY = "thirdPartyAppkey";

    /**
     * 第三方应用secret
     */
    private static final String KEY_SECRET = "thirdPartyAppsecret";

    /**
     * 渠道名称
     */
    private static final String KEY_NAME = "thirdPartyName";

    /**
     * 第三方应用key
     */
    private String thirdPartyAppkey;

    /**
     * 第三方应用secret
     */
    private String thirdPartyAppsecret;

    /**
     * 渠道名称
     */
    private String thirdPartyName;

    public String getThirdPartyAppkey() {
        return thirdPartyAppkey;
    }

    public void setThirdPartyAppkey(String thirdPartyAppkey) {
        this.thirdPartyAppkey = thirdPartyAppkey;
    }

    public String getThirdPartyAppsecret() {
        return thirdPartyAppsecret;
    }

    public void setThirdPartyAppsecret(String thirdPartyAppsecret) {
        this.thirdPartyAppsecret = thirdPartyAppsecret;
    }

    public String getThirdPartyName() {
        return thirdPartyName;
    }

    public void setThirdPartyName(String thirdPartyName) {
        this.thirdPartyName = thirdPartyName;
    }

    @Override
    public void decode(JSONObject jsonObject) {
        // A null object leaves all three fields unchanged.
        if (null != jsonObject) {
            thirdPartyName = jsonObject.optString(KEY_NAME);
            thirdPartyAppkey = jsonObject.optString(KEY_APPKEY);
            thirdPartyAppsecret = jsonObject.optString(KEY_SECRET);
        }
    }

    @Override
    public JSONObject encode(Object extra) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // JSONObject.put with a null value removes the key, so a null field is left out of the
            // result and comes back from decode as an empty string.
            jsonObject.put(KEY_NAME, this.thirdPartyName);
            jsonObject.put(KEY_APPKEY, this.thirdPartyAppkey);
            jsonObject.put(KEY_SECRET, this.thirdPartyAppsecret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "ThirdPartyInfo{" +
                "appkey='" + thirdPartyAppkey + '\'' +
                ", appsecret='" + thirdPartyAppsecret + '\'' +
                ", name='" + thirdPartyName + '\'' +
                '}';
    }

}
