/*
 * Image view that, after its image is drawn, strokes a rounded-rectangle border over it in a color
 * given by the caller. Border width and corner radius are checked once in the constructor, and
 * onDraw reuses one Paint, Rect and RectF on every frame.
 */
package com.valretix.adx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

public class AdxImageView extends ImageView {

    private static final int DEFAULT_BORDER_WIDTH = 2;
    private static final float DEFAULT_RADIUS = 12.f;
    private String mBorderColor;
    private int mBorderWidth;
    private float mRoundRadius;

    private Paint paint;
    private PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    private Rect rect;
    private RectF rectF;
    public AdxImageView(Context context, String borderColor, int borderWidth, float roundRadius) {
        super(context);
        mBorderColor = borderColor;
        mBorderWidth = borderWidth;
        mRoundRadius = roundRadius;

        // Widths outside 1..120 fall back to 2 and radii outside (0, 120] fall back to 12, so a
        // width of 0 or 200 becomes 2.
        if (mBorderWidth <= 0 || mBorderWidth > 120) {
            mBorderWidth = DEFAULT_BORDER_WIDTH;
        }
        if (mRoundRadius <= 0 || mRoundRadius > 120) {
            mRoundRadius = DEFAULT_RADIUS;
        }

        paint = new Paint();
        paint.setAntiAlias(true);

        rect = new Rect();
        rectF = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // rect表示View所占的区域
        canvas.getClipBounds(rect);
        // mBorderColor must be a string Color.parseColor accepts, such as "#FF3366"; otherwise
        // every draw throws.
        paint.setColor(Color.parseColor(mBorderColor));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mBorderWidth);

        // 设置两张图片相交时的模式
        paint.setXfermode(porterDuffXfermode);

        // With width 6 each side moves in by 3, so the centered stroke covers the outer 6 pixels.
        // Integer division drops the odd half: width 5 moves in by only 2.
        rect.left += mBorderWidth/2;
        rect.right -= mBorderWidth/2;///减去border的一半宽度，这样才能全部将图片包裹
        rect.top += mBorderWidth/2;
        rect.bottom -= mBorderWidth/2;

        rectF.set(rect);

        canvas.drawRoundRect(rectF, mRoundRadius, mRoundRadius, paint);
    }
}
