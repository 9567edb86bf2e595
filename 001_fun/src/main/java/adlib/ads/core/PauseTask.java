/*
 * Runs on pause and only sets the static needRefresh flag, which DsAd.onResume reads; the loads
 * themselves wait for the resume.
 */
package adlib.ads.core;

import android.util.Log;

import com.tallalia.dsad.DsAd;

/**
 * Posted by DsAd.onPause: marks the ads for a refresh, which DsAd.onResume then runs.
 */
public class PauseTask implements Runnable {
  private final DsadManager dm;

  public PauseTask(DsadManager dm) {
    this.dm = dm;
  }

  @Override
  public void run() {
    if (dm.debug)
      Log.d(DsAd.TAG, "paused, refresh on resume");
    // The flag is static, so it holds even if another manager handles the resume.
    DsadManager.needRefresh = true;
  }
}
