/*
 * Ends the splash at the timeout only when no ad is on screen; once adShown is true, this task
 * does nothing.
 */
package adlib.ads.core;

import com.tallalia.dsad.SplashActivity;

/**
 * Finishes the SplashActivity when no ad has been shown by the timeout.
 */
public class SplashTimeoutTask implements Runnable {
  private final SplashActivity act;

  public SplashTimeoutTask(SplashActivity act) {
    this.act = act;
  }

  @Override
  public void run() {
    if (!act.adShown) {
      act.finishOnTimeout();
    }
  }
}
