/*
 * Shows one banner ad as a full-size image at a fixed aspect ratio, with an ad mark in the
 * bottom-right corner and a hidden close icon. The constructor builds the child views once, using
 * asset images where they decode. render resets the image to a grey placeholder, takes the first
 * image URL from the ad's extra info and starts a LoadTasks download. The task's onReceived sets
 * the bitmap and readyToShow and reports the result to the OnRenderListener. Callers use
 * isReadyToShow and getAdData to learn which ad the view holds and whether it has been drawn.
 */
package com.valretix.adx.comm.plugins.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.MainThread;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valretix.adutil.parser.AdData;
import com.valretix.adx.comm.pi.OnRenderListener;
import com.valretix.common.download.ImageLoadTask;
import com.valretix.common.utils.LogUtil;

import java.io.InputStream;
import java.util.List;

class BannerItemView extends RelativeLayout {

    private AdData adData;
    private AdData.AdInfo adInfo;
    private ImageView mCoreImageView;
    private Drawable mAdLogoDrawable = null;
    private Drawable mCloseDrawable = null;
    private LoadTasks mLoadTask;
    /**
     * volatile, so other threads see the latest value. It is reset to false on each render and
     * becomes true only after a non-null bitmap is shown.
     */
    private volatile boolean readyToShow = false;

    public BannerItemView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        
        mCoreImageView = new ImageView(context);
        mCoreImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        LayoutParams mainLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mCoreImageView, mainLp);

        
        // When the logo asset is missing or fails to decode, a text label of slightly larger size
        // takes its place.
        Drawable adLogoDrawable = getAdLogoDrawable();
        if (adLogoDrawable != null) {
            ImageView logoIv = new ImageView(context);
            logoIv.setImageDrawable(adLogoDrawable);

            LayoutParams logoLp = new LayoutParams(dp2px(20), dp2px(10));
            logoLp.rightMargin = dp2px(4);
            logoLp.bottomMargin = dp2px(4);
            logoLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            logoLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            addView(logoIv, logoLp);
        } else {
            
            TextView logoTv = new TextView(context);
            logoTv.setTextColor(Color.parseColor("#333333"));
            logoTv.setTextSize(10);
            logoTv.setText("广告");
            LayoutParams logoTvLp = new LayoutParams(dp2px(24), dp2px(12));
            logoTvLp.rightMargin = dp2px(4);
            logoTvLp.bottomMargin = dp2px(4);
            logoTvLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            logoTvLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            addView(logoTv, logoTvLp);
        }

        
        Drawable closeDrawable = getCloseDrawable();
        if (closeDrawable != null) {
            ImageView closeIv = new ImageView(context);
            closeIv.setImageDrawable(closeDrawable);
            // Starts GONE, so it takes no space and cannot be tapped until something makes it
            // visible.
            closeIv.setVisibility(GONE);

            LayoutParams closeLp = new LayoutParams(dp2px(20), dp2px(20));
            closeLp.rightMargin = dp2px(4);
            closeLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeLp.addRule(RelativeLayout.CENTER_VERTICAL);
            addView(closeIv, closeLp);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
    }

    
    public AdData getAdData() {
        return adData;
    }

    public boolean isReadyToShow() {
        return readyToShow;
    }

    /**
     * Touches views, so it must run on the main thread. Failure is reported at once for null data,
     * a null AdInfo or no image URL. Otherwise success or failure arrives later through LoadTasks.
     */
    @MainThread
    public void render(AdData adData, OnRenderListener listener) {
        LogUtil.i("Render banner view : " + adData);
        this.adData = adData;
        readyToShow = false;
        mCoreImageView.setImageDrawable(new ColorDrawable(Color.parseColor("#DDDDDD")));
        // adInfo is assigned inside the condition, so the code below only runs with a non-null
        // adInfo.
        if (adData == null || (adInfo = adData.findAdData()) == null) {
            LogUtil.d("Unknown error: #render is called, but ad data is invalided.");
            if (listener != null) {
                listener.onRenderFailed();
            }
            return;
        }

        AdData.ExtraInfo extraInfo = adInfo.getExtraInfo();
        List<String> imgUrls;
        if (extraInfo != null && (imgUrls = extraInfo.getImgUrls()) != null && imgUrls.size() > 0) {

            try {
                 // Only the first URL is loaded. The catch covers errors thrown while creating or
                 // starting the task, not a failed download, which arrives as a null bitmap.
                 mLoadTask = new LoadTasks(imgUrls.get(0), listener);
                mLoadTask.execute();
            } catch (Throwable t) {
                LogUtil.d("Unknown error: " + t.getMessage());
                if (listener != null) {
                    listener.onRenderFailed();
                }
            }
        } else {
            LogUtil.d("Unknown error: #render is called, but ad data is invalided.");
            if (listener != null) {
                listener.onRenderFailed();
            }
        }
    }

    /**
     * Rounds to the nearest pixel, for example 10 dp at density 1.75 gives 17.5 + 0.5 = 18.0,
     * which becomes 18.
     */
    private int dp2px(float dpVal) {
        return (int) (dpVal * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Decodes the asset once and caches the drawable. If opening or decoding fails, the field
     * stays null and the next call tries again.
     */
    private Drawable getAdLogoDrawable() {
        if (mAdLogoDrawable == null) {
            AssetManager assetManager = getContext().getAssets();
            InputStream input;
            try {
                input = assetManager.open("adx_ad_logo.png");
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                if (null != bitmap) {
                    mAdLogoDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
                }
                input.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return mAdLogoDrawable;
    }

    /**
     * Caches the close icon from its asset in the same way as getAdLogoDrawable.
     */
    private Drawable getCloseDrawable() {
        if (mCloseDrawable == null) {
            AssetManager assetManager = getContext().getAssets();
            InputStream input;
            try {
                input = assetManager.open("adx_close.png");
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                if (null != bitmap) {
                    mCloseDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
                }
                input.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return mCloseDrawable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Banner height is fixed at 5/32 of the width
        int heightSize = widthSize * 5 / 32;

        // Both specs are forced EXACTLY, whatever the parent allowed. For example, a 1080 px width
        // gives 1080 * 5 / 32 = 168 px of height after integer truncation.
        int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
    }

    /**
     * A non-static inner class, so onReceived can write this view's readyToShow and image. It
     * keeps the listener of the render call that created it.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadTasks extends ImageLoadTask {
        private OnRenderListener renderListener;
        LoadTasks(String url, OnRenderListener listener) {
            super(url);
            renderListener = listener;
        }

        @Override
        public void onReceived(Bitmap bitmap) {
            // Only a real bitmap marks the view ready; a null bitmap calls onRenderFailed,
            // leaves readyToShow false and keeps the grey placeholder.
            if (bitmap != null) {
                readyToShow = true;
                mCoreImageView.setImageBitmap(bitmap);
                if (renderListener != null) {
                    renderListener.onRenderSuccess();
                }
            } else {
                if (renderListener != null) {
                    renderListener.onRenderFailed();
                }
            }
        }
    }
}
