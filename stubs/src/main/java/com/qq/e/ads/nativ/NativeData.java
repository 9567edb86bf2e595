// Plain stand-in for the ad SDK com.qq.e (GDT; not served by any registry), written for this project from its callers.
package com.qq.e.ads.nativ;

import android.content.Context;

import standin.AdViews;

/**
 * What every self-rendered ad of the stand-in carries: a title, a description, an icon and one
 * large image (plain PNG files of the position's colour).
 */
class NativeData {

    /** Size of the large image, in px. */
    static final int IMAGE_WIDTH = 640;
    static final int IMAGE_HEIGHT = 320;
    static final int ICON_SIZE = 96;

    final Context context;
    final String posId;
    final int index;

    NativeData(Context context, String posId, int index) {
        this.context = context;
        this.posId = posId;
        this.index = index;
    }

    public String getTitle() {
        return "Ad " + (index + 1);
    }

    public String getDesc() {
        return "Ad " + (index + 1) + " of position " + posId;
    }

    public String getIconUrl() {
        return AdViews.imageUrl(context, "gdt_ad", posId, "icon" + index, ICON_SIZE, ICON_SIZE);
    }

    public String getImgUrl() {
        return AdViews.imageUrl(context, "gdt_ad", posId, "image" + index, IMAGE_WIDTH, IMAGE_HEIGHT);
    }
}
