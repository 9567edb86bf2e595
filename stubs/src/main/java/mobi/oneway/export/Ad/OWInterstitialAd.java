// Plain stand-in for the ad SDK mobi.oneway.export (Oneway; not served by any registry), written for this project from its callers.
package mobi.oneway.export.Ad;

import android.app.Activity;

import mobi.oneway.export.AdListener.OWInterstitialAdListener;

/**
 * The interstitial (see {@link Placement}); it is shown without a tag.
 */
public final class OWInterstitialAd {

    private static final Placement PLACEMENT = new Placement();

    private OWInterstitialAd() {
    }

    public static void init(Activity activity, OWInterstitialAdListener listener) {
        PLACEMENT.init(listener);
    }

    public static boolean isReady() {
        return PLACEMENT.isReady();
    }

    public static void show(Activity activity) {
        PLACEMENT.show(activity, "");
    }
}
