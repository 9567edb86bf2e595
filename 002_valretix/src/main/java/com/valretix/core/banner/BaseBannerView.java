/*
 * Relative layout meant to host banner content. Its constructor prepares a ViewSwitcher whose
 * factory makes solid-colored FrameLayouts and whose animations slide horizontally. It also sets a
 * minimum size of 200 by 30, converted through DensityUtil.dip2px. Measuring and layout defer to
 * RelativeLayout, and attach and detach are only logged.
 */
package com.valretix.core.banner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.valretix.common.utils.DensityUtil;
import com.valretix.common.utils.LogUtil;

public class BaseBannerView extends RelativeLayout {
    
    private static final String TAG = "ValretixAds_BaseBannerView";
    
    private ViewSwitcher mViewSwitcher;

    public BaseBannerView(Context context) {
        this(context, null);
    }
    
    public BaseBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mViewSwitcher = new ViewSwitcher(context);

        // The four-float TranslateAnimation constructor takes absolute pixel deltas. The incoming
        // view therefore starts 1 px right of its place, and the outgoing view ends 1 px to the
        // left.
        TranslateAnimation in = new TranslateAnimation(1.0f, 0, 0, 0);
        TranslateAnimation out = new TranslateAnimation(0, -1.0f, 0, 0);
        mViewSwitcher.setInAnimation(in);
        mViewSwitcher.setOutAnimation(out);

        mViewSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                FrameLayout fl = new FrameLayout(context);
                // Every view the switcher creates gets the same RGB(100, 232, 55) background.
                fl.setBackgroundColor(Color.rgb(100, 232, 55));
                return fl;
            }
        });
        
        // These minimums apply to this layout itself, not to the switcher.
        setMinimumWidth(DensityUtil.dip2px(context, 200));
        setMinimumHeight(DensityUtil.dip2px(context, 30));
    }
    
    
    public void setRefreshInterval(int ms) {
        
    }
    
    public void setAdListener() {
        
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtil.i(TAG, "附加到窗口");
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtil.i(TAG, "从窗口移除");
    }
}
