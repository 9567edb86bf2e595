/*
 * Adapts the Sigmob splash SDK to the SplashAdListener contract. preload checks its arguments and
 * initializes the SDK on the main thread, then reports the ad ready without fetching anything.
 * Both the fetch and the display start in show, when WindSplashAD is built on the main thread with
 * an AdListener. AdListener turns the SDK's present, fail, click and close callbacks into listener
 * calls and report events. mStatusCode records progress for getStatusCode: 1 while initializing, 2
 * after init, 3 after close, 4 after any failure.
 */
package com.valretix.platform.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.SplashAdListener;
import com.valretix.platform.core.LogMsgConstants;
import com.valretix.platform.thirdparty.SigMobController;
import com.sigmob.windad.Splash.WindSplashAD;
import com.sigmob.windad.Splash.WindSplashADListener;
import com.sigmob.windad.Splash.WindSplashAdRequest;
import com.sigmob.windad.WindAdError;

import java.lang.ref.WeakReference;

public class SigMobSplash extends BaseSplashPlatform {

    private static final String TAG = "ValretixAds_SigMobSplash";

    /**
     * preload and show both post their SDK work through this handler, so SDK init and WindSplashAD
     * construction run on the main thread whatever thread the caller uses.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so the adapter does not keep the Activity alive; show reads it later with get(),
     * which returns null once the Activity has been collected.
     */
    private WeakReference<Activity> mActivity;

    private WindSplashAD mWindSplashAD;
    private SplashAdListener mSplashAdListener;

    private int mStatusCode = 0;
    private String mOurBlockId;

    @Override
    public boolean isSDKIncluded() {
        return SigMobController.isSDKIncluded();
    }

    /**
     * 事件上报
     */
    private void reportEvent(String what) {
        // The block id is added only when non-empty; preload maps a null block id to "", so a
        // report then carries no block id.
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(what)
                .setDspId("Sigmob")
                .setDspVersion("2.13.1");
        if (!TextUtils.isEmpty(mOurBlockId)) {
            builder.setBlockId(mOurBlockId);
        }
        ReportHelper.getInstance().reportSplash(builder);
    }

    /**
     * Used by the parameter checks in preload; it sets status 4 before notifying, so a listener
     * that queries getStatusCode inside onAdsFailure already sees the failure.
     */
    private void callbackFailed(int errorCode, String errorMsg) {
        mStatusCode = 4;
        if (mSplashAdListener != null) {
            mSplashAdListener.onAdsFailure(mOurBlockId, errorCode, errorMsg);
        }
    }

    @Override
    public void reportCloseSplashAd() {
        reportEvent("07");
    }

    @Override
    public void setSkipView(final View tickView) {
        super.setSkipView(tickView);
        // The view is passed to the base class and then hidden on the main thread; a null view is
        // still passed on, but nothing is posted.
        if (tickView != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    tickView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void preload(final Activity activity, String appKey, final String appSecret, final String thirdBlockId, String blockID, SplashAdListener splashAdListener) {
        LogUtil.i(TAG, "SigMob: load ad [appKey=" + appKey + ", AppSecret=" + (TextUtils.isEmpty(appSecret) ? "" : "***") + ", thirdBlockId=" + thirdBlockId + "]");
        mSplashAdListener = splashAdListener;
        mActivity = new WeakReference<Activity>(activity);
        // Listener, activity and block id are stored before any check, so callbackFailed can
        // report the block id even when a check fails.
        mOurBlockId = blockID == null ? "" : blockID;

        // Checks run in the order activity, appKey, thirdBlockId, appSecret; the first empty one
        // ends the call with error 10002, and no report event or SDK init happens.
        if (null == activity) {
            String errorMsg = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.w(TAG, errorMsg);
            callbackFailed(10002, errorMsg);
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            String errorMsg = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.w(TAG, errorMsg);
            callbackFailed(10002, errorMsg);
            return;
        }
        if (TextUtils.isEmpty(thirdBlockId)) {
            String errorMsg = LogMsgConstants.getParameterEmptyLogger("blockId");
            LogUtil.w(TAG, errorMsg);
            callbackFailed(10002, errorMsg);
            return;
        }
        if (TextUtils.isEmpty(appSecret)) {
            String errorMsg = LogMsgConstants.getParameterEmptyLogger("appSecret");
            LogUtil.w(TAG, errorMsg);
            callbackFailed(10002, errorMsg);
            return;
        }
        mStatusCode = 1;
        reportEvent("03");
        // onAdsReady follows init inside the same posted task and no ad is requested, so "ready"
        // here means only that the SDK was initialized.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                SigMobController.getInstance().init(activity.getApplication(), appSecret, appKey);
                mStatusCode = 2;
                reportEvent("04");
                if (mSplashAdListener != null) {
                    mSplashAdListener.onAdsReady(mOurBlockId);
                }
            }
        });
    }

    @Override
    public void show(final ViewGroup viewGroup, String requestedBlockId, String blockId) {

        LogUtil.i(TAG, "SigMob: show ad [ " + requestedBlockId + " ]");

        //构造广告请求对象WindSplashAdRequest
        final WindSplashAdRequest splashAdRequest = new WindSplashAdRequest(thirdPartyBlockId, "User123",null);
        // The request is built on the caller's thread; only the WindSplashAD construction is
        // posted to the main thread.
        splashAdRequest.setDisableAutoHideAd(false);
        splashAdRequest.setFetchDelay(5);

        try {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 构造广告类WindSplashAD，用以展示开屏广告
                    mWindSplashAD = new WindSplashAD(mActivity.get(), viewGroup, splashAdRequest, new AdListener());
                    reportEvent("14");
                }
            });
        } catch (Throwable e){
            e.printStackTrace();
            mStatusCode = 4;
            if (mSplashAdListener != null) {
                mSplashAdListener.onAdsDismissed(mOurBlockId, 2);
            }
        }

    }

    @Override
    public int getStatusCode(String thirdPartyBlockId) {
        // The block id argument is ignored; each instance tracks a single status.
        return mStatusCode;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

        // Only the reference to the SDK object is dropped; no SDK teardown method is called.
        if (mWindSplashAD != null) {
            mWindSplashAD = null;
        }
    }


    /**
     * Passes Sigmob callbacks to mSplashAdListener using the mOurBlockId from preload; present,
     * click and close also send report events 05, 06 and 07, but a failure to present sends none.
     */
    private class AdListener implements WindSplashADListener {

        @Override
        public void onSplashAdSuccessPresentScreen() {
            reportEvent("05");
            if (mSplashAdListener != null) {
                mSplashAdListener.onAdsPresent(mOurBlockId);
            }
        }

        @Override
        public void onSplashAdFailToPresent(WindAdError windAdError, String s) {
            mStatusCode = 4;
            if (mSplashAdListener != null) {
                // The error's toString() becomes the message; the SDK's second string argument is
                // not used.
                mSplashAdListener.onAdsFailure(mOurBlockId, windAdError.getErrorCode(), windAdError.toString());
            }

        }

        @Override
        public void onSplashAdClicked() {
            reportEvent("06");
            if (mSplashAdListener != null) {
                mSplashAdListener.onAdsClick(mOurBlockId);
            }

        }

        @Override
        public void onSplashClosed() {
            // A normal close is reported with dismissal reason 0, unlike the reason 2 that show
            // uses when it cannot post its task.
            mStatusCode = 3;
            reportEvent("07");
            if (mSplashAdListener != null) {
                mSplashAdListener.onAdsDismissed(mOurBlockId, 0);
            }
        }
    }


}
