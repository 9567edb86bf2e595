/*
 * onPause and onResume filter out every activity other than NativeAdManager.activity. For that
 * activity they keep the pause time and whether the pause should arm a splash, in
 * NativeAdManager.showSplashNextResume and pausedBySplash. On resume they decide whether to jump
 * to the splash. reportVideoWatch runs apart from this and POSTs a form to
 * API_SERVER_URL/video/watch on its own thread.
 */
package fun.brariza.sdk;

import android.app.Activity;
import android.os.SystemClock;
import android.view.Window;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import fun.brariza.sdk.ad.AdConstants;

/**
 * The game activity's lifecycle hooks for the ad glue: a return to the app after a pause of at
 * least SPLASH_IDLE_TIME seconds that no ad caused brings up the splash.
 */
public class ZJSDK {

    /** The game activity that resumed last: a new one resumes for the first time. */
    private static Activity resumed = null;
    /**
     * Taken from elapsedRealtime at each pause of the game activity, in ms; 0 before the first
     * pause.
     */
    private static long pausedAt = 0L;

    /**
     * Android requires requestWindowFeature before the activity sets its content view.
     */
    public static void setFullscreen(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void onResume(Activity activity) {
        MobclickAgent.onResume(activity);
        // Only the game's own activity decides on the splash; the splash and ad screens pass.
        if (activity != NativeAdManager.activity) {
            return;
        }
        // A new activity instance, for example one recreated by the system, counts as a first
        // resume.
        boolean first = resumed != activity;
        resumed = activity;
        boolean showSplash;
        if (first) {
            showSplash = !AdConstants.SKIP_SPLASH_FIRST_TIME;
        } else {
            // With SPLASH_IDLE_TIME 30, a pause at 100000 ms and a resume at 125000 ms give 25000
            // < 30000, so no splash. A negative idle time turns the splash off, and 1000L keeps
            // the product a long.
            showSplash = NativeAdManager.showSplashNextResume && AdConstants.SPLASH_IDLE_TIME >= 0
                    && SystemClock.elapsedRealtime() - pausedAt >= AdConstants.SPLASH_IDLE_TIME * 1000L;
        }
        // Cleared on every resume, so one pause arms at most one splash.
        NativeAdManager.showSplashNextResume = false;
        if (showSplash && AdConstants.SHOW_SPLASH_IN_RESUME) {
            ZLog.log("ZJSDK onResume: jumpToSplash");
            // The splash screen pauses the game in turn; that pause must not arm another splash.
            NativeAdManager.pausedBySplash = true;
            NativeAdManager.instance.jumpToSplash();
        }
    }

    public static void onPause(Activity activity) {
        MobclickAgent.onPause(activity);
        if (activity != NativeAdManager.activity) {
            return;
        }
        pausedAt = SystemClock.elapsedRealtime();
        // A pause that an ad or the splash caused does not bring up the splash on return.
        NativeAdManager.showSplashNextResume = !NativeAdManager.pausedBySplash;
        // Only the one pause that follows is excused; the next pause arms the splash again.
        NativeAdManager.pausedBySplash = false;
    }

    /**
     * Tells the API server that the user watched a rewarded video to its reward, off the main
     * thread.
     */
    public static void reportVideoWatch(final String position, final String platform) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null id makes encode throw; the catch below logs it and the report is
                    // dropped.
                    String body = "position=" + URLEncoder.encode(position, "UTF-8")
                            + "&platform=" + URLEncoder.encode(platform, "UTF-8")
                            + "&source=" + AdConstants.REPORT_SOURCE
                            + "&uniqueAdId=" + URLEncoder.encode(NativeAdManager.uniqueAdId, "UTF-8")
                            + "&openId=" + URLEncoder.encode(NativeAdManager.openId, "UTF-8");
                    HttpURLConnection conn = (HttpURLConnection) new URL(AdConstants.API_SERVER_URL + "/video/watch").openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Writing and closing the body sends the POST, and getResponseCode then waits
                    // for the answer; no retry follows a failure.
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    ZLog.log("reportVideoWatch: " + conn.getResponseCode());
                    conn.disconnect();
                } catch (Exception e) {
                    ZLog.log("reportVideoWatch failed: " + e);
                }
            }
        }).start();
    }
}
