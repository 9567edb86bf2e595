/*
 * Calls refreshAds, which clears needRefresh and starts a load for each ad kind that is neither
 * held nor loading.
 */
package adlib.ads.core;

/**
 * Posted by DsAd.onCreate: loads the ads some seconds after start, also on the first run, where
 * onCreate skips the refresh.
 */
public class DelayedInitTask implements Runnable {
  private final DsadManager dm;

  public DelayedInitTask(DsadManager dm) {
    this.dm = dm;
  }

  @Override
  public void run() {
    dm.refreshAds();
  }
}
