/*
 * Robolectric tests that drive DsAd through a started GameActivity and check DsadManager's ready
 * flags, the views it adds and the order of listener calls. Each test calls start first, which
 * snapshots AdConfig's public fields, serves the config path, points the "dsad.requestUrl" system
 * property at the server and clears both singletons before building the activity. stop writes the
 * snapshot back, so a test's changes to AdConfig don't reach the next test. Posted loads and shows
 * run only when a test idles the shadow main looper, so a test can check state on either side of
 * that work.
 */
package com.tallalia.dsad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import adlib.ads.core.AdConfig;
import adlib.ads.core.DsadManager;
import fun.brariza.emperor.GameActivity;
import stubserver.StubServer;

import com.bytedance.sdk.openadsdk.TTAdSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** DsAd's jobs, from GameActivity's start, with the settings server on a free port. */
@RunWith(RobolectricTestRunner.class)
public class DsAdTest {
  /**
   * The leading slash is cut when the path is appended to server.url(), so the request URL comes
   * out right only if url() ends in "/".
   */
  private static final String CONFIG = "/dsad/config";
  /**
   * Field values of AdConfig taken in start and restored in stop; f.get(null) reads static fields
   * only.
   */
  private final Map<Field, Object> config = new HashMap<>();
  private StubServer server;
  private GameActivity game;
  private DsadManager dm;

  /** Starts the game; the settings server answers `answer`, or 404 when it is null. */
  private DsAd start(final String answer) throws Exception {
    // getFields returns only public fields, so non-public settings are not saved or restored.
    for (Field f : AdConfig.class.getFields()) config.put(f, f.get(null));
    // The handler captures answer, so each test fixes the config response once, before the
    // activity starts.
    server = new StubServer().route(CONFIG, r -> answer == null ? null : answer.getBytes("UTF-8"));
    server.start(0);
    // Set before the activity is built, so the config request made during startup goes to this
    // server.
    System.setProperty("dsad.requestUrl", server.url() + CONFIG.substring(1));
    // Both singletons are cleared so the activity's startup creates new ones, and dm and the
    // returned DsAd belong to this test and not to an earlier one.
    DsAd.single = null;
    DsadManager.instance = null;
    // setup() takes the activity through create, start and resume and makes it visible, which is
    // where DsAd and DsadManager get created.
    game = Robolectric.buildActivity(GameActivity.class).setup().get();
    dm = DsadManager.instance;
    return DsAd.single;
  }

  @After
  public void stop() throws Exception {
    // Puts every saved AdConfig field back, undoing edits such as fullVideoRate = -1 or
    // plaqueMode.
    for (Map.Entry<Field, Object> e : config.entrySet()) e.getKey().set(null, e.getValue());
    System.clearProperty("dsad.requestUrl");
    server.stop();
  }

  /** 5 s on: DelayedInitTask has run and each load has answered. */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
  }

  /**
   * Implements both listener kinds and appends one word per call, so a test can compare the call
   * order as a single string. onError ignores its code and message.
   */
  static class Calls implements DsADRewardVideoListener, DsADInterstitialListener {
    final StringBuilder log = new StringBuilder();
    public void onStart() { log.append("start "); }
    public void onReward() { log.append("reward "); }
    public void onClose() { log.append("close "); }
    public void onError(String code, String msg) { log.append("error "); }
  }

  @Test
  public void openVideo() throws Exception {
    DsAd ad = start(null);
    Calls calls = new Calls();
    // The first open, before any load has run, shows nothing: the flag is still false, and after
    // the idle no callback has fired but the flag is true, so this open only started a load.
    ad.openVideo(calls);
    assertFalse(dm.rewardReady);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("", calls.log.toString());
    assertTrue(dm.rewardReady);
    // The loaded ad is kept so the test can check that showing it leads to a different ad being
    // loaded.
    Object shown = dm.rewardVideoAd;
    ad.openVideo(calls);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("start reward close ", calls.log.toString());
    assertTrue(dm.rewardReady);
    // After the show the manager holds a new ad object and is ready again, so a finished show
    // starts the next load.
    assertNotSame(shown, dm.rewardVideoAd);
  }

  @Test
  public void openInterstitial() throws Exception {
    DsAd ad = start(null);
    // Idling first lets the startup loads finish, so this open has a loaded interstitial to use.
    idle();
    Calls calls = new Calls();
    ad.openInterstitial(calls);
    assertFalse(dm.fullVideoReady);
    idle();
    assertEquals("start close ", calls.log.toString());
    // With this rate at -1, the listener gets start and close at once, with no idle, and
    // fullVideoReady stays true, so the loaded ad is not used up.
    AdConfig.fullVideoRate = -1;
    calls = new Calls();
    ad.openInterstitial(calls);
    assertEquals("start close ", calls.log.toString());
    assertTrue(dm.fullVideoReady);
  }

  @Test
  public void openPlaqueByMode() throws Exception {
    DsAd ad = start(null);
    AdConfig.plaqueFullVideoRate = -1;
    // Expected result for each mode: modes 1 and 3 show the static plaque and modes 2 and 0 show
    // the full video. The flag that drops to false shows which one was used.
    int[] modes = {1, 2, 3, 0};
    boolean[] plaque = {true, false, true, false};
    for (int i = 0; i < modes.length; i++) {
      // Idling before each mode reloads whatever the previous open used, so both flags start out
      // true.
      idle();
      AdConfig.plaqueMode = modes[i];
      ad.openPlaque();
      assertEquals("mode " + modes[i], plaque[i], !dm.staticPlaqueReady);
      assertEquals("mode " + modes[i], !plaque[i], !dm.fullVideoReady);
    }
    idle();
    Dialog before = ShadowDialog.getLatestDialog();
    ad.openStaticPlaque();
    assertFalse(dm.staticPlaqueReady);
    // A new dialog has been shown, so the static plaque is displayed as a Dialog.
    assertNotSame(before, ShadowDialog.getLatestDialog());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void bannerThrottledAndClosed() throws Exception {
    DsAd ad = start(null);
    FrameLayout box = game.findViewById(R.id.banner_container);
    ad.openBanner();
    idle();
    assertEquals(1, box.getChildCount());
    View first = box.getChildAt(0);
    ad.closeBanner();
    assertEquals(0, box.getChildCount());
    ad.openBanner();
    idle();
    // An open inside the throttle window leaves the old view in place instead of loading again.
    assertSame(first, box.getChildAt(0));
    // Moving the last banner time 5000 ms into the past makes the next open fall outside the
    // throttle window, so a new view replaces the old one.
    dm.lastBannerTime -= 5000;
    ad.openBanner();
    idle();
    assertEquals(1, box.getChildCount());
    assertNotSame(first, box.getChildAt(0));
  }

  @Test
  public void messageInRectangle() throws Exception {
    DsAd ad = start(null);
    ViewGroup content = game.findViewById(android.R.id.content);
    // The holder is expected to be added as the next child of content, at this index.
    int views = content.getChildCount();
    ad.openMessage(10, 20, 300, 100);
    idle();
    ViewGroup holder = (ViewGroup) content.getChildAt(views);
    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) holder.getLayoutParams();
    // The rectangle (10, 20, 300, 100) becomes left margin, top margin, width and height, in that
    // order.
    assertEquals(Arrays.asList(10, 20, 300, 100), Arrays.asList(p.leftMargin, p.topMargin, p.width, p.height));
    assertEquals(1, holder.getChildCount());
    ad.closeMessage();
    assertEquals(views, content.getChildCount());
  }

  @Test
  public void readyChecksTellTheTruthAndLoad() throws Exception {
    DsAd ad = start(null);
    // Before any idle nothing is ready. The checks themselves queue loads, and those loads finish
    // in the idle below.
    assertFalse(ad.isVideoReady() || ad.isInterstitialReady() || ad.isPlaqueReady() || ad.isStaticPlaqueReady());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(ad.isVideoReady() && ad.isInterstitialReady() && ad.isPlaqueReady() && ad.isStaticPlaqueReady());
    ad.openStaticPlaque();
    assertFalse(ad.isStaticPlaqueReady());
    // isPlaqueReady stays true after the static plaque is used, so it does not depend only on the
    // static plaque's flag.
    assertTrue(ad.isPlaqueReady());
    // A failed load (no unit id) leaves the flag false, and the next check loads again.
    ad.setUnitIdFullvideo("");
    ad.openInterstitial(null);
    shadowOf(Looper.getMainLooper()).idle();
    // The id is restored before the check, so the load that this check starts can succeed.
    ad.setUnitIdFullvideo("945413871");
    assertFalse(ad.isInterstitialReady());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(ad.isInterstitialReady());
  }

  @Test
  public void versionAnswerChangesConfig() throws Exception {
    DsAd ad = start("{\"bannerRate\":-1}");
    // The loop sleeps the test thread instead of idling the looper, so the config answer gets
    // applied without main-looper work. It waits at most 500 × 10 ms = 5 s.
    for (int i = 0; i < 500 && AdConfig.bannerRate != -1; i++) Thread.sleep(10);
    assertEquals(-1, AdConfig.bannerRate);
    // The config request sends the version as its query string.
    assertEquals("version=1.0", server.received(CONFIG).get(0).query);
    ad.openBanner();
    idle();
    // With bannerRate set to -1 from the answer, an open adds no banner view.
    assertEquals(0, ((FrameLayout) game.findViewById(R.id.banner_container)).getChildCount());
  }

  @Test
  public void splashShowsAdOrTimesOut() throws Exception {
    start(null);
    Intent intent = shadowOf(game).getNextStartedActivity();
    // GameActivity may start other activities first, so started intents are skipped until the
    // splash intent comes up.
    while (!SplashActivity.class.getName().equals(intent.getComponent().getClassName()))
      intent = shadowOf(game).getNextStartedActivity();
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(splash.adShown);
    assertEquals("5001121", TTAdSdk.config.appId); // the settings' app id, not the splash's unit id
    assertEquals(1, splash.splashAdContainer.getChildCount());
    // An empty unit id gives a splash with no ad, which ends only through its timeout.
    intent.putExtra("unitId", "");
    SplashActivity noAd = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    SplashActivity stuck = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    stuck.adShown = true; // an ad that never ends: only the fallback task finishes it
    long timeout = AdConfig.splashTimeoutSeconds * 1000L;
    shadowOf(Looper.getMainLooper()).idle();
    // One timeout ends the splash without an ad, but not the one marked as shown. That one ends
    // only after a second timeout, so its fallback fires later than one timeout and no later than
    // two.
    assertFalse(noAd.isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(timeout, TimeUnit.MILLISECONDS);
    assertTrue(noAd.isFinishing());
    assertFalse(stuck.isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(timeout, TimeUnit.MILLISECONDS);
    assertTrue(stuck.isFinishing());
  }
}
