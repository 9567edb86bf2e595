// Plain stand-in for the ad SDK com.qq.e (GDT; not served by any registry), written for this project from its callers.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import standin.AdViews;

/**
 * A template ad that is its own placeholder view, laid out at the ad size. {@link #render()}
 * answers onRenderSuccess; the first time it is up, onADExposure; a click, onADClicked.
 */
public class NativeExpressADView extends FrameLayout {

    private final NativeExpressAD.NativeExpressADListener listener;
    private final BoundData boundData = new BoundData();
    private boolean exposed;

    NativeExpressADView(Context context, ADSize size, String posId, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.listener = listener;
        AdViews.fill(this, posId);
        setLayoutParams(new ViewGroup.LayoutParams(
                size != null && size.width > 0 ? AdViews.dpToPx(context, size.width) : ViewGroup.LayoutParams.MATCH_PARENT,
                size != null && size.height > 0 ? AdViews.dpToPx(context, size.height) : ViewGroup.LayoutParams.WRAP_CONTENT));
        setMinimumHeight(AdViews.dpToPx(context, 50));
        setOnClickListener(v -> listener.onADClicked(this));
        AdViews.whenAttached(this, () -> {
            if (!exposed) {
                exposed = true;
                listener.onADExposure(this);
            }
        });
    }

    /**
     * The real SDK renders the template asynchronously and can answer onRenderFail; here render
     * always ends in onRenderSuccess.
     */
    public void render() {
        AdViews.post(() -> listener.onRenderSuccess(this));
    }

    public void destroy() {
        AdViews.detach(this);
    }

    public BoundData getBoundData() {
        return boundData;
    }

    /** What the view shows: the one large image each stand-in ad carries. */
    public static class BoundData {
        public int getAdPatternType() {
            return NativeUnifiedADData.PATTERN_ONE_IMAGE;
        }
    }
}
