/*
 * Banner platform backed by the Baidu AdView. On the main thread, load replaces any previous
 * AdView and BAVContainer, then attaches the new container invisibly to the activity's content
 * root so the SDK can load. onAdReady detaches it again and reports LOAD_SUCCESSFUL. show moves
 * the container into the caller's view group, sizes the banner from the container width and
 * reports the display. Closing, whether by the SDK, the container's close button or onDestroy,
 * goes through closeBannerAd, which destroys the AdView, so a new load is needed afterwards.
 */
package com.valretix.platform.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mobads.AdSize;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.platform.core.PlatformStatusListener;
import com.valretix.platform.thirdparty.BaiDuSDKController;

import org.json.JSONObject;

/**
 * 描述：百度横幅Banner
 */

public class BaiduBanner extends BaseBannerPlatform {

    private static final String TAG = "ValretixAds_BaiduBanner";

    private AdView mBannerView;
    /**
     * Stays true until the first show after each load, which limits show to one DISPLAY_SUCCESSFUL
     * report per load.
     */
    private volatile boolean firstShowAd = true;
    private volatile boolean inPreloadProcess = true; // 正在预加载直至加载完成
    /**
     * onAdShow reports a display only while this flag is true; show sets it, and a failure or
     * close clears it.
     */
    private volatile boolean inShowingProcess = false; // 正在展示处理流程

    private BAVContainer mAdContainer;
    private AdViewListener mAdListener;
    /**
     * All view work is posted here, to the main thread, so load and show can be called from any
     * thread.
     */
    private Handler mMainHandler;

    public BaiduBanner() {
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    @SuppressWarnings("all")
    @Override
    public void load(@NonNull final Activity activity) {
        if (TextUtils.isEmpty(getThirdAppKey()) || TextUtils.isEmpty(getThirdBlockId())) {
            String msg = "NullParams : [appKey=" + getThirdAppKey() + "thirdBlockId=" + getThirdBlockId() + "]";
            LogUtil.w(msg);
            refreshLifeCycle(PlatformStatusListener.LOAD_FAILED, msg);
            return;
        }
        // The listener is created once and captures the activity of the first load; later loads
        // reuse it.
        if (mAdListener == null) {
            mAdListener = new AdViewListener() {

                @Override
                public void onAdReady(AdView v) {
                    LogUtil.d(TAG, "Load ad success.");
                    try {
                        // Removing all views detaches the AdView from the container; show later
                        // adds it back with its own size.
                        mAdContainer.removeAllViews();
                        ((ViewGroup) activity.findViewById(android.R.id.content)).removeView(mAdContainer);
                    } catch (Throwable e) {
                        LogUtil.e(TAG, "Failed to remove BannerView form activity root view.");
                    }
                    // Only the first onAdReady after a load reports success and event 04.
                    if (inPreloadProcess) {
                        inPreloadProcess = false;
                        refreshLifeCycle(PlatformStatusListener.LOAD_SUCCESSFUL);
                        reportEvent("04");
                    }
                }

                @Override
                public void onAdShow(JSONObject info) {
                    LogUtil.d(TAG, "The ad on show.");
                    LogUtil.e(TAG, "BaiduBannerView width: " + mBannerView.getWidth() + ", height: " + mBannerView.getHeight());
                    // show may already have reported DISPLAY_SUCCESSFUL on the first display, so
                    // this report and that one can both fire.
                    if (inShowingProcess) {
                        LogUtil.d(TAG, "Display ad success.");
                        refreshLifeCycle(PlatformStatusListener.DISPLAY_SUCCESSFUL);
                        reportEvent("05");
                    }
                }

                @Override
                public void onAdClick(JSONObject info) {
                    LogUtil.d(TAG, "The ad clicked.");
                    reportClick();
                    reportEvent("06");
                }

                @Override
                public void onAdFailed(String reason) {
                    LogUtil.d(TAG, "Load ad failure: " + reason);
                    // This reports LOAD_FAILED even after a display, and it clears
                    // inShowingProcess.
                    inShowingProcess = false;
                    refreshLifeCycle(PlatformStatusListener.LOAD_FAILED);
                }

                @Override
                public void onAdSwitch() {
                    LogUtil.d(TAG, "The ads success switch.");
                }

                @Override
                public void onAdClose(JSONObject info) {
                    LogUtil.d(TAG, "The ad closed.");
                    closeBannerAd();
                }
            };
        }
        // These two reports are sent on the calling thread, before the posted work runs.
        refreshLifeCycle(PlatformStatusListener.LOAD_START);
        reportEvent("03");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                BaiDuSDKController.getInstance().init(activity, getThirdAppKey());
                // The old AdView is detached and destroyed before the new one is created, so only
                // one is alive at a time.
                if (mBannerView != null) {
                    if (mAdContainer != null) {
                        mAdContainer.removeView(mBannerView);
                    }
                    mBannerView.destroy();
                }
                if (mAdContainer != null && mAdContainer.getParent() != null) {
                    ((ViewGroup) mAdContainer.getParent()).removeView(mAdContainer);
                }
                mBannerView = new AdView(activity, AdSize.Banner, getThirdBlockId());
                mBannerView.setListener(mAdListener);
                mAdContainer = new BAVContainer(activity);
                mAdContainer.setOnCloseListener(new ICloseListener() {
                    @Override
                    public void onClosed() {
                        LogUtil.d(TAG, "The ad closed container close.");
                        closeBannerAd();
                    }
                });
                // The container stays invisible while loading; it is attached to the content root
                // only so the SDK has a view inside a window.
                mAdContainer.setVisibility(View.INVISIBLE);
                mAdContainer.addView(mBannerView);
                firstShowAd = true;
                // The flags are reset after the old view is gone, so callbacks from the new AdView
                // see a fresh load.
                inPreloadProcess = true;
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(mAdContainer);
            }
        });
    }

    /**
     * A second call skips the destroy and event 07, because mBannerView is then null, but it still
     * reports DISMISS.
     */
    private void closeBannerAd() {
        inShowingProcess = false;
        if (mBannerView != null) {
            // mAdContainer is non-null whenever mBannerView is, because load creates both
            // together.
            mAdContainer.removeView(mBannerView);
            mBannerView.destroy();
            reportEvent("07");
            mBannerView = null;
        }
        refreshLifeCycle(PlatformStatusListener.DISMISS);
    }

    @Override
    public void show(@NonNull final ViewGroup contains, @NonNull final Activity activity) {
        // mBannerView is null after closeBannerAd until the next load creates a new one.
        if (getStatus() != PlatformStatusListener.LOAD_SUCCESSFUL
                || mBannerView == null) {
            LogUtil.w(TAG, "AD is no ready, but call show()");
            refreshLifeCycle(PlatformStatusListener.DISPLAY_FAILED, "AD is no ready, but call show()");
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // 将传进来的容器作为最外层布局，BannerContainer再添加到该布局中
                    mAdContainer.removeAllViews();
                    // Detaching the container from any parent, such as the content root if
                    // onAdReady never removed it, lets it be added to contains.
                    if (mAdContainer.getParent() != null) {
                        ((ViewGroup) mAdContainer.getParent()).removeView(mAdContainer);
                    }
                    contains.setVisibility(View.VISIBLE);
                    contains.removeAllViews();
                    contains.addView(mAdContainer, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    // Show BannerView
                    mAdContainer.removeAllViews();
                    // 确定布局尺寸添加到容器中
                    int bannerWidth = contains.getWidth();
                    // Falls back to the screen width when contains has not been laid out yet and
                    // reports a width of 0.
                    if (bannerWidth <= 0) {
                        bannerWidth = contains.getResources().getDisplayMetrics().widthPixels;
                    }
                    int bannerHeight = getBannerHeight(bannerWidth);
                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(bannerWidth, bannerHeight);
                    flp.gravity = Gravity.CENTER;
                    mAdContainer.addView(mBannerView, flp);
                    mBannerView.setVisibility(View.VISIBLE);
                    mAdContainer.setVisibility(View.VISIBLE);
                    inShowingProcess = true;
                    reportEvent("14");
                    // On the first show after a load, the display is reported here at once,
                    // without waiting for onAdShow.
                    if (firstShowAd) {
                        LogUtil.d(TAG, "First display of baidu banner ads.");
                        firstShowAd = false;
                        reportEvent("05");
                        refreshLifeCycle(PlatformStatusListener.DISPLAY_SUCCESSFUL);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    inShowingProcess = false;
                    refreshLifeCycle(PlatformStatusListener.DISPLAY_FAILED, "Internal error!");
                }
            }
        });
    }

    /**
     * Uses a 20:3 ratio with integer math: a width of 1080 gives 162, and 720 gives 108.
     */
    private int getBannerHeight(int width) {
        //   20 : 3
        return width * 3 / 20;
    }

    @Override
    public String getDspName() {
        return "Baidu";
    }

    @Override
    public String getDspVersion() {
        return "5.8.1";
    }

    /**
     * Tearing down the platform destroys the banner and reports DISMISS.
     */
    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "The ad closed detach from window ");
        closeBannerAd();
    }

    @Override
    public boolean isSDKIncluded() {
        return BaiDuSDKController.isSDKIncluded(ClientProperties.sApplicationContext);
    }
}
