/*
 * All ad state lives here, and every callback of the ad SDK writes to the same fields. Each of the
 * three kinds has a ready/loading pair. requestAd starts a load only when both flags are false, so
 * at most one load per kind is in flight. A show always takes the held ad out and clears its ready
 * flag before calling the SDK, then calls requestAd, so the next ad starts loading at once.
 * adNative must be set before the first requestAd.
 */
package adlib.ads.core;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.tallalia.dsad.DsADInterstitialListener;
import com.tallalia.dsad.DsADRewardVideoListener;
import com.tallalia.dsad.DsAd;

import java.util.List;

/**
 * The ads behind DsAd. It loads and holds the rewarded video, the full-screen video and the
 * static plaque through the ad SDK; each ready flag is true only while its ad is held. It also
 * holds the banner state and places the message ad.
 */
public class DsadManager {
  /**
   * The one manager that DsAd and the tasks share; DsAdTest resets it to null before each start.
   */
  public static DsadManager instance = null;

  /** The settings server that VersionRequestTask asks; a setting (dsad.requestUrl). */
  public static String requestUrl = "";
  /**
   * These ids are static: the setters below write them, so their values outlive any one manager.
   */
  public static String appId = "";
  public static String umKey = "";
  public static String projectId = "";
  public static String appKey = "";
  /** The banner's unit id; the message ad is loaded with it too. */
  public static String bannerUnitId = "";
  public static String fullVideoUnitId = "";
  public static String plaqueUnitId = "";
  public static String rewardUnitId = "";
  public static String splashUnitId = "";
  /** Set by PauseTask; DsAd.onResume then refreshes the ads. */
  public static boolean needRefresh = false;

  /**
   * Only PauseTask's log line here depends on it.
   */
  public boolean debug = false;
  public Activity activity;
  public String appVersion = "";
  /**
   * Every load goes through this; it is never assigned in this class, so it must be set before
   * requestAd runs.
   */
  public TTAdNative adNative;

  /**
   * The container may be null, which closeBanner allows. BannerAdListener's successful render does
   * not allow it while the banner is requested.
   */
  public FrameLayout bannerContainer;
  public View bannerView;
  /**
   * True from openBanner until closeBanner; a view rendered while it is false is kept but not
   * shown.
   */
  public boolean bannerRequested = false;
  public boolean bannerLoading = false;
  public long lastBannerTime = 0;

  /**
   * Each ready flag is true exactly while the matching ad field below is non-null.
   */
  public boolean fullVideoReady = false;
  public boolean staticPlaqueReady = false;
  public boolean rewardReady = false;
  /**
   * Set when a load starts and cleared on any answer, error included, so a failed load can be
   * retried by the next requestAd.
   */
  private boolean fullVideoLoading = false;
  private boolean plaqueLoading = false;
  private boolean rewardLoading = false;
  private TTFullScreenVideoAd fullVideoAd;
  private TTNativeExpressAd plaqueAd;
  public TTRewardVideoAd rewardVideoAd;
  public long lastRewardTime = 0;

  /** The listener of the full video being shown, until its close. */
  public DsADInterstitialListener interstitialListener;
  public DsADRewardVideoListener rewardListener;

  /**
   * The one message holder on screen, or null; showMessage compares against it to drop the ads of
   * replaced holders.
   */
  private FrameLayout messageHolder;

  public DsadManager(Activity activity) {
    this.activity = activity;
  }

  /** Loads each of the rewarded video, the full video and the plaque that is neither held nor loading. */
  public void requestAd() {
    // A failed load leaves both flags false, so every later call retries that kind; kinds already
    // held or loading are skipped.
    if (!rewardReady && !rewardLoading)
      loadRewardVideo();
    if (!fullVideoReady && !fullVideoLoading)
      loadFullVideo();
    if (!staticPlaqueReady && !plaqueLoading)
      loadPlaque();
  }

  public void refreshAds() {
    // Cleared first, so the pause mark is spent even when every kind is already held and nothing
    // loads.
    needRefresh = false;
    requestAd();
  }

  /** The slot of a vertical full-screen video ad, rewarded or not. */
  private static AdSlot videoSlot(String unitId) {
    // Both the rewarded and the full video use this: a 1080 by 1920 image size in portrait.
    return new AdSlot.Builder()
            .setCodeId(unitId)
            .setSupportDeepLink(true)
            .setImageAcceptedSize(1080, 1920)
            .setOrientation(TTAdConstant.VERTICAL)
            .build();
  }

  private void loadRewardVideo() {
    // Set before the asynchronous call, so a requestAd made while the load is in flight does not
    // start a second load.
    rewardLoading = true;
    AdSlot adSlot = videoSlot(rewardUnitId);
    adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
      @Override
      public void onError(int code, String message) {
        Log.d(DsAd.TAG, "reward error " + code + ": " + message);
        rewardLoading = false;
      }

      @Override
      public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
        // The listener is attached before the ad is held, so every ad that can be shown reports to
        // the shared rewardInteraction.
        ad.setRewardAdInteractionListener(rewardInteraction);
        rewardVideoAd = ad;
        rewardReady = true;
        rewardLoading = false;
      }

      @Override
      public void onRewardVideoCached() {
      }
    });
  }

  /**
   * One listener serves every rewarded ad; it forwards to whichever rewardListener is set at the
   * time of each callback.
   */
  private final TTRewardVideoAd.RewardAdInteractionListener rewardInteraction = new TTRewardVideoAd.RewardAdInteractionListener() {
    @Override
    public void onAdShow() {
      // The ad is dropped when it starts, so isVideoReady reports false while it plays and the
      // same ad is never shown twice.
      rewardReady = false;
      rewardVideoAd = null;
      if (rewardListener != null)
        rewardListener.onStart();
    }

    @Override
    public void onAdVideoBarClick() {
    }

    @Override
    public void onAdClose() {
      // The next load starts before the caller hears the close. With both flags already false it
      // always loads, which is why DsAdTest finds a new, different ad ready after the close.
      requestAd();
      if (rewardListener != null)
        rewardListener.onClose();
    }

    @Override
    public void onVideoComplete() {
    }

    @Override
    public void onVideoError() {
      // A failed video drops its ad and loads another, then tells the caller with the code
      // "videoError".
      rewardReady = false;
      rewardVideoAd = null;
      requestAd();
      if (rewardListener != null)
        rewardListener.onError("videoError", "the video failed to play");
    }

    @Override
    public void onSkippedVideo() {
    }

    @Override
    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg) {
      // The reward goes out only when the SDK verified it, so the caller sees start, reward, close
      // in that order on a full play.
      if (rewardVerify && rewardListener != null)
        rewardListener.onReward();
    }
  };

  private void loadFullVideo() {
    fullVideoLoading = true;
    AdSlot adSlot = videoSlot(fullVideoUnitId);
    adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
      @Override
      public void onError(int code, String message) {
        Log.d(DsAd.TAG, "full video error " + code + ": " + message);
        fullVideoLoading = false;
      }

      @Override
      public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
        ad.setFullScreenVideoAdInteractionListener(fullVideoInteraction);
        fullVideoAd = ad;
        fullVideoReady = true;
        fullVideoLoading = false;
      }

      @Override
      public void onFullScreenVideoCached() {
      }
    });
  }

  /**
   * It forwards to interstitialListener, which showFullVideo sets for the one video being shown.
   */
  private final TTFullScreenVideoAd.FullScreenVideoAdInteractionListener fullVideoInteraction = new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
    @Override
    public void onAdShow() {
      if (interstitialListener != null)
        interstitialListener.onStart();
    }

    @Override
    public void onAdVideoBarClick() {
    }

    @Override
    public void onAdClose() {
      // The field is cleared before onClose runs, so a listener that opens the next interstitial
      // from onClose keeps the listener it just set.
      DsADInterstitialListener listener = interstitialListener;
      interstitialListener = null;
      if (listener != null)
        listener.onClose();
    }

    @Override
    public void onVideoComplete() {
    }

    @Override
    public void onSkippedVideo() {
    }
  };

  /**
   * Shows the held full video. With none held the listener still gets onStart and onClose, as on
   * a rate skip, so the caller's flow goes on. Either way the next ads load.
   */
  public void showFullVideo(DsADInterstitialListener listener) {
    if (fullVideoReady) {
      if (listener != null)
        interstitialListener = listener;
      // The ad is taken out and the flag cleared before the show, so a call made during the show
      // cannot show the same ad again.
      TTFullScreenVideoAd ad = fullVideoAd;
      fullVideoAd = null;
      fullVideoReady = false;
      ad.showFullScreenVideoAd(activity);
    } else if (listener != null) {
      // With no ad held, the caller still gets onStart and onClose at once; requestAd below then
      // loads the next ad, unless a load is already running.
      listener.onStart();
      listener.onClose();
    }
    requestAd();
  }

  private void loadPlaque() {
    plaqueLoading = true;
    // 300 by 300 is in dp, the unit express sizes take (see UIUtils).
    AdSlot adSlot = new AdSlot.Builder()
            .setCodeId(plaqueUnitId)
            .setSupportDeepLink(true)
            .setAdCount(1)
            .setExpressViewAcceptedSize(300, 300)
            .build();
    adNative.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
      @Override
      public void onError(int code, String message) {
        Log.d(DsAd.TAG, "plaque error " + code + ": " + message);
        plaqueLoading = false;
      }

      @Override
      public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
        // An empty list ends the load without an ad, and the next requestAd tries again.
        if (ads == null || ads.isEmpty()) {
          plaqueLoading = false;
          return;
        }
        // The variable is final because onRenderSuccess captures it to hold the ad.
        final TTNativeExpressAd ad = ads.get(0);
        ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
          @Override
          public void onAdDismiss() {
          }

          @Override
          public void onAdClicked(View view, int type) {
          }

          @Override
          public void onAdShow(View view, int type) {
          }

          @Override
          public void onRenderFail(View view, String msg, int code) {
            // A failed render ends the load with nothing held.
            plaqueLoading = false;
          }

          @Override
          public void onRenderSuccess(View view, float width, float height) {
            // Only a rendered plaque is held, so showPlaque never shows one that is still
            // rendering.
            plaqueAd = ad;
            staticPlaqueReady = true;
            plaqueLoading = false;
          }
        });
        ad.render();
      }
    });
  }

  /** Shows the held plaque, if any, and loads the next ads. */
  public void showPlaque() {
    if (staticPlaqueReady) {
      // The same take-then-show order as showFullVideo; without a held plaque nothing shows, and
      // only the load below happens.
      TTNativeExpressAd ad = plaqueAd;
      plaqueAd = null;
      staticPlaqueReady = false;
      ad.showInteractionExpressAd(activity);
    }
    requestAd();
  }

  public void closeBanner() {
    // bannerView is left in place, so a later openBanner can put the same view back. The cleared
    // flag also stops a render still in flight from placing its view.
    bannerRequested = false;
    if (bannerContainer != null)
      bannerContainer.removeAllViews();
  }

  /** Loads the message ad into the rectangle (px on the activity's content) and shows it there. */
  public void showMessage(int x, int y, int width, int height) {
    // The previous message is closed first, so at most one holder is on screen and the older
    // load's view is dropped.
    closeMessage();
    final FrameLayout holder = new FrameLayout(activity);
    // Margins on content-frame layout params place the holder at (x, y) in pixels.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
    params.leftMargin = x;
    params.topMargin = y;
    activity.addContentView(holder, params);
    messageHolder = holder;
    // The SDK takes the size in dp, so pixels are divided by density: 300 by 100 px at density 2
    // asks for 150 by 50 dp.
    float density = activity.getResources().getDisplayMetrics().density;
    AdSlot adSlot = new AdSlot.Builder()
            .setCodeId(bannerUnitId)
            .setSupportDeepLink(true)
            .setAdCount(1)
            .setExpressViewAcceptedSize(width / density, height / density)
            .build();
    adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
      @Override
      public void onError(int code, String message) {
        // On error the holder stays on screen, empty, until closeMessage or the next showMessage.
        Log.d(DsAd.TAG, "message error " + code + ": " + message);
      }

      @Override
      public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
        if (ads == null || ads.isEmpty())
          return;
        TTNativeExpressAd ad = ads.get(0);
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
          @Override
          public void onAdClicked(View view, int type) {
          }

          @Override
          public void onAdShow(View view, int type) {
          }

          @Override
          public void onRenderFail(View view, String msg, int code) {
          }

          @Override
          public void onRenderSuccess(View view, float w, float h) {
            // Only into the holder still shown: a closed or replaced message drops its ad.
            if (messageHolder == holder) {
              holder.removeAllViews();
              holder.addView(view);
            }
          }
        });
        ad.render();
      }
    });
  }

  public void closeMessage() {
    // Removing the holder and nulling the field makes a render still in flight fail the
    // messageHolder == holder check and drop its view.
    if (messageHolder != null) {
      ((ViewGroup) messageHolder.getParent()).removeView(messageHolder);
      messageHolder = null;
    }
  }

  public void setAppid(String id) {
    appId = id;
  }

  public void setProjectId(String id) {
    projectId = id;
  }

  public void setAppKey(String key) {
    appKey = key;
  }

  public void setUmKey(String key) {
    umKey = key;
  }

  public void setUnitIdBanner(String id) {
    bannerUnitId = id;
  }

  public void setUnitIdFullvideo(String id) {
    fullVideoUnitId = id;
  }

  public void setUnitIdPlaque(String id) {
    plaqueUnitId = id;
  }

  public void setUnitIdReward(String id) {
    rewardUnitId = id;
  }

  public void setUnitIdSplash(String id) {
    splashUnitId = id;
  }

  public void setDebug(Boolean isDebug) {
    // A null argument counts as false.
    debug = Boolean.TRUE.equals(isDebug);
  }
}
