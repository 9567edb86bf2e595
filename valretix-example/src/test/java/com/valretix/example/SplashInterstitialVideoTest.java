package com.valretix.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valretix.IValretixAdsListener;
import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;
import com.valretix.ValretixInterstitialAd;
import com.valretix.ValretixSplashAd;
import com.valretix.ValretixSplashAdListener;
import com.valretix.ValretixVideoAd;
import com.valretix.core.cache.CacheManager;
import com.valretix.core.config.ConfigManager;
import com.valretix.core.strategy.InsertAdStrategy;
import com.valretix.platform.splash.SplashNativeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.StubServer;

/** Splash, interstitial and rewarded video from the example app, through the aggregation config. */
public class SplashInterstitialVideoTest extends ExampleRun {

    /** What the SDK tells the app, one line an event. */
    static class Heard implements ValretixSplashAdListener, ValretixVideoAd.AdListener,
            ValretixInterstitialAd.AdInteractionListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override public void onAdsReady(String id) { events.add("ready"); }
        @Override public void onAdsPresent(String id) { events.add("present " + id); }
        @Override public void onAdsClick(String id) { events.add("click"); }
        @Override public void onAdsDismissed(String id, ValretixAds.FinishState state) { events.add("dismissed " + state); }
        @Override public void onAdsFailure(String id, ValretixAdsError error, String msg) { events.add("failure " + msg); }
        @Override public void onTick(long millis) { events.add("tick"); }
        @Override public void onAdLoaded() { events.add("loaded"); }
        @Override public void onAdLoadFailed(int code, String msg) { events.add("load failed " + code); }
        @Override public void onAdDisplayed(String id) { events.add("displayed " + id); }
        @Override public void onAdClicked(String id) { events.add("clicked " + id); }
        @Override public void onAdDismissed(String id, boolean rewarded) { events.add("dismissed " + id + " rewarded=" + rewarded); }
        @Override public void onAdError(String id, int code, String msg) { events.add("error " + code + " " + msg); }
        @Override public void onAdDisplayed() { events.add("displayed"); }
        @Override public void onAdClicked() { events.add("clicked"); }
        @Override public void onAdDismissed() { events.add("dismissed"); }
        @Override public void onAdError(int code, String msg) { events.add("error " + code); }

        /** How many events start so. */
        int count(String prefix) {
            int n = 0;
            for (String event : events) {
                n += event.startsWith(prefix) ? 1 : 0;
            }
            return n;
        }

        Callable<Boolean> has(final String prefix, final int times) {
            return new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return count(prefix) >= times;
                }
            };
        }

        Callable<Boolean> has(String prefix) {
            return has(prefix, 1);
        }
    }

    /** The SDK keeps the splash config in its cache past release: drop it, as other tests load their own. */
    @After
    public void dropSplashConfig() {
        CacheManager.get().put(ConfigManager.KEY_CACHE_SPLASH_AD_CONFIG, null);
    }

    /** The ad view a splash put in the example's container. */
    private String splashShown() {
        return String.valueOf(((ViewGroup) app.splashContainer.getChildAt(0)).getChildAt(0).getContentDescription());
    }

    /** Both forms: the ad in the container, skipped or run out as it went; a failure with no platform. */
    @Test
    public void splashShowsInTheContainerAndEnds() throws Exception {
        Heard heard = new Heard();
        View skip = new View(app);
        new ValretixSplashAd(app, app.splashContainer, skip, "splash-1", heard);
        waitFor(heard.has("present splash-1"));
        assertEquals("Ad 904000001", splashShown());
        waitFor(heard.has("tick"));
        View ad = ((ViewGroup) app.splashContainer.getChildAt(0)).getChildAt(0);
        ad.performClick();
        skip.performClick();
        waitFor(heard.has("dismissed"));
        assertEquals(Arrays.asList("click", "dismissed SKIPPED"), heard.events.subList(heard.events.size() - 2, heard.events.size()));

        // Again, from the config the SDK holds while the server is gone; it runs out while the app is away.
        server.route("/adx/v2/intergration", null);
        Heard again = new Heard();
        new ValretixSplashAd(app, app.splashContainer, "splash-1", (IValretixAdsListener) again);
        waitFor(again.has("present splash-1"));
        controller.pause();
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertFalse(again.events.toString(), again.has("dismissed").call());
        controller.resume();
        assertEquals(Arrays.asList("present splash-1", "dismissed COMPLETED"), again.events);

        // No platform for the block in the server's config.
        serveSplash("splash-1", "0", 1, new JSONArray(), new JSONArray());
        Heard none = new Heard();
        new ValretixSplashAd(app, app.splashContainer, "splash-1", (IValretixAdsListener) none);
        waitFor(none.has("failure"));
        assertEquals(Arrays.asList("failure The third-party ads config is empty."), none.events);

        // Two general platforms, neither with a weight.
        serveSplash("splash-1", "0", 1, new JSONArray(), new JSONArray().put(platform("Toutiao4", "904000004", 0, 0).put("rate", 0))
                .put(platform("Toutiao5", "904000005", 0, 0).put("rate", 0)));
        Heard unweighted = new Heard();
        new ValretixSplashAd(app, app.splashContainer, "splash-1", (IValretixAdsListener) unweighted);
        waitFor(unweighted.has("failure"));
        assertEquals(Arrays.asList("failure The selected platform of the splash AD is null."), unweighted.events);
    }

    /**
     * Block insert-2 (data file): two prior platforms and a general one, shown once a day; then
     * insert-3, a GDT video, which reports as an interstitial.
     */
    @Test
    public void interstitialShowsThePriorPlatformOnceADay() throws Exception {
        final ValretixInterstitialAd insert = new ValretixInterstitialAd(app);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws JSONException {
                return insert.isReady("insert-2") && insert.isReady("insert-3")
                        && new JSONObject(InsertAdStrategy.get().getReadyPlatformSet("insert-2")).length() == 3;
            }
        });
        Heard heard = new Heard();
        long shown = System.currentTimeMillis();
        insert.show(app, "insert-2", heard);
        waitFor(heard.has("displayed"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View ad = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Ad 902000002", ad.getContentDescription()); // the prior one with the lowest index
        ad.performClick();
        dialog.dismiss();
        waitFor(heard.has("dismissed"));
        assertEquals(Arrays.asList("displayed", "clicked", "dismissed"), heard.events);

        Thread.sleep(Math.max(0, shown + 2100 - System.currentTimeMillis())); // a show within 2 s is dropped
        insert.show(app, "insert-2", heard);
        assertEquals("error 5003", heard.events.get(3));

        Thread.sleep(2100);
        insert.show(app, "insert-3", heard);
        waitFor(heard.has("displayed", 2));
        Dialog video = ShadowDialog.getLatestDialog();
        ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0).performClick();
        video.dismiss();
        waitFor(heard.has("dismissed", 2));
        waitFor(() -> events("07").toString().contains("\"blockId\":\"insert-3\""));
        List<String> reported = new java.util.ArrayList<>();
        for (StubServer.Request report : server.received("/adx/v1/reportAdx")) {
            JSONObject event = new JSONObject(report.body);
            if (event.getString("blockId").equals("insert-3")) {
                reported.add(event.getString("eventType") + " " + event.getInt("adType") + " " + event.optString("configId"));
            }
        }
        assertTrue(reported.toString(), reported.containsAll(Arrays.asList("03 2 config-2", "04 2 config-2", "14 2 config-2",
                "05 2 config-2", "06 2 config-2", "07 2 config-2")));
    }

    /**
     * Played through with the reward, clicked and closed, to both listener kinds; then a play that
     * fails. GDT, shown once a day, comes before the data file's Toutiao: it unlocks as it starts,
     * yet its click and close carry the block shown.
     */
    @Test
    public void rewardedVideoPlaysAndFails() throws Exception {
        final JSONObject config = dataConfig("1");
        config.getJSONArray("thirdPartyAppInfo").put(new JSONObject().put("thirdPartyName", "GDT").put("thirdPartyAppkey", "gdt-app"));
        config.getJSONArray("thirdBlockList").getJSONObject(0).getJSONArray("prioritConfig").put(platform("GDT", "gdt-video", 0, 1));
        server.route("/adx/v2/intergration", request -> answer(config));
        Heard heard = new Heard();
        Heard older = new Heard();
        final ValretixVideoAd video = new ValretixVideoAd(app, (ValretixVideoAd.AdListener) heard);
        new ValretixVideoAd(app, (IValretixAdsListener) older);
        waitFor(older.has("ready", 2));
        assertTrue(video.isReady("video-1"));
        long shown = System.currentTimeMillis();
        video.show(app, "video-1");
        waitFor(heard.has("displayed"));
        Dialog screen = ShadowDialog.getLatestDialog();
        ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).performClick();
        screen.dismiss();
        waitFor(heard.has("dismissed"));
        assertTrue(heard.events.toString(), heard.events.containsAll(Arrays.asList(
                "loaded", "displayed video-1", "clicked video-1", "dismissed video-1 rewarded=true")));
        assertTrue(older.events.toString(), older.events.containsAll(Arrays.asList("present video-1", "click", "dismissed COMPLETED")));

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return video.isReady("video-1");
            }
        });
        Thread.sleep(Math.max(0, shown + 2100 - System.currentTimeMillis())); // a show within 2 s is dropped
        app.finish(); // Toutiao, as GDT is at its limit, cannot play on a finishing screen
        video.show(app, "video-1");
        waitFor(heard.has("error"));
        assertTrue(heard.events.contains("error " + ValretixAdsError.SHOW_ERROR.ordinal() + " Video play failed."));
        assertTrue(older.events.contains("dismissed ERROR"));
    }

    /** Prior platforms by index within their show limits, then general ones by weight, all within the block's limit. */
    @Test
    public void splashChoosesByIndexThenWeightWithinLimits() throws Exception {
        serveSplash("splash-rules", "3", 1,
                new JSONArray().put(platform("Toutiao3", "904000003", 2, 1)).put(platform("Toutiao2", "904000002", 1, 1)),
                new JSONArray().put(platform("Toutiao4", "904000004", 0, 0).put("rate", 0))
                        .put(platform("Toutiao5", "904000005", 0, 0).put("rate", 1)));
        Heard heard = new Heard();
        String[] expected = {"Ad 904000002", "Ad 904000003", "Ad 904000005"};
        for (int i = 0; i < expected.length; i++) {
            new ValretixSplashAd(app, app.splashContainer, "splash-rules", (IValretixAdsListener) heard);
            waitFor(heard.has("present", i + 1));
            assertEquals(expected[i], splashShown());
        }
        new ValretixSplashAd(app, app.splashContainer, "splash-rules", (IValretixAdsListener) heard);
        waitFor(heard.has("failure"));
        assertTrue(heard.events.contains("failure The block's impressions is out of limits."));
    }

    /**
     * A block a platform, each ended once: GDT_YS skipped in its template page, Toutiao run out
     * under the app's skip view, Baidu skipped before its own end.
     */
    @Test
    public void splashPlatformsEachEndOnce() throws Exception {
        final ByteArrayOutputStream template = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(template)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html><body></body></html>".getBytes(StandardCharsets.UTF_8));
        }
        server.route("/splash-template.zip", request -> template.toByteArray());
        serveSplash("splash-ys", "0", 1, new JSONArray().put(platform("GDT_YS", "gdt-ys-block", 1, 0)), new JSONArray());
        Heard ys = new Heard();
        new ValretixSplashAd(app, app.splashContainer, new View(app), "splash-ys", ys);
        waitFor(() -> findFirst(app.splashContainer, WebView.class) != null);
        WebView page = findFirst(app.splashContainer, WebView.class);
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        waitFor(ys.has("present splash-ys"));
        // The page gets the app's text as written, not percent-decoded as in a javascript: URL.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("\"ownAppDesc\":\"Top%20game\""));
        ((SplashNativeView.JavaScript) shadowOf(page).getJavascriptInterface("ValretixVideoNativeObject")).onSkip(2000);
        waitFor(ys.has("dismissed"));
        assertEquals(ys.events.toString(), 1, ys.count("dismissed"));

        serveSplash("splash-tt", "0", 1, new JSONArray().put(platform("Toutiao", "904000001", 1, 0)), new JSONArray());
        Heard tt = new Heard();
        new ValretixSplashAd(app, app.splashContainer, new View(app), "splash-tt", tt);
        waitFor(tt.has("present splash-tt"));
        ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
        Thread.sleep(300); // the countdown's own thread
        ShadowLooper.idleMainLooper();
        assertEquals(tt.events.toString(), 1, tt.count("dismissed"));

        serveSplash("splash-bd", "0", 1, new JSONArray().put(platform("Baidu", "baidu-block", 1, 0)), new JSONArray());
        Heard bd = new Heard();
        View skip = new View(app);
        new ValretixSplashAd(app, app.splashContainer, skip, "splash-bd", bd);
        waitFor(bd.has("present splash-bd"));
        skip.performClick();
        waitFor(bd.has("dismissed"));
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertEquals(bd.events.toString(), 1, bd.count("dismissed"));
        // The skip of GDT_YS is a 16; the others close with one 07 each.
        waitFor(() -> events("16").size() == 1 && events("07").size() >= 2);
        Thread.sleep(300);
        List<String> closed = new java.util.ArrayList<>();
        for (StubServer.Request close : events("07")) {
            closed.add(new JSONObject(close.body).getString("blockId"));
        }
        assertEquals(Arrays.asList("splash-tt", "splash-bd"), closed);
    }

    /** A config that allows Wi-Fi only: nothing on a mobile network, the ad on Wi-Fi. */
    @Test
    public void splashKeepsToTheNetworkTypeTheConfigAllows() throws Exception {
        serveSplash("splash-wifi", "0", 0, new JSONArray().put(platform("Toutiao", "904000001", 1, 0)), new JSONArray());
        Heard heard = new Heard();
        new ValretixSplashAd(app, app.splashContainer, "splash-wifi", (IValretixAdsListener) heard);
        waitFor(heard.has("failure"));
        assertEquals(Arrays.asList("failure Network type mismatch."), heard.events);

        shadowOf((ConnectivityManager) app.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new ValretixSplashAd(app, app.splashContainer, "splash-wifi", (IValretixAdsListener) heard);
        waitFor(heard.has("present splash-wifi"));
    }

    private static JSONObject platform(String name, String codeId, int index, int showNumber) throws JSONException {
        return new JSONObject().put("thirdPartyName", name).put("thirdPartyBlockId", codeId)
                .put("index", index).put("showNumber", showNumber).put("adsVersion", 1);
    }

    /**
     * Has the server answer with the data file's splash config, made over to one block with these
     * platforms (Toutiao under price-level names, GDT_YS with its template, Baidu) and the app's
     * text, and drops the splash config the SDK holds.
     */
    private void serveSplash(String blockId, String showLimit, int networkType, JSONArray prior, JSONArray general)
            throws Exception {
        final JSONObject config = dataConfig("4");
        config.getJSONArray("appBlockIdList").getJSONObject(0).put("blockId", blockId).put("showLimit", showLimit);
        config.getJSONArray("thirdBlockList").getJSONObject(0).put("blockId", blockId)
                .put("prioritConfig", prior).put("generalConfigs", general);
        config.getJSONObject("globalConfig").put("supportNetworkType", networkType)
                .put("templateUrl", server.url() + "splash-template.zip").put("templateShowTime", 5)
                .put("appDesc", "Top%20game");
        JSONArray apps = config.getJSONArray("thirdPartyAppInfo");
        for (int level = 2; level <= 5; level++) {
            apps.put(new JSONObject(apps.getJSONObject(0).toString()).put("thirdPartyName", "Toutiao" + level));
        }
        apps.put(new JSONObject().put("thirdPartyName", "GDT_YS").put("thirdPartyAppkey", "gdt-app").put("thirdPartyAppsecret", "-"));
        apps.put(new JSONObject().put("thirdPartyName", "Baidu").put("thirdPartyAppkey", "baidu-app"));
        server.route("/adx/v2/intergration", request -> answer(config));
        ConfigManager.get().release(4);
        CacheManager.get().put(ConfigManager.KEY_CACHE_SPLASH_AD_CONFIG, null);
    }

    /** Each splash request has its own config timeout: one answer held past it, then the next splash shows its ad. */
    @Test
    public void splashAfterAConfigTimeoutShowsItsAd() throws Exception {
        final Semaphore held = new Semaphore(0);
        final JSONObject config = dataConfig("4");
        server.route("/adx/v2/intergration", request -> {
            held.acquireUninterruptibly();
            held.release();
            return answer(config);
        });
        ConfigManager.get().release(4); // a late answer of the test before may have stored its config
        dropSplashConfig();
        Heard slow = new Heard();
        new ValretixSplashAd(app, app.splashContainer, "splash-1", (IValretixAdsListener) slow);
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        held.release();
        assertEquals(Arrays.asList("failure Load ads config timeout."), slow.events);
        waitFor(() -> ConfigManager.get().getConfig(4) != null); // the late answer, dropped

        Heard next = new Heard();
        new ValretixSplashAd(app, app.splashContainer, "splash-1", (IValretixAdsListener) next);
        waitFor(next.has(""));
        assertEquals("present splash-1", next.events.get(0));
    }
}
