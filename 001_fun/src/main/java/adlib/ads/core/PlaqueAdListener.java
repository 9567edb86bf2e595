/*
 * Both callbacks only log an analytics event under "dsAd", one when the video starts and one when
 * it closes. Nothing is forwarded to the game.
 */
package adlib.ads.core;

import com.tallalia.dsad.DsADInterstitialListener;
import com.umeng.analytics.MobclickAgent;

/**
 * Stands in for the game's interstitial listener when openPlaque shows the full video, so that an
 * earlier interstitial's listener is not called for it. It only counts the plaque.
 */
public class PlaqueAdListener implements DsADInterstitialListener {
  private final DsadManager dm;

  public PlaqueAdListener(DsadManager dm) {
    this.dm = dm;
  }

  @Override
  public void onStart() {
    // The event is sent through the manager's activity, so dm.activity must be set.
    MobclickAgent.onEvent(dm.activity, "dsAd", "plaqueFullVideoStart");
  }

  @Override
  public void onClose() {
    MobclickAgent.onEvent(dm.activity, "dsAd", "plaqueFullVideoClose");
  }
}
