// Plain stand-in for the ad SDK com.uniplay.adsdk (Uniplay; not served by any registry), written for this project from its callers.
package com.uniplay.adsdk;

import android.content.Context;

import standin.AdViews;

/**
 * One self-rendered ad: a title, a description, an icon and one large image (plain PNG files of
 * the app's colour), and its index, by which its impression and clicks are reported.
 */
public class NativeAdInfo {

    private final Context context;
    private final String appId;
    private final int index;

    NativeAdInfo(Context context, String appId, int index) {
        this.context = context;
        this.appId = appId;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return "Ad " + (index + 1);
    }

    public String getDesc() {
        return "Ad " + (index + 1) + " of app " + appId;
    }

    public String getIcon_url() {
        return AdViews.imageUrl(context, "uniplay_ad", appId, "icon" + index, 96, 96);
    }

    public String getImage_url() {
        return AdViews.imageUrl(context, "uniplay_ad", appId, "image" + index, 640, 320);
    }
}
