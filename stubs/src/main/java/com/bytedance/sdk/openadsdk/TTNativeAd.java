// Plain stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import standin.AdViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A self-rendered ad: the caller draws its own layout from the title, description and images
 * (plain PNG files of the slot's image size) and registers its views. The first time the
 * registered container is up, onAdShow; a click on a click view, onAdClicked; on a creative
 * view, onAdCreativeClick.
 */
public class TTNativeAd {

    /** Side of the square icon, in px. */
    static final int ICON_SIZE = 96;

    final Context context;
    final AdSlot slot;
    final int index;
    private List<TTImage> images;
    private TTImage icon;
    private Bitmap logo;
    private Activity downloadActivity;
    private TTAppDownloadListener downloadListener;
    private boolean showReported;

    TTNativeAd(Context context, AdSlot slot, int index) {
        this.context = context;
        this.slot = slot;
        this.index = index;
    }

    public String getTitle() {
        // Fixed text from the index, where the SDK returns the title served with the ad.
        return "Ad " + (index + 1);
    }

    public String getDescription() {
        return "Ad " + (index + 1) + " of slot " + slot.codeId;
    }

    /** One image of the slot's image size (640 x 320 if none was given). */
    public List<TTImage> getImageList() {
        if (images == null) {
            int w = slot.imageWidth > 0 ? slot.imageWidth : 640;
            int h = slot.imageHeight > 0 ? slot.imageHeight : 320;
            images = Collections.singletonList(
                    new TTImage(imageUrl("image" + index, w, h), w, h));
        }
        return images;
    }

    public TTImage getIcon() {
        if (icon == null) {
            icon = new TTImage(imageUrl("icon" + index, ICON_SIZE, ICON_SIZE), ICON_SIZE, ICON_SIZE);
        }
        return icon;
    }

    /** A w x h PNG of the slot's colour in the cache dir, named with its size. */
    private String imageUrl(String name, int width, int height) {
        return AdViews.imageUrl(context, "tt_ad", slot.codeId, name + "_" + width + "x" + height, width, height);
    }

    /** A small bitmap of the slot's colour. */
    public Bitmap getAdLogo() {
        if (logo == null) {
            logo = AdViews.bitmap(32, 14, AdViews.colour(slot.codeId));
        }
        return logo;
    }

    public int getInteractionType() {
        return TTAdConstant.INTERACTION_TYPE_LANDING_PAGE;
    }

    public void setActivityForDownloadApp(Activity activity) {
        // The activity and the download listener below are kept but never used here, unlike the
        // SDK, which uses them for download-type ads.
        this.downloadActivity = activity;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        this.downloadListener = listener;
    }

    public TTAdDislike getDislikeDialog(Activity activity) {
        return new TTAdDislike(activity);
    }

    public void registerViewForInteraction(ViewGroup container, List<View> clickViews,
                                           List<View> creativeViews, AdInteractionListener listener) {
        register(container, clickViews, creativeViews, listener);
    }

    /** The image views and the dislike view are left to the caller. */
    public void registerViewForInteraction(ViewGroup container, List<View> imageViews, List<View> clickViews,
                                           List<View> creativeViews, View dislikeView,
                                           AdInteractionListener listener) {
        register(container, clickViews, creativeViews, listener);
    }

    private void register(ViewGroup container, List<View> clickViews, List<View> creativeViews,
                          final AdInteractionListener listener) {
        for (View v : clickViews == null ? new ArrayList<View>() : clickViews) {
            if (v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onAdClicked(view, TTNativeAd.this);
                        }
                    }
                });
            }
        }
        for (View v : creativeViews == null ? new ArrayList<View>() : creativeViews) {
            if (v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onAdCreativeClick(view, TTNativeAd.this);
                        }
                    }
                });
            }
        }
        if (container != null) {
            AdViews.whenAttached(container, new Runnable() {
                @Override
                public void run() {
                    if (!showReported && listener != null) {
                        showReported = true;
                        listener.onAdShow(TTNativeAd.this);
                    }
                }
            });
        }
    }

    /** Show and clicks of a registered native ad. */
    public interface AdInteractionListener {
        void onAdClicked(View view, TTNativeAd ad);

        void onAdCreativeClick(View view, TTNativeAd ad);

        void onAdShow(TTNativeAd ad);
    }
}
