// Plain stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Shared bits of the stand-in: main-thread posting, the solid-colour placeholder view, and
 * plain image files for native ads.
 */
final class AdViews {

    private AdViews() {
    }

    /** Runs the task on the main looper, after what is already queued there. */
    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** A colour picked from the code id, so different slots look different. */
    static int colour(String codeId) {
        int h = codeId == null ? 0 : codeId.hashCode();
        return 0xFF000000 | (h & 0x007F7F7F);
    }

    static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Express size of the slot in px; a side not given falls back to {@code otherwise}. */
    static int expressPx(Context context, float dp, int otherwise) {
        return dp > 0 ? dpToPx(context, dp) : otherwise;
    }

    /** A FrameLayout filled with one colour and a centred "Ad" label, laid out as w x h. */
    static View placeholder(Context context, String codeId, int width, int height) {
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(colour(codeId));
        frame.setContentDescription("Ad " + codeId);
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        frame.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        frame.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        return frame;
    }

    /** Posts the task once the view is attached to a window (now, if it already is). */
    static void whenAttached(View view, final Runnable task) {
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

    /** Puts the view up in a dialog over the activity; onDismiss runs when the dialog goes. */
    static Dialog showInDialog(Activity activity, View view, final Runnable onDismiss) {
        detach(view);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                onDismiss.run();
            }
        });
        dialog.show();
        return dialog;
    }

    static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    static Bitmap bitmap(int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    /**
     * Writes a w x h PNG of the slot's colour into the cache dir and returns its file:// URL,
     * or "" if it cannot be written.
     */
    static String imageUrl(Context context, String codeId, String name, int width, int height) {
        if (context == null) {
            return "";
        }
        String safe = String.valueOf(codeId).replaceAll("[^A-Za-z0-9_-]", "_");
        File dir = new File(context.getCacheDir(), "tt_ad");
        File file = new File(dir, safe + "_" + name + "_" + width + "x" + height + ".png");
        if (!file.exists()) {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return "";
            }
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap(width, height, colour(codeId)).compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                return "";
            }
        }
        return Uri.fromFile(file).toString();
    }
}
