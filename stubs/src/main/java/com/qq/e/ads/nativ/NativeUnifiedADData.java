// Plain stand-in for the ad SDK com.qq.e (GDT; not served by any registry), written for this project from its callers.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.nativ.widget.NativeAdContainer;
import standin.AdViews;

import java.util.Collections;
import java.util.List;

/**
 * One ad of a {@link NativeUnifiedAD}. Once bound, the first time its container is up it calls
 * onADExposed; a click on a click view, onADClicked.
 */
public class NativeUnifiedADData extends NativeData {

    /** The pattern of the one large image each stand-in ad carries. */
    static final int PATTERN_ONE_IMAGE = 1;

    private NativeADEventListener listener;
    private boolean exposed;

    NativeUnifiedADData(Context context, String posId, int index) {
        super(context, posId, index);
    }

    public List<String> getImgList() {
        return Collections.singletonList(getImgUrl());
    }

    public int getAdPatternType() {
        return PATTERN_ONE_IMAGE;
    }

    public void setNativeAdEventListener(NativeADEventListener listener) {
        this.listener = listener;
    }

    /**
     * The stub ignores logoParams, while the real SDK uses them to place its ad logo in the
     * container.
     */
    public void bindAdToView(Context context, final NativeAdContainer container, FrameLayout.LayoutParams logoParams,
                             List<View> clickViews) {
        if (clickViews != null) {
            for (View v : clickViews) {
                v.setOnClickListener(view -> {
                    if (listener != null) {
                        listener.onADClicked();
                    }
                });
            }
        }
        AdViews.whenAttached(container, () -> {
            if (!exposed && listener != null) {
                exposed = true;
                listener.onADExposed();
            }
        });
    }

    public void destroy() {
        listener = null;
    }

    public void resume() {
    }
}
