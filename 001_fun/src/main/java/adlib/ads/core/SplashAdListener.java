/*
 * Only a successful load changes the activity. The ad view goes into splashAdContainer, adShown is
 * set so SplashTimeoutTask leaves the activity alone, and the ad's skip or time-over finishes it.
 * Errors and load timeouts only log, so the timeout tasks end the splash then.
 */
package adlib.ads.core;

import android.util.Log;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.tallalia.dsad.DsAd;
import com.tallalia.dsad.SplashActivity;

/**
 * Puts the loaded splash ad into the SplashActivity and finishes it when the ad is skipped or
 * over. With no ad, the activity's timeout tasks finish it.
 */
public class SplashAdListener implements TTAdNative.SplashAdListener {
  private final SplashActivity act;

  public SplashAdListener(SplashActivity act) {
    this.act = act;
  }

  @Override
  public void onError(int code, String message) {
    // Only logged: with adShown still false, SplashTimeoutTask finishes the activity.
    Log.d(DsAd.TAG, "splash error " + code + ": " + message);
  }

  @Override
  public void onTimeout() {
    Log.d(DsAd.TAG, "splash load timeout");
  }

  @Override
  public void onSplashAdLoad(TTSplashAd ad) {
    // An ad that arrives after the activity began finishing, for example after the timeout, is
    // dropped and not put on a dying screen.
    if (ad == null || act.isFinishing()) {
      return;
    }
    ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
      @Override
      public void onAdClicked(View view, int type) {
      }

      @Override
      public void onAdShow(View view, int type) {
      }

      @Override
      public void onAdSkip() {
        act.finish();
      }

      @Override
      public void onAdTimeOver() {
        act.finish();
      }
    });
    // Clearing first leaves exactly one child, which DsAdTest checks.
    act.splashAdContainer.removeAllViews();
    act.splashAdContainer.addView(ad.getSplashView());
    // From here only the ad's own end or SplashFallbackTask can finish the activity.
    act.adShown = true;
  }
}
