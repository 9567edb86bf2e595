/*
 * Turns the server's JSON config answer into a tree of Serializable objects with public fields.
 * decode parses the root and hands the data object to RealConfig.decode, which builds each list
 * and sub-object through the nested classes' own decode methods. Every key is read with an opt
 * getter, so a missing or mistyped key gives a default (0, an empty string or a null list) instead
 * of an error. Only text that is not a JSON object fails the whole parse. lastModifiedTime, appKey
 * and appSecret are not read from JSON and are left for the client to fill.
 */
package com.valretix.core.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * The server's aggregation config answer: {ret, msg, data}. Serializable, because the
 * CacheManager keeps the parsed config on disk.
 * </p>
 */
public class AggregationConfigParser implements Serializable {

    /**
     * A fixed id lets copies written to disk earlier still deserialize after compatible field
     * additions; an incompatible change makes those cached copies fail to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 0 on success; 3002 app closed, 3003 block closed.
     */
    public int ret;
    public String msg;
    public RealConfig data;

    /**
     * Returns null when the text is not a JSON object; a missing "data" leaves data null.
     */
    public static AggregationConfigParser decode(String json) {
        // Malformed text, or a JSON array instead of an object, throws JSONException and yields
        // null.
        try {
            JSONObject root = new JSONObject(json);
            AggregationConfigParser parser = new AggregationConfigParser();
            // A missing ret reads as 0, which is the success code.
            parser.ret = root.optInt("ret");
            parser.msg = root.optString("msg");
            JSONObject data = root.optJSONObject("data");
            // A missing data key, or one that is not an object, leaves data null, so callers must
            // check it before use.
            if (null != data) {
                parser.data = RealConfig.decode(data);
            }
            return parser;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The payload of an answer. Each list is null when its key is missing, and holds only those
     * array items that are JSON objects.
     */
    public static class RealConfig implements Serializable {
        private static final long serialVersionUID = 1L;

        public List<AppBlockInfo> appBlockIdList;
        public List<ThirdPartyAppInfo> thirdPartyAppInfo;
        public List<AppBlockConfig> thirdBlockList;
        public GlobalConfig globalConfig;
        public ServerInfo serverInfo;

        static RealConfig decode(JSONObject from) {
            RealConfig config = new RealConfig();
            JSONArray array = from.optJSONArray("appBlockIdList");
            // Items that are not objects, such as null, numbers or strings, are skipped, so list
            // positions need not match positions in the JSON array.
            if (null != array) {
                config.appBlockIdList = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (null != item) {
                        config.appBlockIdList.add(AppBlockInfo.decode(item));
                    }
                }
            }
            array = from.optJSONArray("thirdPartyAppInfo");
            if (null != array) {
                config.thirdPartyAppInfo = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (null != item) {
                        config.thirdPartyAppInfo.add(ThirdPartyAppInfo.decode(item));
                    }
                }
            }
            // Each thirdBlockList item becomes an AppBlockConfig that carries that block's prior
            // and general platform lists.
            array = from.optJSONArray("thirdBlockList");
            if (null != array) {
                config.thirdBlockList = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (null != item) {
                        config.thirdBlockList.add(AppBlockConfig.decode(item));
                    }
                }
            }
            JSONObject object = from.optJSONObject("globalConfig");
            if (null != object) {
                config.globalConfig = GlobalConfig.decode(object);
            }
            object = from.optJSONObject("serverInfo");
            if (null != object) {
                config.serverInfo = ServerInfo.decode(object);
            }
            return config;
        }

        /**
         * Calls each nested toString, so the lists print element by element.
         */
        @Override
        public String toString() {
            return "RealConfig{" +
                    "appBlockIdList=" + appBlockIdList +
                    ", thirdPartyAppInfo=" + thirdPartyAppInfo +
                    ", thirdBlockList=" + thirdBlockList +
                    ", globalConfig=" + globalConfig +
                    ", serverInfo=" + serverInfo +
                    '}';
        }
    }

    public static class GlobalConfig implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * 0: WiFi only.
         */
        public int supportNetworkType;
        /**
         * How long the config stays valid, in milliseconds.
         */
        public long lifeCycle;
        /**
         * When the client saved the config, in milliseconds; set by the client.
         */
        public long lastModifiedTime;
        public int templateShowTime;
        public String templateUrl;
        public String icon;
        public String appName;
        public String appDesc;

        /**
         * lastModifiedTime is not read here and stays 0 until the client sets it. A missing
         * lifeCycle also reads as 0.
         */
        static GlobalConfig decode(JSONObject from) {
            GlobalConfig config = new GlobalConfig();
            config.supportNetworkType = from.optInt("supportNetworkType");
            config.lifeCycle = from.optLong("lifeCycle");
            config.templateShowTime = from.optInt("templateShowTime");
            config.templateUrl = from.optString("templateUrl");
            config.icon = from.optString("icon");
            config.appName = from.optString("appName");
            config.appDesc = from.optString("appDesc");
            return config;
        }

        /**
         * Leaves out icon, appName and appDesc.
         */
        @Override
        public String toString() {
            return "GlobalConfig{" +
                    "supportNetworkType=" + supportNetworkType +
                    ", lifeCycle=" + lifeCycle +
                    ", lastModifiedTime=" + lastModifiedTime +
                    ", templateShowTime=" + templateShowTime +
                    ", templateUrl='" + templateUrl + '\'' +
                    '}';
        }
    }

    /**
     * Ids the server attaches to the answer, copied as they are; missing strings read as empty and
     * a missing userType as 0.
     */
    public static class ServerInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String bidId;
        public int userType;
        public String configId;
        public String packageName;

        static ServerInfo decode(JSONObject from) {
            ServerInfo info = new ServerInfo();
            info.bidId = from.optString("bidId");
            info.userType = from.optInt("userType");
            info.configId = from.optString("configId");
            info.packageName = from.optString("packageName");
            return info;
        }

        @Override
        public String toString() {
            return "ServerInfo{" +
                    "bidId='" + bidId + '\'' +
                    ", userType=" + userType +
                    ", configId='" + configId + '\'' +
                    ", packageName='" + packageName + '\'' +
                    '}';
        }
    }

    /**
     * One of our own ad blocks as listed in appBlockIdList.
     */
    public static class AppBlockInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String ourBlockId;
        public String blockIdName;
        public double rate;
        /**
         * The daily show limit as the server sent it.
         */
        public String showLimit;
        /**
         * {@link #showLimit} as a number; 0 when it is empty or not a number.
         */
        public int showLimitNumber;

        static AppBlockInfo decode(JSONObject from) {
            AppBlockInfo info = new AppBlockInfo();
            // The JSON key is blockId, but the value is stored in ourBlockId.
            info.ourBlockId = from.optString("blockId");
            info.blockIdName = from.optString("blockIdName");
            // rate is 0 when the key is missing or not numeric.
            info.rate = from.optDouble("rate", 0);
            info.showLimit = from.optString("showLimit");
            // Example: "5" gives 5, while "", "5.0", "abc" or a number beyond int range throw
            // NumberFormatException and give 0.
            try {
                info.showLimitNumber = Integer.parseInt(info.showLimit);
            } catch (NumberFormatException e) {
                info.showLimitNumber = 0;
            }
            return info;
        }

        @Override
        public String toString() {
            return "AppBlockInfo{" +
                    "ourBlockId='" + ourBlockId + '\'' +
                    ", rate=" + rate +
                    ", showLimit='" + showLimit + '\'' +
                    '}';
        }
    }

    /**
     * The per-block platform lists from thirdBlockList; the field names keep the JSON keys'
     * spelling.
     */
    public static class AppBlockConfig implements Serializable {
        private static final long serialVersionUID = 1L;

        public String blockId;
        public String blockIdName;
        public List<BlockConfig> prioritConfig;
        public List<BlockConfig> generalConfigs;

        static AppBlockConfig decode(JSONObject from) {
            AppBlockConfig config = new AppBlockConfig();
            config.blockId = from.optString("blockId");
            config.blockIdName = from.optString("blockIdName");
            // The boolean marks each decoded entry with the list it came from, so the entry still
            // shows its origin after it leaves the list.
            config.prioritConfig = BlockConfig.decodeList(from.optJSONArray("prioritConfig"), true);
            config.generalConfigs = BlockConfig.decodeList(from.optJSONArray("generalConfigs"), false);
            return config;
        }

        @Override
        public String toString() {
            return "AppBlockConfig{" +
                    "blockId='" + blockId + '\'' +
                    ", blockIdName='" + blockIdName + '\'' +
                    ", prioritConfig=" + prioritConfig +
                    ", generalConfigs=" + generalConfigs +
                    '}';
        }
    }

    public static class BlockConfig implements Serializable {
        private static final long serialVersionUID = 1L;

        public String thirdPartyName;
        public String thirdPartyBlockId;
        public int showNumber;
        public int index;
        public double rate;
        public int adsVersion;
        public String extraInfos;
        /**
         * Filled in by the client from the matching ThirdPartyAppInfo.
         */
        public String appKey;
        public String appSecret;
        /**
         * true for an entry of prioritConfig, false for one of generalConfigs.
         */
        public boolean isPriorConfig;

        /**
         * Returns null, not an empty list, when the key is missing; an array holding no objects
         * gives an empty list, so callers must handle both cases.
         */
        static List<BlockConfig> decodeList(JSONArray array, boolean prior) {
            if (null == array) {
                return null;
            }
            List<BlockConfig> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject from = array.optJSONObject(i);
                if (null == from) {
                    continue;
                }
                BlockConfig config = new BlockConfig();
                config.thirdPartyName = from.optString("thirdPartyName");
                config.thirdPartyBlockId = from.optString("thirdPartyBlockId");
                // showNumber, index and adsVersion are 0 when missing.
                config.showNumber = from.optInt("showNumber");
                config.index = from.optInt("index");
                config.rate = from.optDouble("rate", 0);
                config.adsVersion = from.optInt("adsVersion");
                // extraInfos stays a raw string, and any structure inside it is not parsed here.
                config.extraInfos = from.optString("extraInfos");
                // appKey and appSecret are still null once decoding ends.
                config.isPriorConfig = prior;
                list.add(config);
            }
            return list;
        }

        /**
         * Leaves out extraInfos, appKey and appSecret.
         */
        @Override
        public String toString() {
            return "BlockConfig{" +
                    "thirdPartyName='" + thirdPartyName + '\'' +
                    ", thirdPartyBlockId='" + thirdPartyBlockId + '\'' +
                    ", showNumber=" + showNumber +
                    ", index=" + index +
                    ", rate=" + rate +
                    ", adsVersion=" + adsVersion +
                    '}';
        }
    }

    /**
     * The key and secret of one third-party platform, stored under that platform's name.
     */
    public static class ThirdPartyAppInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String thirdPartyName;
        public String thirdPartyAppkey;
        public String thirdPartyAppsecret;

        static ThirdPartyAppInfo decode(JSONObject from) {
            ThirdPartyAppInfo info = new ThirdPartyAppInfo();
            info.thirdPartyName = from.optString("thirdPartyName");
            // The JSON keys are spelled thirdPartyAppkey and thirdPartyAppsecret, with a lowercase
            // k and s.
            info.thirdPartyAppkey = from.optString("thirdPartyAppkey");
            info.thirdPartyAppsecret = from.optString("thirdPartyAppsecret");
            return info;
        }

        /**
         * Prints only the name, so the key and secret stay out of the text.
         */
        @Override
        public String toString() {
            return "ThirdPartyAppInfo{" +
                    "thirdPartyName='" + thirdPartyName + '\'' +
                    '}';
        }
    }
}
