/*
 * A singleton facade over one shared DsadManager that the game calls for lifecycle events,
 * configuration setters and ad requests. onCreate has to run before the banner is opened, because
 * it starts analytics and the ad SDK, adds a banner container to the activity and stores the SDK's
 * ad client on the manager. The ready methods report the manager's flags, and when a flag is false
 * they start another load. The open methods roll a random number against AdConfig rates to decide
 * whether to show an ad or skip it. All shown state and timestamps live on the manager, not on
 * this class.
 */
package com.tallalia.dsad;

import adlib.analytics.AnalyticsInit;
import adlib.ads.core.BannerAdListener;
import adlib.ads.core.DelayedInitTask;
import adlib.ads.core.DsadManager;
import adlib.ads.core.AdConfig;
import adlib.ads.core.PauseTask;
import adlib.ads.core.PlaqueAdListener;
import adlib.ads.core.VersionRequestTask;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.annotation.Keep;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Date;
import java.util.Random;

@Keep
public class DsAd {
  /**
   * The same object as DsadManager.instance, so every method here reads and changes that shared
   * manager's state.
   */
  public DsadManager dsadManager = null;
  public static final String TAG = "dsAd";

  /**
   * Set by the first getInstance(Activity) call and kept from then on; later calls only replace
   * mActivity.
   */
  public static DsAd single = null;
  public Activity mActivity;

  /**
   * An existing DsadManager.instance is reused, so the activity passed here reaches the manager
   * only when no manager exists yet.
   */
  public DsAd(Activity activity) {
    Log.d(TAG, "start Dsad");
    if (DsadManager.instance == null) {
      DsadManager.instance = new DsadManager(activity);
    }
    dsadManager = DsadManager.instance;
  }

  /**
   * Each call updates mActivity, but the methods below work through dsadManager.activity, which
   * stays the activity that first built the manager.
   */
  public static DsAd getInstance(Activity activity) {
    if (single == null) {
      single = new DsAd(activity);
    }
    single.mActivity = activity;
    return single;
  }

  public static DsAd getInstance() {
    assert single == null;
    return single;
  }

  /**
   * Sends key as the value of a "GAME" analytics event.
   */
  public void adTJEvent(String key) {
    if (dsadManager.debug)
      Log.d(TAG, "adTJEvent");
    MobclickAgent.onEvent(dsadManager.activity, "GAME", key);
  }

  /**
   * Returns the full-video flag; when it is false it also logs a not-ready event and calls
   * requestAd, so a later poll may see true.
   */
  public boolean isInterstitialReady() {
    if (dsadManager.debug)
      Log.d(TAG, "isInterstitialReady:" + dsadManager.fullVideoReady);
    if (dsadManager.fullVideoReady)
      MobclickAgent.onEvent(dsadManager.activity, "dsAd", "fullvideoReady");
    else {
      MobclickAgent.onEvent(dsadManager.activity, "dsAd", "fullvideoNotReady");
      dsadManager.requestAd();
    }
    return dsadManager.fullVideoReady;
  }

  /**
   * A static plaque or a full video both count as ready, which matches openPlaque's ability to
   * fall back to either; requestAd runs only when both flags are false.
   */
  public boolean isPlaqueReady() {
    boolean ready = dsadManager.staticPlaqueReady || dsadManager.fullVideoReady;
    if (dsadManager.debug)
      Log.d(TAG, "isPlaqueReady:" + ready);
    if (ready)
      MobclickAgent.onEvent(dsadManager.activity, "dsAd", "PlaqueReady");
    else {
      MobclickAgent.onEvent(dsadManager.activity, "dsAd", "PlaqueNotReady");
      dsadManager.requestAd();
    }
    return ready;
  }

  /**
   * Same pattern as isInterstitialReady, for the static plaque flag.
   */
  public boolean isStaticPlaqueReady() {
    if (dsadManager.debug)
      Log.d(TAG, "isStaticPlaqueReady:" + dsadManager.staticPlaqueReady);
    if (dsadManager.staticPlaqueReady)
      MobclickAgent.onEvent(dsadManager.activity, "dsAd", "staticPlaqueReady");
    else {
      MobclickAgent.onEvent(dsadManager.activity, "dsAd", "staticPlaqueNotReady");
      dsadManager.requestAd();
    }
    return dsadManager.staticPlaqueReady;
  }

  /**
   * Same pattern, for the reward video flag that openVideo checks before showing.
   */
  public boolean isVideoReady() {
    if (dsadManager.debug)
      Log.d(TAG, "isVideoReady:" + dsadManager.rewardReady);
    if (dsadManager.rewardReady)
      MobclickAgent.onEvent(dsadManager.activity, "dsAd", "rewardReady");
    else {
      MobclickAgent.onEvent(dsadManager.activity, "dsAd", "rewardNotReady");
      dsadManager.requestAd();
    }
    return dsadManager.rewardReady;
  }

  /**
   * Sets appVersion, bannerContainer and adNative on the manager; openBanner needs the container
   * and the ad client set here.
   */
  public void onCreate() {
    if (dsadManager.debug)
      Log.d(TAG, "run in onCreate0");

    MobclickAgent.onEvent(dsadManager.activity, "dsAd", "onCreate");
    UMConfigure.init(dsadManager.activity, DsadManager.umKey,
            "01", UMConfigure.DEVICE_TYPE_PHONE, "");
    UMConfigure.setProcessEvent(true);

    new AnalyticsInit(dsadManager.activity);

    // If the package lookup throws, version stays the empty initial value, and that is what
    // VersionRequestTask receives.
    String version = "";
    try {
      version = dsadManager.activity.getApplicationContext().getPackageManager().getPackageInfo(dsadManager.activity.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    dsadManager.appVersion = version;

    if (dsadManager.debug)
      Log.d(TAG, "request start at :" + System.currentTimeMillis());
    // The version request runs on its own thread, which keeps the network call off the calling
    // thread.
    new Thread(new VersionRequestTask(DsadManager.requestUrl, dsadManager.appVersion)).start();

    // Adds a full-size, bottom-aligned overlay on top of the activity's existing content; passing
    // 0 to CENTER_HORIZONTAL leaves that rule off.
    RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    containerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    containerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
    View bannerLayout = LayoutInflater.from(dsadManager.activity).inflate(R.layout.banner_container, null);
    dsadManager.activity.addContentView(bannerLayout, containerParams);
    dsadManager.bannerContainer = (FrameLayout) bannerLayout.findViewById(R.id.banner_container);

    PackageManager packageManager = dsadManager.activity.getPackageManager();
    String appName = dsadManager.activity.getApplicationInfo().loadLabel(packageManager).toString(); //获取当前应用名称
    // The SDK is initialised before createAdNative on the next step; SplashActivity repeats the
    // same configuration.
    TTAdSdk.init(dsadManager.activity,
            new TTAdConfig.Builder()
                    .appId(DsadManager.appId)
                    .useTextureView(false)
                    .appName(appName)
                    .titleBarTheme(1)
                    .allowShowNotify(true)
                    .allowShowPageWhenScreenLock(true)
                    .debug(false)
                    .directDownloadNetworkType(4, 5)
                    .supportMultiProcess(false)
                    .build());
    dsadManager.adNative = TTAdSdk.getAdManager().createAdNative(dsadManager.activity);

    // On the first launch the "First" flag is written as false and the SDK asks for permissions
    // instead of loading ads; on every later launch onCreate calls refreshAds straight away.
    // commit writes synchronously, so the flag is saved before the prompt appears.
    SharedPreferences firstRun = dsadManager.activity.getSharedPreferences("FirstRun", Context.MODE_PRIVATE);
    Boolean isFirst = firstRun.getBoolean("First", true);
    if (isFirst) {
      firstRun.edit().putBoolean("First", false).commit();
      TTAdSdk.getAdManager().requestPermissionIfNecessary(dsadManager.activity);
    } else dsadManager.refreshAds();

    // DelayedInitTask runs 5000 ms later on the thread that created this Handler.
    new Handler().postDelayed(new DelayedInitTask(dsadManager), 5000);
  }

  public void onPause() {
    MobclickAgent.onEvent(dsadManager.activity, "dsAd", "onPause");
    MobclickAgent.onPause(dsadManager.activity);
    // PauseTask runs 500 ms after the pause event is logged.
    new Handler().postDelayed(new PauseTask(this.dsadManager), 500);
  }

  public void setAppid(String id) {
    dsadManager.setAppid(id);
  }

  public void setProjectId(String id) {
    dsadManager.setProjectId(id);
  }

  public void setAppKey(String key) {
    dsadManager.setAppKey(key);
  }

  public void closeBanner() {
    dsadManager.closeBanner();
  }

  public void onResume() {
    MobclickAgent.onEvent(dsadManager.activity, "dsAd", "onResume");
    MobclickAgent.onResume(dsadManager.activity);
    // Ads reload on resume only when the static needRefresh flag is set.
    if (DsadManager.needRefresh) {
      dsadManager.refreshAds();
    }
  }

  public void setUmKey(String key) {
    dsadManager.setUmKey(key);
  }

  /**
   * nextInt(100) gives 0 to 99, and a roll above bannerRate skips; for example a rate of 30 shows
   * on rolls 0 to 30, which is 31 rolls in 100.
   */
  public void openBanner() {
    if (dsadManager.debug)
      Log.d(TAG, "run in openBanner0");
    MobclickAgent.onEvent(dsadManager.activity, "dsAd", "bannerOpen");
    if (new Random().nextInt(100) > AdConfig.bannerRate) {
      MobclickAgent.onEvent(dsadManager.activity, "dsAd", "bannerOpenJump");
      if (dsadManager.debug)
        Log.d(TAG, "run in openBanner1");
      return;
    }
    // Set before the unit-id, loading and throttle checks, so it is true even when nothing loads.
    dsadManager.bannerRequested = true;
    // With an empty banner unit id, nothing is attached or loaded.
    if (!DsadManager.bannerUnitId.isEmpty()) {
      if (dsadManager.bannerLoading) {
        return;
      }
      // An already loaded view is re-attached at once; the load below still runs unless it is
      // throttled.
      if (dsadManager.bannerView != null) {
        dsadManager.bannerContainer.removeAllViews();
        dsadManager.bannerContainer.addView(dsadManager.bannerView);
        dsadManager.bannerContainer.bringToFront();
      }
      long nowTime = new Date().getTime();
      // At most one load is started every 5 seconds; for example, a call 3000 ms after the last
      // load only re-shows the cached view.
      if (nowTime - dsadManager.lastBannerTime < 5 * 1000) {
        if (dsadManager.debug)
          Log.d(TAG, "no need to load banner");
        return;
      }
      dsadManager.lastBannerTime = nowTime;
      DisplayMetrics dm = dsadManager.activity.getResources().getDisplayMetrics();
      // Screen width in dp, rounded: 1080 px at density 3.0 gives 360 + 0.5, which truncates to
      // 360.
      float expandWidth = (int) (dm.widthPixels / dm.density + 0.5F);
      AdSlot adSlot = new AdSlot.Builder()
              .setCodeId(DsadManager.bannerUnitId)
              .setSupportDeepLink(true)
              .setAdCount(3)
              .setExpressViewAcceptedSize(expandWidth, 60)
              .setImageAcceptedSize(640, 320)
              .build();

      // BannerAdListener is given the manager so the load result is delivered back to this shared
      // state.
      dsadManager.adNative.loadBannerExpressAd(adSlot, new BannerAdListener(dsadManager));
      if (dsadManager.debug)
        Log.d(TAG, "run in openBanner9");
    }
  }

  /**
   * The same roll rule uses fullVideoRate; on a skip the listener still receives onStart and then
   * onClose at once, so a caller waiting for onClose continues.
   */
  public void openInterstitial(DsADInterstitialListener listener) {
    if (dsadManager.debug)
      Log.d(TAG, "run in openFullVideo0");
    if (new Random().nextInt(100) > AdConfig.fullVideoRate) {
      if (dsadManager.debug)
        Log.d(TAG, "run in openFullVideoJump");
      MobclickAgent.onEvent(dsadManager.activity, "dsAd", "fullVideoJump");
      if (listener != null) {
        listener.onStart();
        listener.onClose();
      }
      return;
    }
    dsadManager.showFullVideo(listener);
    MobclickAgent.onEvent(dsadManager.activity, "dsAd", "fullvideoOpen");
    if (dsadManager.debug)
      Log.d(TAG, "run in openFullVideo9");
  }

  public void openPlaque() {
    if (dsadManager.debug)
      Log.d(TAG, "run in openPlaque0");
    MobclickAgent.onEvent(dsadManager.activity, "dsAd", "plaqueOpen");
    // A roll above plaqueRate skips; otherwise AdConfig.plaqueMode chooses which ad type to try.
    if (new Random().nextInt(100) > AdConfig.plaqueRate) {
      if (dsadManager.debug)
        Log.d(TAG, "run in openPlaqueJump");
      MobclickAgent.onEvent(dsadManager.activity, "game", "plaqueJump");
    } else {
      // Mode 3: with no static plaque it shows a full video; with a static plaque but no full
      // video it shows the plaque; with both ready a second roll chooses, so a plaqueFullVideoRate
      // of 40 gives the full video on 41 rolls in 100.
      if (AdConfig.plaqueMode == 3) {
        if (!dsadManager.staticPlaqueReady) {
          if (dsadManager.debug)
            Log.d(TAG, "run in openPlaque2");
          dsadManager.showFullVideo(null);
        } else if (!dsadManager.fullVideoReady) {
          if (dsadManager.debug)
            Log.d(TAG, "run in openPlaque3");
          dsadManager.showPlaque();
        } else {
          if (new Random().nextInt(100) <= AdConfig.plaqueFullVideoRate) {
            if (dsadManager.debug)
              Log.d(TAG, "run in openPlaque4");
            // Only this branch clears interstitialListener before showing without a listener.
            dsadManager.interstitialListener = null;
            dsadManager.showFullVideo(null);
          } else {
            if (dsadManager.debug)
              Log.d(TAG, "run in openPlaque5");
            dsadManager.showPlaque();
          }
        }
      } else if (AdConfig.plaqueMode == 2) {
        if (dsadManager.fullVideoReady) {
          if (dsadManager.debug)
            Log.d(TAG, "run in openPlaque6");
          if (dsadManager.debug)
            Log.d(TAG, "run in openPlaque8");
          dsadManager.showFullVideo(new PlaqueAdListener(this.dsadManager));
        } else if (dsadManager.staticPlaqueReady) {
          if (dsadManager.debug)
            Log.d(TAG, "run in openPlaque8.1");
          dsadManager.showPlaque();
        }
      } else if (AdConfig.plaqueMode == 1) {
        if (dsadManager.debug)
          Log.d(TAG, "run in openPlaque8.3");
        if (dsadManager.staticPlaqueReady) dsadManager.showPlaque();
        else {
          dsadManager.showFullVideo(null);
        }
      } else {
        if (dsadManager.debug)
          Log.d(TAG, "run in openPlaque8.2");
        if (dsadManager.fullVideoReady) {
          dsadManager.showFullVideo(null);
        } else {
          dsadManager.showPlaque();
        }
      }
      // This event is sent after every attempt that was not skipped, whichever branch ran.
      MobclickAgent.onEvent(dsadManager.activity, "dsAd", "plaqueFail");
      if (dsadManager.debug)
        Log.d(TAG, "run in openPlaque9");
    }
  }

  public void openStaticPlaque() {
    if (dsadManager.debug)
      Log.d(TAG, "run in openStaticPlaque0");
    MobclickAgent.onEvent(dsadManager.activity, "dsAd", "staticPlaqueOpen");
    // The same roll rule against staticPlaqueRate; showPlaque is then called without checking the
    // ready flag.
    if (new Random().nextInt(100) > AdConfig.staticPlaqueRate) {
      if (dsadManager.debug)
        Log.d(TAG, "run in openStaticPlaqueJump");
      MobclickAgent.onEvent(dsadManager.activity, "dsAd", "staticPlaqueJump");
    } else {
      dsadManager.showPlaque();
      if (dsadManager.debug)
        Log.d(TAG, "run in openStaticPlaque9");
    }
  }

  public void openVideo(DsADRewardVideoListener listener) {
    if (dsadManager.debug)
      Log.d(TAG, "run in openVideo0");
    // When no reward video is ready, nothing is shown, the listener is neither stored nor called,
    // and another load starts.
    if (!dsadManager.rewardReady) {
      if (dsadManager.debug)
        Log.d(TAG, "run in openVideo1, not ready");
      dsadManager.requestAd();
    } else {
      // The timestamp only moves when at least 1000 ms have passed since the last one; in either
      // case the code goes on to show the ad.
      long nowTime = new Date().getTime();
      if (nowTime - dsadManager.lastRewardTime < 1000) {
        if (dsadManager.debug)
          Log.d(TAG, "run in openVideo2, reward pass~");
      } else {
        dsadManager.lastRewardTime = nowTime;
      }

      // Stored on the manager before showing, replacing any earlier listener, so the reward
      // callbacks reach this caller.
      dsadManager.rewardListener = listener;

      dsadManager.rewardVideoAd.showRewardVideoAd(dsadManager.activity);
      // Loading of the next reward video starts right after this one is shown.
      dsadManager.requestAd();
      MobclickAgent.onEvent(dsadManager.activity, "dsAd", "rewardOpen");
      if (dsadManager.debug)
        Log.d(TAG, "run in openVideo9");
    }
  }

  public void setUnitIdBanner(String id) {
    dsadManager.setUnitIdBanner(id);
  }

  public void setUnitIdFullvideo(String id) {
    dsadManager.setUnitIdFullvideo(id);
  }

  public void setUnitIdPlaque(String id) {
    dsadManager.setUnitIdPlaque(id);
  }

  public void setUnitIdReward(String id) {
    dsadManager.setUnitIdReward(id);
  }

  public void setUnitIdSplash(String id) {
    dsadManager.setUnitIdSplash(id);
  }

  public void setDebug(Boolean isDebug) {
    dsadManager.setDebug(isDebug);
  }

  /**
   * Only logs the value; no setting is changed.
   */
  public void setUnitIdMessage(String baseUrl) {
    if (dsadManager.debug)
      Log.d(TAG, "setUnitIdMessage:" + baseUrl);

  }

  /**
   * Position and size go unchanged to the manager's showMessage.
   */
  public void openMessage(int x, int y, int width, int height) {
    dsadManager.showMessage(x, y, width, height);
  }

  public void closeMessage() {
    dsadManager.closeMessage();
  }
}
