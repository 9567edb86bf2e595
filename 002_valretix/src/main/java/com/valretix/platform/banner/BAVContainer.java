/*
 * FrameLayout that hosts a banner view and enforces a minimum size of 200 by 32 dp, with a height
 * tied to the width. It can also add a close button after any child is added, and it forwards
 * window attach, window detach and close clicks to listeners set by the owner. The minimum sizes
 * come from calculate in the constructor. The close button is built once there and is added by
 * each addView override, but only when setShowCloseBtn(true) was called beforehand.
 */
package com.valretix.platform.banner;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valretix.common.utils.DensityUtil;
import com.valretix.common.utils.ResourceUtil;

/**
 * 描述：Banner广告容器
 * 功能：>= 200 * 32
 */

class BAVContainer extends FrameLayout {

    private static final String TAG = "ValretixAds_BAVContainer";
    private static final String TAG_CLOSE = "TAG#CLOSE-BANNER";

    /**
     * Minimum width and height in pixels, derived from the dp constants scaled by screen density.
     */
    private int mMinWidth;
    private int mMinHeight;
    private static final int MIN_BANNER_VIEW_WIDTH = 200;
    private static final int MIN_BANNER_VIEW_HEIGHT = 32;

    private IViewStatusListener windowLifecycleCallback;
    private IWindowStatusListener windowStatusListener;
    private ICloseListener closeListener;

    private ImageView mCloseBtn;
    private LayoutParams mCloseBtnLayoutParams;

    private boolean showCloseBtn = false;

    public BAVContainer(@NonNull Context context) {
        this(context, null);
    }

    public BAVContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // 设置宽、高限制
        calculate(context);
        // 创建关闭按钮
        createCloseButton();
    }

    private void calculate(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2.0 the minimum is 400 by 64 pixels; the int cast truncates any fractional
        // result.
        mMinWidth = (int) (MIN_BANNER_VIEW_WIDTH * density);
        mMinHeight = (int) (MIN_BANNER_VIEW_HEIGHT * density);
        setMinimumWidth(mMinWidth);
        setMinimumHeight(mMinHeight);
    }

    private void createCloseButton() {
        mCloseBtn = new ImageView(getContext());
        mCloseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click hides only the button; removing the banner is left to closeListener.
                mCloseBtn.setVisibility(GONE);
                if (closeListener != null) {
                    closeListener.onClosed();
                }
            }
        });
        // The tag lets addCloseButton find the button among the children with findViewWithTag.
        mCloseBtn.setTag(TAG_CLOSE);
        mCloseBtn.setImageDrawable(ResourceUtil.getDrawableResource(getContext(), "adx_close.png"));
        mCloseBtnLayoutParams = new LayoutParams(
                DensityUtil.dip2px(getContext(), 20),
                DensityUtil.dip2px(getContext(), 20));
        mCloseBtnLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        // This margin is in raw pixels, unlike the 20 dp button size.
        mCloseBtnLayoutParams.leftMargin = 12;
    }

    /**
     * The flag is read only when a child is added, so it must be set before the banner is added to
     * have any effect.
     */
    public void setShowCloseBtn(boolean showCloseBtn) {
        this.showCloseBtn = showCloseBtn;
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        addCloseButton();
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        addCloseButton();
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        addCloseButton();
    }

    @Override
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);
        addCloseButton();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        addCloseButton();
    }

    private void addCloseButton() {
        // Because the button is looked up by tag, it is added only once even when several children
        // are added.
        if (showCloseBtn && findViewWithTag(TAG_CLOSE) == null) {
            if (indexOfChild(mCloseBtn) <= 0) {
                // The button is added after the child, so it is drawn above the banner. ViewGroup
                // routes this overload into the three-argument override, which calls
                // addCloseButton again; by then the tag is found, so the nested call stops.
                super.addView(mCloseBtn, mCloseBtnLayoutParams);
            }
            mCloseBtn.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both listeners receive each event, with the lifecycle callback notified first.
        if (windowLifecycleCallback != null) {
            windowLifecycleCallback.onAttachToWindow();
        }
        if (windowStatusListener != null) {
            windowStatusListener.onAttachToWindow();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (windowLifecycleCallback != null) {
            windowLifecycleCallback.onDetachFromWindow();
        }
        if (windowStatusListener != null) {
            windowStatusListener.onDetachFromWindow();
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    public void setWindowLifecycleCallback(IViewStatusListener windowLifecycleCallback) {
        this.windowLifecycleCallback = windowLifecycleCallback;
    }

    public void setOnCloseListener(ICloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setWindowStatusListener(IWindowStatusListener windowStatusListener) {
        this.windowStatusListener = windowStatusListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures the children against the original specs before this view's own size is
        // replaced below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 设置宽、高限制
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Only the spec's size is used, whatever its mode, and it is raised to the minimum even
        // when the parent offered less.
        if (widthSize < mMinWidth) {
            widthSize = mMinWidth;
        }
        //   32 : 5
        int calcHeightSize = (int) (widthSize / 6.4f);
        if (calcHeightSize < mMinHeight) {
            calcHeightSize = mMinHeight;
        }
        setMeasuredDimension(widthSize, calcHeightSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
}
