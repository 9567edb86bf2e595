// Plain stand-in for the ad SDK mobi.oneway.export (Oneway; not served by any registry), written for this project from its callers.
package mobi.oneway.export.Ad;

import android.app.Activity;
import android.text.TextUtils;

import mobi.oneway.export.AdListener.OWAdListener;
import mobi.oneway.export.enums.OnewayAdCloseType;
import mobi.oneway.export.enums.OnewaySdkError;
import standin.AdViews;

/**
 * One kind of full-screen ad. {@link #init} loads it: onAdReady, or onSdkError when the SDK has
 * no publish id. {@link #show} puts a solid placeholder up full screen over the activity: onAdShow,
 * then the ad plays through (onAdFinish COMPLETED); a click calls onAdClick, closing it onAdClose
 * COMPLETED, after which the next ad is loaded. Each callback is posted to the main looper.
 */
final class Placement {

    private OWAdListener listener;
    private boolean ready;

    void init(OWAdListener listener) {
        this.listener = listener;
        load();
    }

    boolean isReady() {
        return ready;
    }

    private void load() {
        AdViews.post(() -> {
            ready = !TextUtils.isEmpty(OnewaySdk.publishId);
            if (ready) {
                listener.onAdReady();
            } else {
                listener.onSdkError(OnewaySdkError.NOT_CONFIGURED, "publish id is empty");
            }
        });
    }

    void show(Activity activity, final String tag) {
        ready = false;
        AdViews.showScreen(activity, String.valueOf(OnewaySdk.publishId), new AdViews.Screen() {
            @Override
            public void shown() {
                listener.onAdShow(tag);
                listener.onAdFinish(tag, OnewayAdCloseType.COMPLETED, "");
            }

            @Override
            public void clicked() {
                listener.onAdClick(tag);
            }

            @Override
            public void closed() {
                listener.onAdClose(tag, OnewayAdCloseType.COMPLETED);
                load();
            }
        });
    }
}
