// Plain stand-in for the ad SDK mobi.oneway.export (Oneway; not served by any registry), written for this project from its callers.
package mobi.oneway.export.Ad;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import mobi.oneway.export.AdListener.OWAdListener;
import mobi.oneway.export.enums.OnewayAdCloseType;
import mobi.oneway.export.enums.OnewaySdkError;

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
        post(() -> {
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
        FrameLayout view = new FrameLayout(activity);
        view.setBackgroundColor(0xFF000000 | (String.valueOf(OnewaySdk.publishId).hashCode() & 0x007F7F7F));
        TextView label = new TextView(activity);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        view.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        view.setOnClickListener(v -> listener.onAdClick(tag));
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.setOnDismissListener(d -> {
            listener.onAdClose(tag, OnewayAdCloseType.COMPLETED);
            load();
        });
        dialog.show();
        post(() -> {
            listener.onAdShow(tag);
            listener.onAdFinish(tag, OnewayAdCloseType.COMPLETED, "");
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
