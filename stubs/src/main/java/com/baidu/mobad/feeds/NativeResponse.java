// Plain stand-in for the ad SDK com.baidu.mobads / com.baidu.mobad (Baidu; not served by any registry), written for this project from its callers.
package com.baidu.mobad.feeds;

import android.content.Context;
import android.view.View;

import standin.AdViews;

import java.util.Collections;
import java.util.List;

/**
 * One self-rendered web page ad: a title, a description, an icon and one image of the asked size
 * (plain PNG files of the ad place's colour). The caller draws it and reports its impression and
 * clicks; the stand-in has no server to pass them to.
 */
public class NativeResponse {

    private static final int ICON_SIZE = 96;

    private final Context context;
    private final String adPlaceId;
    private final RequestParameters parameters;

    NativeResponse(Context context, String adPlaceId, RequestParameters parameters) {
        this.context = context;
        this.adPlaceId = adPlaceId;
        this.parameters = parameters;
    }

    public String getTitle() {
        return "Ad";
    }

    public String getDesc() {
        return "Ad of place " + adPlaceId;
    }

    public String getIconUrl() {
        return AdViews.imageUrl(context, "baidu_ad", adPlaceId, "icon", ICON_SIZE, ICON_SIZE);
    }

    public String getImageUrl() {
        return AdViews.imageUrl(context, "baidu_ad", adPlaceId, "image", parameters.width, parameters.height);
    }

    public List<String> getMultiPicUrls() {
        return Collections.singletonList(getImageUrl());
    }

    public boolean isDownloadApp() {
        return false;
    }

    public MaterialType getMaterialType() {
        return MaterialType.NORMAL;
    }

    /**
     * Always true here, whereas the Baidu SDK answers false once a loaded ad has expired.
     */
    public boolean isAdAvailable(Context context) {
        return true;
    }

    public void recordImpression(View view) {
    }

    /**
     * Empty here, whereas the Baidu SDK opens the ad's landing page or download.
     */
    public void handleClick(View view) {
    }

    /** Image or video ad. */
    public enum MaterialType {
        NORMAL,
        VIDEO
    }
}
