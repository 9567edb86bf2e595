/*
 * Runs a standalone splash screen. onCreate switches to full-screen immersive mode and inflates
 * the splash container. It then posts a timeout task and a fallback task at twice that delay
 * before initialising the SDK and calling openSplashAd. openSplashAd loads the ad with a
 * SplashAdListener bound to this activity. The listener and both tasks are handed this activity,
 * and the ad client, container and shown flag are public fields on it.
 */
package com.tallalia.dsad;

import adlib.ads.core.AdConfig;
import adlib.ads.core.DsadManager;
import adlib.ads.core.SplashAdListener;
import adlib.ads.core.SplashFallbackTask;
import adlib.ads.core.SplashTimeoutTask;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.umeng.analytics.MobclickAgent;

/**
 * Launch screen that initialises the ad SDK with DsAd's app id and shows the splash ad of the
 * "unitId" extra, finishing on error or timeout.
 */
public class SplashActivity extends Activity {

    /**
     * Created in openSplashAd after TTAdSdk.init, and null until then.
     */
    public TTAdNative adNative = null;

    /**
     * Starts false; nothing in this class sets it.
     */
    public boolean adShown = false;

    /**
     * Finishes the activity whatever is on screen at the time.
     */
    public final void finishOnTimeout(){
        Log.d(DsAd.TAG, "开屏广告超时，自动跳转");
        finish();
    }

    /**
     * Assigned in onCreate from activity_splash, and null before setContentView.
     */
    public FrameLayout splashAdContainer;

    public final void openSplashAd() {
        Log.i(DsAd.TAG, "run in openSplash0");
        adNative = TTAdSdk.getAdManager().createAdNative(this);
        String unit_id = getIntent().getStringExtra("unitId");
        // Requests a portrait ad sized 1080 by 1920.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(unit_id)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .setOrientation(TTAdConstant.VERTICAL)
                .build();

        // The 5000 ms here is the SDK's own load timeout, separate from the AdConfig-based tasks
        // posted in onCreate.
        adNative.loadSplashAd(adSlot, new SplashAdListener(this), 5000);
        Log.i(DsAd.TAG, "run in openSplash9");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(DsAd.TAG, "run in SpashActivity onCreate0");
        super.onCreate(savedInstanceState);

        // requestWindowFeature only takes effect before setContentView, which is why it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = getWindow().getDecorView();
        // Below KitKat only the navigation bar is hidden; from KitKat on, the immersive-sticky
        // flags replace this value.
        int option = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(option);
        Log.d(DsAd.TAG, "run in SpashActivity onCreate1");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        setContentView(R.layout.activity_splash);
        splashAdContainer = (FrameLayout) findViewById(R.id.splash_ad_container);
        MobclickAgent.onEvent(this, "csj_splash", "Loading");
        Log.d(DsAd.TAG, "run in SpashActivity onCreate2");
        // For example, a splashTimeoutSeconds of 3 posts the timeout task at 3000 ms and the
        // fallback at 6000 ms; both are posted before the SDK init, so they are queued even if the
        // init throws.
        new Handler().postDelayed(new SplashTimeoutTask(this),  AdConfig.splashTimeoutSeconds * 1000);
        new Handler().postDelayed(new SplashFallbackTask(this),  AdConfig.splashTimeoutSeconds * 1000 * 2);
        Log.d(DsAd.TAG, "run in SpashActivity onCreate3");
        // The catch covers both the SDK init and the load request in openSplashAd.
        try {
            PackageManager packageManager = getPackageManager();
            // The SDK app id is the one DsAd was given; the "unitId" extra is the splash code id in
            // openSplashAd.
            String appId = DsadManager.appId;
            String appName = getApplicationInfo().loadLabel(packageManager).toString();
            TTAdSdk.init(this,
                    new TTAdConfig.Builder()
                            .appId(appId)
                            .useTextureView(false)
                            .appName(appName)
                            .titleBarTheme(1)
                            .allowShowNotify(true)
                            .allowShowPageWhenScreenLock(true)
                            .debug(false)
                            .directDownloadNetworkType(4, 5)
                            .supportMultiProcess(false)
                            .build());
            // Runs only after init succeeds, because createAdNative in openSplashAd needs an
            // initialised SDK.
            openSplashAd();
        } catch (Exception e) {
            Log.d(DsAd.TAG, "splash error:" + e.getLocalizedMessage());
            finish();
        }
        Log.d(DsAd.TAG, "run in SpashActivity onCreate9");
    }
}
