/*
 * Holds bidding-server details (a bid id, a user type and a config id) and maps them to and from a
 * JSONObject under fixed keys. decode skips a null object and otherwise reads each key with a
 * default, so missing keys give empty strings and user type 0.
 */
package com.valretix.adutil.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 竞价服务信息实体类
 */

public class ServerInfo extends BaseModel {

    public static final String KEY_BID_ID = "bidId";

    private static final String KEY_USER_TYPE = "userType";

    private static final String KEY_CONFIG_ID = "configId";

    /**
     * Not read or written by this class's decode or encode.
     */
    public static final String KEY_SERVER_INFO = "serverInfo";

    /**
     * 竞价编号
     */
    private String bidId;

    /**
     * 用户类型
     */
    private int userType;

    /**
     * 广告配置编号
     */
    private String configId;

    public String getBidId() {
        return bidId;
    }

    public void setBidId(String bidId) {
        this.bidId = bidId;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    @Override
    public void decode(JSONObject jsonObject) {
        // A null object leaves the fields as they were; for example, a fresh instance keeps null
        // ids and user type 0.
        if (null != jsonObject) {
            bidId = jsonObject.optString(KEY_BID_ID);
            userType = jsonObject.optInt(KEY_USER_TYPE);
            configId = jsonObject.optString(KEY_CONFIG_ID);
        }
    }

    @Override
    public JSONObject encode(Object extra) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put(KEY_BID_ID, this.bidId);
            // Written as a number to match optInt in decode, which would also turn a string such
            // as "2" into 2.
            jsonObject.put(KEY_USER_TYPE, this.userType);
            jsonObject.put(KEY_CONFIG_ID, this.configId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "ServerInfo{" +
                "bidId='" + bidId + '\'' +
                ", userType=" + userType +
                ", configId='" + configId + '\'' +
                '}';
    }

}
