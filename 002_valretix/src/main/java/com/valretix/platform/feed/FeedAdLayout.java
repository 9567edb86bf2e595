/*
 * A `FrameLayout` that stacks a full-size placeholder `ImageView` under one ad view. The
 * placeholder image is fetched from a URL by an `ImageLoadTask`, and the result is cached in a
 * bitmap field. The bitmap is applied at once only while the visibility flag is set. It is applied
 * again on window attach and on window focus change. Detaching from the window clears the flag and
 * cancels the pending load, while temporary detach only toggles the flag.
 */
package com.valretix.platform.feed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valretix.common.download.ImageLoadTask;

/**
 * 广告全栈容器：最底层ImageView->中间层（信息流容器）->广告点击区(具体由各个平台决定)
 */
class FeedAdLayout extends FrameLayout {

    //底层视图
    private ImageView mHolderView;

    private View mAdView;
    private ImageLoadTask mNetworkImageLoadTask;
    private Bitmap mCoreImageBitmap;

    /**
     * Volatile because `onReceived` reads this flag, and the view lifecycle callbacks below write
     * it.
     */
    private volatile boolean isVisibleToUser = false;

    public FeedAdLayout(@NonNull Context context) {
        super(context);
        mHolderView = new ImageView(context);
        // The placeholder is added with -1 by -1 layout params, which equal `MATCH_PARENT`, so it
        // fills the layout beneath any ad view added later.
        mHolderView.setScaleType(ImageView.ScaleType.FIT_XY);
        //添加底层背景图像(底层视图)
        addView(mHolderView, new LayoutParams(-1, -1));
    }

    @SuppressLint("StaticFieldLeak")
    public void setHolderImageUrl(String iconUrl) {
        // An empty URL clears the shown image and starts no load.
        if (TextUtils.isEmpty(iconUrl)) {
            mHolderView.setImageBitmap(null);
            return;
        }
        mNetworkImageLoadTask = new ImageLoadTask(iconUrl) {
            @Override
            public void onReceived(Bitmap image) {
                // The bitmap is stored even while hidden, so `onAttachedToWindow` or
                // `onWindowFocusChanged` can apply it later.
                mCoreImageBitmap = image;
                if (isVisibleToUser) {
                    mHolderView.setImageBitmap(mCoreImageBitmap);
                }
            }
        };
        // Each call starts a new task and replaces the stored reference, so only the newest task
        // can be cancelled on detach.
        mNetworkImageLoadTask.execute();
    }

    /**
     * 更新广告显示实际内容（覆盖在底层视图上）
     */
    public void updateAdView(View adView) {
        //移除旧广告
        if (mAdView != null) {
            // The old ad view is removed before the field is replaced. Otherwise it would stay in
            // the layout with no reference left to remove it.
            removeView(mAdView);
        }
        mAdView = adView;
        //添加上新广告
        if (mAdView != null && mAdView.getParent() == null) {
            addView(mAdView);
        }
    }

    public View getAdView() {
        return mAdView;
    }

    /**
     * 窗口焦点变化后，重新对ImageView设置图片
     *
     * @param hasWindowFocus
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Log.v("ValretixAds", "window focus changed to " + hasWindowFocus);
        if (mHolderView != null && mCoreImageBitmap != null) {
            mHolderView.setImageBitmap(mCoreImageBitmap);
        }
    }

    /**
     * 当附加到窗口时，更新标志位，并且在图像已加载的情况下，重新设置图片
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isVisibleToUser = true;
        if (mHolderView != null && mCoreImageBitmap != null) {
            mHolderView.setImageBitmap(mCoreImageBitmap);
        }
    }

    /**
     * 当从窗口移除后，更新标志位同时取消加载底层显示图像
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling stops a load that is still running for a view no longer on screen.
        isVisibleToUser = false;
        //取消网络图片加载任务
        if (mNetworkImageLoadTask != null && !mNetworkImageLoadTask.isCancelled()) {
            mNetworkImageLoadTask.cancel(true);
        }
    }

    /**
     * 临时脱离时，标记为不可见
     */
    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        // A temporary detach only hides the view. The load task and cached bitmap are kept for
        // `onFinishTemporaryDetach`.
        isVisibleToUser = false;
        Log.v("ValretixAds", "从屏幕已移除了");
    }

    /**
     * 临时脱离结束时，标记为可见
     */
    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        isVisibleToUser = true;
        Log.v("ValretixAds", "即将从屏幕后进入视野");
    }
}
