/*
 * Exercises the game's ad flow under Robolectric. Each test starts a fresh StubServer on a free
 * port, builds GameActivity, and points AdConstants.API_SERVER_URL at that server. Time moves
 * through idle, which advances the main looper's clock so that delayed loads and retries fire
 * without real waiting. Helpers find views by content description, pick the last splash intent the
 * game started, and build that splash activity. start resets the static unique ad id and the
 * recorded bridge scripts, so values from an earlier test cannot carry over.
 */
package fun.brariza.emperor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import fun.brariza.sdk.NativeAdManager;
import fun.brariza.sdk.NativeUtils;
import fun.brariza.sdk.PrefUtils;
import fun.brariza.sdk.R;
import fun.brariza.sdk.SharedPreferencesHelper;
import fun.brariza.sdk.Utils;
import fun.brariza.sdk.ad.AdConstants;
import fun.brariza.sdk.ad.impl.CSJSplashActivity;
import stubserver.StubServer;

/** The game's ad jobs, from the launcher's start through NativeAdManager and ZAdImpl. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private StubServer server;
    private ActivityController<GameActivity> game;

    @Before
    public void start() throws Exception {
        NativeAdManager.uniqueAdId = "";
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        server = new StubServer();
        // With port 0 any free port is taken, and the returned number is the one the URL is built
        // from.
        int port = server.start(0);
        game = Robolectric.buildActivity(GameActivity.class).setup();
        AdConstants.API_SERVER_URL = "http://127.0.0.1:" + port;
    }

    @After
    public void stop() {
        server.stop();
    }

    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * Depth-first search that returns the first view, in child order, whose content description
     * equals the text. Calling equals on the argument keeps a null description from throwing.
     */
    private static View find(View view, String description) {
        if (description.equals(view.getContentDescription())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private ViewGroup bannerContainer() {
        return (ViewGroup) find(game.get().getWindow().getDecorView(), "mBannerContainer");
    }

    /** The CSJ splash that the game asked for last, or null. */
    private Intent startedSplash() {
        Intent splash = null;
        // Drains every recorded start and keeps the last one aimed at the splash class. The queue
        // is empty afterwards, so a second call sees only starts made in between.
        for (Intent next; (next = shadowOf(game.get()).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(CSJSplashActivity.class.getName())) {
                splash = next;
            }
        }
        return splash;
    }

    /** Runs the splash that the start asked for. */
    private CSJSplashActivity runSplash(Intent intent) {
        CSJSplashActivity splash = Robolectric.buildActivity(CSJSplashActivity.class, intent).setup().get();
        // idle(0) runs tasks already due on the main looper, such as those posted during setup,
        // without moving the clock.
        idle(0);
        return splash;
    }

    @Test
    public void rewardedVideoWaitsForTheIdThenPlaysRewardsAndReloads() throws Exception {
        // Three seconds without a unique ad id must leave the rewarded video not ready. One second
        // after the id is set, it must be ready.
        idle(3);
        assertFalse(NativeAdManager.rewardVideoReady());
        NativeAdManager.setUniqueAdId("user-1");
        idle(1);
        assertTrue(NativeAdManager.rewardVideoReady());

        NativeAdManager.showRewardedVideo("pos");
        idle(0);
        assertFalse(NativeAdManager.rewardVideoReady());
        // The first script sent to the bridge must call the game's NativeAdCallback with true.
        assertTrue(Cocos2dxJavascriptJavaBridge.scripts.get(0).contains("window[\"NativeAdCallback\"](true)"));
        // Idling the looper does not wait for this report, so the test waits in real time, up to
        // 50 polls of 100 ms, about five seconds.
        for (int i = 0; i < 50 && server.received("/video/watch").isEmpty(); i++) {
            Thread.sleep(100);
        }
        String report = server.received("/video/watch").get(0).body;
        assertTrue(report, report.contains("position=pos") && report.contains("platform=CSJ") && report.contains("uniqueAdId=user-1"));
        // Five more simulated seconds give the reload after playback time to finish.
        idle(5);
        assertTrue(NativeAdManager.rewardVideoReady());
    }

    @Test
    public void rewardedVideoWithoutSlotFailsAndRetries() {
        String slot = AdConstants.CSJ_REWARDED_VIDEO_ID;
        // An empty slot id must make the load fail. The slot is then restored, and ten seconds
        // give the retry time to succeed.
        AdConstants.CSJ_REWARDED_VIDEO_ID = "";
        NativeAdManager.setUniqueAdId("user-1");
        idle(2);
        assertFalse(NativeAdManager.rewardVideoReady());
        AdConstants.CSJ_REWARDED_VIDEO_ID = slot;
        idle(10);
        assertTrue(NativeAdManager.rewardVideoReady());
    }

    @Test
    public void bannerLoadsAfterTheSplashAndIsShownAndClosed() {
        // The banner loads only after the splash has run. Its container then holds one view and
        // stays INVISIBLE until showBanner is called.
        runSplash(startedSplash());
        idle(5);
        ViewGroup banner = bannerContainer();
        assertEquals(1, banner.getChildCount());
        assertEquals(View.INVISIBLE, banner.getVisibility());
        NativeAdManager.showBanner();
        idle(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        NativeAdManager.closeBanner();
        idle(0);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        NativeAdManager.showBannerNoDelay();
        idle(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void splashShowsItsAdAndHandsBackWhenItEnds() {
        CSJSplashActivity splash = runSplash(startedSplash());
        FrameLayout container = splash.findViewById(R.id.splash_container);
        assertEquals(1, container.getChildCount());
        assertFalse(splash.isFinishing());
        idle(5);
        assertTrue(splash.isFinishing());

        // With the splash slot id emptied, a freshly built splash must finish at once instead of
        // showing an ad.
        AdConstants.CSJ_SPLASH_ID = "";
        assertTrue(runSplash(new Intent(game.get(), CSJSplashActivity.class)).isFinishing());
    }

    @Test
    public void onlyALongPauseThatNoAdCausedBringsUpTheSplash() {
        // The splash asked for at start is drained first, so later checks see only starts caused
        // by resume. A 10 s pause brings none. A 31 s pause with pausedBySplash set brings none
        // either. The next 31 s pause does bring one, so the resume it excused must have cleared
        // the flag, since the test never resets it.
        assertNotNull(startedSplash());
        game.pause();
        idle(10);
        game.resume();
        assertNull(startedSplash());

        NativeAdManager.pausedBySplash = true;
        game.pause();
        idle(31);
        game.resume();
        assertNull(startedSplash());

        game.pause();
        idle(31);
        game.resume();
        assertNotNull(startedSplash());
    }

    @Test
    public void interstitialLoadsAndShows() {
        NativeAdManager.showInterstitial();
        idle(1);
        // ShadowDialog keeps the latest dialog created, so the interstitial must appear as a
        // showing dialog within one simulated second.
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void utilityCalls() {
        NativeUtils.showToast("hello");
        idle(0);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        PrefUtils.saveString("k", "v");
        PrefUtils.saveBoolean("b", true);
        assertEquals("v", PrefUtils.getString("k", null));
        assertTrue(PrefUtils.getBoolean("b", false));
        SharedPreferencesHelper helper = new SharedPreferencesHelper(game.get(), "test");
        helper.put("n", 7);
        // The stored int comes back boxed and must equal Integer 7, so its type is kept through
        // the preferences.
        assertEquals(7, helper.getSharedPreference("n", 0));
        // Compares against a fixed lowercase hex digest of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.md5("abc"));
    }
}
