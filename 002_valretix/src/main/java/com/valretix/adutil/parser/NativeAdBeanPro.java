/*
 * Holds a native ad much like NativeAdBean, but with a list of image links and a score; exchange
 * fills an instance from a NativeAdBean. exchange copies the matching fields and wraps the single
 * image link in a new one-element list. It fixes score at 9 and builds adId with Utils.md5 from
 * the concatenated platform name, block id, title, description, icon link and image link, so the
 * id depends only on those six fields. clone is shallow, so a clone shares its imageUrl list with
 * its source.
 */
package com.valretix.adutil.parser;

import com.valretix.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Native广告内容新实体
 */
public class NativeAdBeanPro implements Cloneable {

    public NativeAdBeanPro() {
    }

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
    public List<String> imageUrl;

    /**
     * 点击跳转的url地址
     */
    public String clickUrl;

    /**
     * 该广告唯一id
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

    /**
     * 广告分数
     */
    public int score;

    @Override
    public String toString() {

        // The image list appears in its own toString form, e.g. [a, b], without quotes.
        final StringBuffer sb = new StringBuffer("NativeAdBeanPro{");
        sb.append("platformName='").append(platformName).append('\'');
        sb.append(", ourBlockId='").append(ourBlockId).append('\'');
        sb.append(", title='").append(title).append('\'');
        sb.append(", desc='").append(desc).append('\'');
        sb.append(", iconUrl='").append(iconUrl).append('\'');
        sb.append(", imageUrl=").append(imageUrl);
        sb.append(", clickUrl='").append(clickUrl).append('\'');
        sb.append(", adId='").append(adId).append('\'');
        sb.append(", score=").append(score);
        sb.append(", actionText='").append(actionText).append('\'');
        sb.append(", icon='").append(icon).append('\'');
        sb.append(", appName='").append(appName).append('\'');
        sb.append(", appDesc='").append(appDesc).append('\'');
        sb.append(", red=").append(red);
        sb.append(", green=").append(green);
        sb.append(", blue=").append(blue);
        sb.append(", adLogoUrl='").append(adLogoUrl).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public NativeAdBeanPro clone() throws CloneNotSupportedException {
        // Shallow copy: the imageUrl list object is shared, so adding to a clone's list also
        // changes the original's list.
        return (NativeAdBeanPro) super.clone();
    }

    public void exchange(NativeAdBean nativeAdBean) {
        // A null source returns at once and leaves every field as it was.
        if (nativeAdBean == null) {
            return;
        }
        platformName = nativeAdBean.platformName;
        ourBlockId = nativeAdBean.ourBlockId;
        title = nativeAdBean.title;
        desc = nativeAdBean.desc;
        iconUrl = nativeAdBean.iconUrl;
        // A fresh list is built on each call, so a list handed out earlier is not changed. A null
        // source image link becomes a one-element list holding null, not an empty list.
        imageUrl = new ArrayList<>();
        imageUrl.add(nativeAdBean.imageUrl);
        clickUrl = nativeAdBean.clickUrl;
        // 由各字段拼接后取md5作为广告唯一id
        adId = Utils.md5(nativeAdBean.platformName + nativeAdBean.ourBlockId + nativeAdBean.title + nativeAdBean.desc + nativeAdBean.iconUrl + nativeAdBean.imageUrl);
        // Every converted ad gets the same score of 9; no source field feeds it.
        score = 9;
        // The source's actionText overwrites this empty value at the end of the method, so the
        // final value is the source's, null included.
        actionText = "";
        icon = nativeAdBean.icon;
        appName = nativeAdBean.appName;
        appDesc = nativeAdBean.appDesc;
        red = nativeAdBean.red;
        green = nativeAdBean.green;
        blue = nativeAdBean.blue;
        adLogoUrl = nativeAdBean.adLogoUrl;
        actionText = nativeAdBean.actionText;
    }
}
