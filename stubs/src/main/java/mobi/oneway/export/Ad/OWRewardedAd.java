// Plain stand-in for the ad SDK mobi.oneway.export (Oneway; not served by any registry), written for this project from its callers.
package mobi.oneway.export.Ad;

import android.app.Activity;

import mobi.oneway.export.AdListener.OWRewardedAdListener;

/**
 * The rewarded video (see {@link Placement}).
 */
public final class OWRewardedAd {

    private static final Placement PLACEMENT = new Placement();

    private OWRewardedAd() {
    }

    public static void init(Activity activity, OWRewardedAdListener listener) {
        PLACEMENT.init(listener);
    }

    public static boolean isReady() {
        return PLACEMENT.isReady();
    }

    public static void show(Activity activity, String tag) {
        PLACEMENT.show(activity, tag);
    }
}
