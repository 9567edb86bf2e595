/*
 * Shows a splash image filling the container, with a skip button that counts down the seconds
 * left, and turns clicks, skips and the end of the countdown into SplashAdListener callbacks. The
 * constructor decodes the image and, when that works, builds the views, reports onAdsPresent and
 * starts the countdown in one pass. Shared flags guard dismissal. The countdown end dismisses at
 * once only when the host is not paused and no custom-browser jump is open; otherwise onResume or
 * the jump broadcast sends the dismissal later, and isDismissed keeps those paths from repeating
 * it. The host must forward onResume, onPause and onDestroy.
 */
package com.valretix.adx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valretix.adutil.parser.AdData;
import com.valretix.adx.utils.JumpHelper;
import com.valretix.adx.utils.JumpListener;
import com.valretix.common.utils.BitmapUtil;
import com.valretix.common.utils.DensityUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.ScreenUtil;
import com.valretix.listener.SplashAdListener;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SplashAdView implements View.OnClickListener {

    private static final String TAG = "ValretixAds_SplashAdView";

    /**
     * onClick switches on these two ids to tell the image view from the skip button, so they must
     * differ from each other.
     */
    private static final int ID_AD_CORE_IMAGE_VIEW = 6226689;

    private static final int ID_AD_SKIP_BUTTON = 6226690;

    private Context mContext;
    /**
     * Held weakly so this view does not keep the activity alive; onAdClick checks it before
     * registering the jump receiver.
     */
    private WeakReference<Activity> mActivity;

    private ViewGroup mContainer;

    private ImageView mImageView;

    private TextView mSkipButton;

    private Bitmap mBitmap;

    private CountDownTimer mCountDownTimer;

    private long mStartTime;

    private SplashAdListener mSplashAdListener;

    /**
     * Set by onPause and cleared by onResume; while it is true, onFinish leaves the dismissal to
     * onResume.
     */
    private boolean isPause;

    /**
     * Set when the countdown ends, so that onResume and the jump receiver know a deferred
     * dismissal is owed.
     */
    private boolean isFinish;

    /**
     * Set just before each onAdsDismissed call; onResume and the receiver check it so the deferred
     * paths do not dismiss twice.
     */
    private boolean isDismissed;

    /**
     * True from a custom-browser click until the jump-change broadcast arrives; onFinish will not
     * dismiss while it is set.
     */
    private boolean isDIYBrowser;

    private AdData mAdData;

    private AdData.AdInfo mAdInfo;

    private BroadcastReceiver mReceiver;

    public SplashAdView(@NonNull Activity activity, @NonNull ViewGroup viewGroup, @NonNull AdData adData,
                        String imagePath, SplashAdListener splashAdListener) {
        int screenWidth = ScreenUtil.getScreenWidth(activity);
        int screenHeight = ScreenUtil.getScreenHeight(activity);
        LogUtil.d(TAG, "The screen size is [" + screenWidth + ", " + screenHeight + "].");
        // The requested decode height scales the screen height by 1080/1280; for a 1920-pixel-high
        // screen that is 1080 × 1920 / 1280 = 1620.
        int desiredHeight = (int) (1080f * screenHeight / 1280f);
        Bitmap bitmap = BitmapUtil.getBitmapFromFile(imagePath, screenWidth, desiredHeight);
        // On a failed decode the listener gets 10002 and no field is set, so onResume and onPause
        // only change flags and onDestroy does nothing.
        if (null == bitmap) {
            if (null != splashAdListener) {
                splashAdListener.onAdsFailure(null, 10002, "SplashAdView bitmap is null");
            }
            return;
        }
        // The application context is kept for broadcasts and dp conversion so that no strong
        // reference to the activity is held.
        mContext = activity.getApplicationContext();
        mActivity = new WeakReference<>(activity);
        mAdData = adData;
        // Only the first AdInfo drives the label, countdown and jump; the whole AdData is still
        // handed to JumpHelper.
        mAdInfo = adData.getAdInfos().get(0);
        mBitmap = bitmap;
        mContainer = viewGroup;
        mSplashAdListener = splashAdListener;
        initView(activity);
    }

    public void onResume() {
        LogUtil.d(TAG, "onResume");
        isPause = false;
        // Sends a dismissal that onFinish held back while paused, with behavior 1 instead of the 0
        // used by onFinish and the receiver.
        if (isFinish && !isDismissed) {
            if (null != mSplashAdListener) {
                isDismissed = true;
                mSplashAdListener.onAdsDismissed(null, 1);
            }
        }
    }

    public void onPause() {
        LogUtil.d(TAG, "onPause");
        isPause = true;
    }

    public void onDestroy() {
        if (null != mReceiver) {
            // Unregistering stops a late jump broadcast from calling the listener after destroy.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
        }
        if (null != mContainer) {
            mContainer.removeAllViews();
            mContainer = null;
        }
    }

    private void initView(Context context) {
        LogUtil.d(TAG, "initView time-->" + System.currentTimeMillis());
        mImageView = new ImageView(context);
        mImageView.setId(ID_AD_CORE_IMAGE_VIEW);
        // FIT_XY stretches the bitmap to the container on both axes, ignoring its aspect ratio.
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mImageView.setImageBitmap(mBitmap);
        FrameLayout.LayoutParams layoutParamsOfImageView = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mImageView.setLayoutParams(layoutParamsOfImageView);
        mImageView.setOnClickListener(this);
        mContainer.addView(mImageView, layoutParamsOfImageView);
        GradientDrawable drawable = new GradientDrawable();
        // A translucent black rounded background keeps the white label readable over any image.
        drawable.setColor(Color.parseColor("#33000000"));
        drawable.setCornerRadius(DensityUtil.dip2px(mContext, 2));
        drawable.setShape(GradientDrawable.RECTANGLE);
        int paddingHorizontal = DensityUtil.dip2px(mContext, 8);
        int paddingVertical = DensityUtil.dip2px(mContext, 4);
        mSkipButton = new TextView(context);
        mSkipButton.setId(ID_AD_SKIP_BUTTON);
        mSkipButton.setTextColor(Color.WHITE);
        mSkipButton.setGravity(Gravity.CENTER);
        mSkipButton.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        // The label starts at the full show time; onTick overwrites it as the countdown runs.
        mSkipButton.setText(String.format(Locale.getDefault(), "跳过广告 %d", mAdInfo.getExtraInfo().getShowTime()));
        mSkipButton.setOnClickListener(this);
        // setBackground exists only from API 16, so older versions use the deprecated setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mSkipButton.setBackground(drawable);
        } else {
            mSkipButton.setBackgroundDrawable(drawable);
        }
        int margin = DensityUtil.dip2px(mContext, 16);
        RelativeLayout.LayoutParams layoutParamsOfSkipButton = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With RelativeLayout params, this places the button at the top right with a 16 dp margin.
        layoutParamsOfSkipButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParamsOfSkipButton.setMargins(margin, margin, margin, margin);
        mContainer.addView(mSkipButton, layoutParamsOfSkipButton);
        // Taps on the container outside the image and the button also count as an ad click.
        mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdClick();
            }
        });
        // Presence is reported once both views are added, just before the countdown starts.
        if (null != mSplashAdListener) {
            mSplashAdListener.onAdsPresent(null);
        }
        initData();
    }

    private void initData() {
        // Start of the countdown; the skip path reports the time elapsed since this moment.
        mStartTime = System.currentTimeMillis();
        // 展示时长再加 50ms 余量
        long time = TimeUnit.SECONDS.toMillis(mAdInfo.getExtraInfo().getShowTime()) + 50;
        // The 50 ms margin keeps the label whole. With a show time of 5 the total is 5050 ms, and
        // the first tick reads 5050 / 1000 = 5, then 4, down to 1. Without it, the first tick
        // would fall just under 5000 and show 4 at once.
        mCountDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                LogUtil.d(TAG, "onTick-->" + millisUntilFinished);
                // Integer division floors the remaining milliseconds to whole seconds.
                int time = (int) (millisUntilFinished / 1000);
                mSkipButton.setText(String.format(Locale.getDefault(), "跳过广告 %d", time));
            }

            @Override
            public void onFinish() {
                isFinish = true;
                LogUtil.d(TAG, "onFinish-->");
                // Paused or inside a custom-browser jump, the dismissal is left for onResume or
                // the jump receiver.
                if (null != mSplashAdListener && !isPause && !isDIYBrowser) {
                    isDismissed = true;
                    mSplashAdListener.onAdsDismissed(null, 0);
                }
            }
        };
        mCountDownTimer.start();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_AD_SKIP_BUTTON:
                // Cancelling stops onFinish from running, so a skip never also triggers the
                // countdown dismissal.
                if (null != mCountDownTimer) {
                    mCountDownTimer.cancel();
                }
                // Elapsed milliseconds since initData, e.g. a skip 2300 ms after start reports
                // 2300.
                long endTime = System.currentTimeMillis();
                if (null != mSplashAdListener) {
                    // A skip reports onAdSkip, which SplashAdStrategy turns into the dismissal. A
                    // natural finish dismisses with behavior 0.
                    mSplashAdListener.onAdSkip(endTime - mStartTime);
                }
                break;
            case ID_AD_CORE_IMAGE_VIEW:
                onAdClick();
                break;
        }
    }

    private void onAdClick() {
        int jumpType = mAdInfo.getBasicInfo().getJumpType();
        String targetUrl = mAdInfo.getBasicInfo().getTargetUrl();
        LogUtil.d(TAG, "jumpType-->" + jumpType);
        // The receiver is registered only when the activity is alive, a target URL exists and the
        // jump type is the custom browser.
        if (null != mActivity && null != mActivity.get()
                && !TextUtils.isEmpty(targetUrl) && AdData.JUMP_TYPE_DIY_BROWSER == jumpType) {
            isDIYBrowser = true;
            // Any earlier receiver is dropped first, so repeated clicks leave only one registered.
            if (null != mReceiver) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            }
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    isDIYBrowser = false;
                    // If the countdown has not yet ended, clearing the flag is enough: onFinish
                    // will then dismiss normally.
                    if (isFinish && !isDismissed && null != mSplashAdListener) {
                        isDismissed = true;
                        mSplashAdListener.onAdsDismissed(null, 0);
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter("action_jump_change");
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, intentFilter);
        }
        // The jump runs for every jump type; onBrowserClose is empty, so the end of a
        // custom-browser visit is learned only from the broadcast.
        JumpHelper.getInstance().jump(mActivity.get(), mAdData, mAdInfo.getpBlockId(), new JumpListener() {
            @Override
            public void onBrowserClose() {

            }
        });
        // The click is reported after the jump has been started.
        if (null != mSplashAdListener) {
            mSplashAdListener.onAdsClick(null);
        }
    }

}
