/*
 * Robolectric tests that run each ad kind of the SDK's own ADX platform end to end against the
 * test server from ExampleRun. useValretix rewrites the aggregation config so the tested ad type
 * names that platform. The dsp routes serve ad answers from adx_dsp.json, with "{server}" replaced
 * by the server's URL, so image, click and download targets all point back at the server. Tests
 * follow the listener calls, the activities and services a show or click starts, and the event
 * reports the server receives, which they read through events and reported. Work posted to the
 * main looper runs when a test idles the shadow looper, and other results are polled with waitFor.
 */
package com.valretix.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.ValretixBannerAd;
import com.valretix.ValretixInterstitialAd;
import com.valretix.ValretixNativeAd;
import com.valretix.ValretixSplashAd;
import com.valretix.ValretixSplashAdListener;
import com.valretix.ValretixVideoAd;
import com.valretix.ads.api.AdError;
import com.valretix.ads.api.AdSlot;
import com.valretix.ads.api.ExpressNativeAdData;
import com.valretix.ads.api.FixedNativeAdData;
import com.valretix.ads.api.ValretixExpressNativeAd;
import com.valretix.ads.api.ValretixFixedNativeAd;
import com.valretix.ads.widget.NativeAdContainer;
import com.valretix.adutil.download.ApkDownloadService;
import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.adx.AdxInterstitialActivity;
import com.valretix.adx.AdxVideoActivity;
import com.valretix.adx.api.DelegateActivity;
import com.valretix.adx.api.banner.BannerView;
import com.valretix.adx.view.AdxJavaScriptInterface;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.interstitial.Valretix_YSInterstitial;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/**
 * The SDK's own ADX ads (the Valretix platforms), with the browser and app download a click opens.
 */
public class AdxTest extends ExampleRun {

    /** Has the server's aggregation config name the Valretix platform for that ad type. */
    private void useValretix(final int adType) {
        // The file is read again for every request, and only the entry for the requested adType is
        // returned. For useValretix(2), only requests with adType "2" see the platform name
        // swapped in.
        server.route("/adx/v2/intergration", request -> {
            try {
                String file = new String(StubServer.data("adx_intergration.json"), StandardCharsets.UTF_8);
                String type = new JSONObject(request.body).getString("adType");
                JSONObject config = new JSONObject(type.equals("" + adType) ? file.replace("Toutiao", "Valretix") : file)
                        .getJSONObject("configs").optJSONObject(type);
                return answer(config);
            } catch (JSONException e) {
                // JSON errors are wrapped in IOException, the checked exception the route handler
                // may throw.
                throw new IOException(e);
            }
        });
    }

    @Test
    public void interstitial() throws Exception {
        useValretix(2);
        // The first two ad answers (two preloads may start at once) hold no ads: those loads fail,
        // and the slot loads the ad the server has next.
        server.route("/adx/v2/dsp", request -> dspAnswer(2, "ad-2", server.received("/adx/v2/dsp").size() <= 2 ? null : "ad-2"));
        ValretixInterstitialAd ad = new ValretixInterstitialAd(app);
        // Ready only after a load succeeds, which here means the third or a later dsp answer.
        waitFor(() -> ad.isReady("insert-1"));
        final StringBuilder seen = new StringBuilder();
        ad.show(app, "insert-1", new ValretixInterstitialAd.AdInteractionListener() {
            public void onAdDisplayed() { seen.append("shown "); }
            public void onAdClicked() { seen.append("clicked "); }
            public void onAdDismissed() { seen.append("closed"); }
            public void onAdError(int code, String msg) { seen.append("error " + msg); }
        });
        Intent intent = shadowOf(app).getNextStartedActivity();
        // show starts AdxInterstitialActivity through an intent, so the test builds that activity
        // from the same intent to act on its screen.
        AdxInterstitialActivity screen = Robolectric.buildActivity(AdxInterstitialActivity.class, intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The first child of the ad layout is the ad body, and clicking it opens the browser at
        // the ad's target, the server URL. The second child closes the screen.
        layout.getChildAt(0).performClick();
        assertEquals(server.url(), shadowOf(app).getNextStartedActivity().getDataString());
        layout.getChildAt(1).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("shown clicked closed", seen.toString());
        // Show, click and close are each reported to the server exactly once.
        waitFor(() -> events("05").size() == 1 && events("06").size() == 1 && events("07").size() == 1);

        // The template platform, when the server has no ad for it, tells its listener.
        server.route("/adx/v2/dsp", request -> dspAnswer(5, "", null));
        server.route("/ys.zip", request -> "template".getBytes(StandardCharsets.UTF_8));
        final StringBuilder failed = new StringBuilder();
        // The JSON passed in gives the template's time and the URL where the zip served above can
        // be fetched.
        new Valretix_YSInterstitial().preload(app, "ys-app", "ys-1", "{\"time\":\"5\",\"htmlUrl\":\"" + server.url() + "ys.zip\"}",
                "insert-9", new InterstitialAdEventListener() {
                    public void onCacheReady(String block) { }
                    public void onAdShow(String block, String platform) { }
                    public void onAdClick(String block) { }
                    public void onAdClose(String block) { }
                    public void onAdFailed(String block, ValretixAdsError error, String msg) { failed.append(block + " " + msg + ";"); }
                });
        waitFor(() -> failed.length() > 0);
        // The failure reaches the listener with the block id and this exact message.
        assertEquals("insert-9 Native adData error!;", failed.toString());
    }

    @Test
    public void rewardedVideo() throws Exception {
        useValretix(1);
        final StringBuilder seen = new StringBuilder();
        ValretixVideoAd ad = new ValretixVideoAd(app, new ValretixVideoAd.AdListener() {
            public void onAdLoaded() { seen.append("loaded "); }
            public void onAdLoadFailed(int code, String msg) { seen.append("failed " + msg); }
            public void onAdDisplayed(String block) { seen.append("shown "); }
            public void onAdClicked(String block) { seen.append("clicked "); }
            public void onAdDismissed(String block, boolean complete) { seen.append("closed " + complete); }
            public void onAdError(String block, int code, String msg) { seen.append("error " + msg); }
        });
        waitFor(() -> ad.isReady("video-1"));
        ad.show(app, "video-1");
        // Idling runs the posted work that starts the video activity, so the next started activity
        // can be read.
        ShadowLooper.idleMainLooper();
        AdxVideoActivity screen = Robolectric.buildActivity(AdxVideoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowVideoView video = shadowOf(findFirst(screen.getWindow().getDecorView(), VideoView.class));
        assertTrue(video.getVideoPath().endsWith("/Video/ad.mp4"));
        // Calling the prepared and completion listeners stands for a full playback. After it the
        // end page loads in a WebView and its container becomes visible.
        video.getOnPreparedListener().onPrepared(null);
        video.getOnCompletionListener().onCompletion(null);
        ShadowLooper.idleMainLooper();
        WebView page = findFirst(screen.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/Html/ad/index.html"));
        assertEquals(View.VISIBLE, ((View) page.getParent()).getVisibility());
        // The page talks to the activity through this JavaScript bridge: replay hides the end
        // page's container again, and close finishes the activity.
        AdxJavaScriptInterface bridge = (AdxJavaScriptInterface) shadowOf(page).getJavascriptInterface("ValretixNativeObject");
        bridge.replay();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, ((View) page.getParent()).getVisibility());
        bridge.close();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        // The dismiss call reports true for a completed view, and no clicked call came in between.
        assertEquals("loaded shown closed true", seen.toString());
        waitFor(() -> events("05").size() == 1 && events("08").size() == 1 && events("09").size() == 1);
        // The body of this report carries the configId from the server's config.
        assertTrue(events("14").get(0).body.contains("\"configId\":\"config-1\""));
        waitFor(() -> server.received("/adx/track").toString().contains("event=close"));
    }

    @Test
    public void splash() throws Exception {
        // Type 4 selects the splash.
        useValretix(4);
        // A part of the image left by an earlier start; the server answers the whole image (200).
        File part = new File(ValretixAdsConfig.AD_SPLASH_ROOT_PATH + "ad.png.tmp");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), new byte[100]);
        final StringBuilder seen = new StringBuilder();
        new ValretixSplashAd(app, app.splashContainer, null, "splash-1", new ValretixSplashAdListener() {
            public void onTick(long left) { }
            public void onAdsReady(String block) { }
            public void onAdsPresent(String block) { seen.append("shown "); }
            public void onAdsClick(String block) { seen.append("clicked "); }
            public void onAdsDismissed(String block, ValretixAds.FinishState state) { seen.append("closed " + state); }
            public void onAdsFailure(String block, ValretixAdsError error, String msg) { seen.append("error " + msg); }
        });
        waitFor(() -> seen.length() > 0);
        assertEquals("shown ", seen.toString());
        assertTrue(findFirst(app.splashContainer, ImageView.class).getDrawable() instanceof BitmapDrawable);
        TextView skip = findFirst(app.splashContainer, TextView.class);
        // The countdown label starts at 5 and drops by one per second: 2 s later it reads 3.
        assertEquals("跳过广告 5", skip.getText().toString());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("跳过广告 3", skip.getText().toString());
        // By 6 s in total the countdown has run out, and the splash ends with COMPLETED.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("shown closed COMPLETED", seen.toString());
        assertArrayEquals(StubServer.data("adx_ad.png"), Files.readAllBytes(new File(ValretixAdsConfig.AD_SPLASH_ROOT_PATH + "ad.png").toPath()));
        // Coming back to the screen after the end tells the app nothing more.
        controller.pause().resume();
        // Pausing and resuming after the end adds no further listener call.
        ShadowLooper.idleMainLooper();
        assertEquals("shown closed COMPLETED", seen.toString());
        waitFor(() -> events("05").size() == 1 && events("07").size() == 1);
    }

    @Test
    public void nativeAds() throws Exception {
        useValretix(10);
        final StringBuilder seen = new StringBuilder();
        ValretixNativeAd ad = new ValretixNativeAd(app, new ValretixNativeAd.NativeAdListener() {
            public void onAdLoaded(String block) { seen.append("loaded "); }
            public void onAdLoadFailed(String provider, int code, String msg) { seen.append("error " + msg); }
            public void onAdDisplayed(String block) { seen.append("shown "); }
            public void onAdClicked(String block) { seen.append("clicked "); }
        });
        // The first callback arrives once the load has finished or failed.
        waitFor(() -> seen.length() > 0);
        NativeAdBeanPro bean = ad.getNativeAdBeanPro("native-1");
        // After loading, the bean's icon and first image URLs are local file paths, so the images
        // were downloaded before onAdLoaded.
        assertTrue(new File(bean.iconUrl).isFile() && new File(bean.imageUrl.get(0)).isFile());
        ad.onAdExposure(app.nativeContainer, bean);
        ad.onAdClick(app.nativeContainer, new HashMap<String, Float>(), bean);
        ShadowLooper.idleMainLooper();
        // Only both ends of the log are checked: loaded and shown come first and clicked comes
        // last.
        assertTrue(seen.toString(), seen.toString().startsWith("loaded shown ") && seen.toString().endsWith("clicked "));
        assertEquals(server.url(), shadowOf(app).getNextStartedActivity().getDataString());

        // "{}" leaves the ad data as the file has it.
        FixedNativeAdData fixed = clickFixedNative("{}");
        assertEquals("Fixed native test ad", fixed.getTitle());
        // The fixed native ad returns its image URL as the server address, unlike the native
        // bean's local path.
        assertEquals(server.url() + "adx/res/ad.png", fixed.getImageUrl());
        assertTrue(fixed.getAdLogo() != null);
        assertEquals(server.url(), shadowOf(app).getNextStartedActivity().getDataString());

        final List<ExpressNativeAdData> express = new ArrayList<>();
        ValretixExpressNativeAd.create(app).load(new AdSlot.Builder().setBlockId("express-1").build(), new ValretixExpressNativeAd.NativeAdLoadListener() {
            public void onAdLoaded(List<ExpressNativeAdData> list) { express.addAll(list); }
            public void onAdError(AdError error) { }
        });
        waitFor(() -> express.size() == 1);
        // The view is taken and added to the screen before render is called.
        View view = express.get(0).getExpressNativeAdView();
        app.nativeContainer.addView(view);
        final StringBuilder told = new StringBuilder();
        express.get(0).setNativeAdInteractionListener(new ValretixExpressNativeAd.NativeAdInteractionListener() {
            public void onAdShow() { told.append("shown "); }
            public void onAdClick() { told.append("clicked "); }
            public void onAdClosed() { told.append("closed"); }
            public void onAdError(AdError error) { told.append("error "); }
        });
        express.get(0).render();
        // The show of ad-11 is reported once the rendered view is up.
        waitFor(() -> reported("05", "ad-11"));
        assertEquals("Express native test ad", findFirst(view, TextView.class).getText().toString());
        view.performClick();
        // Clicking the express view opens the server URL, like the other native kinds.
        assertEquals(server.url(), shadowOf(app).getNextStartedActivity().getDataString());
        // The view was taken before render, as an app may; its close mark still reaches the listener.
        view.findViewById(0x5F0606).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("shown clicked closed", told.toString());
        // Waits for the reports of the earlier ads, ad-5 and ad-10, and the click of ad-11, which
        // all arrive asynchronously.
        waitFor(() -> reported("05", "ad-5") && reported("06", "ad-5") && reported("05", "ad-10") && reported("06", "ad-10") && reported("06", "ad-11"));
    }

    /** Whether the server was sent that event for that ad. */
    private boolean reported(String type, String adId) throws Exception {
        // A plain text search of the listed events for the adId field, so ids that contain one
        // another could match.
        return events(type).toString().contains("\"adId\":\"" + adId + "\"");
    }

    @Test
    public void banner() throws Exception {
        useValretix(7);
        // No ad for the first load, then ads b1 and b2.
        server.route("/adx/v2/dsp", request -> {
            int count = server.received("/adx/v2/dsp").size();
            // Trace: request 1 gets answer(null). Request 2 replaces "ad-7" with "b1", and request
            // 3 with "b2".
            return count == 1 ? answer(null) : dspAnswer(7, "ad-7", "b" + (count - 1));
        });
        final StringBuilder seen = new StringBuilder();
        ValretixBannerAd ad = new ValretixBannerAd(app);
        ValretixBannerAd.AdLoadListener listener = new ValretixBannerAd.AdLoadListener() {
            public void onAdLoaded(String block) { seen.append("loaded "); }
            public void onAdLoadFailed(String block, int code, String msg) { seen.append("failed "); }
        };
        // The first load fails on the empty answer. The second, started after the listener was
        // called, gets b1.
        ad.load(new AdSlot.Builder().setBlockId("banner-1").build(), listener);
        waitFor(() -> seen.length() > 0);
        ad.load(new AdSlot.Builder().setBlockId("banner-1").build(), listener);
        waitFor(() -> seen.toString().equals("failed loaded "));
        ad.chooseAndShow("banner-1", app.bannerContainer, new ValretixBannerAd.AdInteractionListener() {
            public void onAdClicked(String block) { seen.append("clicked "); }
            public void onAdDisplay(String block) { seen.append("shown "); }
            public void onAdClose(String block) { seen.append("closed "); }
            public void onAdError(String block, int code, String msg) { seen.append("error " + msg); }
        });
        waitFor(() -> seen.toString().contains("shown"));
        BannerView banner = findFirst(app.bannerContainer, BannerView.class);
        // The banner's second child is kept so the test can check it is replaced when the banner
        // refreshes.
        View shown = banner.getChildAt(1);
        // 20 s of looper time and a 200 ms wait bring no new dsp request, so the refresh is not
        // yet due at 20 s.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        Thread.sleep(200);
        assertEquals(2, server.received("/adx/v2/dsp").size());
        // By 25 s the refresh has loaded b2 and shown it, which adds a second shown.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> seen.toString().equals("failed loaded shown shown "));
        assertTrue(shown != banner.getChildAt(1));
        // Each load reports the ad it brought.
        waitFor(() -> events("05").size() == 2 && reported("02", "b1") && reported("02", "b2"));
    }

    @Test
    public void clickJumps() throws Exception {
        useValretix(10);
        // jumpType 3 opens the link inside DelegateActivity, in a WebView with a button that
        // finishes it.
        clickFixedNative("{\"jumpType\":3}");
        DelegateActivity host = Robolectric.buildActivity(DelegateActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(server.url(), shadowOf(findFirst(host.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        findFirst(host.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(host.isFinishing());

        // jumpType 2 hands the link to an outside browser as an ACTION_VIEW intent.
        clickFixedNative("{\"jumpType\":2}");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.url(), browser.getDataString());

        // jumpType 0 with a package and target URL asks before downloading. The positive button
        // starts ApkDownloadService, which queues the apk with DownloadManager.
        clickFixedNative("{\"jumpType\":0,\"packageName\":\"com.example.game\",\"targetUrl\":\"" + server.url() + "adx/res/game.apk\"}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent download = shadowOf(app).getNextStartedService();
        // The service is created and started by hand with startId 1, since Robolectric doesn't run
        // started services by itself.
        Robolectric.buildService(ApkDownloadService.class, download).create().startCommand(0, 1);
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        waitFor(() -> shadowOf(downloads).getRequestCount() == 1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals(server.url() + "adx/res/game.apk", request.getUri().toString());
        // The system finishes the download, then the app is installed.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The destination file is created so the install step has a file to hand to the installer.
        assertTrue(new File(request.getDestination().getPath()).createNewFile());
        // Download id 0 is the id the test expects the one queued request to have.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme()); // a file URI may not leave the app
        // The package-added broadcast tells the SDK the game is installed, which completes the
        // last of the four reports.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        waitFor(() -> events("41").size() == 1 && events("42").size() == 1 && events("43").size() == 1 && events("44").size() == 1);
        // Each report names the ad's bid, dsp and type, as the ad data gave them.
        for (String type : new String[] {"41", "42", "43", "44"}) {
            String body = events(type).get(0).body;
            assertTrue(body, body.contains("\"adId\":\"ad-10\"") && body.contains("\"bidId\":\"dsp-bid-10\"")
                    && body.contains("\"dspId\":\"Valretix\"") && body.contains("\"adType\":10"));
        }
        // Once the app is installed, its download is skipped.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(game);
        // startId 2 runs the service again for the same intent. It stops itself and adds no
        // download request.
        ApkDownloadService again = Robolectric.buildService(ApkDownloadService.class, download).create().startCommand(0, 2).get();
        waitFor(() -> shadowOf(again).isStoppedBySelf());
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    /** Loads the fixed native ad, with those basic infos in the server's ad answers, shows and clicks it. */
    private FixedNativeAdData clickFixedNative(final String basicInfo) throws Exception {
        // Each dsp request gets the first ad of its adType with the given keys written over its
        // basicInfo. For example, {"jumpType":2} changes only jumpType.
        server.route("/adx/v2/dsp", request -> {
            try {
                String file = new String(StubServer.data("adx_dsp.json"), StandardCharsets.UTF_8).replace("{server}", server.url());
                JSONObject config = new JSONObject(file).getJSONObject("configs").getJSONObject(new JSONObject(request.body).getString("adType"));
                JSONObject info = config.getJSONArray("adInfo").getJSONObject(0).getJSONObject("basicInfo");
                JSONObject edits = new JSONObject(basicInfo);
                for (Iterator<String> keys = edits.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    info.put(key, edits.get(key));
                }
                return answer(config);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        final List<FixedNativeAdData> ads = new ArrayList<>();
        ValretixFixedNativeAd.create(app).load(new AdSlot.Builder().setBlockId("fixed-1").build(), new ValretixFixedNativeAd.NativeAdLoadListener() {
            public void onAdLoaded(List<FixedNativeAdData> list) { ads.addAll(list); }
            public void onAdError(AdError error) { }
        });
        waitFor(() -> ads.size() == 1);
        NativeAdContainer container = new NativeAdContainer(app);
        app.nativeContainer.addView(container);
        // The ad is bound to a fresh container with no other views, so a click on the container
        // itself acts as a click on the ad.
        ads.get(0).bindAdToView(container, null, null, null);
        container.performClick();
        // Idling runs the click handling the container posted, such as starting an activity or
        // showing a dialog.
        ShadowLooper.idleMainLooper();
        return ads.get(0);
    }

    /** The server's ad answer for that ad type, with from replaced by to, or with no ads for a null to. */
    private byte[] dspAnswer(int adType, String from, String to) throws IOException {
        try {
            // The replacement runs over the whole file text before one type is picked. For
            // example, ("ad-7", "b1") changes every "ad-7" in the file.
            String file = new String(StubServer.data("adx_dsp.json"), StandardCharsets.UTF_8).replace("{server}", server.url());
            JSONObject data = new JSONObject(to == null ? file : file.replace(from, to)).getJSONObject("configs").getJSONObject("" + adType);
            // With a null to, adInfo becomes an empty array, an answer with no ads. With a given
            // to, the edited entry is returned as is.
            return answer(to == null ? data.put("adInfo", new JSONArray()) : data);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The ADX splash ends once: a skip dismisses it once, a landscape image on the portrait screen fails it once. */
    @Test
    public void splashEndsOnce() throws Exception {
        useValretix(4);
        final StringBuilder seen = new StringBuilder();
        ValretixSplashAdListener listener = new ValretixSplashAdListener() {
            public void onTick(long left) { }
            public void onAdsReady(String block) { }
            public void onAdsPresent(String block) { seen.append("shown "); }
            public void onAdsClick(String block) { seen.append("clicked "); }
            public void onAdsDismissed(String block, ValretixAds.FinishState state) { seen.append("closed " + state + " "); }
            public void onAdsFailure(String block, ValretixAdsError error, String msg) { seen.append("error " + msg + " "); }
        };
        new ValretixSplashAd(app, app.splashContainer, null, "splash-1", listener);
        waitFor(() -> seen.length() > 0);
        // The first TextView in the splash is the skip label, and clicking it ends the splash as
        // SKIPPED.
        findFirst(app.splashContainer, TextView.class).performClick();
        // Idling past the 5 s countdown brings no second end, such as COMPLETED.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals("shown closed SKIPPED ", seen.toString());

        ByteArrayOutputStream wide = new ByteArrayOutputStream();
        // A 200 × 100 image, wider than tall, to show on the portrait screen.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", wide);
        server.route("/adx/res/wide.png", request -> wide.toByteArray());
        // Ad answers now point to the wide image instead of the usual one.
        server.route("/adx/v2/dsp", request -> dspAnswer(4, "adx/res/ad.png", "adx/res/wide.png"));
        // The splash screen closes; at the next start the image is landscape.
        controller.pause().stop().destroy();
        ExampleActivity again = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The log is cleared so only the second splash's calls are compared.
        seen.setLength(0);
        new ValretixSplashAd(again, again.splashContainer, null, "splash-1", listener);
        waitFor(() -> seen.length() > 0);
        // Idling past the countdown shows the failure is the only end reported: no shown and no
        // dismissed follow.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals("error The screen is portrait but imageHeight < imageWidth. ", seen.toString());
    }
}
