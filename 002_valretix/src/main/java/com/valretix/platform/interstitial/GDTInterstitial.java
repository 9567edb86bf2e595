/*
 * Wraps the older GDT InterstitialAD as a BaseInsertPlatform interstitial slot. preload validates
 * its arguments, builds a fresh SDK object with a GDTListener attached and starts loading.
 * GDTListener moves statusCode through the ready, shown and failed states and relays each event to
 * the InterstitialAdEventListener. show needs only an existing SDK object; it reports its event
 * and runs the SDK show on the main thread. Reports and callbacks use mOurBlockId, which both
 * preload and show overwrite.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;
import android.os.Looper;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.thirdparty.GDTAdHolder;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.interstitial.InterstitialADListener;
import com.qq.e.comm.util.AdError;

public class GDTInterstitial extends BaseInsertPlatform {
    private static final String TAG = "ValretixAds_" + GDTInterstitial.class.getSimpleName();
    private static final String NAME = "GDT";
    private static final String VERSION = "4.110.980";

    /**
     * 0 before any load, 1 once preload starts a load, 2 on onADReceive, 3 on onADOpened, and 4 on
     * onNoAD or on a show with no SDK object.
     */
    private int statusCode = 0;
    private String mAppkey = "";
    private String mBlockId = "";
    private String mOurBlockId = "";

    private InterstitialAD mInterstitialAD;
    private GDTListener mGdtListener;
    private InterstitialAdEventListener mListener;

    @Override
    public void preload(final Activity activity, String appkey, String blockId, String extra, String ourBlockId, InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "preload GDT : [appKey=" + appkey + ",blockId=" + blockId + ",ourBlockId=" + ourBlockId + "]");
        mListener = listener;
        mOurBlockId = ourBlockId;

        // Evaluation stops at the first check that returns true. preload then returns with
        // mAppkey, mBlockId and statusCode unchanged and nothing reported.
        boolean needReturn = checkStringEmpty(mListener, mOurBlockId, 2, mOurBlockId)
                || checkStringEmpty(mListener, mOurBlockId, 1, appkey)
                || checkStringEmpty(mListener, mOurBlockId, 3, blockId)
                || isActivityNull(mListener, mOurBlockId, activity);
        if (needReturn) {
            return;
        }
        mAppkey = appkey;
        mBlockId = blockId;
        reportEvent("03");
        statusCode = 1;
        // 创建GDT对象
        mInterstitialAD = new InterstitialAD(activity, mAppkey, mBlockId);
        // The listener is attached before loadAD, so the load result is delivered to this
        // GDTListener.
        mInterstitialAD.setADListener(mGdtListener = new GDTListener());
        // 开始加载GDT广告
        mInterstitialAD.loadAD();
    }

    @Override
    public void show(final Activity activity, String blockId, String ourBlockId) {
        LogUtil.i(TAG, "GDT show: " + blockId + " " + ourBlockId);
        checkStringEmpty(mListener, mOurBlockId, 2, ourBlockId);
        mOurBlockId = ourBlockId;
        // Only a missing SDK object is rejected here; statusCode is not consulted before showing.
        if (mInterstitialAD == null) {
            statusCode = 4;
            if (null != mListener) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "No ready but call show()");
            }
            return;
        }
        // The "14" event is reported before the show is dispatched, so it is sent even when the
        // show runs later on the UI thread.
        reportEvent("14");
        //检测是不是在主线程上
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mInterstitialAD.show(activity);
        } else {
            // Off the main thread, the show is queued with runOnUiThread and this method returns
            // at once.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mInterstitialAD.show(activity);
                }
            });
        }
    }

    /**
     * 上报打点
     *
     * @param eventType 事件类型
     */
    private void reportEvent(String eventType) {
        //上报日志时 区别原功能与价格分层
        String dspId = platformPriceLevel <= 0 ? NAME : (NAME + platformPriceLevel);
        // dspId is "GDT" for a price level of 0 or below; otherwise the level is appended, so
        // level 5 gives "GDT5".
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(dspId)
                .setDspVersion(VERSION)
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportInterstitial(builder);
    }

    /**
     * blockId is ignored; the instance tracks a single status.
     */
    @Override
    public int getStatusCode(String blockId) {
        return statusCode;
    }

    @Override
    public boolean isSDKIncluded() {
        return GDTAdHolder.isSDKIncluded(ClientProperties.sApplicationContext);
    }

    /**
     * The callbacks update the outer instance's statusCode and use its current listener and
     * mOurBlockId.
     */
    public class GDTListener implements InterstitialADListener {
        public void onADReceive() {
            statusCode = 2;
            reportEvent("04");
            if (null != mListener) {
                mListener.onCacheReady(mOurBlockId);
            }
        }

        public void onNoAD(AdError ad) {
            LogUtil.e(TAG, "GDT errorcode： " + ad.getErrorCode() + "   " + ad.getErrorMsg());
            // The SDK error code and message are both logged and carried in the INTERNAL_ERROR
            // message.
            statusCode = 4;
            if (null != mListener) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "code:" + ad.getErrorCode() + "   message:" + ad.getErrorMsg());
            }
        }

        public void onADOpened() {
            statusCode = 3;
            if (null != mListener) {
                mListener.onAdShow(mOurBlockId, NAME);
            }
        }

        @Override
        public void onADExposure() {
            reportEvent("05");
        }

        public void onADClicked() {
            reportEvent("06");
            if (null != mListener) {
                mListener.onAdClick(mOurBlockId);
            }
        }

        public void onADLeftApplication() {

        }

        public void onADClosed() {
            reportEvent("07");
            if (null != mListener) {
                mListener.onAdClose(mOurBlockId);
            }
        }
    }
}
