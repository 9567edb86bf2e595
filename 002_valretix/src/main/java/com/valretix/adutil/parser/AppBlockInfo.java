/*
 * Holds one ad block entry (block id, block name, rotation rate and show-limit text) and converts
 * it to and from a JSONObject under the same four keys, so whatever encode writes can be read back
 * by decode. decode reads every text field with optString, so a missing key yields an empty string
 * rather than null. The rate travels as a JSON number but is read back through its string form and
 * parsed separately. The list key constant names an enclosing array and is not used by decode or
 * encode.
 */
package com.valretix.adutil.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mobgi应用广告位实体
 */

public class AppBlockInfo extends BaseModel {

    /**
     * 广告位列表
     */
    public static final String KEY_APP_BLOCK_LIST = "appBlockIdList";

    /**
     * 广告位ID
     */
    private static final String KEY_BLOCK_ID = "blockId";

    /**
     * 广告位名字
     */
    private static final String KEY_BLOCK_ID_NAME = "blockIdName";

    /**
     * 当前渠道的轮询几率
     */
    private static final String KEY_RATE = "rate";

    /**
     * 广告显示限制
     */
    private static final String KEY_SHOW_LIMIT = "showLimit";

    /**
     * 广告位ID
     */
    private String ourBlockId;

    /**
     * 广告位名字
     */
    private String blockIdName;

    /**
     * 当前渠道的轮询几率
     */
    private double rate;

    /**
     * 广告显示限制
     */
    private String showLimit;

    /**
     * 获取广告位ID
     */
    public String getOurBlockId() {
        return ourBlockId;
    }

    public void setOurBlockId(String ourBlockId) {
        this.ourBlockId = ourBlockId;
    }

    public String getName() {
        return blockIdName;
    }

    public void setName(String blockIdName) {
        this.blockIdName = blockIdName;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public String getShowLimit() {
        return showLimit;
    }

    public void setShowLimit(String showLimit) {
        this.showLimit = showLimit;
    }

    @Override
    public void decode(JSONObject jsonObject) {
        // A null object returns without touching any field, so the previous values stay in place.
        if (null != jsonObject) {
            ourBlockId = jsonObject.optString(KEY_BLOCK_ID);
            blockIdName = jsonObject.optString(KEY_BLOCK_ID_NAME);
            try {
                // optString returns "" for a missing rate, which Double.valueOf rejects with
                // NumberFormatException; the catch then keeps the previous rate (0.0 on a fresh
                // instance), while a value such as 0.25 or "0.25" parses to 0.25.
                rate = Double.valueOf(jsonObject.optString(KEY_RATE));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Kept as raw text; nothing here parses it further.
            showLimit = jsonObject.optString(KEY_SHOW_LIMIT);
        }
    }

    @Override
    public JSONObject encode(Object extra) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put(KEY_BLOCK_ID, this.ourBlockId);
            jsonObject.put(KEY_BLOCK_ID_NAME, this.blockIdName);
            // Written as a JSON number; decode reads it back through optString, so 0.5 round-trips
            // to 0.5.
            jsonObject.put(KEY_RATE, this.rate);
            jsonObject.put(KEY_SHOW_LIMIT, this.showLimit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "AppBlockInfo{" +
                "id='" + ourBlockId + '\'' +
                ", name='" + blockIdName + '\'' +
                ", rate=" + rate +
                ", showLimit=" + showLimit +
                '}';
    }

}
