/*
 * Adapts the SDK's older BannerView to the base banner lifecycle, with an auto-refresh interval
 * taken from the extra params. load() checks the key and block id and reports the start. On the
 * activity's UI thread it then builds a view with a close button and an ADListener and starts
 * loading. The listener maps each SDK callback to an event and a status. show() requires
 * LOAD_SUCCESSFUL and moves the view into the container; onDestroy() destroys the view and reports
 * a dismiss.
 */
package com.valretix.platform.banner;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.platform.core.PlatformStatusListener;
import com.valretix.platform.thirdparty.GDTAdHolder;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

import java.util.concurrent.TimeUnit;

public class GDTBanner extends BaseBannerPlatform {

    private static final String TAG = "ValretixAds_" + GDTBanner.class.getSimpleName();

    private BannerView mBannerView;

    @Override
    public void load(@NonNull final Activity activity) {
        // If either value is empty, the load fails with LOAD_FAILED and a message before any view
        // is built.
        if (TextUtils.isEmpty(getThirdAppKey()) || TextUtils.isEmpty(getThirdBlockId())) {
            String errorMsg = "NullParams : [appKey=" + getThirdAppKey() + "thirdBlockId=" + getThirdBlockId() + "]";
            LogUtil.w(errorMsg);
            refreshLifeCycle(PlatformStatusListener.LOAD_FAILED, errorMsg);
            return;
        }

        reportEvent("03");
        refreshLifeCycle(PlatformStatusListener.LOAD_START);

        // The view is created on the UI thread after event 03 and LOAD_START have already been
        // sent from the calling thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mBannerView = new BannerView(activity, ADSize.BANNER, getThirdAppKey(), getThirdBlockId());
                // set refresh interval in seconds, [5,120]
                mBannerView.setRefresh(getRealInterval());
                mBannerView.setShowClose(true);
                mBannerView.setADListener(new ADListener());
                mBannerView.loadAD();
            }
        });
    }

    /**
     * Converts the params interval from milliseconds to whole seconds, truncating, then clamps it
     * to 5..120. For example, 30000 ms gives 30; 2500 ms gives 2 and is raised to 5; 600000 ms
     * gives 600 and is cut to 120.
     */
    private int getRealInterval() {
        int interval = (int) TimeUnit.MILLISECONDS.toSeconds(getExtraParams().getInterval());
        if (interval < 5) {
            interval = 5;
        } else if (interval > 120) {
            interval = 120;
        }
        return interval;
    }

    @Override
    public void show(@NonNull final ViewGroup contains, @NonNull Activity activity) {
        // Until onADReceiv() sets LOAD_SUCCESSFUL, show() only reports DISPLAY_FAILED.
        if (getStatus() != PlatformStatusListener.LOAD_SUCCESSFUL) {
            LogUtil.w(TAG, "AD is no ready, but call show()");
            refreshLifeCycle(PlatformStatusListener.DISPLAY_FAILED, "AD is no ready, but call show()");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                reportEvent("14");
                contains.setVisibility(View.VISIBLE);
                // The view is detached from any previous parent so it can be re-added here;
                // Android rejects a child that already has a parent.
                contains.removeAllViews();
                if (mBannerView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mBannerView.getParent()).removeView(mBannerView);
                }
                // No layout params are passed, so the container's defaults apply.
                contains.addView(mBannerView);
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
        // The parent's onDestroy() does nothing. The dismiss is reported only when a view exists,
        // and nulling the field makes a second call silent.
        super.onDestroy();
        if (mBannerView != null) {
            mBannerView.destroy();
            mBannerView = null;
            reportEvent("07");
            refreshLifeCycle(PlatformStatusListener.DISMISS);
        }
    }

    @Override
    public boolean isSDKIncluded() {
        return GDTAdHolder.isSDKIncluded(ClientProperties.sApplicationContext);
    }

    private class ADListener implements BannerADListener {
        public void onNoAD(AdError error) {
            LogUtil.w(TAG, "onNoAd : errorCode=" + error.getErrorCode() + ",msg=" + error.getErrorMsg());
            refreshLifeCycle(PlatformStatusListener.LOAD_FAILED);
        }

        /**
         * Every receive reports event 04 and LOAD_SUCCESSFUL; no per-load flag filters repeats.
         */
        public void onADReceiv() {
            LogUtil.d(TAG, "onADReceiv");
            reportEvent("04");
            refreshLifeCycle(PlatformStatusListener.LOAD_SUCCESSFUL);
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
         * Event 06 is reported, then the click goes to the status listener without changing the
         * stored status.
         */
        public void onADClicked() {
            LogUtil.d(TAG, "onADClicked");
            reportEvent("06");
            reportClick();
        }

        public void onADLeftApplication() {

        }

        public void onADOpenOverlay() {

        }

        public void onADCloseOverlay() {

        }
    }
}
