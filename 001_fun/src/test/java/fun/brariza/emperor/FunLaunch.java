/*
 * Runs the game's launcher activity under Robolectric with a StubServer on port 8765 and follows
 * every activity the game starts. It then drives NativeAdManager and writes each screen's view
 * tree to standard output. launch sets up GameActivity and builds each started activity from its
 * intent's class name. It gives the main looper simulated time so that posted timers fire, and
 * prints the game screen once more after showBanner. print walks the decor view depth first, one
 * line per view, indenting two spaces per level.
 */
package fun.brariza.emperor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import fun.brariza.sdk.NativeAdManager;
import stubserver.StubServer;

/**
 * The start (see the README): launches the game's launcher activity under Robolectric, with the
 * stand-in server on the port that the settings file names, and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class FunLaunch {

    @Test
    public void launch() throws Exception {
        StubServer server = new StubServer();
        // stop sits in the finally block, so the server is stopped even when a later step throws.
        server.start(8765);
        try {
            Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            print("GameActivity", game);
            // getNextStartedActivity removes one recorded intent per call and returns null once
            // none are left, so each start is handled once. Only the game's shadow is polled, so
            // activities started by those activities are not followed.
            for (Intent splash; (splash = shadowOf(game).getNextStartedActivity()) != null; ) {
                // The intent names its target only by class name. Class.forName turns that into a
                // class, and asSubclass throws if the class is not an Activity.
                Activity activity = Robolectric.buildActivity(Class.forName(splash.getComponent().getClassName())
                        .asSubclass(Activity.class), splash).setup().get();
                ShadowLooper.idleMainLooper(0, TimeUnit.SECONDS);
                print(activity.getClass().getSimpleName() + " (started by the game)", activity);
            }
            NativeAdManager.setUniqueAdId("player-1");
            // Advancing the main looper's clock by six seconds runs tasks posted with delays up to
            // that long, before the banner is asked for.
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            NativeAdManager.showBanner();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            System.out.println("rewardVideoReady: " + NativeAdManager.rewardVideoReady());
            print("GameActivity after the splash, with showBanner()", game);
        } finally {
            server.stop();
        }
    }

    private static void print(String title, Activity activity) {
        System.out.println("=== " + title);
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * Each line holds the class name, the id's entry name or raw number, the content description,
     * a TextView's text, and a visibility flag only when the view is not VISIBLE.
     */
    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws for an id that has no resource entry, such as one
                // generated at run time, and then the raw number is printed instead.
                line.append(" id/").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                line.append(" #").append(view.getId());
            }
        }
        if (view.getContentDescription() != null) {
            line.append(" \"").append(view.getContentDescription()).append('"');
        }
        if (view instanceof TextView) {
            line.append(" text=\"").append(((TextView) view).getText()).append('"');
        }
        line.append(view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.INVISIBLE ? " INVISIBLE" : " GONE");
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
