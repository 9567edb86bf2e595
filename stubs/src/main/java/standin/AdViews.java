// Shared by the ad-SDK stand-ins in stubs/ (written for this project): main-thread posting, placeholder views and screens, plain images served on 127.0.0.1.
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * What the ad-SDK stand-ins share: main-thread posting, the solid-colour placeholder view, the
 * placeholder dialog and full-screen screen, and plain images for native ads, served over http.
 */
public final class AdViews {

    /** How long a splash ad stays up. */
    public static final long SHOW_TIME_MS = 3000L;

    /** The stubs' server on 127.0.0.1 that serves the images, started with the first one. */
    private static StubServer imageHost;

    private AdViews() {
    }

    /** Runs the task on the main looper, after what is already queued there. */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** True, with the failure posted to the main looper, when the id is empty. */
    public static boolean rejected(String id, Runnable failure) {
        if (!TextUtils.isEmpty(id)) {
            return false;
        }
        post(failure);
        return true;
    }

    /** A colour picked from the id, so different ids look different. */
    public static int colour(String id) {
        return 0xFF000000 | ((id == null ? 0 : id.hashCode()) & 0x007F7F7F);
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Express size of a slot in px; a side not given falls back to {@code otherwise}. */
    public static int expressPx(Context context, float dp, int otherwise) {
        return dp > 0 ? dpToPx(context, dp) : otherwise;
    }

    /** Fills the frame with the id's colour and a centred "Ad" label. */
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

    /** A new placeholder frame of the id, laid out as w x h. */
    public static View placeholder(Context context, String id, int width, int height) {
        View frame = fill(new FrameLayout(context), id);
        frame.setLayoutParams(new ViewGroup.LayoutParams(width, height));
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

    /** Takes the view out of its parent; false if it had none. */
    public static boolean detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
            return true;
        }
        return false;
    }

    /** Puts the view up in a dialog over the activity; onDismiss runs when the dialog goes. */
    public static Dialog showInDialog(Activity activity, View view, Runnable onDismiss) {
        return showInDialog(activity, 0, view, onDismiss);
    }

    /**
     * Puts the placeholder up full screen over the activity: shown is posted, a click on it calls
     * clicked, and closed runs when the screen goes (back key or dismiss).
     */
    public static void showScreen(Activity activity, String id, final Screen screen) {
        View view = fill(new FrameLayout(activity), id);
        view.setOnClickListener(v -> screen.clicked());
        showInDialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen, view, screen::closed);
        post(screen::shown);
    }

    private static Dialog showInDialog(Activity activity, int theme, View view, Runnable onDismiss) {
        detach(view);
        Dialog dialog = new Dialog(activity, theme);
        dialog.setContentView(view);
        dialog.setOnDismissListener(d -> onDismiss.run());
        dialog.show();
        return dialog;
    }

    public static Bitmap bitmap(int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    /**
     * Writes a w x h PNG of the id's colour as {@code <cache dir>/<folder>/<id>_<name>.png} and
     * returns its http URL on the image host, as an ad network's image host would serve it, or ""
     * if it cannot be written or served.
     */
    public static synchronized String imageUrl(Context context, String folder, String id, String name, int width, int height) {
        if (context == null) {
            return "";
        }
        String safe = String.valueOf(id).replaceAll("[^A-Za-z0-9_-]", "_");
        File dir = new File(context.getCacheDir(), folder);
        File file = new File(dir, safe + "_" + name + ".png");
        if (!file.exists()) {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return "";
            }
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap(width, height, colour(id)).compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                return "";
            }
        }
        try {
            if (imageHost == null) {
                imageHost = new StubServer();
                imageHost.start(0);
            }
            String path = folder + "/" + file.getName();
            imageHost.route("/" + path, request -> Files.readAllBytes(file.toPath()));
            return imageHost.url() + path;
        } catch (IOException e) {
            return "";
        }
    }

    /** What happens to a full-screen placeholder. */
    public interface Screen {
        void shown();

        void clicked();

        void closed();
    }
}
