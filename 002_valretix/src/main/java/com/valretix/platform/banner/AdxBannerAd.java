/*
 * Banner platform backed by the in-house BannerView. load checks the app key and block id, creates
 * the view once and asks it to load. The view's listener turns its events into lifecycle states
 * through refreshLifeCycle. show adds the view to the caller's container only when getStatus
 * reports LOAD_SUCCESSFUL. isInLoadingProcess limits LOAD_SUCCESSFUL to at most one report per
 * load call.
 */
package com.valretix.platform.banner;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.adx.api.banner.BannerAdListener;
import com.valretix.adx.api.banner.BannerView;
import com.valretix.common.utils.LogUtil;
import com.valretix.platform.core.PlatformStatusListener;

/**
 * Mobgi自有广告源实现
 */
public class AdxBannerAd extends BaseBannerPlatform {

    private static final String TAG = "ValretixAds_ValretixBannerAd";

    private BannerView mBannerView;
    private volatile boolean isInLoadingProcess = false;

    @Override
    public void load(@NonNull final Activity activity) {
        // Missing credentials fail the load at once, without reporting LOAD_START.
        if (TextUtils.isEmpty(getThirdAppKey()) || TextUtils.isEmpty(getThirdBlockId())) {
            String msg = "NullParams : [appKey=" + getThirdAppKey() + "thirdBlockId=" + getThirdBlockId() + "]";
            LogUtil.w(msg);
            refreshLifeCycle(PlatformStatusListener.LOAD_FAILED, msg);
            return;
        }
        isInLoadingProcess = true;
        refreshLifeCycle(PlatformStatusListener.LOAD_START);
        // The view and its listener are created only on the first load, with the activity passed
        // then; later loads reuse them and just call loadAd again.
        if (mBannerView == null) {
            mBannerView = new BannerView(activity, getThirdAppKey(), getThirdBlockId(), new BannerAdListener() {

                @Override
                public void onAdLoaded() {
                    LogUtil.d(TAG, "[AdxBannerAd] #onAdLoaded : " + isInLoadingProcess);
                    // A repeated onAdLoaded within the same load is ignored, because the first one
                    // cleared the flag.
                    if (isInLoadingProcess) {
                        isInLoadingProcess = false;
                        refreshLifeCycle(PlatformStatusListener.LOAD_SUCCESSFUL);
                    }
                }

                @Override
                public void onAdLoadFailed(int errorCode, String msg) {
                    LogUtil.w(TAG, "[AdxBannerAd] #onAdLoadFailed : errorCode=" + errorCode + ",msg=" + msg);
                    // isInLoadingProcess stays set here, so a later onAdLoaded still reports
                    // success.
                    refreshLifeCycle(PlatformStatusListener.LOAD_FAILED, String.format("[errCode=%s, errMsg=%s]", errorCode, msg));
                }

                @Override
                public void onAdShow() {
                    LogUtil.d(TAG, "[AdxBannerAd] #onAdShow ");
                    refreshLifeCycle(PlatformStatusListener.DISPLAY_SUCCESSFUL);
                }

                @Override
                public void onAdClicked() {
                    LogUtil.d(TAG, "[AdxBannerAd] #onAdClicked ");
                    reportClick();
                }

                @Override
                public void onAdError(int errorCode, String msg) {
                    LogUtil.w(TAG, "[AdxBannerAd] #onAdError : errorCode=" + errorCode + ",msg=" + msg);
                    refreshLifeCycle(PlatformStatusListener.DISPLAY_FAILED);
                }
            });
        }
        mBannerView.loadAd();
    }

    @Override
    public void show(@NonNull ViewGroup container, @NonNull Activity activity) {
        if (getStatus() != PlatformStatusListener.LOAD_SUCCESSFUL) {
            LogUtil.w(TAG, "[AdxBannerAd] #show: AD is no ready, but call show()");
            refreshLifeCycle(PlatformStatusListener.DISPLAY_FAILED, "AD is no ready, but call show()");
            return;
        }
        try {
            // Event 14 is reported before the view is attached, so it is sent even when attaching
            // fails.
            reportEvent("14");
            container.setVisibility(View.VISIBLE);
            container.removeAllViews();
            // If the view still has another parent, addView throws IllegalStateException, and the
            // catch below turns that into DISPLAY_FAILED.
            container.addView(mBannerView);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            LogUtil.w(TAG, "[AdxBannerAd] #show: Unknown error, " + throwable.getMessage());
            refreshLifeCycle(PlatformStatusListener.DISPLAY_FAILED, "Unknown error, " + throwable.getMessage());
        }
    }

    @Override
    public String getDspName() {
        return "Valretix";
    }

    @Override
    public String getDspVersion() {
        return "4.7.5.0";
    }

    @Override
    public boolean isSDKIncluded() {
        return true;
    }
}
