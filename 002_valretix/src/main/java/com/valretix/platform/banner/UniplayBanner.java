/*
 * Shows a Uniplay SDK banner by preloading it off-screen. load builds the AdView on the main
 * thread, wraps it in an invisible BAVContainer, and attaches that to the activity's content view
 * so the SDK can fetch an ad. The first onAdShow marks the end of preloading: it takes the
 * container out of the content view, sets preloadCompleted and reports LOAD_SUCCESSFUL; later
 * onAdShow calls report DISPLAY_SUCCESSFUL instead. show then moves that same container into the
 * caller's ViewGroup. Once preloading is done, the container leaving the window closes the ad
 * through closeBannerAd.
 */
package com.valretix.platform.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.platform.core.PlatformStatusListener;
import com.valretix.platform.thirdparty.UniplayAdHolder;
import com.uniplay.adsdk.AdBannerListener;
import com.uniplay.adsdk.AdView;

import java.util.concurrent.TimeUnit;

/**
 * Uniplay banner
 */
public class UniplayBanner extends BaseBannerPlatform {

    private static final String TAG = "ValretixAds_UniplayBanner";

    /**
     * Current SDK view; closeBannerAd clears it and also checks it to decide whether to send
     * DISMISS.
     */
    private AdView mBannerView;
    /**
     * Built once by the first load and reused by every later load.
     */
    private AdBannerListener mAdListener;
    /**
     * Main-thread handler; load and show post all their view work through it, so that work runs on
     * the main thread whichever thread calls them.
     */
    private Handler mMainHandler;

    /**
     * 首次展示配置中的广告
     */
    private volatile boolean firstShowAd = true;

    /**
     * 是否正在预加载广告
     */
    private volatile boolean inPreloadProcess = true;

    /**
     * 是否正在展示广告
     */
    private volatile boolean inShowingProcess = false;

    /**
     * 是否正确加载了一个广告
     */
    private volatile boolean preloadCompleted = false;
    /**
     * Wrapper that reports window attach and detach; each load replaces it, and show requires it
     * to be non-null.
     */
    private BAVContainer mAdContainer;

    public UniplayBanner() {
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void load(@NonNull final Activity activity) {
        if (TextUtils.isEmpty(getThirdAppKey()) || TextUtils.isEmpty(getThirdBlockId())) {
            String err = "NullParams : [appKey=" + getThirdAppKey()
                    + "thirdBlockId=" + getThirdBlockId() + "]";
            LogUtil.w(err);
            refreshLifeCycle(PlatformStatusListener.LOAD_FAILED, err);
            return;
        }

        if (mAdListener == null) {
            mAdListener = new AdBannerListener() {

                @Override
                public void onAdShow(Object o) {
                    // preloadCompleted is false only between a load and its first onAdShow, so
                    // that first callback marks the ad as loaded rather than displayed.
                    if (!preloadCompleted) { // 预加载完成
                        try {
                            // A failure here, such as a missing content view, is only logged;
                            // preloading still counts as complete.
                            ViewGroup decorView = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
                            decorView.removeView(mAdContainer);
                            // 已完成预加载的动作，但是bavcontainer在当前添加着，需要立即移除
                        } catch (Throwable t) {
                            LogUtil.e(TAG, "Failed to remove BannerView form activity root view.");
                        }
                        preloadCompleted = true;
                        refreshLifeCycle(PlatformStatusListener.LOAD_SUCCESSFUL);
                        reportEvent("04");
                    } else {
                        LogUtil.i(TAG, "BannerContainer Width : " + mAdContainer.getWidth());
                        LogUtil.i(TAG, "BannerContainer Height : " + mAdContainer.getHeight());
                        LogUtil.d(TAG, "Load ad success.");
                        reportEvent("05");
                        refreshLifeCycle(PlatformStatusListener.DISPLAY_SUCCESSFUL);
                    }
                }

                @Override
                public void onAdError(String msg) {
                    LogUtil.d(TAG, "Load ad failure: " + msg);
                    // Any SDK error is reported as a load failure, even after preloading; the
                    // message is only logged.
                    refreshLifeCycle(PlatformStatusListener.LOAD_FAILED);
                }

                @Override
                public void onAdClick() {
                    reportEvent("06");
                    reportClick();
                }
            };
        }

        reportEvent("03");

        // Reset before LOAD_START so the next onAdShow is taken as the end of this preload.
        preloadCompleted = false;
        refreshLifeCycle(PlatformStatusListener.LOAD_START);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mBannerView = new AdView(activity, 4, getThirdAppKey());
                // 设置广告监听
                mBannerView.setAdListener(mAdListener);
                // 大关闭按钮
                mBannerView.setCLoseBtnBig();
                // 设置刷新时间
                mBannerView.setRefreshInterval(getRealInterval());
                // 设置一个 容器 来监听：添加到windows、从windows移除的过程。
                mAdContainer = new BAVContainer(activity);
                // Captured so the detach listener can tell whether its own container is still the
                // current one after a later load has replaced mAdContainer.
                final BAVContainer adContainer = mAdContainer;
                // Stays invisible while attached to the content view for preloading; show makes it
                // visible.
                mAdContainer.setVisibility(View.INVISIBLE);
                // set ad view params
                mAdContainer.addView(mBannerView);
                // set window status listener
                mAdContainer.setWindowStatusListener(new IWindowStatusListener() {
                    @Override
                    public void onAttachToWindow() {
                        LogUtil.i(TAG, "The banner ad view is attached to window.");
                    }

                    @Override
                    public void onDetachFromWindow() {
                        LogUtil.i(TAG, "The banner ad view is detached from window: " + mBannerView);
                        // Detaching from the window counts as closing the ad once preloading is
                        // done; the removal done after preloading, and an earlier load's container
                        // leaving, are skipped. It clears mBannerView.
                        if (preloadCompleted && adContainer == mAdContainer) {
                            closeBannerAd();
                        }
                    }

                    @Override
                    public void onWindowFocusChanged(boolean hasWindowFocus) {
                        // ignore
                    }
                });
                // 将Banner广告添加到根View中进行预加载。
                ViewGroup decorView = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
                decorView.addView(mAdContainer);
            }
        });
    }

    /**
     * 关闭广告
     */
    private void closeBannerAd() {
        // The view removal and DISMISS happen only while a banner view exists; the close event is
        // reported and mBannerView is cleared either way, so a second close sends no second
        // DISMISS.
        if (mBannerView != null) {
            mAdContainer.removeAllViews();
            refreshLifeCycle(PlatformStatusListener.DISMISS);
        }
        reportEvent("07");
        mBannerView = null;
    }

    /**
     * 修正轮播间隔时间
     * 1s = 1000ms
     *
     * @return 5～120(s)
     */
    private int getRealInterval() {
        // The configured interval is treated as milliseconds and cut to whole seconds before
        // clamping to 5..120: 30000 gives 30, 2500 gives 2 and then 5, and 300000 gives 300 and
        // then 120.
        int tempInterval = (int) TimeUnit.MILLISECONDS.toSeconds(getExtraParams().getInterval());
        if (tempInterval < 5) {
            tempInterval = 5;
        } else if (tempInterval > 120) {
            tempInterval = 120;
        }
        return tempInterval;
    }


    @Override
    public void show(@NonNull final ViewGroup contains, @NonNull final Activity activity) {


        // Show requires LOAD_SUCCESSFUL and an existing container; otherwise DISPLAY_FAILED is
        // reported and no view is changed.
        if (getStatus() != PlatformStatusListener.LOAD_SUCCESSFUL || mAdContainer == null) {
            LogUtil.w(TAG, "AD is no ready, but call show()");
            refreshLifeCycle(PlatformStatusListener.DISPLAY_FAILED, "AD is no ready, but call show()");
            return;
        }

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // remove banner from root view
                try {
                    // The container must leave any current parent before it can go into contains;
                    // errors during that removal are ignored.
                    if (mAdContainer != null && mAdContainer.getParent() != null) {
                        ((ViewGroup) mAdContainer.getParent()).removeView(mAdContainer);
                    }
                } catch (Throwable t) {
                    // ignore
                }
                // add to contains
                ViewGroup.LayoutParams layoutParams = contains.getLayoutParams();
                // The params object taken from contains is set to WRAP_CONTENT in both directions
                // and then given to the ad container as its own layout params.
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mAdContainer.setVisibility(View.VISIBLE);
                contains.setVisibility(View.VISIBLE);
                contains.removeAllViews();
                contains.addView(mAdContainer, layoutParams);
                // Reported once the container is in place; display success itself comes later from
                // onAdShow.
                reportEvent("14");
            }
        });
    }

    @Override
    public String getDspName() {
        return "Uniplay";
    }

    @Override
    public String getDspVersion() {
        return "6.1.4";
    }

    @Override
    public boolean isSDKIncluded() {
        return UniplayAdHolder.isSDKIncluded(ClientProperties.sApplicationContext);
    }
}
