/*
 * Carries the text, image link, click link, app details, RGB color and action text of one native
 * ad as public fields, and implements Parcelable so an instance can travel through an Android
 * Parcel. writeToParcel and the Parcel constructor handle the sixteen fields in one identical
 * order: eleven strings, three ints, then two strings. CREATOR is the static entry point the
 * platform uses to rebuild instances from a Parcel. clone is a field-by-field copy; every field is
 * a String or an int, so no mutable state is shared.
 */
package com.valretix.adutil.parser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Native广告内容实体
 */
public class NativeAdBean implements Parcelable, Cloneable {

    /**
     * 平台名称
     */
    public String platformName;

    /**
     * 自己生成的广告位ID
     */
    public String ourBlockId;

    /**
     * 标题
     */
    public String title;

    /**
     * 描述
     */
    public String desc;

    /**
     * icon 地址
     */
    public String iconUrl;

    /**
     * image地址
     */
    public String imageUrl;

    /**
     * 点击跳转的url地址
     */
    public String clickUrl;

    /**
     * 广告id
     */
    public String adId;

    /**
     * 应用图标
     */
    public String icon;

    /**
     * 应用名字
     */
    public String appName;

    /**
     * 应用描述
     */
    public String appDesc;

    /**
     * 颜色 red
     */
    public int red;

    /**
     * 颜色 green
     */
    public int green;

    /**
     * 颜色 blue
     */
    public int blue;

    /**
     * 广告logo
     */
    public String adLogoUrl;

    /**
     * 行为文案, 例如:点击安装
     */
    public String actionText;

    public NativeAdBean() {
    }

    @Override
    public NativeAdBean clone() throws CloneNotSupportedException {
        // Because the class implements Cloneable, Object.clone copies every field and does not
        // throw in practice, although the exception stays in the signature.
        return (NativeAdBean) super.clone();
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format: a field added or moved here must be added or moved at the
        // same position in the Parcel constructor, or every later field is read from the wrong
        // slot.
        dest.writeString(this.platformName);
        dest.writeString(this.ourBlockId);
        dest.writeString(this.title);
        dest.writeString(this.desc);
        dest.writeString(this.iconUrl);
        dest.writeString(this.imageUrl);
        dest.writeString(this.clickUrl);
        dest.writeString(this.adId);
        dest.writeString(this.icon);
        dest.writeString(this.appName);
        dest.writeString(this.appDesc);
        dest.writeInt(this.red);
        dest.writeInt(this.green);
        dest.writeInt(this.blue);
        dest.writeString(this.adLogoUrl);
        dest.writeString(this.actionText);
    }

    /**
     * Reads back in exactly the order writeToParcel wrote. Because it is protected, code outside
     * the package and its subclasses rebuilds instances through CREATOR.
     */
    protected NativeAdBean(Parcel in) {
        this.platformName = in.readString();
        this.ourBlockId = in.readString();
        this.title = in.readString();
        this.desc = in.readString();
        this.iconUrl = in.readString();
        this.imageUrl = in.readString();
        this.clickUrl = in.readString();
        this.adId = in.readString();
        this.icon = in.readString();
        this.appName = in.readString();
        this.appDesc = in.readString();
        this.red = in.readInt();
        this.green = in.readInt();
        this.blue = in.readInt();
        this.adLogoUrl = in.readString();
        this.actionText = in.readString();
    }

    /**
     * The platform looks up this public static field by name when unparcelling; newArray lets it
     * allocate typed arrays of beans.
     */
    public static final Creator<NativeAdBean> CREATOR = new Creator<NativeAdBean>() {
        @Override
        public NativeAdBean createFromParcel(Parcel source) {
            return new NativeAdBean(source);
        }

        @Override
        public NativeAdBean[] newArray(int size) {
            return new NativeAdBean[size];
        }
    };

}
