// Plain stand-in for the ad SDK com.mintegral.msdk (Mintegral; not served by any registry), written for this project from its callers.
package com.mintegral.msdk.out;

import android.content.Context;

import standin.AdViews;

/**
 * One self-rendered web page ad with no rating: a name, a description, an icon and one large
 * image (plain PNG files of the unit's colour).
 */
public class Campaign {

    private static final int ICON_SIZE = 96;

    private final Context context;
    private final String unitId;
    private final int index;
    private final int imageWidth;
    private final int imageHeight;

    Campaign(Context context, String unitId, int index, int imageWidth, int imageHeight) {
        this.context = context;
        this.unitId = unitId;
        this.index = index;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public String getId() {
        return unitId + "_" + index;
    }

    public String getAppName() {
        return "Ad " + (index + 1);
    }

    public String getAppDesc() {
        return "Ad " + (index + 1) + " of unit " + unitId;
    }

    public String getIconUrl() {
        return AdViews.imageUrl(context, "mtg_ad", unitId, "icon" + index, ICON_SIZE, ICON_SIZE);
    }

    public String getImageUrl() {
        return AdViews.imageUrl(context, "mtg_ad", unitId, "image" + index, imageWidth, imageHeight);
    }

    public String getAdCall() {
        return "Open";
    }

    /**
     * Always 0 here, where the real campaign carries the rating the server sent.
     */
    public double getRating() {
        return 0;
    }

    /** 0: a web page ad. */
    public int getType() {
        return 0;
    }
}
