/*
 * Wraps the Baidu splash SDK behind the BaseSplashPlatform calls. preload only checks the two
 * keys, reports the ad as ready at once and starts the Baidu SDK on the main thread; the SplashAd
 * itself is created in show, which loads and displays it in the given container. SDK callbacks
 * reach the inner listener, which sends report events, forwards them to the caller's
 * SplashAdListener and updates mStatus, the value getStatusCode returns. When a skip view is set,
 * a local countdown drives the caller's ticks and ends the ad, and a click on the skip view ends
 * it through the same listener.
 */
package com.valretix.platform.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobads.SplashAd;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.helper.WorkCountDownTimer;
import com.valretix.listener.SplashAdListener;
import com.valretix.platform.core.LogMsgConstants;
import com.valretix.platform.thirdparty.BaiDuSDKController;

public class BaiduSplash extends BaseSplashPlatform {
    private static final String TAG = "ValretixAds_" + BaiduSplash.class.getSimpleName();

    /**
     * Length and tick step of the local countdown that starts once the ad is on screen; when it
     * finishes the ad is dismissed, so with a skip view the ad stays up for at most 4800 ms unless
     * the SDK or a click ends it first.
     */
    private static final long TIME_AD_SHOWING = 4800;
    private static final long TIME_COUNT_DOWN_INTERVAL = 500;

    /**
     * Set to 2 by preload once both keys pass, to 4 by any failure and to 3 on the first
     * dismissal; getStatusCode returns it whatever block id is asked for.
     */
    private int mStatus;
    private String mOurBlockId;
    private SplashAd mSplashAd;
    /**
     * Created anew by each show; the skip view click and the countdown call its onAdDismissed
     * directly, so both do nothing until show has run.
     */
    private BaiduSplashListener mBaiduSplashListener;
    private Handler mUIHandler = new Handler(Looper.getMainLooper());
    private SplashAdListener mSplashAdListener;
    private WorkCountDownTimer mCountDownTimer;

    @Override
    public boolean isSDKIncluded() {
        return BaiDuSDKController.isSDKIncluded(ClientProperties.sApplicationContext);
    }

    @Override
    public void reportCloseSplashAd() {
        reportEvent("07");
    }

    /**
     * The click listener is set from a main-thread post, so this may be called from any thread; a
     * null view is only stored. A click ends the ad through the same dismissal path as the SDK and
     * the timer.
     */
    @Override
    public void setSkipView(final View skipView) {
        super.setSkipView(skipView);
        if(skipView != null){
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    skipView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LogUtil.d(TAG, "Splash skip view is on clicked.");
                            if(null != mBaiduSplashListener){
                                mBaiduSplashListener.onAdDismissed();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Readiness is reported before any ad is fetched: as soon as both keys are non-empty, status
     * becomes 2 and onAdsReady fires, while the real load happens in show. An empty key instead
     * fails through isEmpty with code 10002 and returns here.
     */
    @Override
    public void preload(final Activity activity, final String appKey, String appSecret, String thirdPartyBlockId, String ourBlockId, SplashAdListener splashAdListener) {
        LogUtil.i(TAG, "BaiduSplash preload: [appKey=" + appKey + ",blockId=" + thirdPartyBlockId +"]");
        mSplashAdListener = splashAdListener;
        mOurBlockId = ourBlockId;

        if(isEmpty(appKey, "appKey") || isEmpty(thirdPartyBlockId, "blockId")){
            return;
        }

        mStatus = 2;
        if(mSplashAdListener != null){
            mSplashAdListener.onAdsReady(mOurBlockId);
        }

        if(mUIHandler == null){
            mUIHandler = new Handler(Looper.getMainLooper());
        }
        // The SDK init has to run on the main thread: it runs inline when already there, otherwise
        // it is posted to mUIHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 直接执行
            BaiDuSDKController.getInstance().init(activity, appKey);
        } else {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 在 UI 线程执行
                    BaiDuSDKController.getInstance().init(activity, appKey);
                }
            });
        }
    }

    /**
     * Returns true for null or empty input after logging and failing the request with code 10002,
     * which also sets status 4; preload checks appKey first, so an empty appKey and blockId
     * produce one failure, not two.
     */
    private boolean isEmpty(String str, String fieldName){
        if(TextUtils.isEmpty(str)){
            String msg = LogMsgConstants.getParameterEmptyLogger(fieldName);
            LogUtil.w(TAG, msg);
            callbackFailed(mSplashAdListener, mOurBlockId, 10002, msg);
            return true;
        }
        return false;
    }

    private void reportEvent(String eventType) {
        // A price level of 3 gives the DSP id Baidu3; zero or a negative level gives plain Baidu.
        String dspName = platformPriceLevel > 0 ?  "Baidu" + platformPriceLevel : "Baidu";
        ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(eventType).setDspId(dspName).setDspVersion("5.8.1").setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportSplash(builder);
    }

    /**
     * Status becomes 4 even when no listener is attached.
     */
    private void callbackFailed(SplashAdListener splashAdListener, String ourBlockId, int errorCode, String msg) {
        mStatus = 4;
        if(splashAdListener != null){
            splashAdListener.onAdsFailure(ourBlockId, errorCode, msg);
        }
    }

    /**
     * The SplashAd is built on the main thread because it is built against the container's views;
     * building it starts the SDK's load and display, with results going to the new listener. Posts
     * run in order, so an SDK init that preload posted earlier runs before this ad is created.
     */
    @Override
    public void show(final ViewGroup container, final String thirdPartyBlockId, String ourBlockId) {
        LogUtil.i(TAG, "show:" + ourBlockId);
        mOurBlockId = ourBlockId;
        if(mUIHandler == null){
            mUIHandler = new Handler(Looper.getMainLooper());
        }
        mBaiduSplashListener = new BaiduSplashListener();
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                reportEvent("03");
                SplashAd.setMaxVideoCacheCapacityMb(30);
                mSplashAd = new SplashAd(container.getContext(), container , mBaiduSplashListener, thirdPartyBlockId, true);
            }
        });
    }

    private void startCountDownTimer(){
        // Without a skip view no countdown runs, so the ad ends only through the SDK's own
        // dismissal.
        if(mSkipView == null){
            return;
        }
        mCountDownTimer = new WorkCountDownTimer(TIME_AD_SHOWING, TIME_COUNT_DOWN_INTERVAL, new WorkCountDownTimer.CountDownListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                if(mSplashAdListener != null){
                    mSplashAdListener.onTick(millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                //倒计时结束，调用 onAdDismissed 结束倒计时
                if(mBaiduSplashListener != null){
                    mBaiduSplashListener.onAdDismissed();
                }
            }
        });
        mCountDownTimer.start();
    }

    private void stopCountDownTimer(){
        if(mCountDownTimer != null){
            mCountDownTimer.quit();
        }
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        return mStatus;
    }

    @Override
    public void onPause() {
        mUIHandler.removeCallbacks(null);
    }

    @Override
    public void onResume() {
    }

    /**
     * Drops the handler, stops the countdown and destroys the SDK ad; preload and show build a new
     * handler if they are called after this.
     */
    @Override
    public void onDestroy() {
        if(mUIHandler != null){
            mUIHandler.removeCallbacks(null);
            mUIHandler = null;
        }
        stopCountDownTimer();
        if(mSplashAd != null){
            mSplashAd.destroy();
            mSplashAd = null;
        }
    }

    /**
     * Bridges Baidu SDK callbacks to the caller's listener under mOurBlockId; the skip view and
     * the countdown also call onAdDismissed on it.
     */
    private class BaiduSplashListener implements com.baidu.mobads.SplashAdListener {

        @Override
        public void onAdPresent() {
            LogUtil.i(TAG, "onAdPresent");
            reportEvent("04");
            reportEvent("14");
            reportEvent("05");
            // The countdown starts only once the ad is actually on screen, and only when a skip
            // view is set.
            startCountDownTimer();
            if(mSplashAdListener != null){
                mSplashAdListener.onAdsPresent(mOurBlockId);
            }
        }

        @Override
        public void onAdDismissed() {
            LogUtil.i(TAG, "onAdDismissed : ");
            // Whichever of the SDK, the skip view or the timer ends the ad first sets status 3;
            // the later ones are dropped, so the caller hears one dismissal.
            if (mStatus == 3) {
                return;
            }
            reportEvent("07");
            mStatus = 3;
            stopCountDownTimer();
            if(mSplashAdListener != null){
                mSplashAdListener.onAdsDismissed(mOurBlockId, 0);
            }
        }

        /**
         * Stops any running countdown so its finish cannot dismiss a failed ad, then reports code
         * 10001 with the SDK's message and sets status 4.
         */
        @Override
        public void onAdFailed(String s) {
            LogUtil.w(TAG, "onAdFailed : " + s);
            stopCountDownTimer();
            callbackFailed(mSplashAdListener, mOurBlockId, 10001, s);
        }

        @Override
        public void onAdClick() {
            LogUtil.i(TAG, "onAdClick");
            reportEvent("06");
            if(mSplashAdListener != null){
                mSplashAdListener.onAdsClick(mOurBlockId);
            }
        }
    }
}
