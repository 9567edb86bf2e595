/*
 * A constructor-only setup step: making the object once switches the analytics page mode, and the
 * object keeps no state.
 */
package adlib.analytics;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/**
 * Sets up the analytics that DsAd reports to, after UMConfigure.init: pages are counted by
 * activity.
 */
public class AnalyticsInit {
  public AnalyticsInit(Activity activity) {
    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
  }
}
