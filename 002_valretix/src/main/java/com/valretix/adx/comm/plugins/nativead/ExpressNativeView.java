/*
 * Builds a feed ad card entirely in code: a square icon at top left, a one-line title and a
 * two-line description beside it, a wide 16:9 main image below, an ad badge over the image's lower
 * left corner and a close button at top right. Callers create the card, add it to a parent
 * themselves, then call render with NativeAdData; until render fills it, the card shows no text or
 * images. render sets the text at once and starts two image downloads. Their callbacks share four
 * flags under the view's monitor, so the OnRenderListener hears a single outcome once both
 * downloads finish. onMeasure and onSizeChanged keep the main image at 16:9 of the available
 * width.
 */
package com.valretix.adx.comm.plugins.nativead;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valretix.adx.api.nativead.NativeAdData;
import com.valretix.adx.comm.pi.OnRenderListener;
import com.valretix.common.download.ImageLoadTask;
import com.valretix.common.utils.LogUtil;

import java.io.InputStream;

/**
 * 信息流广告视图, 需要手动调用addView，添加到相应的位置，如果不执行render数据渲染，广告视图为空
 */
public class ExpressNativeView extends RelativeLayout {

    private static final String TAG = "ValretixAds_ExpressNativeView";

    /**
     * Fixed IDs let the RelativeLayout rules below position children against the icon, title and
     * main image; they only need to be distinct within this view.
     */
    private static final int ID_ICON_IMAGE_VIEW = 0x5F0601;
    private static final int ID_TITLE_TEXT_VIEW = 0x5F0602;
    private static final int ID_DESC_TEXT_VIEW = 0x5F0603;
    private static final int ID_CORE_IMAGE_VIEW = 0x5F0604;
    private static final int ID_AD_LOGO_IMAGE_VIEW = 0x5F0605;
    private static final int ID_AD_CLOSE_BUTTON = 0x5F0606;

    /**
     * Base spacing in dp: initView derives the padding (a quarter of it), the icon margins and the
     * badge insets from it, and onSizeChanged subtracts it twice from the width.
     */
    private final int MARGIN_IMAGE = 8;

    /**
     * Views
     */
    private ImageView mIconImageView;
    private TextView mTitleTextView;
    private TextView mDescTextView;
    private ImageView mCoreImageView;

    /**
     * View Size
     */
    private int mIconImageWidth = 58;
    /**
     * Main image size in pixels; both start at 0, so the image has zero height at construction and
     * only gets its 16:9 height once onMeasure or onSizeChanged runs.
     */
    private int mCoreImageWidth;
    private int mCoreImageHeight;

    /**
     * Image flag
     */
    private volatile boolean isIconImageReady = false;
    /**
     * Ready means a bitmap arrived and was shown; Done means the download finished either way.
     * render resets all four, and the load callbacks read and write them only inside synchronized
     * blocks, which is how the callback that finishes second learns the first one's outcome.
     */
    private volatile boolean isCoreImageReady = false;
    private volatile boolean isIconImageDone = false;
    private volatile boolean isCoreImageDone = false;
    /**
     * May stay null, in which case taps on the close button do nothing.
     */
    private View.OnClickListener mCloseListener;

    public ExpressNativeView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // MARGIN_IMAGE / 4 is 2 dp; at density 3 that is (2*3+0.5) truncated to 6 px of padding on
        // every side, which onMeasure counts twice in the total height.
        final int halfMargin = dp2px(MARGIN_IMAGE / 4f);
        setPadding(halfMargin, halfMargin, halfMargin, halfMargin);

        RelativeLayout.LayoutParams iconParams;
        // Icon ImageView
        {
            mIconImageView = new ImageView(context);
            mIconImageView.setId(ID_ICON_IMAGE_VIEW);
            mIconImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            iconParams = new RelativeLayout.LayoutParams(
                    dp2px(mIconImageWidth),
                    dp2px(mIconImageWidth)
            );
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // A 12 dp right margin separates the icon from the title and description, which are
            // placed RIGHT_OF it; the bottom margin keeps a gap above the main image.
            iconParams.rightMargin = dp2px(MARGIN_IMAGE * 1.5f);
            iconParams.bottomMargin = dp2px(MARGIN_IMAGE);
            addView(mIconImageView, iconParams);
        }

        // Title TextView
        {
            RelativeLayout.LayoutParams titleParams;
            mTitleTextView = new TextView(context);
            mTitleTextView.setId(ID_TITLE_TEXT_VIEW);
            mTitleTextView.setTextColor(Color.parseColor("#333333"));
            mTitleTextView.setTextSize(18);
            mTitleTextView.setLines(1);
            mTitleTextView.setMaxLines(1);
            mTitleTextView.setMaxEms(8);
            titleParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            // The title's top lines up with the icon's top, then moves down by the 2 dp top
            // margin.
            titleParams.addRule(RelativeLayout.ALIGN_TOP, ID_ICON_IMAGE_VIEW);
            titleParams.addRule(RelativeLayout.RIGHT_OF, ID_ICON_IMAGE_VIEW);
            titleParams.topMargin = dp2px(2);
            addView(mTitleTextView, titleParams);
        }

        RelativeLayout.LayoutParams descParams;
        // Desc TextView
        {
            mDescTextView = new TextView(context);
            mDescTextView.setId(ID_DESC_TEXT_VIEW);
            mDescTextView.setTextColor(Color.parseColor("#666666"));
            mDescTextView.setTextSize(15);
            mDescTextView.setMaxLines(2);
            descParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            // The description shares the title's left edge and sits against the icon's bottom, so
            // the title and description together span the icon's height.
            descParams.addRule(RelativeLayout.ALIGN_LEFT, ID_TITLE_TEXT_VIEW);
            descParams.addRule(RelativeLayout.ALIGN_BOTTOM, ID_ICON_IMAGE_VIEW);
            descParams.bottomMargin = dp2px(2);
            addView(mDescTextView, descParams);
        }

        RelativeLayout.LayoutParams imageParams;
        // Core ImageView
        {
            mCoreImageView = new ImageView(context);
            mCoreImageView.setId(ID_CORE_IMAGE_VIEW);
            // mCoreImageHeight is still 0 here, so both the minimum height and the layout height
            // start at zero; onSizeChanged later replaces the layout height.
            mCoreImageView.setMinimumHeight(mCoreImageHeight);
            mCoreImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageParams = new LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    mCoreImageHeight
            );
            // Placed below the icon and aligned with its left edge; MATCH_PARENT fills the rest of
            // the width.
            imageParams.addRule(RelativeLayout.ALIGN_LEFT, ID_ICON_IMAGE_VIEW);
            imageParams.addRule(RelativeLayout.BELOW, ID_ICON_IMAGE_VIEW);
            addView(mCoreImageView, imageParams);
        }

        // AD logo
        {
            ImageView adLogo = new ImageView(context);
            adLogo.setId(ID_AD_LOGO_IMAGE_VIEW);
            adLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // If the asset is missing or cannot be decoded, getResource returns null and the badge
            // stays empty.
            adLogo.setImageDrawable(getResource("adx_ad_logo.png"));
            imageParams = new LayoutParams(
                    dp2px(20),
                    dp2px(10)
            );
            // The badge is anchored to the main image's bottom-left corner and inset 8 dp from
            // both edges.
            imageParams.addRule(RelativeLayout.ALIGN_LEFT, ID_CORE_IMAGE_VIEW);
            imageParams.addRule(RelativeLayout.ALIGN_BOTTOM, ID_CORE_IMAGE_VIEW);
            imageParams.leftMargin = dp2px(MARGIN_IMAGE);
            imageParams.bottomMargin = dp2px(MARGIN_IMAGE);
            addView(adLogo, imageParams);
        }

        // AD close
        {
            ImageView closeView = new ImageView(context);
            closeView.setId(ID_AD_CLOSE_BUTTON);
            closeView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            closeView.setImageDrawable(getResource("adx_close.png"));
            imageParams = new LayoutParams(
                    dp2px(20),
                    dp2px(20)
            );
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            imageParams.rightMargin = dp2px(4);
            imageParams.topMargin = dp2px(4);
            addView(closeView, imageParams);

            // The wrapper reads mCloseListener at tap time, so setOnCloseListener works whether it
            // is called before or after construction.
            closeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mCloseListener) {
                        mCloseListener.onClick(v);
                    }
                }
            });
        }
    }

    /**
     * Replaces any earlier listener; passing null turns the close button into a no-op.
     */
    public void setOnCloseListener(OnClickListener listener){
        this.mCloseListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size of the width spec is used whatever its mode, and the height spec is ignored:
        // the view always forces an exact height computed from its width.
        final int viewWidth = MeasureSpec.getSize(widthMeasureSpec);

        LogUtil.d("ExpressNativeView width : " + viewWidth);
        // Example: a width of 1080 px with 6 px padding gives a main image 1068 px wide and
        // 1068*9/16 = 600 px tall, because integer division drops the fraction.
        mCoreImageWidth = viewWidth - getPaddingLeft() * 2;
        // 16 : 9
        mCoreImageHeight = mCoreImageWidth * 9 / 16;
        // Continuing the example at density 3: icon 58 dp → 174 px, plus image 600, plus one
        // spacing 8 dp → 24, plus top and bottom padding 12, gives 810 px.
        final int totalHeight = dp2px(mIconImageWidth) + mCoreImageHeight + dp2px(MARGIN_IMAGE) + getPaddingTop() * 2;

        final int wSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
        final int hSpec = MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY);
        // Both specs are EXACTLY, so RelativeLayout measures its children within exactly the
        // computed width and height.
        super.onMeasure(wSpec, hSpec);
    }

    /**
     * Adding 0.5 before truncating rounds half up for positive values: 5 dp at density 1.5 is 7.5,
     * which becomes 8 px.
     */
    private int dp2px(float dp) {
        final float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Decodes an image from the app assets into a drawable. Returns null if any exception occurs
     * (the error is only printed) or if decoding yields no bitmap.
     */
    private Drawable getResource(String name) {
        BitmapDrawable drawable = null;
        AssetManager assets = getContext().getAssets();
        try {
            InputStream inputStream = assets.open(name);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (null != bitmap) {
                drawable = new BitmapDrawable(getContext().getResources(), bitmap);
            }
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * Sets text directly, so it is annotated to run on the main thread. Validation runs first: a
     * null data object, or an empty title, description, icon URL or image URL, calls
     * onRenderFailed at once and leaves any earlier content in place.
     */
    @SuppressLint("StaticFieldLeak")
    @MainThread
    public void render(final NativeAdData data, final OnRenderListener listener) {
        // Clearing the flags first lets the same view be rendered again, with each call's loads
        // starting from fresh state.
        isIconImageReady = false;
        isCoreImageReady = false;
        isIconImageDone = false;
        isCoreImageDone = false;

        if (null == data ||
                TextUtils.isEmpty(data.getTitle()) ||
                TextUtils.isEmpty(data.getDescription()) ||
                TextUtils.isEmpty(data.getIconUrl()) ||
                TextUtils.isEmpty(data.getImageUrl())) {
            LogUtil.w(TAG, "Native ad render failed, ad data is invalided.");
            if (null != listener) {
                listener.onRenderFailed();
            }
            return;
        }

        // The text is set before the images download, so the title and description appear even if
        // both images fail.
        mTitleTextView.setText(data.getTitle());
        mDescTextView.setText(data.getDescription());


        // The icon download; its callback may arrive before or after the main image's.
        new ImageLoadTask(data.getIconUrl()) {
            @Override
            public void onReceived(Bitmap bitmap) {
                // Locks on the view so this callback and the main image callback see each other's
                // flags consistently. The one that finishes second decides the outcome; the one
                // that finishes first never calls the listener.
                synchronized (ExpressNativeView.this) {
                    isIconImageDone = true;
                    if (null != bitmap) {
                        isIconImageReady = true;
                        mIconImageView.setImageBitmap(bitmap);

                        if (isCoreImageDone
                                && null != listener) { // 两张图片都加载完成且至少一张成功显示，则显示广告成功
                            listener.onRenderSuccess();
                        }
                    } else {
                        LogUtil.w(TAG, "Icon image view show network image failed.");
                        if (isCoreImageDone && null != listener) { // Icon和Core都显示失败，才认定广告信息流显示失败
                            if (isCoreImageReady) {
                                listener.onRenderSuccess();
                            } else {
                                listener.onRenderFailed();
                            }
                        }
                    }
                }
            }
        }.execute();

        // The main image download mirrors the icon callback with the roles swapped.
        new ImageLoadTask(data.getImageUrl()) {
            @Override
            public void onReceived(Bitmap bitmap) {
                synchronized (ExpressNativeView.this) {
                    isCoreImageDone = true;
                    if (null != bitmap) {
                        isCoreImageReady = true;
                        mCoreImageView.setImageBitmap(bitmap);

                        if (isIconImageDone
                                && null != listener) { // 两张图片都加载完成且至少一张成功显示，则显示广告成功
                            listener.onRenderSuccess();
                        }
                    } else {
                        LogUtil.w(TAG, "Core image view show network image failed.");
                        if (isIconImageDone && null != listener) { // Icon和Core都显示失败，才认定广告信息流显示失败
                            // Example: the icon loads first and sets Done and Ready without
                            // notifying; the main image then fails, sees the icon Done and Ready,
                            // and reports success. Had the icon also failed, this would report
                            // failure.
                            if (isIconImageReady) {
                                listener.onRenderSuccess();
                            } else {
                                listener.onRenderFailed();
                            }
                        }
                    }
                }
            }
        }.execute();
    }

    // View大小改变后，重新适应核心图片的尺寸
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Recomputes the main image height from the new width, subtracting twice the 8 dp spacing:
        // at 1080 px and density 3 that gives 1080 − 48 = 1032 wide and 1032*9/16 = 580 px tall.
        super.onSizeChanged(w, h, oldw, oldh);

        // 16 : 9
        mCoreImageWidth = w - dp2px(MARGIN_IMAGE) * 2;
        mCoreImageHeight = mCoreImageWidth * 9 / 16;

        // The cast holds because initView created these params. Writing the height back and then
        // calling requestLayout starts a new layout pass.
        LayoutParams layoutParams = (LayoutParams) mCoreImageView.getLayoutParams();
        layoutParams.height = mCoreImageHeight;
        mCoreImageView.setLayoutParams(layoutParams);
        LogUtil.d("ExpressNativeView width changed: " + w);
        requestLayout();
    }

    /**
     * These lifecycle overrides only delegate to RelativeLayout and add no behavior.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
    }
}
