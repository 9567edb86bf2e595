/*
 * Adapts the SDK's express banner ad to the base banner lifecycle, and reports success only after
 * the ad has rendered. setLoadParams() supplies the accepted size. load() checks the keys, falls
 * back to a default size, and on the UI thread gets the shared ad manager and requests one express
 * ad. LoadListener keeps the first ad, sets its slide interval, attaches listeners through
 * bindAdListener() and calls render(); onRenderSuccess() stores the rendered view and sets
 * LOAD_SUCCESSFUL. show() needs both the ad and its view, and onDestroy() detaches and destroys
 * them.
 */
package com.valretix.platform.banner;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.valretix.ads.api.AdSlot;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.platform.core.PlatformStatusListener;
import com.valretix.platform.thirdparty.ToutiaoManagerHolder;

import java.lang.ref.WeakReference;
import java.util.List;

public class Toutiao2Banner extends BaseBannerPlatform {

    private static final String TAG = "ValretixAds_" + Toutiao2Banner.class.getSimpleName();
    /**
     * Fallback size in dp, applied by load() when either accepted dimension is zero or less.
     */
    private static final int DEFAULT_WIDTH = 320;
    private static final int DEFAULT_HEIGHT = 50;

    private TTAdManager mTTAdManager;
    private TTAdNative mTTAdNative;
    private int mBannerWidth;
    private int mBannerHeight;
    private View mBannerView;
    /**
     * Held weakly so the adapter does not keep the activity alive; show() sets the dislike
     * callback only while the activity still exists.
     */
    private WeakReference<Activity> mActivityRef;
    /**
     * Taken just before render(); both render callbacks log the milliseconds elapsed since then.
     */
    private long startTime;
    /**
     * The first ad from the latest load, kept until onDestroy(); show() reports DISPLAY_FAILED
     * while it is null.
     */
    private TTNativeExpressAd mTTNativeBannerAd;

    @Override
    public void setLoadParams(AdSlot loadParams) {
        super.setLoadParams(loadParams);
        // Apply ours parameters
        mBannerWidth = (int) loadParams.getExpressViewAcceptedWidth();
        mBannerHeight = (int) loadParams.getExpressViewAcceptedHeight();
    }

    @Override
    public void load(@NonNull final Activity activity) {
        if (TextUtils.isEmpty(getThirdAppKey()) || TextUtils.isEmpty(getThirdBlockId())) {
            String errorMsg = "NullParams : [appKey=" + getThirdAppKey() + "thirdBlockId=" + getThirdBlockId() + "]";
            LogUtil.w(errorMsg);
            refreshLifeCycle(PlatformStatusListener.LOAD_FAILED, errorMsg);
            return;
        }


        LogUtil.d(TAG, String.format("[Toutiao2] Load banner ad tpAppKey=%s, tpBlockId=%s", getThirdAppKey(), getThirdBlockId()));
        final Context context = activity.getApplicationContext();
        mActivityRef = new WeakReference<>(activity);
        // If either side is zero or negative, both are reset, e.g. 300 x 0 becomes 320 x 50, so a
        // half-set size is never sent.
        if (mBannerWidth <= 0 || mBannerHeight <= 0) {
            mBannerWidth = DEFAULT_WIDTH;
            mBannerHeight = DEFAULT_HEIGHT;
        }
        LogUtil.d(TAG, "BannerWidth: " + mBannerWidth + ", BannerHeight: " + mBannerHeight);
        // LOAD_START is sent on the calling thread, while event 03 is sent later on the UI thread
        // and only when a manager is obtained.
        refreshLifeCycle(PlatformStatusListener.LOAD_START);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String appName = PackageUtil.getAppName(context);
                String tpAppKey = getThirdAppKey();
                // Looks up the manager by app key and app name; a null result ends the load with
                // LOAD_FAILED and no request is made.
                mTTAdManager = ToutiaoManagerHolder.getInstance(tpAppKey, appName, context);
                if (mTTAdManager != null) {
                    mTTAdNative = mTTAdManager.createAdNative(activity);
                    // The full class name is needed because the imported AdSlot is the
                    // com.valretix.ads.api type taken by setLoadParams().
                    com.bytedance.sdk.openadsdk.AdSlot adSlot = new com.bytedance.sdk.openadsdk.AdSlot.Builder()
                            .setCodeId(getThirdBlockId()) //广告位id
                            .setSupportDeepLink(true)
                            .setAdCount(1) //请求广告数量为1条
                            .setExpressViewAcceptedSize(mBannerWidth, mBannerHeight)//期望模板广告view的size,单位dp
                            .setImageAcceptedSize(640, 320)
                            .setUserID("user123")//用户id
                            .build();
                    // Results arrive in LoadListener; a loaded ad still has to render before
                    // success is reported.
                    mTTAdNative.loadBannerExpressAd(adSlot, new LoadListener());
                    reportEvent("03");
                } else {
                    refreshLifeCycle(PlatformStatusListener.LOAD_FAILED, "Ad platform is not available.");
                }
            }
        });

    }

    /**
     * Uses the same 5 to 120 second bounds, kept in milliseconds: 3000 becomes 5000, 60000 stays
     * 60000, and 300000 becomes 120000.
     */
    private int getRealInterval() {
        int interval = getExtraParams().getInterval();
        if (interval < 5000) {
            interval = 5000;
        } else if (interval > 120000) {
            interval = 120000;
        }
        return interval;
    }

    @Override
    public void show(@NonNull final ViewGroup contains, @NonNull Activity activity) {
        // Needs status 11 and a loaded ad. The rendered view is checked later, on the UI thread,
        // because only onRenderSuccess() sets it.
        if (11 != getStatus() || mTTNativeBannerAd == null) {
            String errorMsg = "AD is no ready, but call show";
            LogUtil.w(TAG, errorMsg);
            refreshLifeCycle(PlatformStatusListener.DISPLAY_FAILED, errorMsg);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBannerView == null) {
                    String errorMsg = "AD is ready, but view is null";
                    LogUtil.w(TAG, errorMsg);
                    refreshLifeCycle(PlatformStatusListener.DISPLAY_FAILED, errorMsg);
                    return;
                }

                // The dislike callback needs the activity; if the activity has been collected, the
                // ad is still shown, just without this callback.
                if (mActivityRef != null && mActivityRef.get() != null) {
                    mTTNativeBannerAd.setDislikeCallback(mActivityRef.get(), new TTAdDislike.DislikeInteractionCallback() {
                        // Choosing a dislike reason reports event 07, empties the container and
                        // sets DISMISS. The ad object itself stays until onDestroy().
                        public void onSelected(int position, String value) {
                            LogUtil.d(TAG, "close : " + value);
                            reportEvent("07");

                            contains.removeAllViews();
                            refreshLifeCycle(PlatformStatusListener.DISMISS);
                        }

                        public void onCancel() {
                            LogUtil.d(TAG, "onCancel");
                        }
                    });
                }
                reportEvent("14");
                // The container is cleared and the view detached from any old parent, so the same
                // view can move between containers; Android rejects a child that still has a
                // parent.
                contains.removeAllViews();
                contains.setVisibility(View.VISIBLE);
                if (mBannerView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mBannerView.getParent()).removeView(mBannerView);
                }
                contains.addView(mBannerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        });
    }

    @Override
    public String getDspName() {
        return "Toutiao";
    }

    @Override
    public String getDspVersion() {
        return "2.5.2.6";
    }

    private void bindAdListener(TTNativeExpressAd ad) {
        // These callbacks set the status after loading: the render result decides the load
        // outcome, and show and click report display and click.
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            public void onAdClicked(View view, int type) {
                LogUtil.d(TAG, "onAdClicked, type is " + type);
                reportEvent("06");
                reportClick();
            }

            public void onAdShow(View view, int type) {
                LogUtil.d(TAG, "onAdShow, type is " + type);
                reportEvent("05");
                refreshLifeCycle(PlatformStatusListener.DISPLAY_SUCCESSFUL);
            }

            // A render failure is reported as LOAD_FAILED, because only a successful render sets
            // LOAD_SUCCESSFUL.
            public void onRenderFail(View view, String s, int i) {
                long endTime = System.currentTimeMillis();
                LogUtil.w(TAG, "render fail:" + (endTime - startTime));
                refreshLifeCycle(PlatformStatusListener.LOAD_FAILED, "Ad load success, but ad render failed.");
            }

            public void onRenderSuccess(View view, float width, float height) {
                long endTime = System.currentTimeMillis();
                LogUtil.d(TAG, "render suc:" + (endTime - startTime) + ", width=" + width + ", height=" + height);
                // show() uses this view; until it is set, show() reports DISPLAY_FAILED on the UI
                // thread.
                mBannerView = view;

                reportEvent("04");
                refreshLifeCycle(PlatformStatusListener.LOAD_SUCCESSFUL);
            }

        });

        // only download-type ads get a download listener
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return;
        }
        ad.setDownloadListener(new TTAppDownloadListener() {
            // Empty; download progress changes neither status nor reporting.
            public void onIdle() {

            }

            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

            }

            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

            }

            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

            }

            public void onInstalled(String fileName, String appName) {

            }

            public void onDownloadFinished(long totalBytes, String fileName, String appName) {

            }
        });
    }

    @Override
    public void onDestroy() {
        // Only reports when an ad exists. The fields are nulled, so a second call does nothing.
        if (mTTNativeBannerAd != null) {
            if (mBannerView != null && mBannerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mBannerView.getParent()).removeView(mBannerView);
            }
            mTTNativeBannerAd.destroy();
            mTTNativeBannerAd = null;
            mBannerView = null;
            reportEvent("07");
            refreshLifeCycle(PlatformStatusListener.DISMISS);
        }
    }

    @Override
    public boolean isSDKIncluded() {
        return ToutiaoManagerHolder.isSDKIncluded();
    }

    private class LoadListener implements TTAdNative.NativeExpressAdListener {

        public void onError(int errorCode, String errorMsg) {
            // Error 40018 is also logged under a separate tag with a package-name message; every
            // error ends as LOAD_FAILED carrying the SDK message.
            if (errorCode == 40018) {
                Log.e("tag_valretix", "Toutiao: The package names do not match." + errorMsg);
            }
            LogUtil.w(TAG, "onError, errorCode " + errorCode + ", msg " + errorMsg);
            refreshLifeCycle(PlatformStatusListener.LOAD_FAILED, errorMsg);
        }

        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
            // A null or empty list fails the load; otherwise only the first ad is used, matching
            // the single ad requested.
            if (ads == null || ads.size() == 0) {
                String errorMsg = "Ad load method is invoked, but ad data list is empty.";
                refreshLifeCycle(PlatformStatusListener.LOAD_FAILED, errorMsg);
                return;
            }
            mTTNativeBannerAd = ads.get(0);
            mTTNativeBannerAd.setSlideIntervalTime(getRealInterval());
            bindAdListener(mTTNativeBannerAd);
            // Taken right before render(), so the logged time covers rendering alone.
            startTime = System.currentTimeMillis();
            mTTNativeBannerAd.render();
        }
    }

}
