/*
 * Records, for one block id, an impression count and a day-start timestamp, and maps them to and
 * from a JSONObject under blockId, impression and zero_point. The JSONObject constructor decodes
 * at once, so new ShowLimit(json) gives the same result as a default instance followed by
 * decode(json). Missing keys become an empty block id and zeros.
 */
package com.valretix.adutil.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指定渠道的指定广告位显示限制
 */

public class ShowLimit extends BaseModel {

    /**
     * 广告位ID,这里是透传的
     */
    public static final String KEY_BLOCKID = "blockId";

    /**
     * 限制的次数
     */
    public static final String KEY_IMPRESSION = "impression";

    /**
     * 当天的时间戳
     */
    private static final String KEY_ZERO_POINT = "zero_point";

    /**
     * 广告位ID,这里是透传的
     */
    private String blockId;

    /**
     * 广告显示的次数
     */
    private int impression;

    /**
     * 当天零点的时间戳
     */
    private long dayZeroPoint;

    public ShowLimit() {
    }

    /**
     * decode has no null guard, so passing null here throws NullPointerException.
     */
    public ShowLimit(JSONObject jsonObject) {
        decode(jsonObject);
    }

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public int getImpression() {
        return impression;
    }

    public void setImpression(int impression) {
        this.impression = impression;
    }

    public long getDayZeroPoint() {
        return dayZeroPoint;
    }

    public void setDayZeroPoint(long dayZeroPoint) {
        this.dayZeroPoint = dayZeroPoint;
    }

    @Override
    public void decode(JSONObject jsonObject) {
        // Absent keys give "", 0 and 0L, so an empty JSON object yields blockId "", impression 0
        // and dayZeroPoint 0.
        this.blockId = jsonObject.optString(KEY_BLOCKID);
        this.impression = jsonObject.optInt(KEY_IMPRESSION);
        this.dayZeroPoint = jsonObject.optLong(KEY_ZERO_POINT);
    }

    @Override
    public JSONObject encode(Object extra) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_BLOCKID, this.blockId);
            jsonObject.put(KEY_IMPRESSION, this.impression);
            // Written as a long under the same key that decode reads with optLong, so the value
            // round-trips unchanged.
            jsonObject.put(KEY_ZERO_POINT, this.dayZeroPoint);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "ShowLimit{" +
                "blockId='" + blockId + '\'' +
                ", impression=" + impression +
                ", dayZeroPoint=" + dayZeroPoint +
                '}';
    }
}
