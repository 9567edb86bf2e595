/*
 * Shows a full-screen splash ad from the bytedance openadsdk (TTAdSdk) and then leaves. onCreate
 * builds the ad client, reads optional intent overrides and starts one asynchronous request. An
 * error, a timeout, a view that cannot be shown, a skip and the countdown end each lead to
 * goToMainActivity. That method finishes the activity and calls
 * NativeAdManager.instance.entryFromSplash once, guarded by mHasGoneMain. onStop arms
 * mForceGoMain, so coming back from the background exits on the next onResume.
 */
package fun.brariza.sdk.ad.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.umeng.analytics.MobclickAgent;

import fun.brariza.sdk.NativeAdManager;
import fun.brariza.sdk.R;
import fun.brariza.sdk.ZJSDK;
import fun.brariza.sdk.ad.AdConstants;
import fun.brariza.sdk.ad.AdUtils;
import fun.brariza.sdk.ad.UIUtils;

public class CSJSplashActivity extends Activity {

    private static final String TAG = "CSJSplashActivity";
    private FrameLayout mSplashContainer;
    /**
     * Read from AdConstants once, when the instance is created; a non-empty splash_rit extra
     * replaces it in getExtraInfo.
     */
    private String mCodeId = AdConstants.CSJ_SPLASH_ID;
    /**
     * The true default is overwritten in getExtraInfo with the is_express extra, which defaults to
     * false, so whenever an intent is present the express branch runs only if that extra is true.
     */
    private boolean mIsExpress = true; //是否请求模板广告
    /**
     * Passed as the time limit of the loadSplashAd request; when it runs out the listener's
     * onTimeout exits the splash.
     */
    private static final int AD_TIME_OUT = 5000;
    /**
     * Set in onStop; once true, the next onResume leaves the splash at once.
     */
    private boolean mForceGoMain;

    /**
     * Set when goToMainActivity first runs so the exit happens only once.
     */
    private boolean mHasGoneMain;

    private TTAdNative mTTAdNative;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZJSDK.setFullscreen(this);
        setContentView(R.layout.activity_tt_splash);
        mSplashContainer = findViewById(R.id.splash_container);
        //step2:创建TTAdNative对象
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(this);
        // getExtraInfo must run before loadSplashAd, since the request reads mCodeId and
        // mIsExpress, which it may change.
        getExtraInfo();
        loadSplashAd();
    }

    /**
     * 获取传递过来的参数
     */
    private void getExtraInfo() {
        Intent intent = getIntent();
        // With no intent the field defaults stand: the AdConstants code ID and express mode on.
        if (intent == null) {
            return;
        }
        String codeId = intent.getStringExtra("splash_rit");
        if (!TextUtils.isEmpty((codeId))) {
            mCodeId = codeId;
        }
        mIsExpress = intent.getBooleanExtra("is_express", false);
    }

    @Override
    protected void onResume() {
        ZJSDK.onResume(this);

        //从后台回来时直接进入主页面
        if (mForceGoMain) {
            // Can run after the ad callbacks already called goToMainActivity; the exit then does
            // nothing the second time.
            goToMainActivity();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        ZJSDK.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Set after every stop, including when the app goes to the background while the ad is on
        // screen, so returning exits rather than staying on the splash.
        mForceGoMain = true;
    }

    /**
     * 加载开屏广告
     */
    private void loadSplashAd() {
        //创建开屏广告请求参数AdSlot
        AdSlot adSlot;
        // Express requests also pass the desired view size from the screen width and
        // UIUtils.getHeight; both branches accept 1080x1920 images and deep links.
        if (mIsExpress) {
            //模板广告需要传入期望广告view的宽、高，单位dp
            float expressViewWidth = UIUtils.getScreenWidthDp(this);
            float expressViewHeight = UIUtils.getHeight(this);
            adSlot = new AdSlot.Builder()
                    .setCodeId(mCodeId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(1080, 1920)
                    .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                    .build();
        } else {
            adSlot = new AdSlot.Builder()
                    .setCodeId(mCodeId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(1080, 1920)
                    .build();
        }

        //step5:请求广告，调用开屏广告异步请求接口，对请求回调的广告作渲染处理
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @MainThread
            @Override
            public void onError(int code, String message) {
                // String.valueOf logs the text null when the SDK gives no message.
                Log.d(TAG, String.valueOf(message));
                showToast(message);
                goToMainActivity();
            }

            @MainThread
            @Override
            public void onTimeout() {
                showToast("开屏广告加载超时");
                goToMainActivity();
            }

            @MainThread
            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                Log.d(TAG, "开屏广告请求成功");
                if (ad == null) {
                    return;
                }
                //获取SplashView
                View view = ad.getSplashView();
                // When the view cannot be added (no view, no container, or the activity already
                // finishing) the splash exits right away, though the listeners below are still set
                // on the ad.
                if (view != null && mSplashContainer != null && !CSJSplashActivity.this.isFinishing()) {
                    mSplashContainer.removeAllViews();
                    //把SplashView添加到ViewGroup中
                    mSplashContainer.addView(view);
                } else {
                    goToMainActivity();
                }
                //设置开屏广告互动监听回调
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        Log.d(TAG, "onAdClicked");
                        // Each interaction reports a Umeng event under id ZJ with a per-event
                        // label, using NativeAdManager.activity as the context.
                        MobclickAgent.onEvent(NativeAdManager.activity, "ZJ", "onCSJSplashAdClick");
                        showToast("开屏广告点击");
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Log.d(TAG, "onAdShow");
                        MobclickAgent.onEvent(NativeAdManager.activity, "ZJ", "onCSJSplashAdShow");
                        showToast("开屏广告展示");
                    }

                    @Override
                    public void onAdSkip() {
                        Log.d(TAG, "onAdSkip");
                        showToast("开屏广告跳过");
                        MobclickAgent.onEvent(NativeAdManager.activity, "ZJ", "onCSJSplashAdSkip");
                        goToMainActivity();
                    }

                    @Override
                    public void onAdTimeOver() {
                        Log.d(TAG, "onAdTimeOver");
                        showToast("开屏广告倒计时结束");
                        MobclickAgent.onEvent(NativeAdManager.activity, "ZJ", "onCSJSplashAdTimeOver");
                        goToMainActivity();
                    }
                });
                // The download listener is attached only to ads whose interaction type is a
                // download.
                if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                    ad.setDownloadListener(new TTAppDownloadListener() {
                        // Per-listener flag so the downloading toast appears once, on the first
                        // progress callback, while the pause and failure toasts repeat on every
                        // call.
                        boolean hasShow = false;

                        @Override
                        public void onIdle() {

                        }

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                            if (!hasShow) {
                                showToast("下载中...");
                                hasShow = true;
                            }
                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                            showToast("下载暂停...");
                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                            showToast("下载失败...");
                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                            showToast("下载完成...");
                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {
                            showToast("安装完成...");
                            MobclickAgent.onEvent(NativeAdManager.activity, "ZJ", "onCSJSplashAdInstalled");
                        }
                    });
                }

            }
        }, AD_TIME_OUT);
    }

    /**
     * 跳转到主页面
     */
    private void goToMainActivity() {
        if (mHasGoneMain) {
            return;
        }
        mHasGoneMain = true;
        // Clears the ad view, closes this activity, then hands control to
        // NativeAdManager.instance.entryFromSplash, in that order; the check above stops the
        // sequence from repeating when several callbacks or onResume arrive.
        mSplashContainer.removeAllViews();
        finish();
        NativeAdManager.instance.entryFromSplash();
    }

    /**
     * 显示toast
     */
    private void showToast(String message) {
        // Goes through AdUtils.makeToast, so these messages show as toasts or log lines only when
        // the Config debug flags allow.
        AdUtils.makeToast(message);
    }

}
