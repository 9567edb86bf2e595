/*
 * Loads a Toutiao SDK banner and shows it inside a container the caller passes in, as one platform
 * behind BaseBannerPlatform. load checks the app key and block id. It then gets the shared
 * TTAdManager on the UI thread, asks for one banner, and caches the TTBannerAd that comes back;
 * refreshLifeCycle reports each outcome. show must follow a LOAD_SUCCESSFUL status with an ad in
 * the cache: it sets click, impression and dislike callbacks on the cached ad, then swaps its view
 * into the container. The isShow flag, shared by show and the impression callback, allows only one
 * DISPLAY_SUCCESSFUL for each show call.
 */
package com.valretix.platform.banner;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTBannerAd;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.common.utils.ScreenUtil;
import com.valretix.platform.core.PlatformStatusListener;
import com.valretix.platform.thirdparty.ToutiaoManagerHolder;

/**
 * Toutiao banner
 */
public class ToutiaoBanner extends BaseBannerPlatform {

    private static final String TAG = "ValretixAds_" + ToutiaoBanner.class.getSimpleName();

    /**
     * 默认banner创意宽度
     */
    private static final int DEFAULT_WIDTH = 640;
    /**
     * 默认banner创意高度
     */
    private static final int DEFAULT_HEIGHT = 100;

    private TTAdNative mTTAdNative;
    private TTAdManager mTTAdManager;
    /**
     * Banner handed over by onBannerAdLoad on the UI thread; show refuses to run while it is null.
     */
    private TTBannerAd mTTBannerAd;
    private int mBannerWidth;
    private int mBannerHeight;
    /**
     * Reset to false by each show and set by the first onAdShow after it.
     */
    private boolean isShow = false;

    @Override
    public void load(@NonNull final Activity activity) {
        // The app key and the block id are both required; if either is empty the load fails at
        // once, before any event is reported or LOAD_START is sent.
        if (TextUtils.isEmpty(getThirdAppKey()) || TextUtils.isEmpty(getThirdBlockId())) {
            String err = "NullParams : [appKey=" + getThirdAppKey()
                    + "thirdBlockId=" + getThirdBlockId() + "]";
            LogUtil.w(err);
            refreshLifeCycle(PlatformStatusListener.LOAD_FAILED, err);
            return;
        }

        reportEvent("03");
        refreshLifeCycle(PlatformStatusListener.LOAD_START);

        // 初始化广告容器的宽高(px)
        final Context applicationContext = activity.getApplicationContext();
        mBannerWidth = ScreenUtil.getScreenWidth(applicationContext);
        // Height keeps the 640:100 creative ratio: a screen 1080 px wide gives 1080 / 6.4 =
        // 168.75, which is cut to 168 px.
        mBannerHeight = (int) (mBannerWidth / ((float) DEFAULT_WIDTH / DEFAULT_HEIGHT));
        LogUtil.e(TAG, "BannerWidth: " + mBannerWidth + ", BannerHeight: " + mBannerHeight);

        // 在主线程里初始化
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String appName = PackageUtil.getAppName(applicationContext);
                String appId = getThirdAppKey();

                // The manager comes from a shared holder given the app id and app name; a null
                // result means the SDK can't be used, and the load ends as LOAD_FAILED.
                mTTAdManager = ToutiaoManagerHolder.getInstance(appId, appName, applicationContext);
                if (mTTAdManager == null) {
                    String errorMessage = "Ad platform is not available.";
                    refreshLifeCycle(PlatformStatusListener.LOAD_FAILED, errorMessage);
                    return;
                }
                mTTAdNative = mTTAdManager.createAdNative(activity);

                // Asks for a single creative sized 640x100, the same ratio used for the height
                // above.
                AdSlot adSlot = new AdSlot.Builder()
                        .setCodeId(getThirdBlockId())//广告位id
                        .setSupportDeepLink(true)
                        .setAdCount(1)
                        .setImageAcceptedSize(DEFAULT_WIDTH, DEFAULT_HEIGHT)
                        .setUserID("user123")//用户id
                        .build();
                mTTAdNative.loadBannerAd(adSlot, new TTAdNative.BannerAdListener() {

                    @Override
                    public void onError(int i, String s) {
                        // Error code 40018 gets an extra log line saying the package names do not
                        // match; every error, that one included, then fails the load with the SDK
                        // message.
                        if (i==40018){
                            Log.e("tag_valretix","Toutiao: The package names do not match."+s);
                        }
                        LogUtil.w(TAG, "onError, errorCode " + i + ", msg " + s);
                        refreshLifeCycle(PlatformStatusListener.LOAD_FAILED, s);
                    }

                    @Override
                    public void onBannerAdLoad(TTBannerAd ad) {
                        LogUtil.d(TAG, "onBannerAdLoad");
                        //加载广告成功
                        // 缓存 TTBannerAd, 在 show 的时候再添加到广告容器里
                        mTTBannerAd = ad;
                        reportEvent("04");
                        // Sent only after the ad is cached, so a show that reacts to this status
                        // finds mTTBannerAd already set.
                        refreshLifeCycle(PlatformStatusListener.LOAD_SUCCESSFUL);
                    }


                });


            }
        });

    }

    /**
     * 修正轮播间隔时间
     *
     * @return 5～120(s)
     */
    private int getRealInterval() {
        // Clamps the configured interval to 5..120, with no unit conversion: 3 becomes 5, 200
        // becomes 120, and 30 stays 30.
        int tempInterval = getExtraParams().getInterval();
        if (tempInterval < 5) {
            tempInterval = 5;
        } else if (tempInterval > 120) {
            tempInterval = 120;
        }
        return tempInterval;
    }

    @Override
    public void show(@NonNull final ViewGroup contains, @NonNull final Activity activity) {
        // Needs both the LOAD_SUCCESSFUL status and a cached ad; otherwise DISPLAY_FAILED is
        // reported and the container is left alone.
        if (getStatus() != PlatformStatusListener.LOAD_SUCCESSFUL || mTTBannerAd == null) {
            String err = "AD is no ready, but call show";
            LogUtil.w(TAG, err);
            refreshLifeCycle(PlatformStatusListener.DISPLAY_FAILED, err);
            return;
        }

        // 在主线程里添加广告视图
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 获取 Banner View 后添加到容器中
                View view = mTTBannerAd.getBannerView();
                if (null == view) {
                    String errMsg = "AD is ready, but view is null";
                    LogUtil.w(TAG, errMsg);
                    refreshLifeCycle(PlatformStatusListener.DISPLAY_FAILED, errMsg);
                    return;
                }
                reportEvent("14");
                // Cleared before the listeners are set, so the first impression of this show
                // counts even if an earlier show already had one.
                isShow = false;
                // 设置轮播的时间间隔
                mTTBannerAd.setSlideIntervalTime(getRealInterval());
                mTTBannerAd.setBannerInteractionListener(new TTBannerAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        LogUtil.d(TAG, "onAdClicked, type is " + type);
                        //广告点击
                        reportEvent("06");
                        reportClick();
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        LogUtil.d(TAG, "onAdShow, type is " + type);
                        //广告展示
                        if (!isShow) {
                            reportEvent("05");
                            isShow = true;
                            refreshLifeCycle(PlatformStatusListener.DISPLAY_SUCCESSFUL);
                        }
                    }
                });

                //设置关闭（不喜欢）的回调
                mTTBannerAd.setShowDislikeIcon(new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onSelected(int position, String value) {
                        LogUtil.d(TAG, "close : " + value);
                        reportEvent("07");
                        // Picking a dislike reason empties the container and reports DISMISS;
                        // cancelling the dialog leaves the banner in place.
                        contains.removeAllViews();
                        refreshLifeCycle(PlatformStatusListener.DISMISS);
                    }

                    @Override
                    public void onCancel() {
                        LogUtil.d(TAG, "onCancel");
                    }
                });

                // Clears whatever the container held before, such as an earlier banner, and makes
                // sure it is visible.
                contains.removeAllViews();
                contains.setVisibility(View.VISIBLE);
                // Android will not add a view that still has a parent, so the banner view is first
                // taken out of any earlier container, for example when show runs a second time.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                contains.addView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });

    }

    @Override
    public String getDspName() {
        return "Toutiao";
    }

    @Override
    public String getDspVersion() {
        // Fixed string returned as the version; it is not read from the SDK.
        return "2.5.2.6";
    }

    @Override
    public boolean isSDKIncluded() {
        return ToutiaoManagerHolder.isSDKIncluded();
    }

}
