/*
 * Adapts the SDK's unified banner view to the base banner lifecycle. load() checks the key and
 * block id and reports the start. On the main thread it then destroys any earlier view and creates
 * and loads a new one, whose ADListener turns SDK callbacks into events and statuses. show()
 * proceeds only after that listener has set LOAD_SUCCESSFUL, and moves the view into the given
 * container; onDestroy() detaches and destroys it. The inLoadingProcess flag limits success
 * reporting to one per load() call.
 */
package com.valretix.platform.banner;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.helper.MainThreadScheduler;
import com.valretix.platform.core.PlatformStatusListener;
import com.valretix.platform.thirdparty.GDTAdHolder;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.comm.util.AdError;

public class GDT2Banner extends BaseBannerPlatform {

    private static final String TAG = "ValretixAds_" + GDT2Banner.class.getSimpleName();

    private UnifiedBannerView mUnifiedBannerView;
    /**
     * Set by load() and cleared by the first onADReceive(), so one LOAD_SUCCESSFUL is reported per
     * load.
     */
    private volatile boolean inLoadingProcess = false;

    @Override
    public void load(@NonNull final Activity activity) {
        // If either value is empty, the load fails at once with LOAD_FAILED and a message, and no
        // SDK call is made.
        if (TextUtils.isEmpty(getThirdAppKey()) || TextUtils.isEmpty(getThirdBlockId())) {
            String errorMsg = "NullParams : [appKey=" + getThirdAppKey() + "thirdBlockId=" + getThirdBlockId() + "]";
            LogUtil.w(errorMsg);
            refreshLifeCycle(PlatformStatusListener.LOAD_FAILED, errorMsg);
            return;
        }

        // Set before the view exists, so the first onADReceive() for the new view is counted.
        inLoadingProcess = true;
        reportEvent("03");
        refreshLifeCycle(PlatformStatusListener.LOAD_START);

        // Event 03 and LOAD_START are sent on the calling thread; creating and loading the view
        // run on the main thread.
        MainThreadScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An earlier view is removed from its parent and destroyed before it is replaced,
                // so repeated loads leave no old view attached.
                if (mUnifiedBannerView != null) {
                    if (mUnifiedBannerView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) mUnifiedBannerView.getParent()).removeView(mUnifiedBannerView);
                    }
                    mUnifiedBannerView.destroy();
                }
                mUnifiedBannerView = new UnifiedBannerView(activity, getThirdAppKey(), getThirdBlockId(), new ADListener());
                mUnifiedBannerView.setDownConfirmPolicy(DownAPPConfirmPolicy.Default);
                mUnifiedBannerView.loadAD();
            }
        });
    }

    @Override
    public void show(@NonNull final ViewGroup contains, @NonNull final Activity activity) {
        // The status is LOAD_SUCCESSFUL only after onADReceive(); otherwise DISPLAY_FAILED is
        // reported and the container is left untouched.
        if (getStatus() != PlatformStatusListener.LOAD_SUCCESSFUL) {
            LogUtil.w(TAG, "AD is no ready, but call show()");
            refreshLifeCycle(PlatformStatusListener.DISPLAY_FAILED, "AD is no ready, but call show()");
            return;
        }
        MainThreadScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reportEvent("14");
                contains.setVisibility(View.VISIBLE);
                // The container is emptied and the view is detached from any old parent, because
                // Android will not add a view that still has a parent.
                contains.removeAllViews();
                if (mUnifiedBannerView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mUnifiedBannerView.getParent()).removeView(mUnifiedBannerView);
                }
                // The view is sized to fill the container.
                contains.addView(mUnifiedBannerView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    @Override
    public String getDspName() {
        return "GDT";
    }

    @Override
    public String getDspVersion() {
        return "4.110.980";
    }

    @Override
    public void onDestroy() {
        // Acts only when a view exists, and nulls the field afterwards, so a second call reports
        // nothing.
        if (mUnifiedBannerView != null) {
            if (mUnifiedBannerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mUnifiedBannerView.getParent()).removeView(mUnifiedBannerView);
            }
            mUnifiedBannerView.destroy();
            mUnifiedBannerView = null;
            reportEvent("07");
            refreshLifeCycle(PlatformStatusListener.DISMISS);
        }
    }

    @Override
    public boolean isSDKIncluded() {
        return GDTAdHolder.isSDKIncluded(ClientProperties.sApplicationContext);
    }

    private class ADListener implements UnifiedBannerADListener {

        public void onNoAD(AdError error) {
            LogUtil.w(TAG, "onNoAd : errorCode=" + error.getErrorCode() + ",msg=" + error.getErrorMsg());
            // Reports LOAD_FAILED without the SDK message. inLoadingProcess stays set, so an
            // onADReceive() before the next load() still counts as success.
            refreshLifeCycle(PlatformStatusListener.LOAD_FAILED);
        }

        public void onADReceive() {
            LogUtil.d(TAG, "onADReceiv");
            // Any further onADReceive() before the next load() finds the flag cleared and reports
            // nothing.
            if (inLoadingProcess) {
                inLoadingProcess = false;
                reportEvent("04");
                refreshLifeCycle(PlatformStatusListener.LOAD_SUCCESSFUL);
            }
        }

        public void onADExposure() {
            LogUtil.d(TAG, "onADExposure");
            reportEvent("05");
            refreshLifeCycle(PlatformStatusListener.DISPLAY_SUCCESSFUL);
        }

        public void onADClosed() {
            LogUtil.d(TAG, "onADClosed");
            reportEvent("07");
            refreshLifeCycle(PlatformStatusListener.DISMISS);
        }

        /**
         * Event 06 goes to the report helper and the click goes straight to the status listener,
         * leaving the stored status unchanged.
         */
        public void onADClicked() {
            LogUtil.d(TAG, "onADClicked");
            reportEvent("06");
            reportClick();
        }

        /**
         * Empty; these three callbacks neither report events nor change the status.
         */
        public void onADLeftApplication() {

        }

        public void onADOpenOverlay() {

        }

        public void onADCloseOverlay() {

        }
    }
}
