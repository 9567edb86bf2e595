/*
 * Shows a small round button as its own overlay window at the right edge of the screen; tapping it
 * toggles the info window passed in, and dragging it moves the overlay. onTouch consumes every
 * touch, tracks how far the finger has moved and turns a release without a drag into a click,
 * which onClick handles. Moves go through updateXY, which acts only while the button is attached.
 * isRemove records attachment, so onShow adds the button once and onDismiss removes it once, also
 * dismissing the info window.
 */
package com.valretix.ads.checker.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * 继承了 {@link IFloatView} 的 floatView 成品. 以用户点击时触发弹出层显示或隐藏的实现.
 */
public class FloatButtonView extends IFloatView implements View.OnClickListener, View.OnTouchListener{

    private ImageView mImgButton;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private boolean isDragged;
    /**
     * Current overlay offsets from the right edge and from the vertical centre, kept in step with
     * mLayoutParams by updateXY.
     */
    private int mx;
    private int my;
    /**
     * True while the button is not attached to the window manager; it starts true because the
     * constructor never adds it.
     */
    private boolean isRemove = true;

    private IFloatView mInfoWindow;

    private static final String TEXT_ICON = "验";

    @SuppressLint("ClickableViewAccessibility")
    public FloatButtonView(Context context, IFloatView infoMenu) {

        mInfoWindow = infoMenu;

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // These flags keep the overlay from taking key focus and let touches outside it reach the
        // windows below.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; older versions
        // use TYPE_TOAST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        mImgButton = new ImageView(context);
        mImgButton.setLayoutParams(params);
        mImgButton.setAlpha(0.5f);
        mImgButton.setImageBitmap(getIcon());
        mImgButton.setOnClickListener(this);
        mImgButton.setClickable(true);
        mImgButton.setOnTouchListener(this);
    }

    @Override
    public void onClick(View v) {
        Log.d("ValretixAds", "float button on clicked: " + mInfoWindow.isShowing());
        if (mInfoWindow.isShowing()) {
            mInfoWindow.onHide();
        } else {
            mInfoWindow.onShow();
            mImgButton.bringToFront();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the window itself moves under the
                // finger, which would shift view-relative coordinates.
                downX = lastX = event.getRawX();
                downY = lastY = event.getRawY();
                isDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - lastX;
                float dy = event.getRawY() - lastY;
                // With END gravity, x is an offset from the right edge, so the x delta is
                // subtracted. With mx = 50, a 10px move to the right gives x = 40, 10px nearer the
                // edge. y is measured down from the vertical centre, so dy is added.
                updateXY((int) (mx - dx), (int) (my + dy));
                lastX = event.getRawX();
                lastY = event.getRawY();
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                // A drag is judged against the down point, not the last move, so slow movement
                // still counts once the total exceeds the touch slop.
                if (Math.abs(lastX - downX) > slop || Math.abs(lastY - downY) > slop) {
                    isDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only an ACTION_UP that ends a touch without a drag counts as a click.
                if (!isDragged) {
                    v.performClick();
                }
                break;
        }
        // Returning true consumes every event, so the view's own click handling never runs and
        // clicks reach onClick only through performClick above.
        return true;
    }

    /**
     * Skipped while detached, since updateViewLayout needs a view already added to the window
     * manager.
     */
    private void updateXY(int x, int y) {
        if (isRemove) {
            return;
        }
        mLayoutParams.x = mx = x;
        mLayoutParams.y = my = y;
        mWindowManager.updateViewLayout(mImgButton, mLayoutParams);
    }

    @Override
    public boolean isShowing() {
        // Reports view visibility only, not whether the button is attached.
        return mImgButton.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onShow() {
        super.onShow();

        if (isRemove) { // 避免少数情况，重复添加相同View
            mWindowManager.addView(mImgButton, mLayoutParams);
            isRemove = false;
        }
        mImgButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHide() {
        super.onHide();
        mImgButton.setVisibility(View.INVISIBLE);
        // Hiding the button also hides the info window, so the panel does not stay open without
        // its toggle.
        mInfoWindow.onHide();
    }

    /**
     * 考虑到此 view 显示出来之后即成为调试助手了,为方便 debug 自定义控件,一直显示至退出应用即可;
     *
     * 故在此方法中添加 mInfoWindow.onDismiss 操作
     */
    @Override
    public void onDismiss() {
        super.onDismiss();

        // The info window is dismissed first, even when the button itself was never attached.
        mInfoWindow.onDismiss();

        if (!isRemove) {
            isRemove = true;
            mWindowManager.removeView(mImgButton);
        }

    }

    private Bitmap getIcon() {
        // Draws a 72x72 bitmap: a filled black circle with the bold white character centred on it.
        // For example, a 36px-wide glyph starts at x = (72 - 36) / 2 = 18.
        int size = 72;
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(36f);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        Rect bounds = new Rect();
        textPaint.getTextBounds(TEXT_ICON, 0, 1, bounds);

        float textWidth = textPaint.measureText(TEXT_ICON);
        float textHeight = fontMetrics.descent - fontMetrics.ascent;
        float descent = fontMetrics.bottom;

        Paint paint = new Paint();
        paint.setAlpha(50);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // The baseline is set at the centre plus half the ascent-to-descent height, minus the
        // font's bottom metric, to centre the glyph vertically.
        canvas.drawText(TEXT_ICON, (size - textWidth) / 2f, (size + textHeight) / 2 - descent, textPaint);

        return bitmap;
    }
}
