/*
 * Builds an interstitial ad card in code from a NativeCustomBean. The card is a white
 * RelativeLayout sized from the display, holding a 16:9 main image, an icon, a title, a
 * description, an action button and a bottom-left label. The constructor measures the screen,
 * sizes the root and creates the child views. getPortraitView or getLandscapeView then sets the
 * layout mode and runs refreshView, which fills each child from the bean and adds it to the root
 * with rules for that mode. Images load through CoreImageLoadTask for http URLs or by decoding a
 * local file, and callers get the root plus lists of views meant for click and creative
 * registration.
 */
package com.valretix.platform.interstitial;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valretix.adutil.parser.NativeCustomBean;
import com.valretix.common.download.ImageLoadTask;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * View container.
 *
 */

public class NativeView {

    //根布局
    private RelativeLayout mRootLayout;

    //大图
    private ImageView mImageViewAd;

    //icon图
    private ImageView mImageViewIcon;

    //标题
    private TextView mTitle;

    //Description
    private TextView mDesc;

    //按钮
    private Button mButton;

    /**
     * Small grey label pinned to the bottom-left corner; it is created in intiViews, then styled
     * and attached in refreshLeftBottomText.
     */
    private TextView mTvInLeftBottom;

    private TextView mTvInRightBottom;

    /**
     * Ad data source; every refresh step reads its inner nativeAdBean for the image and icon URLs,
     * title and description, so both must be non-null before a view getter runs.
     */
    private NativeCustomBean mNativeAdBean;

    /**
     * 内部view的id
     */
    private static final int ID_AD_ICON = 0x5F0101;
    /**
     * Fixed ids let RelativeLayout rules such as BELOW and RIGHT_OF refer to sibling views; the
     * image, icon and title ids are the ones those rules use.
     */
    private static final int ID_AD_IMAGE = 0x5F0102;
    private static final int ID_AD_TITLE = 0x5F0103;
    private static final int ID_AD_DESC = 0x5F0104;
    private static final int ID_AD_SCORE = 0x5F0105;




    /**
     * 需要设置点击的view的集合
     */
    private List<View> mClickableViewList;

    /**
     * 创意view的集合
     */
    private List<View> mCreativeViewList;


    /**
     * Forces the portrait arrangement whatever the device orientation and fills the prebuilt
     * views. refreshView adds each child to the root, and Android rejects adding a view that
     * already has a parent, so only one of the two view getters can run on an instance.
     */
    public View getPortraitView(Context mContext) {
        mScreenStatus = PORTRAIT;

        refreshView(mContext);
        return mRootLayout;
    }

    /**
     * Landscape counterpart: the children sit under the image with the icon on the left, the text
     * to its right and the button at the right edge.
     */
    public View getLandscapeView(Context mContext) {
        mScreenStatus = LANSCAPE;

        refreshView(mContext);
        return mRootLayout;
    }

    public Button getButton() {
        return mButton;
    }

    public ViewGroup getRootLayout()
    {
        return mRootLayout;
    }

    /**
     * Holds the root and the five content views added during construction; the bottom-left label
     * is not in it.
     */
    public List<View> getClickableViewList()
    {
        return mClickableViewList;
    }

    /**
     * Nothing in this class adds to this list, so it stays empty unless a caller fills it.
     */
    public List<View> getCreativeViewList()
    {
        return mCreativeViewList;
    }

    //提供横竖屏
    //UI适配
    private static final int PORTRAIT = 1;
    private static final int LANSCAPE = 2;


    /**
     * Chooses which branch each refresh step takes; it is seeded from the device orientation in
     * the constructor and overwritten by whichever view getter is called.
     */
    private int mScreenStatus = PORTRAIT;

    /**
     * Order matters: initRoot must run first because it measures the display and sets layoutWidth
     * and layoutHeight, which the refresh steps read later. It also puts the root at the head of
     * the clickable list.
     */
    NativeView(Context context, NativeCustomBean bean) {
        mClickableViewList = new ArrayList<>();
        mCreativeViewList = new ArrayList<>();
        mNativeAdBean = bean;
        //刷新屏幕
        int orientation = ContextUtil.getOrientation(context);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mScreenStatus = PORTRAIT;
        } else {
            mScreenStatus = LANSCAPE;
        }

        //绘制base布局
        initRoot(context);
        //绘制内部
        intiViews(context);

    }

    private void initRoot(Context context) {
        mRootLayout = new RelativeLayout(context);
        mRootLayout.setFocusable(true);
        // Must precede getRootParams, which derives the root size from screenWidth and
        // screenHeight; if no WindowManager is available, both stay 0 and the root is sized 0 by
        // 0.
        obtainWindowParams();


        mRootLayout.setLayoutParams(getRootParams());
        mRootLayout.setBackgroundColor(Color.WHITE);

        mClickableViewList.add(mRootLayout);
    }

    /**
     * Only creates the views, assigns their ids and sets fixed style; text, images and layout
     * rules are applied later by refreshView, so the same view objects serve either orientation.
     */
    private void intiViews(Context context) {
        mImageViewAd = new ImageView(context);
        mImageViewAd.setId(ID_AD_IMAGE);

        mImageViewIcon = new ImageView(context);
        mImageViewIcon.setId(ID_AD_ICON);


        mTitle = new TextView(context);
        mTitle.setId(ID_AD_TITLE);
        mTitle.setMaxLines(1);

        mDesc = new TextView(context);
        mDesc.setId(ID_AD_DESC);
        mDesc.setMaxLines(2);


        mButton = new Button(context);
        mButton.setTextColor(Color.WHITE);

        // View.setBackground exists only from API 16, so older devices get a flat rectangle of the
        // same colour instead of the rounded shape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The eight values give the x and y radii for the four corners, all 10 pixels, and the
            // null inner arguments mean a solid shape with no hole.
            float[] outerR = new float[]{10, 10, 10, 10, 10, 10, 10, 10};//构造一个圆角矩形
            RoundRectShape rr = new RoundRectShape(outerR, null, null);
            ShapeDrawable drawable = new ShapeDrawable(rr);
            drawable.getPaint().setColor(Color.parseColor("#03a9f4"));
            drawable.getPaint().setStyle(Paint.Style.FILL);
            mButton.setBackground(drawable);
        } else {
            mButton.setBackgroundColor(Color.parseColor("#03a9f4"));
        }
        mTvInLeftBottom = new TextView(context);

        mClickableViewList.add(mImageViewAd);
        mClickableViewList.add(mImageViewIcon);
        mClickableViewList.add(mTitle);
        mClickableViewList.add(mDesc);
        mClickableViewList.add(mButton);
    }

    /**
     * Each step sets the content and layout rules for one child and adds it to the root; the rules
     * refer to siblings by the fixed ids, which RelativeLayout resolves across all of its
     * children.
     */
    private void refreshView(Context mContext) {
        refreshImg(mContext);
        refreshIcon(mContext);
        refreshTitle(mContext);
        refreshButton(mContext);
        refreshDesc(mContext);
        refreshLeftBottomText(mContext);
    }

    /**
     * 底层大图
     *
     * @param mContext
     */
    private void refreshImg(Context mContext) {
        RelativeLayout.LayoutParams mImgParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The image spans the full card width with a 16:9 height. For example, layoutWidth 918
        // gives 918 * 9 / 16 = 516 after integer division, and CENTER_CROP fills that box and
        // trims the overflow.
        mImgParams.width = layoutWidth;
        mImgParams.height = (layoutWidth * 9) / 16;
        mImgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mImgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mImageViewAd.setId(ID_AD_IMAGE);
        mImageViewAd.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LogUtil.d("ValretixAds_TT_INSERTAD_YS", "IMAGE URL : " + mNativeAdBean.nativeAdBean.imageUrl);
        showImageByUrl(mNativeAdBean.nativeAdBean.imageUrl, mImageViewAd);
        mRootLayout.addView(mImageViewAd, mImgParams);
    }

    /**
     * 添加icon图
     *
     * @param mContext
     */

    private void refreshIcon(Context mContext) {
        RelativeLayout.LayoutParams mIconParams = new RelativeLayout.LayoutParams(dp2px(mContext, 64), dp2px(mContext, 64));
        LogUtil.d("ValretixAds_TT_INSERTAD_YS", "ICON URL : " + mNativeAdBean.nativeAdBean.iconUrl);
        showImageByUrl(mNativeAdBean.nativeAdBean.iconUrl, mImageViewIcon);
        // Sits under the main image in both modes; portrait centres it horizontally, while
        // landscape puts it at the left edge with an 8dp inset.
        mIconParams.addRule(RelativeLayout.BELOW, mImageViewAd.getId());
        if (mScreenStatus == LANSCAPE) {
            mIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
            mIconParams.topMargin = dp2px(mContext, 16);
            mIconParams.leftMargin = dp2px(mContext, 8);
        } else {
            mIconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mIconParams.topMargin = dp2px(mContext, 16);
        }

        mRootLayout.addView(mImageViewIcon, mIconParams);
    }


    /**
     * 加载网络图片或者本地图片
     *
     * @param url
     * @param view
     */
    private void showImageByUrl(String url, ImageView view) {
        // Any URL starting with http, case-insensitive, goes to the loader task. An absolute path
        // is decoded at once on the calling thread. Anything else is only logged, and the view
        // gets no image.
        if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
            ImageLoadTask task = new CoreImageLoadTask(view, url);
            task.execute();
        } else if (url.startsWith(File.separator)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel and drops alpha, halving memory against the default
            // ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bm = BitmapFactory.decodeFile(url, options);
            if (bm != null) {
                view.setImageBitmap(bm);
            } else {
                LogUtil.e(String.format("Show network image(%s) failed, bitmap is null.", url));
            }
        } else {
            LogUtil.e(String.format("Show network image(%s) failed.", url));
        }
    }

    /**
     * 添加标题
     *
     * @param mContext
     */
    private void refreshTitle(Context mContext) {
        mTitle.setId(ID_AD_TITLE);
        mTitle.setText(mNativeAdBean.nativeAdBean.title);
        //设置字体大小
        mTitle.setTextSize(18);
        //设置文字颜色
        mTitle.setTextColor(Color.BLACK);

        //设置粗体
        mTitle.getPaint().setFakeBoldText(true);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Portrait stacks the title under the icon and centres it; landscape places it under the
        // image, to the right of the icon.
        if (mScreenStatus == PORTRAIT) {
            titleParams.addRule(RelativeLayout.BELOW, mImageViewIcon.getId());
            titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            titleParams.topMargin = dp2px(mContext, 16);
        } else {
            titleParams.addRule(RelativeLayout.BELOW, mImageViewAd.getId());
            titleParams.addRule(RelativeLayout.RIGHT_OF, mImageViewIcon.getId());
            titleParams.topMargin = dp2px(mContext, 16);
            titleParams.leftMargin = dp2px(mContext, 8);
        }
        mRootLayout.addView(mTitle, titleParams);
    }

    /**
     * 添加描述
     *
     * @param mContext
     */
    private void refreshDesc(Context mContext) {
        mDesc.setId(ID_AD_DESC);
        mDesc.setText(mNativeAdBean.nativeAdBean.desc);
        //设置描述颜色
        mDesc.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams mDescParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mDescParams.addRule(RelativeLayout.BELOW, mTitle.getId());
        if (mScreenStatus == PORTRAIT) {
            // Portrait narrows the text to 65% of the card and centres it, so 918 * 0.65 truncates
            // to 596; the padding here is in raw pixels, not dp.
            mDescParams.width = (int) (layoutWidth * 0.65);
            mDescParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mDesc.setGravity(Gravity.CENTER);
            mDesc.setPadding(8, 8, 8, 8);
        } else {
            mDescParams.leftMargin = dp2px(mContext, 8);
            mDescParams.rightMargin = dp2px(mContext, 8);
            // Landscape gives the description half the card width, starting right of the icon and
            // aligned to the start.
            mDescParams.width = (int) (layoutWidth * 0.5);
            mDescParams.addRule(RelativeLayout.RIGHT_OF, mImageViewIcon.getId());

            mDesc.setGravity(Gravity.START);
        }
        mRootLayout.addView(mDesc, mDescParams);
    }

    /**
     * 添加按钮
     *
     * @param mContext
     */
    private void refreshButton(Context mContext) {
        mButton.setText("立即打开");
        mButton.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams mButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Portrait pins a large-text button 24dp above the card's bottom edge at the same 65%
        // width as the description. Landscape keeps it wrap-sized under the title at the right
        // edge with 8dp padding.
        if (mScreenStatus == PORTRAIT) {
            mButton.setTextSize(22);
            mButtonParams.width = (int) (layoutWidth * 0.65);
            mButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mButtonParams.bottomMargin = dp2px(mContext, 24);
            mRootLayout.addView(mButton, mButtonParams);
        } else {
            mButton.setTextSize(14);
            mButtonParams.addRule(RelativeLayout.BELOW, mTitle.getId());
            mButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mButtonParams.rightMargin = dp2px(mContext, 8);

            int pad = dp2px(mContext, 8);
            mButton.setPadding(pad, pad, pad, pad);
            mRootLayout.addView(mButton, mButtonParams);
        }
    }


    /**
     * 添加左下角广告标识
     *
     * @param mContext
     */
    private void refreshLeftBottomText(Context mContext) {
        //在左下角 设置广告标识
        mTvInLeftBottom.setTextColor(Color.WHITE);
        mTvInLeftBottom.setTextSize(12);
        mTvInLeftBottom.setBackgroundColor(Color.GRAY);
        mTvInLeftBottom.setAlpha(0.8f);
        mTvInLeftBottom.setPadding(8, 0, 8, 0);
        mTvInLeftBottom.setText("广告");

        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Margins and padding here are raw pixels, so the inset looks smaller on denser screens.
        leftParams.setMargins(2, 0, 0, 2);
        mRootLayout.addView(mTvInLeftBottom, leftParams);
    }

    private void intiRightBottomText(Context mContext) {
        //在右下角 设置平台名称
        mTvInRightBottom = new TextView(mContext);
        mTvInRightBottom.setTextColor(Color.WHITE);
        mTvInRightBottom.setTextSize(12);
        mTvInRightBottom.setBackgroundColor(Color.GRAY);
        mTvInRightBottom.setAlpha(0.8f);
        //设置第三方平台名称
        mTvInRightBottom.setText(mNativeAdBean.nativeAdBean.platformName);

        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mRootLayout.addView(mTvInRightBottom, rightParams);
    }

    private int screenWidth;
    private int screenHeight;

    private int layoutWidth;
    private int layoutHeight;


    /**
     * 根据不同横竖屏获取不同的布局
     *
     * @return
     */
    private RelativeLayout.LayoutParams getRootParams() {
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Root size follows the actual device orientation, not mScreenStatus. In portrait, width
        // is 85% of the screen width and height keeps a 640:913 ratio, so a 1080-wide screen gives
        // 918 by 1309. In landscape, height is 85% of the screen height and width is height * 760
        // / 620, so a 1080-high screen gives 918 high by 1125 wide.
        if (ContextUtil.getOrientation(mRootLayout.getContext()) == Configuration.ORIENTATION_PORTRAIT) {
            layoutWidth = (int) (screenWidth * 0.85f);
            layoutHeight = (layoutWidth * 913) / 640;
        } else {
            layoutHeight = (int) (screenHeight * 0.85f);
            layoutWidth = (layoutHeight * 760) / 620;
        }
        rootParams.width = layoutWidth;
        rootParams.height = layoutHeight;
        return rootParams;
    }

    private void obtainWindowParams() {
        WindowManager wm = (WindowManager) mRootLayout.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }
    }

    /**
     * dip -> px
     */
    private int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive results to the nearest pixel; for example,
        // 5dp at density 1.5 is 7.5 + 0.5 = 8 rather than 7.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Loader subclass that holds its target view only weakly, so a pending download does not stop
     * a discarded view, and the context it holds, from being collected.
     */
    static class CoreImageLoadTask extends ImageLoadTask {

        //建立弱引用
        private WeakReference<ImageView> mImageView;

        public CoreImageLoadTask(ImageView view, String url) {
            super(url);
            mImageView = new WeakReference<>(view);
        }

        @Override
        public void onReceived(Bitmap bm) {
            // If the view has been collected or no bitmap arrived, the result is dropped without
            // any log.
            ImageView imageView = mImageView.get();
            if (imageView != null && bm != null) {
                imageView.setImageBitmap(bm);
            }
        }
    }
}
