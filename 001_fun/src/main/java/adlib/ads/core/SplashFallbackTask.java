/*
 * The last guard of the splash: it finishes the activity even when adShown is true, unless it is
 * already finishing.
 */
package adlib.ads.core;

import com.tallalia.dsad.SplashActivity;

/**
 * Finishes the SplashActivity in any case, should a shown ad never end.
 */
public class SplashFallbackTask implements Runnable {
  private final SplashActivity act;

  public SplashFallbackTask(SplashActivity act) {
    this.act = act;
  }

  @Override
  public void run() {
    // This skips the second finish when the ad's end or the timeout already finished the activity.
    if (!act.isFinishing()) {
      act.finish();
    }
  }
}
