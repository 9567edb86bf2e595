/*
 * Models an ad response as a tree of objects that can be decoded from JSON and sent through a
 * Parcel. AdData holds the bid-level identifiers and a list of AdInfo entries, and each AdInfo
 * owns one BasicInfo, one EventTraking and one ExtraInfo. JSON enters through decode, which walks
 * top-down and passes the parent's identifiers to each AdInfo through init before decoding its
 * parts. encode walks the same tree back into a JSONObject but leaves out the copied parent
 * fields, blockId and usedTime. The parcel carries every field, including those kept out of JSON,
 * so each writeToParcel and its matching Parcel constructor must list fields in the same order and
 * types.
 */
package com.valretix.adutil.parser;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root of the tree. The bid identifiers read from JSON live here, while blockId and usedTime are
 * set only through the constructor, the setter or the parcel, never through decode.
 */
public class AdData extends BaseModel implements Parcelable, Cloneable {
    public static final String KEY_AD_DATA = "AdData";
    /**
     * 静默下载
     */
    public static final int JUMP_TYPE_SLIENT_DOWNLOAD = 0;
    /**
     * 应用市场
     */
    public static final int JUMP_TYPE_APP_STORE = 1;
    /**
     * 系统浏览器
     */
    public static final int JUMP_TYPE_SYSTEM_BROWSER = 2;
    /**
     * 自定义浏览器
     */
    public static final int JUMP_TYPE_DIY_BROWSER = 3;
    /**
     * 下载并通知栏下载
     */
    public static final int JUMP_TYPE_NOTIFICATION = 7;

    /**
     * 安装过滤
     */
    public static final int INSTALL_TYPE_FILTRATION = 1;
    /**
     * 安装无限制
     */
    public static final int INSTALL_TYPE_UNLIMITED = 2;

    /**
     * SDK内置广告类型
     */
    public static final int AD_TYPE_SDK = 0;
    /**
     * 激励视频
     */
    public static final int AD_TYPE_VIDEO = 1;
    /**
     * 插屏广告
     */
    public static final int AD_TYPE_INTERSTITIAL = 2;
    /**
     * DIY广告
     */
    public static final int AD_TYPE_DIY = 3;
    /**
     * 开屏广告
     */
    public static final int AD_TYPE_SPLASH = 4;
    /**
     * 原生广告
     */
    public static final int AD_TYPE_NATIVE = 5;
    /**
     * sdk自带banner
     */
    public static final int AD_TYPE_BANNER = 7;
    /**
     * sdk自带 feed广告
     */
    public static final int AD_TYPE_FEED_AD = 8;
    /**
     * sdk自带 互动运营广告
     */
    public static final int AD_TYPE_REWARD_INTERACTION_AD = 9;
    /**
     * SDK自带 固定信息流广告
     */
    public static final int AD_TYPE_FIXED_NATIVE = 10;

    /**
     * SDK自带  模板 信息流广告
     */
    public static final int AD_TYPE_EXPRESS_NATIVE = 11;

    /**
     * JSON keys for the top-level object; the adInfo key holds the array that decode turns into
     * AdInfo entries, one per element.
     */
    private static final String KEY_AD_TYPE = "adType";

    public static final String KEY_DSP_ID = "dspId";

    public static final String KEY_BID_ID = "bidId";

    public static final String KEY_OUT_BID_ID = "outBidId";

    private static final String KEY_AD_INFO = "adInfo";

    public static final String KEY_EXTRA_DATA = "extra_data";

    /**
     * Bid identifiers copied from JSON. After decoding a non-null object they are empty strings
     * rather than null when their keys are missing, because optString defaults to an empty string.
     */
    private String dspId;

    private String bidId;

    private String outBidId;

    private int adType;

    /**
     * Not part of the JSON form. decode passes its current value into every AdInfo.init, so
     * entries carry a block id only if setBlockId ran before decode.
     */
    private String blockId;

    /**
     * Stays null until decode sees a non-empty adInfo array or the six-argument constructor
     * supplies a list, so callers of getAdInfos must allow for null.
     */
    private List<AdInfo> adInfos;

    /**
     * Travels only through the parcel, written after blockId and before the list; JSON encode and
     * decode leave it out.
     */
    private int usedTime;

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public List<AdInfo> getAdInfos() {
        return adInfos;
    }

    /**
     * 取adinfos列表中第一个各部分都不为空的项
     */
    public AdInfo findAdData() {
        // Walks adInfos in order and stops at the first entry whose basic, extra and event parts
        // are all non-null. For example, a list of an entry decoded from a JSON string element
        // followed by a fully decoded entry returns the second, because the first element's
        // optJSONObject was null and its parts were never created. Returns null when the list is
        // null, empty or has no complete entry.
        AdInfo info = null;
        if (adInfos != null && adInfos.size() > 0) {
            for (AdInfo ai : adInfos) {
                if (ai != null && ai.getBasicInfo() != null && ai.getExtraInfo() != null && ai.getEventTraking() != null) {
                    info = ai;
                    break;
                }
            }
        }
        return info;
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the same adInfos list and AdInfo
     * objects with its source, and a change to one entry shows through both.
     */
    @Override
    public AdData clone() throws CloneNotSupportedException {
        return (AdData) super.clone();
    }

    /**
     * The platform uses this to rebuild AdData from a parcel. It delegates to the protected Parcel
     * constructor, so any field added to writeToParcel needs a matching read there.
     */
    public static final Creator<AdData> CREATOR = new Creator<AdData>() {
        @Override
        public AdData createFromParcel(Parcel source) {
            return new AdData(source);
        }

        @Override
        public AdData[] newArray(int size) {
            return new AdData[size];
        }
    };

    /**
     * Fills this object from a server JSON object, and a null argument leaves every field as it
     * was. Scalar fields are overwritten on each call, but adInfos is replaced only when the new
     * array is non-empty. Decoding twice, with the second JSON lacking adInfo, therefore keeps the
     * first list.
     */
    @Override
    public void decode(JSONObject data) {
        if (null != data) {
            // optInt gives 0 for a missing or non-numeric value, which equals AD_TYPE_SDK.
            adType = data.optInt(KEY_AD_TYPE);
            dspId = data.optString(KEY_DSP_ID);
            bidId = data.optString(KEY_BID_ID);
            outBidId = data.optString(KEY_OUT_BID_ID);
            adType = data.optInt(KEY_AD_TYPE);
            // A missing key, a non-array value and an empty array all leave adInfos untouched.
            JSONArray adInfoArray = data.optJSONArray(KEY_AD_INFO);
            if (null != adInfoArray && adInfoArray.length() > 0) {
                adInfos = new ArrayList<>();
                int length = adInfoArray.length();
                // Each element becomes a new AdInfo even when the element is not an object. Such
                // entries end up with null parts, and findAdData skips them.
                for (int i = 0; i < length; i++) {
                    AdInfo adInfo = new AdInfo();
                    // init runs before decode so the entry already holds the parent ids. They come
                    // from the fields just read, except blockId, which holds whatever the field
                    // held before this call (null on a fresh instance).
                    adInfo.init(dspId, bidId, outBidId, adType, blockId);
                    adInfo.decode(adInfoArray.optJSONObject(i));
                    adInfos.add(adInfo);
                }
            }
        }
    }

    /**
     * Builds the JSON form from the three ids, adType and each entry's own encoding; the argument
     * is ignored. A null id is left out because JSONObject.put with a null value removes the key.
     * adInfo is written only for a non-empty list, which mirrors decode treating an empty array
     * like a missing one.
     */
    @Override
    public JSONObject encode(Object data) {
        JSONObject result = new JSONObject();
        try {
            result.put(KEY_DSP_ID, dspId);
            result.put(KEY_BID_ID, bidId);
            result.put(KEY_OUT_BID_ID, outBidId);
            result.put(KEY_AD_TYPE, adType);
            if(null != adInfos && !adInfos.isEmpty()) {
                JSONArray array = new JSONArray();
                for(AdInfo info : adInfos) {
                    // Each entry encodes only its three parts, not the parent ids it received
                    // through init. Decoding this output rebuilds those ids from the top-level
                    // keys instead.
                    array.put(info.encode(null));
                }
                result.put(KEY_AD_INFO, array);
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return result;
    }



    /**
     * Leaves every field at its default, with adInfos null, ready for decode.
     */
    public AdData() {
        super();
    }

    /**
     * Keeps the given list itself rather than a copy, and does not call init on its entries, so
     * their parent ids stay as they were set elsewhere.
     */
    public AdData(int adType, String bidId, String dspId, String outBidId, String blockId, List<AdInfo> adInfos) {
        this.adType = adType;
        this.bidId = bidId;
        this.dspId = dspId;
        this.outBidId = outBidId;
        this.blockId = blockId;
        this.adInfos = adInfos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in a fixed order that the Parcel constructor reads back one for one. bidId
     * goes before dspId here, unlike the JSON order, and the read side follows this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.adType);
        dest.writeString(this.bidId);
        dest.writeString(this.dspId);
        dest.writeString(this.outBidId);
        dest.writeString(this.blockId);
        dest.writeInt(this.usedTime);
        // writeList stores each AdInfo with its class name, so the reader must supply a class
        // loader that can find AdInfo.
        dest.writeList(this.adInfos);
    }

    /**
     * Mirrors writeToParcel: adType, bidId, dspId, outBidId, blockId, usedTime, then the list.
     * Reordering either side without the other would shift every later value.
     */
    protected AdData(Parcel in) {
        this.adType = in.readInt();
        this.bidId = in.readString();
        this.dspId = in.readString();
        this.outBidId = in.readString();
        this.blockId = in.readString();
        this.usedTime = in.readInt();
        // readArrayList returns a raw list whose entries are rebuilt through AdInfo.CREATOR using
        // this class loader.
        this.adInfos = in.readArrayList(AdData.AdInfo.class.getClassLoader());
    }

    /**
     * One ad creative. Its three parts come from JSON, while the p-prefixed fields are copies of
     * the parent AdData values set through init or the setters. Those copies reach another process
     * only through the parcel.
     */
    public static class AdInfo extends BaseModel implements Parcelable {
        private static final String KEY_BASIC_INFO = "basicInfo";

        private static final String KEY_EVENT_TRAKING = "eventTraking";

        /**
         * Null until decode runs with a non-null object or a parcel supplies it; decode creates
         * all three parts together.
         */
        private BasicInfo basicInfo;

        private EventTraking eventTraking;

        private ExtraInfo extraInfo;

        /**
         * 上层传递下来的数据
         */
        private String pDspId;

        private String pBidId;

        private String pOutBidId;

        private int pAdType;

        private String pBlockId;

        /**
         * Set only through setpUsedTime or the parcel. init does not touch it, so a freshly
         * decoded entry holds 0.
         */
        private int pUsedTime;

        /**
         * Rebuilds an entry through the protected Parcel constructor, which must read in
         * writeToParcel's order.
         */
        public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
            @Override
            public AdInfo createFromParcel(Parcel source) {
                return new AdInfo(source);
            }

            @Override
            public AdInfo[] newArray(int size) {
                return new AdInfo[size];
            }
        };

        /**
         * Copies the parent's identifiers into this entry. It may run before or after decode,
         * since decode does not touch these fields.
         */
        public void init(String dspId, String bidId, String outBidId, int adType, String blockId) {
            pDspId = dspId;
            pBidId = bidId;
            pOutBidId = outBidId;
            pAdType = adType;
            pBlockId = blockId;
        }

        /**
         * With a non-null object, creates all three parts even when their keys are absent, since
         * each part's decode ignores a null argument. Those parts then hold defaults, so
         * findAdData still counts this entry as complete. A null object leaves the parts
         * unchanged.
         */
        @Override
        public void decode(JSONObject data) {
            if (null != data) {
                basicInfo = new BasicInfo();
                basicInfo.decode(data.optJSONObject(KEY_BASIC_INFO));
                eventTraking = new EventTraking();
                eventTraking.decode(data.optJSONObject(KEY_EVENT_TRAKING));
                extraInfo = new ExtraInfo();
                // The key is written as a literal here and in encode, so both places must change
                // together.
                extraInfo.decode(data.optJSONObject("extraInfo"));
            }
        }

        /**
         * Encodes only the three parts and leaves the parent ids out. If a part is null, the call
         * on it throws, the catch logs it, and the result holds just the keys put before that
         * part.
         */
        @Override
        public JSONObject encode(Object data) {
            JSONObject result = null;
            try {
                result = new JSONObject();
                result.put(KEY_BASIC_INFO, basicInfo.encode(null));
                result.put(KEY_EVENT_TRAKING, eventTraking.encode(null));
                result.put("extraInfo", extraInfo.encode(null));
            } catch(Exception e) {
                e.printStackTrace();
            }
            return result;
        }



        public BasicInfo getBasicInfo() {
            return basicInfo;
        }

        public EventTraking getEventTraking() {
            return eventTraking;
        }

        public ExtraInfo getExtraInfo() {
            return extraInfo;
        }

        public String getpDspId() {
            return pDspId;
        }

        public String getpBidId() {
            return pBidId;
        }

        public String getpOutBidId() {
            return pOutBidId;
        }

        public int getpAdType() {
            return pAdType;
        }

        public String getpBlockId() {
            return pBlockId;
        }

        public void setpBlockId(String pBlockId) {
            this.pBlockId = pBlockId;
        }

        public int getpUsedTime() {
            return pUsedTime;
        }

        public void setpUsedTime(int pUsedTime) {
            this.pUsedTime = pUsedTime;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the parts first, then the parent ids in the order the Parcel constructor reads
         * them. A null part is written as a null marker and comes back as null.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(this.basicInfo, 1);
            dest.writeParcelable(this.eventTraking, 1);
            dest.writeParcelable(this.extraInfo, 1);
            dest.writeString(this.pDspId);
            dest.writeString(this.pBidId);
            dest.writeString(this.pOutBidId);
            dest.writeInt(this.pAdType);
            dest.writeString(this.pBlockId);
            dest.writeInt(this.pUsedTime);
        }

        public AdInfo() {
        }

        /**
         * Reads in the exact order writeToParcel wrote, and each part is rebuilt by its own
         * CREATOR through the given class loader.
         */
        protected AdInfo(Parcel in) {
            this.basicInfo = in.readParcelable(AdData.BasicInfo.class.getClassLoader());
            this.eventTraking = in.readParcelable(EventTraking.class.getClassLoader());
            this.extraInfo = in.readParcelable(AdData.ExtraInfo.class.getClassLoader());
            this.pDspId = in.readString();
            this.pBidId = in.readString();
            this.pOutBidId = in.readString();
            this.pAdType = in.readInt();
            this.pBlockId = in.readString();
            this.pUsedTime = in.readInt();
        }
    }

    /**
     * Pricing, identity and landing data for one creative, decoded from the basicInfo object.
     * jumpType and installDirectType are stored as received, with no check against the JUMP_TYPE_
     * or INSTALL_TYPE_ constants.
     */
    public static class BasicInfo extends BaseModel implements Parcelable {
        private static final String KEY_CHARGE_TYPE = "chargeType";

        private static final String KEY_CURRENCY = "currency";

        private static final String KEY_PRICE = "price";

        private static final String KEY_AD_ID = "adId";

        private static final String KEY_AD_UNIT_ID = "adUnitId";

        private static final String KEY_ORIGINALITY_ID = "originalityId";

        private static final String KEY_AD_NAME = "adName";

        private static final String KEY_AD_DESC = "adDesc";

        private static final String KEY_TARGET_URL = "targetUrl";

        private static final String KEY_JUMP_TYPE = "jumpType";

        private static final String KEY_DEEP_LINK = "deepLink";

        private static final String KEY_PACKAGE_NAME = "packageName";

        private static final String KEY_ICON_URL = "iconUrl";

        private static final String KEY_INSTALL_DIRECT_TYPE = "installDirectType";

        private int chargeType;

        private int currency;

        /**
         * Holds NaN after decoding JSON without a price, because optDouble defaults to NaN; encode
         * depends on this.
         */
        private float price;

        private String adId;

        private String adUnitId;

        private String originalityId;

        private String adName;

        private String adDesc;

        private String targetUrl;

        private int jumpType;

        private String deepLink;

        private String packageName;

        private String iconUrl;

        private int installDirectType;

        public static final Creator<BasicInfo> CREATOR = new Creator<BasicInfo>() {
            @Override
            public BasicInfo createFromParcel(Parcel source) {
                return new BasicInfo(source);
            }

            @Override
            public BasicInfo[] newArray(int size) {
                return new BasicInfo[size];
            }
        };

        public int getChargeType() {
            return chargeType;
        }

        public int getCurrency() {
            return currency;
        }

        public float getPrice() {
            return price;
        }

        public String getAdId() {
            return adId;
        }

        public String getAdUnitId() {
            return adUnitId;
        }

        public String getOriginalityId() {
            return originalityId;
        }

        public String getAdName() {
            return adName;
        }

        public String getAdDesc() {
            return adDesc;
        }

        public String getTargetUrl() {
            return targetUrl;
        }

        public void setTargetUrl(String targetUrl) {
            this.targetUrl = targetUrl;
        }

        public int getJumpType() {
            return jumpType;
        }

        public void setJumpType(int jumpType) {
            this.jumpType = jumpType;
        }

        public String getDeepLink() {
            return deepLink;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public int getInstallDirectType() {
            return installDirectType;
        }

        /**
         * Missing keys become 0 for numbers, an empty string for text and NaN for price. A null
         * argument changes nothing, so a part created in AdInfo.decode for an absent object keeps
         * its defaults: zeros, null strings and a price of 0.
         */
        @Override
        public void decode(JSONObject data) {
            if (null != data) {
                chargeType = data.optInt(KEY_CHARGE_TYPE);
                currency = data.optInt(KEY_CURRENCY);
                // optDouble returns NaN when the key is missing or not numeric, and the cast keeps
                // NaN. A double such as 0.1 becomes the nearest float.
                price = (float) data.optDouble(KEY_PRICE);
                adId = data.optString(KEY_AD_ID);
                adUnitId = data.optString(KEY_AD_UNIT_ID);
                originalityId = data.optString(KEY_ORIGINALITY_ID);
                adName = data.optString(KEY_AD_NAME);
                adDesc = data.optString(KEY_AD_DESC);
                targetUrl = data.optString(KEY_TARGET_URL);
                // A missing jumpType decodes to 0, the same value as JUMP_TYPE_SLIENT_DOWNLOAD.
                jumpType = data.optInt(KEY_JUMP_TYPE);
                deepLink = data.optString(KEY_DEEP_LINK);
                packageName = data.optString(KEY_PACKAGE_NAME);
                iconUrl = data.optString(KEY_ICON_URL);
                installDirectType = data.optInt(KEY_INSTALL_DIRECT_TYPE);
            }
        }

        /**
         * String fields that are null, as in a part built by the no-arg constructor and never
         * decoded, are dropped from the output because put with null removes the key.
         */
        @Override
        public JSONObject encode(Object data) {
            JSONObject result = null;
            try {
                result = new JSONObject();
                result.put(KEY_CHARGE_TYPE, chargeType);
                result.put(KEY_CURRENCY, currency);
                // JSONObject.put rejects NaN with a JSONException, so without this check a missing
                // price would abort the whole encode and drop every later key. The price key is
                // simply left out instead, and decoding that output yields NaN again.
                if(!Float.isNaN(price)) {
                    result.put(KEY_PRICE, price);
                }
                result.put(KEY_AD_ID, adId);
                result.put(KEY_AD_UNIT_ID, adUnitId);
                result.put(KEY_ORIGINALITY_ID, originalityId);
                result.put(KEY_AD_NAME, adName);
                result.put(KEY_AD_DESC, adDesc);
                result.put(KEY_TARGET_URL, targetUrl);
                result.put(KEY_JUMP_TYPE, jumpType);
                result.put(KEY_DEEP_LINK, deepLink);
                result.put(KEY_PACKAGE_NAME, packageName);
                result.put(KEY_ICON_URL, iconUrl);
                result.put(KEY_INSTALL_DIRECT_TYPE, installDirectType);
            } catch(Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Uses a fixed order shared with the Parcel constructor: ints, float, strings, int,
         * strings, int. price is written raw, so NaN comes through the parcel unchanged.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.chargeType);
            dest.writeInt(this.currency);
            dest.writeFloat(this.price);
            dest.writeString(this.adId);
            dest.writeString(this.adUnitId);
            dest.writeString(this.originalityId);
            dest.writeString(this.adName);
            dest.writeString(this.adDesc);
            dest.writeString(this.targetUrl);
            dest.writeInt(this.jumpType);
            dest.writeString(this.deepLink);
            dest.writeString(this.packageName);
            dest.writeString(this.iconUrl);
            dest.writeInt(this.installDirectType);
        }

        public BasicInfo() {
        }

        /**
         * Reads each value in the order written, so adding a field means inserting the same write
         * and read at matching positions.
         */
        protected BasicInfo(Parcel in) {
            this.chargeType = in.readInt();
            this.currency = in.readInt();
            this.price = in.readFloat();
            this.adId = in.readString();
            this.adUnitId = in.readString();
            this.originalityId = in.readString();
            this.adName = in.readString();
            this.adDesc = in.readString();
            this.targetUrl = in.readString();
            this.jumpType = in.readInt();
            this.deepLink = in.readString();
            this.packageName = in.readString();
            this.iconUrl = in.readString();
            this.installDirectType = in.readInt();
        }
    }

    /**
     * Four lists of reporting URLs, one per event kind. Each list is independent and stays null
     * when its array is missing or empty.
     */
    public static class EventTraking extends BaseModel implements Parcelable {
        private static final String KEY_CLICK_URL = "reportDataClickUrl";

        private static final String KEY_SHOW_URL = "reportDataShowUrl";

        private static final String KEY_HTML_CLOSE_URL = "reportDataHtmlCloseUrl";

        private static final String KEY_VIDEO_END_URL = "reportDataVideoEndUrl";

        private List<String> reportDataClickUrls;

        private List<String> reportDataShowUrls;

        private List<String> reportHtmlClosetUrls;

        private List<String> reportDataVideoEndUrls;

        public static final Creator<EventTraking> CREATOR = new Creator<EventTraking>() {
            @Override
            public EventTraking createFromParcel(Parcel source) {
                return new EventTraking(source);
            }

            @Override
            public EventTraking[] newArray(int size) {
                return new EventTraking[size];
            }
        };

        /**
         * Each array key is handled the same way. A non-empty array replaces the list with its
         * elements converted through optString, while a missing, non-array or empty one leaves the
         * previous list, even across repeated decode calls.
         */
        @Override
        public void decode(JSONObject data) {
            if(null != data) {
                JSONArray reportDataClickArr = data.optJSONArray(KEY_CLICK_URL);
                if(null != reportDataClickArr && reportDataClickArr.length() > 0) {
                    reportDataClickUrls = new ArrayList<>();
                    int length = reportDataClickArr.length();
                    for(int i = 0; i < length; i++) {
                        reportDataClickUrls.add(reportDataClickArr.optString(i));
                    }
                }
                JSONArray reportDataShowArr = data.optJSONArray(KEY_SHOW_URL);
                if(null != reportDataShowArr && reportDataShowArr.length() > 0) {
                    reportDataShowUrls = new ArrayList<>();
                    int length = reportDataShowArr.length();
                    for(int i = 0; i < length; i++) {
                        reportDataShowUrls.add(reportDataShowArr.optString(i));
                    }
                }
                JSONArray reportHtmlClosetArr = data.optJSONArray(KEY_HTML_CLOSE_URL);
                if(null != reportHtmlClosetArr && reportHtmlClosetArr.length() > 0) {
                    reportHtmlClosetUrls = new ArrayList<>();
                    int length = reportHtmlClosetArr.length();
                    for(int i = 0; i < length; i++) {
                        reportHtmlClosetUrls.add(reportHtmlClosetArr.optString(i));
                    }
                }
                JSONArray reportDataVideoEndArr = data.optJSONArray(KEY_VIDEO_END_URL);
                if(null != reportDataVideoEndArr && reportDataVideoEndArr.length() > 0) {
                    reportDataVideoEndUrls = new ArrayList<>();
                    int length = reportDataVideoEndArr.length();
                    for(int i = 0; i < length; i++) {
                        reportDataVideoEndUrls.add(reportDataVideoEndArr.optString(i));
                    }
                }
            }
        }

        /**
         * Writes a key only for a non-null, non-empty list, matching decode, so an
         * encode-then-decode round trip keeps absent lists null. The argument is ignored.
         */
        @Override
        public JSONObject encode(Object data) {
            JSONObject result = null;
            try {
                result = new JSONObject();
                if(null != reportDataClickUrls && !reportDataClickUrls.isEmpty()) {
                    JSONArray array = new JSONArray();
                    for(String url : reportDataClickUrls) {
                        array.put(url);
                    }
                    result.put(KEY_CLICK_URL, array);
                }
                if(null != reportDataShowUrls && !reportDataShowUrls.isEmpty()) {
                    JSONArray array = new JSONArray();
                    for(String url : reportDataShowUrls) {
                        array.put(url);
                    }
                    result.put(KEY_SHOW_URL, array);
                }
                if(null != reportHtmlClosetUrls && !reportHtmlClosetUrls.isEmpty()) {
                    JSONArray array = new JSONArray();
                    for(String url : reportHtmlClosetUrls) {
                        array.put(url);
                    }
                    result.put(KEY_HTML_CLOSE_URL, array);
                }
                if(null != reportDataVideoEndUrls && !reportDataVideoEndUrls.isEmpty()) {
                    JSONArray array = new JSONArray();
                    for(String url : reportDataVideoEndUrls) {
                        array.put(url);
                    }
                    result.put(KEY_VIDEO_END_URL, array);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        public List<String> getReportDataClickUrls() {
            return reportDataClickUrls;
        }

        /**
         * Stores the caller's list itself, so later changes the caller makes show up here and in
         * encode.
         */
        public void setReportDataClickUrls(List<String> reportDataClickUrls) {
            this.reportDataClickUrls = reportDataClickUrls;
        }

        public List<String> getReportDataShowUrls() {
            return reportDataShowUrls;
        }

        public void setReportDataShowUrls(List<String> reportDataShowUrls) {
            this.reportDataShowUrls = reportDataShowUrls;
        }

        public List<String> getReportHtmlClosetUrls() {
            return reportHtmlClosetUrls;
        }

        public void setReportHtmlClosetUrls(List<String> reportHtmlClosetUrls) {
            this.reportHtmlClosetUrls = reportHtmlClosetUrls;
        }

        public List<String> getReportDataVideoEndUrls() {
            return reportDataVideoEndUrls;
        }

        public void setReportDataVideoEndUrls(List<String> reportDataVideoEndUrls) {
            this.reportDataVideoEndUrls = reportDataVideoEndUrls;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * writeStringList records a null list differently from an empty one, and
         * createStringArrayList returns null for it on the read side, so both null and empty come
         * through the parcel as they were.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringList(this.reportDataClickUrls);
            dest.writeStringList(this.reportDataShowUrls);
            dest.writeStringList(this.reportHtmlClosetUrls);
            dest.writeStringList(this.reportDataVideoEndUrls);
        }

        public EventTraking() {
        }

        /**
         * Reads the four lists in write order: click, show, html close, video end.
         */
        protected EventTraking(Parcel in) {
            this.reportDataClickUrls = in.createStringArrayList();
            this.reportDataShowUrls = in.createStringArrayList();
            this.reportHtmlClosetUrls = in.createStringArrayList();
            this.reportDataVideoEndUrls = in.createStringArrayList();
        }
    }

    /**
     * Presentation settings for one creative: media URLs, button visibility flags, close-button
     * delay, timing values and text. It is parsed from the extraInfo object using the optString,
     * optBoolean, optLong and optInt defaults, and parcelled with each boolean packed as a single
     * byte.
     */
    public static class ExtraInfo extends BaseModel implements Parcelable {
        private static final String KEY_VIDEO_URL = "videoUrl";

        private static final String KEY_HTML_URL = "htmlUrl";

        private static final String KEY_MUTE_BTN = "isShowMuteButton";

        private static final String KEY_CLOSE_BTN = "isShowCloseButton";

        private static final String KEY_DOWNLOAD_BTN = "isShowDownloadButton";

        private static final String KEY_PROGRESS_BTN = "isShowProgressButton";

        private static final String KEY_IMG_URLS = "imgUrls";

        private static final String KEY_ORIGINALITY_TITILE = "originalityTitle";

        private static final String KEY_ORIGINALITY_DESC = "originalityDesc";

        private static final String KEY_BORDER = "border";

        private static final String KEY_CLOSE_BTN_DELAYSHOW = "isCloseButtonDelayShow";

        private static final String KEY_CLOSE_BTN_DELAYSHOWTIMES = "closeButtonDelayShowTimes";

        private static final String KEY_AD_SUB_TYPE = "adSubType";

        private static final String KEY_APP_NAME = "appName";

        private static final String KEY_LABEL_URL = "boutiqueLabelUrl";

        private static final String KEY_CLOSE_URL = "closeButtonUrl";

        private static final String KEY_PLAY_INTERVAL = "playInterval";

        private static final String KEY_ANIMATION_EFFECT = "animationEffect";

        private static final String KEY_SKIP_BUTTON = "isShowSkipButton";

        private static final String KEY_SHOW_COUNTDOWN = "iShowCountdown";

        private static final String KEY_WAIT_TIME = "waitTime";

        private static final String KEY_SHOW_TIME = "showTime";

        private static final String KEY_ACTION_TEXT = "actionText";

        private static final String KEY_SCORE = "score";

        private String videoUrl;

        private String htmlUrl;

        private boolean isShowMuteButton;

        private boolean isShowCloseButton;

        private boolean isShowDownloadButton;

        private boolean isShowProgressButton;

        /**
         * Null unless decode saw a non-empty imgUrls array or a setter or the parcel supplied a
         * list.
         */
        private List<String> imgUrls;

        private String originalityTitle;

        private String originalityDesc;

        private String border;

        private boolean isCloseButtonDelayShow;

        /**
         * This and the other long time values are stored as the raw numbers from JSON; this class
         * does no unit conversion.
         */
        private long closeButtonDelayShowTimes;

        private String adSubType;

        private String appName;

        private String boutiqueLabelUrl;

        private String closeButtonUrl;

        private long playInterval;

        private int animationEffect;

        private boolean isShowSkipButton;

        /**
         * Mapped to the JSON key iShowCountdown and read through the accessor of the same name.
         */
        private boolean iShowCountdown;

        private long waitTime;

        private long showTime;

        private String actionText;

        private int score;

        public static final Creator<ExtraInfo> CREATOR = new Creator<ExtraInfo>() {
            @Override
            public ExtraInfo createFromParcel(Parcel source) {
                return new ExtraInfo(source);
            }

            @Override
            public ExtraInfo[] newArray(int size) {
                return new ExtraInfo[size];
            }
        };

        /**
         * A null argument leaves every field untouched. Otherwise each scalar is overwritten, with
         * absent keys giving empty strings, false, 0 and 0L; only imgUrls keeps its old value when
         * its array is missing or empty.
         */
        @Override
        public void decode(JSONObject data) {
            if (null != data) {
                videoUrl = data.optString(KEY_VIDEO_URL);
                htmlUrl = data.optString(KEY_HTML_URL);
                isShowMuteButton = data.optBoolean(KEY_MUTE_BTN);
                isShowCloseButton = data.optBoolean(KEY_CLOSE_BTN);
                isShowDownloadButton = data.optBoolean(KEY_DOWNLOAD_BTN);
                isShowProgressButton = data.optBoolean(KEY_PROGRESS_BTN);
                JSONArray imgUrlsArray = data.optJSONArray(KEY_IMG_URLS);
                if (null != imgUrlsArray && imgUrlsArray.length() > 0) {
                    imgUrls = new ArrayList<>();
                    // The length is read again on each pass, but the array does not change inside
                    // the loop, so each element is visited once.
                    for (int i = 0; i < imgUrlsArray.length(); i++) {
                        imgUrls.add(imgUrlsArray.optString(i));
                    }
                }
                originalityTitle = data.optString(KEY_ORIGINALITY_TITILE);
                originalityDesc = data.optString(KEY_ORIGINALITY_DESC);
                border = data.optString(KEY_BORDER);
                isCloseButtonDelayShow = data.optBoolean(KEY_CLOSE_BTN_DELAYSHOW);
                closeButtonDelayShowTimes = data.optLong(KEY_CLOSE_BTN_DELAYSHOWTIMES);
                adSubType = data.optString(KEY_AD_SUB_TYPE);
                appName = data.optString(KEY_APP_NAME);
                boutiqueLabelUrl = data.optString(KEY_LABEL_URL);
                closeButtonUrl = data.optString(KEY_CLOSE_URL);
                playInterval = data.optLong(KEY_PLAY_INTERVAL);
                animationEffect = data.optInt(KEY_ANIMATION_EFFECT);
                isShowSkipButton = data.optBoolean(KEY_SKIP_BUTTON);
                iShowCountdown = data.optBoolean(KEY_SHOW_COUNTDOWN);
                waitTime = data.optLong(KEY_WAIT_TIME);
                showTime = data.optLong(KEY_SHOW_TIME);
                actionText = data.optString(KEY_ACTION_TEXT);
                score = data.optInt(KEY_SCORE);
            }
        }

        /**
         * Every scalar is written back, with null strings dropped by put. imgUrls is written only
         * when non-empty, so decoding the output leaves it null again.
         */
        @Override
        public JSONObject encode(Object data) {
            JSONObject result = null;
            try {
                result = new JSONObject();
                result.put(KEY_VIDEO_URL, videoUrl);
                result.put(KEY_HTML_URL, htmlUrl);
                result.put(KEY_MUTE_BTN, isShowMuteButton);
                result.put(KEY_CLOSE_BTN, isShowCloseButton);
                result.put(KEY_DOWNLOAD_BTN, isShowDownloadButton);
                result.put(KEY_PROGRESS_BTN, isShowProgressButton);
                if(null != imgUrls && !imgUrls.isEmpty()) {
                    JSONArray array = new JSONArray();
                    for(String url : imgUrls) {
                        array.put(url);
                    }
                    result.put(KEY_IMG_URLS, array);
                }
                result.put(KEY_ORIGINALITY_TITILE, originalityTitle);
                result.put(KEY_ORIGINALITY_DESC, originalityDesc);
                result.put(KEY_BORDER, border);
                result.put(KEY_CLOSE_BTN_DELAYSHOW, isCloseButtonDelayShow);
                result.put(KEY_CLOSE_BTN_DELAYSHOWTIMES, closeButtonDelayShowTimes);
                result.put(KEY_AD_SUB_TYPE, adSubType);
                result.put(KEY_APP_NAME, appName);
                result.put(KEY_LABEL_URL, boutiqueLabelUrl);
                result.put(KEY_CLOSE_URL, closeButtonUrl);
                result.put(KEY_PLAY_INTERVAL, playInterval);
                result.put(KEY_ANIMATION_EFFECT, animationEffect);
                result.put(KEY_SKIP_BUTTON, isShowSkipButton);
                result.put(KEY_SHOW_COUNTDOWN, iShowCountdown);
                result.put(KEY_WAIT_TIME, waitTime);
                result.put(KEY_SHOW_TIME, showTime);
                result.put(KEY_ACTION_TEXT, actionText);
                result.put(KEY_SCORE, score);
            } catch(Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public String getHtmlUrl() {
            return htmlUrl;
        }

        public void setHtmlUrl(String htmlUrl) {
            this.htmlUrl = htmlUrl;
        }

        public boolean isShowMuteButton() {
            return isShowMuteButton;
        }

        public void setShowMuteButton(boolean showMuteButton) {
            isShowMuteButton = showMuteButton;
        }

        public boolean isShowCloseButton() {
            return isShowCloseButton;
        }

        public void setShowCloseButton(boolean showCloseButton) {
            isShowCloseButton = showCloseButton;
        }

        public boolean isShowDownloadButton() {
            return isShowDownloadButton;
        }

        public void setShowDownloadButton(boolean showDownloadButton) {
            isShowDownloadButton = showDownloadButton;
        }

        public boolean isShowProgressButton() {
            return isShowProgressButton;
        }

        public void setShowProgressButton(boolean showProgressButton) {
            isShowProgressButton = showProgressButton;
        }

        public List<String> getImgUrls() {
            return imgUrls;
        }

        public void setImgUrls(List<String> imgUrls) {
            this.imgUrls = imgUrls;
        }

        public String getOriginalityTitle() {
            return originalityTitle;
        }

        public void setOriginalityTitle(String originalityTitle) {
            this.originalityTitle = originalityTitle;
        }

        public String getOriginalityDesc() {
            return originalityDesc;
        }

        public void setOriginalityDesc(String originalityDesc) {
            this.originalityDesc = originalityDesc;
        }

        public String getBorder() {
            return border;
        }

        public void setBorder(String border) {
            this.border = border;
        }

        public boolean isCloseButtonDelayShow() {
            return isCloseButtonDelayShow;
        }

        public void setCloseButtonDelayShow(boolean closeButtonDelayShow) {
            isCloseButtonDelayShow = closeButtonDelayShow;
        }

        public long getCloseButtonDelayShowTimes() {
            return closeButtonDelayShowTimes;
        }

        public void setCloseButtonDelayShowTimes(long closeButtonDelayShowTimes) {
            this.closeButtonDelayShowTimes = closeButtonDelayShowTimes;
        }

        public String getAdSubType() {
            return adSubType;
        }

        public void setAdSubType(String adSubType) {
            this.adSubType = adSubType;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getBoutiqueLabelUrl() {
            return boutiqueLabelUrl;
        }

        public void setBoutiqueLabelUrl(String boutiqueLabelUrl) {
            this.boutiqueLabelUrl = boutiqueLabelUrl;
        }

        public String getCloseButtonUrl() {
            return closeButtonUrl;
        }

        public void setCloseButtonUrl(String closeButtonUrl) {
            this.closeButtonUrl = closeButtonUrl;
        }

        public long getPlayInterval() {
            return playInterval;
        }

        public void setPlayInterval(long playInterval) {
            this.playInterval = playInterval;
        }

        public int getAnimationEffect() {
            return animationEffect;
        }

        public void setAnimationEffect(int animationEffect) {
            this.animationEffect = animationEffect;
        }

        public boolean isShowSkipButton() {
            return isShowSkipButton;
        }

        public void setShowSkipButton(boolean showSkipButton) {
            isShowSkipButton = showSkipButton;
        }

        /**
         * Named after the field rather than the is or get pattern, and returns the flag decoded
         * from iShowCountdown.
         */
        public boolean iShowCountdown() {
            return iShowCountdown;
        }

        public void setiShowCountdown(boolean iShowCountdown) {
            this.iShowCountdown = iShowCountdown;
        }

        public long getWaitTime() {
            return waitTime;
        }

        public void setWaitTime(long waitTime) {
            this.waitTime = waitTime;
        }

        public long getShowTime() {
            return showTime;
        }

        public void setShowTime(long showTime) {
            this.showTime = showTime;
        }

        public String getActionText() {
            return actionText;
        }

        public void setActionText(String actionText) {
            this.actionText = actionText;
        }

        public int getScore() {
            return score;
        }

        public void setScore(int score) {
            this.score = score;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Booleans go out as byte 1 or 0, and the constructor turns any non-zero byte back into
         * true. The sequence of writes must match the reads one for one.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.videoUrl);
            dest.writeString(this.htmlUrl);
            dest.writeByte(this.isShowMuteButton ? (byte) 1 : (byte) 0);
            dest.writeByte(this.isShowCloseButton ? (byte) 1 : (byte) 0);
            dest.writeByte(this.isShowDownloadButton ? (byte) 1 : (byte) 0);
            dest.writeByte(this.isShowProgressButton ? (byte) 1 : (byte) 0);
            dest.writeStringList(this.imgUrls);
            dest.writeString(this.originalityTitle);
            dest.writeString(this.originalityDesc);
            dest.writeString(this.border);
            dest.writeByte(this.isCloseButtonDelayShow ? (byte) 1 : (byte) 0);
            dest.writeLong(this.closeButtonDelayShowTimes);
            dest.writeString(this.adSubType);
            dest.writeString(this.appName);
            dest.writeString(this.boutiqueLabelUrl);
            dest.writeString(this.closeButtonUrl);
            dest.writeLong(this.playInterval);
            dest.writeInt(this.animationEffect);
            dest.writeByte(this.isShowSkipButton ? (byte) 1 : (byte) 0);
            dest.writeByte(this.iShowCountdown ? (byte) 1 : (byte) 0);
            dest.writeLong(this.waitTime);
            dest.writeLong(this.showTime);
            dest.writeString(this.actionText);
            dest.writeInt(this.score);
        }

        public ExtraInfo() {
        }

        /**
         * Reads in write order, turning each boolean byte back with byte != 0; a shift of one read
         * would misplace every later field.
         */
        protected ExtraInfo(Parcel in) {
            this.videoUrl = in.readString();
            this.htmlUrl = in.readString();
            this.isShowMuteButton = in.readByte() != 0;
            this.isShowCloseButton = in.readByte() != 0;
            this.isShowDownloadButton = in.readByte() != 0;
            this.isShowProgressButton = in.readByte() != 0;
            this.imgUrls = in.createStringArrayList();
            this.originalityTitle = in.readString();
            this.originalityDesc = in.readString();
            this.border = in.readString();
            this.isCloseButtonDelayShow = in.readByte() != 0;
            this.closeButtonDelayShowTimes = in.readLong();
            this.adSubType = in.readString();
            this.appName = in.readString();
            this.boutiqueLabelUrl = in.readString();
            this.closeButtonUrl = in.readString();
            this.playInterval = in.readLong();
            this.animationEffect = in.readInt();
            this.isShowSkipButton = in.readByte() != 0;
            this.iShowCountdown = in.readByte() != 0;
            this.waitTime = in.readLong();
            this.showTime = in.readLong();
            this.actionText = in.readString();
            this.score = in.readInt();
        }
    }
}
