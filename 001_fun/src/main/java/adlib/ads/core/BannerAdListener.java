/*
 * Each instance serves one banner load. It sets the manager's loading flag as soon as it is made
 * and clears it on every outcome: an error, an empty list, a failed render or a successful one. On
 * success the rendered view is always kept in the manager. It is placed in the container only if
 * the banner is still wanted, so closeBanner during a load keeps the late view off screen.
 */
package adlib.ads.core;

import android.util.Log;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.tallalia.dsad.DsAd;

import java.util.List;

/**
 * One banner load of DsAd.openBanner: marks the manager as loading, renders the first ad, keeps
 * its view and puts it into the banner container while the banner is asked for.
 */
public class BannerAdListener implements TTAdNative.NativeExpressAdListener {
  private final DsadManager dm;

  /**
   * The flag is set here rather than in onNativeExpressAdLoad, so it also covers the time the
   * request is in flight.
   */
  public BannerAdListener(DsadManager dm) {
    this.dm = dm;
    dm.bannerLoading = true;
  }

  @Override
  public void onError(int code, String message) {
    Log.d(DsAd.TAG, "banner error " + code + ": " + message);
    dm.bannerLoading = false;
  }

  @Override
  public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
    // An empty answer counts as a failed load, and the next openBanner may try again.
    if (ads == null || ads.isEmpty()) {
      dm.bannerLoading = false;
      return;
    }
    TTNativeExpressAd ad = ads.get(0);
    ad.setSlideIntervalTime(30 * 1000);
    ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
      @Override
      public void onAdClicked(View view, int type) {
      }

      @Override
      public void onAdShow(View view, int type) {
      }

      @Override
      public void onRenderFail(View view, String msg, int code) {
        dm.bannerLoading = false;
      }

      @Override
      public void onRenderSuccess(View view, float width, float height) {
        dm.bannerLoading = false;
        // The view is kept even when not placed, so a later openBanner can reuse it; DsAdTest
        // shows the same view coming back after closeBanner.
        dm.bannerView = view;
        if (dm.bannerRequested) {
          // Clearing first keeps a single banner in the container, and bringToFront lifts it above
          // views that were added later.
          dm.bannerContainer.removeAllViews();
          dm.bannerContainer.addView(view);
          dm.bannerContainer.bringToFront();
        }
      }
    });
    ad.render();
  }
}
