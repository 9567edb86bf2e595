/*
 * Read-only accessors for a loaded ad's images, icon, texts, logo and type. bindAdToView hooks the
 * app's container and views to the ad and reports show, click and error events to the given
 * listener.
 */
package com.valretix.adx.api.nativead;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * One loaded ADX native ad: its parts, and the binding of the views that show it.
 */
public interface NativeAdData {

    List<String> getImageUrlList();

    String getImageUrl();

    String getIconUrl();

    String getTitle();

    String getDescription();

    String getActionText();

    Bitmap getAdLogo();

    int getAdType();

    void bindAdToView(ViewGroup container, List<View> genericViews, List<View> creativeViews,
                      NativeAdInteractionListener listener);
}
