/*
 * Holds one ad block's settings parsed from JSON: its id and name, plus two lists of
 * per-third-party entries. The general entries carry a rate and the priority entries carry an
 * index. The outer decode walks each JSON array, builds a nested model per element and calls its
 * decode. The outer encode does the reverse, asking each nested model for its JSONObject and
 * collecting the results into arrays under the same keys. JSON errors during encode are printed,
 * and the partly built object is still returned.
 */
package com.valretix.adutil.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Round-trips through decode and encode, with BlockConfig.KEY_CONFIGS and
 * PriorBlockConfig.KEY_PRIORIT_CONFIGS naming its two arrays inside the parent object.
 */
public class ThirdPartyBlockInfo extends BaseModel {

    private static final String KEY_BLOCK_ID = "blockId";
    public static final String KEY_THIRD_BLOCK_LIST = "thirdBlockList";
    private static final String KEY_BLOCK_ID_NAME = "blockIdName";
    /**
     * After decode both strings are empty, not null, when their keys are absent, because optString
     * returns an empty string for a missing key.
     */
    private String blockId;
    private String blockIdName;
    public static final String TAG = "ValretixAds_AppBlockConfig";

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public String getBlockIdName() {
        return blockIdName;
    }

    public void setBlockIdName(String blockIdName) {
        this.blockIdName = blockIdName;
    }

    /**
     * Returns the stored list itself, or null when no non-empty general array has been decoded or
     * set.
     */
    public List<BlockConfig> getConfigs() {
        return generalConfigs;
    }

    public void setConfigs(List<BlockConfig> generalConfigs) {
        this.generalConfigs = generalConfigs;
    }

    public List<PriorBlockConfig> getPrioritConfig() {
        return prioritConfig;
    }

    public void setPrioritConfig(List<PriorBlockConfig> prioritConfig) {
        this.prioritConfig = prioritConfig;
    }

    /**
     * Both lists stay null until decode sees a non-empty array or a setter assigns one, and encode
     * skips a key whose list is null or empty.
     */
    private List<BlockConfig> generalConfigs;
    private List<PriorBlockConfig> prioritConfig;

    @Override
    public void decode(JSONObject from) {
        // A null input leaves every field as it was rather than clearing it.
        if (null != from) {
            blockId = from.optString(KEY_BLOCK_ID);
            blockIdName = from.optString(KEY_BLOCK_ID_NAME);
            JSONArray generalConfing = from.optJSONArray(BlockConfig.KEY_CONFIGS);
            // A missing or empty array leaves generalConfigs unchanged, so decoding twice into one
            // object can pair new ids with a list from the earlier decode.
            if (generalConfing != null && generalConfing.length() > 0) {
                List<BlockConfig> configs = new ArrayList<>();
                for (int i = 0, length = generalConfing.length(); i < length; i++) {
                    // optJSONObject gives null for an element that is not an object, and
                    // BlockConfig.decode ignores null, so such an element still adds an entry with
                    // default fields and list positions stay aligned with the array.
                    JSONObject config = generalConfing.optJSONObject(i);
                    BlockConfig blockConfig = new BlockConfig();
                    blockConfig.decode(config);
                    configs.add(blockConfig);
                }
                // The new list replaces the old one wholesale instead of appending to it.
                generalConfigs = configs;
            }
            JSONArray prioConfig = from.optJSONArray(PriorBlockConfig.KEY_PRIORIT_CONFIGS);
            if (null != prioConfig && prioConfig.length() > 0) {
                List<PriorBlockConfig> prioConfigs = new ArrayList<>();
                for (int i = 0, length = prioConfig.length(); i < length; i++) {
                    JSONObject config = prioConfig.optJSONObject(i);
                    PriorBlockConfig blockConfig = new PriorBlockConfig();
                    blockConfig.decode(config);
                    prioConfigs.add(blockConfig);
                }
                prioritConfig = prioConfigs;
            }
        }
    }

    @Override
    public JSONObject encode(Object o) {
        JSONObject root = new JSONObject();
        try {
            root.put(KEY_BLOCK_ID, blockId);
            root.put(KEY_BLOCK_ID_NAME, blockIdName);
            // An empty list is written as no key at all, which matches decode, since decode treats
            // an absent array and an empty array the same.
            if (null != generalConfigs && !generalConfigs.isEmpty()) {
                JSONArray configs = new JSONArray();
                for (BlockConfig config : generalConfigs) {
                    // Each nested encode creates its object before any put, so the returned value
                    // is never null and the array never holds null entries.
                    JSONObject blockConfig = config.encode(null);
                    configs.put(blockConfig);
                }
                root.put(BlockConfig.KEY_CONFIGS, configs);
            }

            if (null != prioritConfig && !prioritConfig.isEmpty()) {
                JSONArray configs = new JSONArray();
                for (PriorBlockConfig config : prioritConfig) {
                    JSONObject blockConfig = config.encode(null);
                    configs.put(blockConfig);
                }
                root.put(PriorBlockConfig.KEY_PRIORIT_CONFIGS, configs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root;
    }

    public static class PriorBlockConfig extends BaseModel {
        private static final String KEY_PRIORIT_CONFIGS = "prioritConfig";
        private String thirdPartyBlockId;
        private String thirdPartyName;
        /**
         * Starts at Integer.MAX_VALUE, but decode overwrites it with optInt, which yields 0 when
         * the index key is missing, so only an object that was never decoded keeps the MAX_VALUE
         * default.
         */
        private int index = Integer.MAX_VALUE;
        private int showNumber;
        private int adsVersion;
        private int limitTime;
        /**
         * Kept as the raw JSONArray read from the input, with no parsing of its elements.
         */
        private JSONArray extraInfos;


        public String getThirdPartyBlockId() {
            return thirdPartyBlockId;
        }

        public void setThirdPartyBlockId(String thirdPartyBlockId) {
            this.thirdPartyBlockId = thirdPartyBlockId;
        }

        public String getThirdPartyName() {
            return thirdPartyName;
        }

        public void setThirdPartyName(String thirdPartyName) {
            this.thirdPartyName = thirdPartyName;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getShowNumber() {
            return showNumber;
        }

        public void setShowNumber(int showNumber) {
            this.showNumber = showNumber;
        }

        public int getAdsVersion() {
            return adsVersion;
        }

        public int getLimitTime() {
            return limitTime;
        }

        public JSONArray getExtraInfos() {
            return extraInfos;
        }

        public void setExtraInfos(JSONArray extraInfos) {
            this.extraInfos = extraInfos;
        }

        @Override
        public void decode(JSONObject from) {
            if (null != from) {
                // Keys here are inline literals spelling the same strings that BlockConfig keeps
                // as constants, and any missing int key reads as 0.
                thirdPartyBlockId = from.optString("thirdPartyBlockId");
                thirdPartyName = from.optString("thirdPartyName");
                index = from.optInt("index");
                showNumber = from.optInt("showNumber");
                adsVersion = from.optInt("adsVersion");
                limitTime = from.optInt("limitTime");
                extraInfos = from.optJSONArray("extraInfos");
            }
        }

        @Override
        public JSONObject encode(Object o) {
            JSONObject root = null;
            try {
                // root is created at the top of the try, so it is non-null on return even when a
                // later put throws.
                root = new JSONObject();
                root.put("thirdPartyBlockId", thirdPartyBlockId);
                root.put("thirdPartyName", thirdPartyName);
                root.put("index", index);
                root.put("showNumber", showNumber);
                root.put("adsVersion", adsVersion);
                root.put("limitTime", limitTime);
                // org.json's put removes the key when given null, so a null extraInfos is left out
                // of the output.
                root.put("extraInfos", extraInfos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return root;
        }

        @Override
        public String toString() {
            return "PriorBlockConfig{" +
                    "thirdPartyBlockId='" + thirdPartyBlockId + '\'' +
                    ", thirdPartyName='" + thirdPartyName + '\'' +
                    ", index=" + index +
                    ", showNumber=" + showNumber +
                    ", adsVersion=" + adsVersion +
                    ", limitTime=" + limitTime +
                    ", extraInfos=" + extraInfos +
                    '}';
        }
    }

    public static class BlockConfig extends BaseModel {
        /**
         * Private, yet still read by the enclosing class, which nested-class access allows; it
         * names the general array in the parent object.
         */
        private static final String KEY_CONFIGS = "generalConfigs";
        private static final String KEY_BLOCK_ID = "thirdPartyBlockId";
        private static final String KEY_THIRD_PARTY_NAME = "thirdPartyName";
        private static final String KEY_EXTRA_INFOS = "extraInfos";
        private static final String KEY_RATE = "rate";
        private static final String KEY_SHOW_NUMBER = "showNumber";
        private static final String KEY_ADS_VERSION = "adsVersion";
        private static final String KEY_LIMIT_TIME = "limitTime";
        private String thirdPartyBlockId;
        private String thirdPartyName;
        /**
         * Stays 0.0 on a fresh object when the rate key is missing or cannot be parsed.
         */
        private double rate;
        private int showNumber;
        private int adsVersion;
        private int limitTime;
        private JSONArray extraInfos;

        public String getThirdBlockId() {
            return thirdPartyBlockId;
        }

        public void setThirdBlockId(String thirdPartyBlockId) {
            this.thirdPartyBlockId = thirdPartyBlockId;
        }

        public String getThirdPartyName() {
            return thirdPartyName;
        }

        /**
         * Sets the same thirdPartyName field that getThirdPartyName returns and encode writes
         * under thirdPartyName.
         */
        public void setThirdThirdName(String name) {
            this.thirdPartyName = name;
        }


        public double getRate() {
            return rate;
        }

        public void setRate(double rate) {
            this.rate = rate;
        }

        public int getShowNumber() {
            return showNumber;
        }

        public void setShowNumber(int showNumber) {
            this.showNumber = showNumber;
        }

        public int getAdsVersion() {
            return adsVersion;
        }

        public int getLimitTime() {
            return limitTime;
        }

        public JSONArray getExtraInfos() {
            return extraInfos;
        }

        public void setExtraInfos(JSONArray extraInfos) {
            this.extraInfos = extraInfos;
        }

        @Override
        public void decode(JSONObject from) {
            if (null != from) {
                thirdPartyBlockId = from.optString(KEY_BLOCK_ID);
                thirdPartyName = from.optString(KEY_THIRD_PARTY_NAME);
                try {
                    // The rate is read as a string and then parsed, so both "0.35" and 0.35 in the
                    // JSON give 0.35; a missing key yields an empty string, Double.valueOf throws
                    // NumberFormatException, and rate keeps its previous value.
                    String rateStr = from.optString(KEY_RATE);
                    rate = Double.valueOf(rateStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                showNumber = from.optInt(KEY_SHOW_NUMBER);
                adsVersion = from.optInt(KEY_ADS_VERSION);
                limitTime = from.optInt(KEY_LIMIT_TIME);
                extraInfos = from.optJSONArray(KEY_EXTRA_INFOS);
            }

        }

        @Override
        public JSONObject encode(Object o) {
            JSONObject root = null;
            try {
                root = new JSONObject();
                root.put(KEY_BLOCK_ID, thirdPartyBlockId);
                root.put(KEY_THIRD_PARTY_NAME, thirdPartyName);
                // Written as a JSON number, so a rate that arrived as the string "0.35" is encoded
                // as 0.35.
                root.put(KEY_RATE, rate);
                root.put(KEY_SHOW_NUMBER, showNumber);
                root.put(KEY_ADS_VERSION, adsVersion);
                root.put(KEY_LIMIT_TIME, limitTime);
                root.put(KEY_EXTRA_INFOS, extraInfos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return root;
        }

        @Override
        public String toString() {
            return "BlockConfig{" +
                    "thirdPartyBlockId='" + thirdPartyBlockId + '\'' +
                    ", thirdPartyName='" + thirdPartyName + '\'' +
                    ", rate=" + rate +
                    ", showNumber=" + showNumber +
                    ", adsVersion=" + adsVersion +
                    ", limitTime=" + limitTime +
                    ", extraInfos=" + extraInfos +
                    '}';
        }
    }


    @Override
    public String toString() {
        // The general list prints through each element's toString, and the priority list is not
        // included.
        return "AppBlockConfig{" +
                "id='" + blockId + '\'' +
                ", name='" + blockIdName + '\'' +
                ", generalConfigs=" + generalConfigs +
                '}';
    }
}
