/*
 * Adapts the Mintegral interstitial video SDK to BaseInsertPlatform much like the plain
 * interstitial adapter. preload validates inputs, initialises the shared SDK once, builds one
 * MTGInterstitialVideoHandler with the block id and starts a load. The inner MyListener turns SDK
 * callbacks into mStatus changes, reports and calls on the caller's listener under mOurBlockId.
 * isLoading is set when a load starts and cleared by either load outcome, so repeated preloads
 * don't start overlapping loads. show plays the video only when mStatus is 2, which only
 * onVideoLoadSuccess sets.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mintegral.msdk.interstitialvideo.out.MTGInterstitialVideoHandler;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.thirdparty.MTGAdManagerHolder;

import java.util.Map;

public class MintegralVideoInterstitial extends BaseInsertPlatform {
    private static final String TAG = "ValretixAds_" + MintegralVideoInterstitial.class.getSimpleName();
    public final static String NAME = "Mobvista-CY";
    public final static String VERSION = "9.10.0";

    private InterstitialAdEventListener mListener;
    private MTGInterstitialVideoHandler mInterstitialVideoHandler;
    // 0 idle, 1 loading, 2 cached, 3 shown, 4 error
    private int mStatus = 0;
    /**
     * True from the moment load is called until onVideoLoadSuccess or onVideoLoadFail. While it is
     * true, further preloads skip load but still report a request and set status 1.
     */
    private boolean isLoading = false;
	private String mOurBlockId = "";

    @Override
    public void preload(final Activity activity, final String appId, final String blockId, final String appKey, String ourBlockId, InterstitialAdEventListener adEventListener) {
        LogUtil.i(TAG, "preload mobvista-CY : [appKey=" + appId + ",blockId=" + blockId + ",ourBlockId=" + ourBlockId + "]");
        mListener = adEventListener;
		mOurBlockId = ourBlockId;
        // There is no app key check here; the first failing check ends preload before any report
        // or status change.
        if (checkStringEmpty(mListener, mOurBlockId, 2, mOurBlockId))
            return;
        if (checkStringEmpty(mListener, mOurBlockId, 1, appId))
            return;
        if (checkStringEmpty(mListener, mOurBlockId, 3, blockId))
            return;
        if (isActivityNull(mListener, mOurBlockId, activity))
            return;

        reportEvent("03");
        mStatus = 1;


        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shared static flag: whichever Mintegral adapter preloads first initialises the
                // SDK with its own app key and id.
                if (!ValretixAdsConfig.mintegralStatus) {
                    ValretixAdsConfig.mintegralStatus = true;
					MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
					Map<String, String> configMap = sdk.getMTGConfigurationMap(appKey, appId);
                    sdk.init(configMap, activity.getApplication());
                }
                if (null == mInterstitialVideoHandler) {
                    // The handler is bound to the block id of the first preload that builds it and
                    // is kept for later loads.
                    mInterstitialVideoHandler = new MTGInterstitialVideoHandler(activity, blockId);
                    // Despite its reward-video name, this setter is how the SDK delivers this
                    // handler's callbacks to MyListener.
                    mInterstitialVideoHandler.setRewardVideoListener(new MyListener());
                }
                if (!isLoading) {
                    isLoading = true;
                    mInterstitialVideoHandler.load();
                }
            }
        });
    }

    @Override
    public void show(Activity activity, String blockId, String ourBlockId) {
        checkStringEmpty(mListener, mOurBlockId, 2, ourBlockId);
			
	    mOurBlockId = ourBlockId;
        // Runs on the calling thread, without the runOnUiThread hop used in preload; the request
        // is reported before the SDK show call.
        if (null != mInterstitialVideoHandler && mStatus == 2) {
            reportEvent("14");
            mInterstitialVideoHandler.show();
        } else {
            // Any other state, such as 1 while loading or 3 after a show, becomes an error with a
            // SHOW_ERROR callback.
            mStatus = 4;
            if (mListener != null) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "no ready but call show()");
            }
        }
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        return mStatus;
    }

    /**
     * Reports an event
     * @param event  The event type code to be reported, e.g. "03" request, "04" loaded, "05" shown
     */
    private void reportEvent(String event) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(event)
                .setDspId(NAME)
                .setDspVersion(VERSION)
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportInterstitial(builder);
    }

    @Override
    public boolean isSDKIncluded() {
        return MTGAdManagerHolder.isSDKIncluded();
    }

    /**
     * Non-static so the callbacks can update the adapter's fields directly.
     */
    private class MyListener implements InterstitialVideoListener {

        @Override
        public void onVideoLoadSuccess(String unitId) {
            // Clearing the flag on both success and failure lets the next preload start a fresh
            // load.
            isLoading = false;
            LogUtil.w(TAG, "onVideoLoadSuccess [unitId=" + unitId + "]");
            mStatus = 2;
			reportEvent("04");
            if (mListener != null) {
                mListener.onCacheReady(mOurBlockId);
            }
        }

        @Override
        public void onLoadSuccess(String unitId) {
        }

        @Override
        public void onVideoLoadFail(String msg) {
            isLoading = false;
            mStatus = 4;
            LogUtil.w(TAG, "onVideoLoadFail [msg=" + msg + "]");
            if (mListener != null) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, msg);
            }
        }

        @Override
        public void onAdShow() {
            LogUtil.i(TAG, "onAdShow()");
            mStatus = 3;
			reportEvent("05");
            if (mListener != null) {
                mListener.onAdShow(mOurBlockId, NAME);
            }
        }

        @Override
        public void onAdClose(boolean isCompleteView) {
            LogUtil.w(TAG, "onVideoLoadSuccess [isCompleteView=" + isCompleteView + "]");
            // A close without a complete view sends an extra report first. A skipped video
            // therefore yields two reports, a fully watched one only the close report.
            if (!isCompleteView) {
                reportEvent("16");
            }
            reportEvent("07");
            if (null != mListener) {
                mListener.onAdClose(mOurBlockId);
            }
        }

        @Override
        public void onShowFail(String msg) {
            // Show failures reach the caller as INTERNAL_ERROR, the same code load failures use.
            mStatus = 4;
            if (mListener != null) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "onVideoLoadSuccess [msg=" + msg + "]");
            }
        }

        @Override
        public void onVideoAdClicked(String unitId) {
            reportEvent("06");
            if (null != mListener) {
                mListener.onAdClick(mOurBlockId);
            }
        }

        @Override
        public void onVideoComplete(String unitId) {
            LogUtil.d(TAG, "onVideoComplete: " + unitId);
        }

        @Override
        public void onEndcardShow(String s) {
            LogUtil.d(TAG, "onEndcardShow: " + s);
        }
    }


}
