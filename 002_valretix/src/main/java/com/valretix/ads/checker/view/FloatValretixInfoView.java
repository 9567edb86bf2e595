/*
 * Builds an overlay panel that holds a row of three tab buttons, an app info view and the view of
 * the selected tab, all inside a scrollable column, and shows or hides it as its own window. Child
 * views and styling come from the FloatInfoBuilder. clickButton highlights a tab and calls
 * updateUI, which swaps that tab's view in below the app info view. The receive methods may be
 * called from any thread and post their work to the main looper, where it updates the cache, app
 * info and log views. isFirstShow tracks attachment, so onShow adds the window once and onDismiss
 * removes it once.
 */
package com.valretix.ads.checker.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.valretix.ads.checker.bean.CacheBean;
import com.valretix.ads.checker.bean.ConfigErrorBean;
import com.valretix.ads.checker.bean.LogBean;
import com.valretix.ads.checker.view.info.AppInfoView;
import com.valretix.ads.checker.view.info.CacheView;
import com.valretix.ads.checker.view.info.CheckView;
import com.valretix.ads.checker.view.info.LogView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FloatValretixInfoView extends IFloatView implements IValretixInfoView {


    /**
     * Tab tags serve both as keys into mButtons and as the value of mSelectButton.
     */
    private static final int BUTTON_TAG_CHECK = -1;
    private static final int BUTTON_TAG_CALL_LOG = -2;
    private static final int BUTTON_TAG_AD_CACHE = -3;

    /**
     * Starts at the check tab, so the first clickButton call in the constructor has a registered
     * button to reset.
     */
    private int mSelectButton = BUTTON_TAG_CHECK;

    /**
     * True while mInfoContainer is not attached to the window manager. It is set back to true on
     * dismiss, so a later onShow adds the window again.
     */
    private boolean isFirstShow = true;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private FrameLayout mInfoContainer;
    private ScrollView infoLayout;

    private LinearLayout mInfoLayoutContain;

    private CheckView mCheckView;
    private LogView mLogView;
    private CacheView mCacheView;
    private AppInfoView mAppInfoView;
    private View currentView;

    private FloatInfoBuilder mBuilder;

    private SparseArray<Button> mButtons = new SparseArray<>();

    /**
     * Shared across instances. It is used only inside runnables on the main looper, so the format
     * is never called from two threads at once.
     */
    private static final SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

    /**
     * 将接收到的信息转到主线程处理
     */
    private Handler mConveyInfoHandler = new Handler(Looper.getMainLooper());

    /**
     * Stays true if the permission query throws; the value is only written to the debug log in
     * onShow.
     */
    private boolean hasWindowPermission = true;

    private static boolean checkPermission(Context context, String permission, String packageName)
    {
        return PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(permission, packageName);
    }
    /**
     * All the related views' creation operations should perform on MAIN thread.
     */
    @MainThread
    FloatValretixInfoView(FloatInfoBuilder builder) {
        // The builder is kept so that clickCheckButton can read its JSON inputs and the button
        // setup can read its colours and text size.
        this.mBuilder = builder;

        Context context = builder.context;

        try
        {
            hasWindowPermission = checkPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW, context.getPackageName());
        } catch (Throwable ex) {}

        mCheckView = mBuilder.checkView;
        mLogView = mBuilder.logView;
        mCacheView = mBuilder.cacheView;
        mAppInfoView = mBuilder.appInfoView;

        // Same flags and overlay type as the floating button, but this window is pinned to the top
        // centre and sized from the builder.
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.width = builder.width;
        mLayoutParams.height = builder.height;
        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }

        mInfoContainer = new FrameLayout(context);
        // The container starts invisible; onShow both attaches it and makes it visible.
        mInfoContainer.setVisibility(View.INVISIBLE);

        infoLayout = new ScrollView(context);
        // setScrollBarSize needs API 16 and setElevation needs API 21, hence the version checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            infoLayout.setScrollBarSize(3);
        }
        infoLayout.setBackgroundColor(mBuilder.backgroundColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            infoLayout.setElevation(3);
        }
        infoLayout.setPadding(4, 4, 4, 4);

        FrameLayout.LayoutParams ipParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mInfoLayoutContain = new LinearLayout(context);
        mInfoLayoutContain.setOrientation(LinearLayout.VERTICAL);
        mInfoLayoutContain.setPadding(8, 8, 8, 8);
        mInfoLayoutContain.setLayoutParams(ipParams);

        // Resulting tree: mInfoContainer, then the ScrollView infoLayout, then mInfoLayoutContain,
        // a vertical column that intiLayout fills.
        infoLayout.addView(mInfoLayoutContain, ipParams);

        FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mInfoContainer.addView(infoLayout, tvParams);

        // Must run before clickButton, which looks up the buttons registered in mButtons.
        intiLayout(mInfoLayoutContain, context);

        clickButton(BUTTON_TAG_CHECK);
    }

    private void intiLayout(ViewGroup container, Context context) {
        // Buttons are added first and then the app info view, so the tab view that updateUI
        // appends always sits at the bottom.
        initButtons(container, context);

        ViewGroup.LayoutParams appInfoParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(mAppInfoView.setLayoutParams(appInfoParams).getView());
    }

    private void initButtons(ViewGroup container, Context context) {
        LinearLayout v = new LinearLayout(context);
        v.setOrientation(LinearLayout.HORIZONTAL);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The call order sets the row order: check, cache, log.
        intiPackageCheckButton(v, context);
        intiAdCacheButton(v, context);
        intiLoggerCallButton(v, context);

        container.addView(v);
    }

    /**
     * 初始化检测按钮，通过它展示 initConfig 检测结果界面
     *
     * @param container 容纳该按钮的父级 ViewGroup
     * @param context   Context
     */
    private void intiPackageCheckButton(LinearLayout container, Context context) {
        {
            // Only the check view gets 8px side margins. Its params are LinearLayout params
            // because it is later added to the vertical column.
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            l.leftMargin = 8;
            l.rightMargin = 8;
            mCheckView.setLayoutParams(l);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Equal weights split the row evenly among the three buttons.
        params.weight = 1;

        Button check = new Button(context);
        check.setText("接入验证");
        check.setTextColor(mBuilder.textColor);
        check.setBackgroundColor(mBuilder.backgroundColor);
        check.setTextSize(mBuilder.textSize);
        check.setLayoutParams(params);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickButton(BUTTON_TAG_CHECK);
            }
        });
        mButtons.put(BUTTON_TAG_CHECK, check);


        container.addView(check);
    }

    /**
     * 初始化广告缓存状态检测按钮，点击后将 CacheView 放置于 mInfoLayoutContain
     *
     * @param container 容纳该按钮的父级 ViewGroup
     * @param context   Context
     */
    private void intiAdCacheButton(LinearLayout container, Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1;

        Button cacheDetection = new Button(context);
        cacheDetection.setText("缓存检测");
        cacheDetection.setTextColor(mBuilder.textColor);
        cacheDetection.setBackgroundColor(mBuilder.backgroundColor);
        cacheDetection.setTextSize(mBuilder.textSize);
        cacheDetection.setLayoutParams(params);
        cacheDetection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickButton(BUTTON_TAG_AD_CACHE);
            }
        });
        mButtons.put(BUTTON_TAG_AD_CACHE, cacheDetection);

        container.addView(cacheDetection);
    }

    /**
     * 初始化 Valretix.Ads api 的调用详情展示界面，点击后将平常记录的 log 信息显示在 mInfoLayoutContain
     *
     * @param container 容纳该按钮的父级 ViewGroup
     * @param context   Context
     */
    private void intiLoggerCallButton(LinearLayout container, Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1;

        Button loggerDetection = new Button(context);
        loggerDetection.setText("调用详情");
        loggerDetection.setTextColor(mBuilder.textColor);
        loggerDetection.setBackgroundColor(mBuilder.backgroundColor);
        loggerDetection.setTextSize(mBuilder.textSize);
        loggerDetection.setLayoutParams(params);
        loggerDetection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickButton(BUTTON_TAG_CALL_LOG);
            }
        });
        mButtons.put(BUTTON_TAG_CALL_LOG, loggerDetection);

        container.addView(loggerDetection);
    }


    @Override
    public void receiveCacheStatus(final CacheBean cacheBean) {
        // Posting to the main looper lets callers on other threads update views, and the updates
        // run in the order they were posted.
        mConveyInfoHandler.post(new Runnable() {
            @Override
            public void run() {
                mCacheView.refreshPlatformStatus(cacheBean);
            }
        });
    }

    @Override
    public void receiveConfigError(final ConfigErrorBean configErrorBean) {
        mConveyInfoHandler.post(new Runnable() {
            @Override
            public void run() {
                mCacheView.reportConfigError(configErrorBean);
            }
        });
    }

    @Override
    public void receiveConfigId(final String configId) {
        mConveyInfoHandler.post(new Runnable() {
            @Override
            public void run() {
                mAppInfoView.setConfigId(configId);
            }
        });
    }

    @Override
    public void receiveLog(final LogBean logBean) {
        mConveyInfoHandler.post(new Runnable() {
            @Override
            public void run() {
                // The time is taken when the main thread runs this runnable, not when receiveLog
                // was called.
                logBean.setTime(sSimpleDateFormat.format(System.currentTimeMillis()));
                mLogView.addLog(logBean);
            }
        });
    }

    /**
     * 将之前选中的按钮恢复为平时状态，把新点击的按钮设置为点击状态，再显示该按钮对应的视图；
     *
     * @param tag 对应不同按钮的 tag,暂定是 -1 checkButton,-2 loggerButton,-3 cacheButton
     */
    private void clickButton(int tag) {
        // The old button is reset before mSelectButton changes. On the constructor's first call
        // both refer to the check button, so it is reset and then highlighted.
        mButtons.get(mSelectButton).setBackgroundColor(Color.WHITE);
        mButtons.get(mSelectButton).setTextColor(Color.BLACK);

        mSelectButton = tag;
        // The newly selected button gets a fixed blue background and white text, whatever colours
        // the builder set.
        mButtons.get(mSelectButton).setBackgroundColor(Color.parseColor("#2095F2"));
        mButtons.get(mSelectButton).setTextColor(Color.WHITE);


        switch (tag) {
            case BUTTON_TAG_CHECK:
                clickCheckButton();
                break;
            case BUTTON_TAG_AD_CACHE:
                updateUI(mCacheView.getView());
                break;
            case BUTTON_TAG_CALL_LOG:
                updateUI(mLogView.getView());
                break;
        }
    }

    private void clickCheckButton() {
        Context context = mButtons.get(mSelectButton).getContext();
        // The check runs again each time this tab is selected. With neither JSON form set, the
        // view is shown without a new check.
        if (mBuilder.jsonObject != null) {
            //有json对象时优先使用
            mCheckView.checkPackage(context, mBuilder.jsonObject);
        } else if (mBuilder.jsonObjectString != null) {
            mCheckView.checkPackage(context, mBuilder.jsonObjectString);
        }
        updateUI(mCheckView.getView());
    }

    /**
     * 根据点击事件，替换 currentView 并将其显示
     *
     * @param showView 要显示的视图
     */
    private void updateUI(View showView) {
        // Null only before the first tab is shown.
        if (currentView != null) {
            mInfoLayoutContain.removeView(currentView);
        }
        currentView = showView;
        // Appended at the end of the column, below the buttons and the app info view.
        mInfoLayoutContain.addView(currentView);
    }

    @Override
    public void onShow() {
        super.onShow();

        Log.d("ValretixAds", "has permission : " + hasWindowPermission);
        if (isFirstShow) { // 避免少数情况，重复添加相同 View
            // Attached only while isFirstShow is true, so repeated onShow calls just set
            // visibility.
            mWindowManager.addView(mInfoContainer, mLayoutParams);
            isFirstShow = false;
        }
        mInfoContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHide() {
        super.onHide();
        mInfoContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();

        // Removing only when attached lets onDismiss be called more than once, or before any
        // onShow.
        if (!isFirstShow) {
            isFirstShow = true;
            mWindowManager.removeView(mInfoContainer);
        }
    }

    @Override
    public boolean isShowing() {
        // isShown also requires the container and its parents to be visible, so this returns false
        // after onHide.
        return !isFirstShow && mInfoContainer.isShown();
    }

    @Override
    public boolean isControlLifeBySelf() {
        boolean controlLifeBySelf = true;
        return controlLifeBySelf;
    }
}
