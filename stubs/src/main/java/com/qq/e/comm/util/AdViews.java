// Plain stand-in for the ad SDK com.qq.e (GDT; not served by any registry), written for this project from its callers.
package com.qq.e.comm.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Shared bits of the stand-in: main-thread posting, the solid-colour placeholder, the full-screen
 * placeholder screen, and plain image files for native ads.
 */
public final class AdViews {

    /** Error code answered to a request without a position id. */
    public static final int ERROR_NO_POS_ID = 4001;

    /** How long a splash ad stays up. */
    public static final long SHOW_TIME_MS = 3000L;

    private AdViews() {
    }

    /** Runs the task on the main looper, after what is already queued there. */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** True, with the error posted to the sink, when the position id is empty. */
    public static boolean rejected(String posId, final ErrorSink sink) {
        if (!TextUtils.isEmpty(posId)) {
            return false;
        }
        post(() -> sink.onError(new AdError(ERROR_NO_POS_ID, "posId is empty")));
        return true;
    }

    /** A colour picked from the id, so different positions look different. */
    public static int colour(String id) {
        return 0xFF000000 | ((id == null ? 0 : id.hashCode()) & 0x007F7F7F);
    }

    /** Fills the frame with one colour picked from the id, and a centred "Ad" label. */
    public static <T extends FrameLayout> T fill(T frame, String id) {
        frame.setBackgroundColor(colour(id));
        frame.setContentDescription("Ad " + id);
        TextView label = new TextView(frame.getContext());
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        frame.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return frame;
    }

    /** Posts the task once the view is attached to a window (now, if it already is). */
    public static void whenAttached(View view, final Runnable task) {
        if (view.isAttachedToWindow()) {
            post(task);
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                post(task);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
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

    /** Writes a w x h PNG of the id's colour into the cache dir and returns its file:// URL, or "". */
    public static String imageUrl(Context context, String id, String name, int width, int height) {
        String safe = String.valueOf(id).replaceAll("[^A-Za-z0-9_-]", "_");
        File file = new File(context.getCacheDir(), "gdt_ad/" + safe + "_" + name + ".png");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(colour(id));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                return "";
            }
        }
        return Uri.fromFile(file).toString();
    }

    /** The error side of a load listener. */
    public interface ErrorSink {
        void onError(AdError error);
    }

    /** What happens to a full-screen placeholder. */
    public interface Screen {
        void shown();

        void clicked();

        void closed();
    }
}
