// Plain stand-in for the ad SDK com.sigmob.windad (Sigmob; not served by any registry), written for this project from its callers.
package com.sigmob.windad;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shared bits of the stand-in: main-thread posting, the solid-colour placeholder and the
 * full-screen placeholder screen.
 */
public final class AdViews {

    /** Error answered to a request without a placement id. */
    public static final int ERROR_NO_PLACEMENT_ID = 4001;

    /** How long a splash ad stays up. */
    public static final long SHOW_TIME_MS = 3000L;

    private AdViews() {
    }

    /** Runs the task on the main looper, after what is already queued there. */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static WindAdError noPlacementId() {
        return new WindAdError(ERROR_NO_PLACEMENT_ID, "placement id is empty");
    }

    /** Fills the frame with one colour picked from the id, and a centred "Ad" label. */
    public static <T extends FrameLayout> T fill(T frame, String id) {
        frame.setBackgroundColor(0xFF000000 | ((id == null ? 0 : id.hashCode()) & 0x007F7F7F));
        frame.setContentDescription("Ad " + id);
        TextView label = new TextView(frame.getContext());
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        frame.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return frame;
    }

    /**
     * Puts the placeholder up full screen over the activity: shown is posted, a click on it calls
     * clicked, and closed runs when the screen goes (back key or dismiss).
     */
    public static void showScreen(Activity activity, String id, final Screen screen) {
        View view = fill(new FrameLayout(activity), id);
        view.setOnClickListener(v -> screen.clicked());
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.setOnDismissListener(d -> screen.closed());
        dialog.show();
        post(screen::shown);
    }

    /** What happens to a full-screen placeholder. */
    public interface Screen {
        void shown();

        void clicked();

        void closed();
    }
}
