/*
 * Drives the example app's native, feed, express native, fixed native and banner ad calls against
 * the stub server. Each listener callback is recorded as a string in the shared calls list, and
 * the tests wait on that list through told or inline Callables. A test loads an ad, places it in a
 * view inside the app's native or banner container and clicks the views the ad registered. It then
 * asserts the exact order of the recorded callbacks and, in some tests, the events or config
 * requests the server received.
 */
package com.valretix.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valretix.ValretixBannerAd;
import com.valretix.ValretixNativeAd;
import com.valretix.ads.api.AdError;
import com.valretix.ads.api.AdSlot;
import com.valretix.ads.api.ExpressNativeAdData;
import com.valretix.ads.api.FeedAdInteractionListener;
import com.valretix.ads.api.FeedAdLoadListener;
import com.valretix.ads.api.FeedAdParams;
import com.valretix.ads.api.FixedNativeAdData;
import com.valretix.ads.api.ValretixExpressNativeAd;
import com.valretix.ads.api.ValretixFeedAd;
import com.valretix.ads.api.ValretixFeedAdHandler;
import com.valretix.ads.api.ValretixFixedNativeAd;
import com.valretix.ads.widget.NativeAdContainer;
import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.core.cache.CacheManager;
import com.valretix.core.config.ConfigManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * The native, feed, express native, fixed native and banner calls from the example's start. The
 * server's config names Toutiao for feed (8), fixed (10), banner (7) and express-2 (11), the SDK's
 * own ADX ads (Valretix) for native (5).
 */
public class NativeFeedBannerTest extends ExampleRun {

    /** What the listeners were told, in order. */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** Adds "loaded" or "error <code>" to calls, after the given prefix. */
    private ValretixExpressNativeAd.NativeAdLoadListener expressListener(final String prefix) {
        // The prefix lets two loads on one ad object leave entries that can be told apart, which
        // the express test relies on.
        return new ValretixExpressNativeAd.NativeAdLoadListener() {
            @Override
            public void onAdLoaded(List<ExpressNativeAdData> dataList) {
                calls.add(prefix + "loaded");
            }

            @Override
            public void onAdError(AdError error) {
                // Only the error code is kept, so assertions match on entries such as "error 2005"
                // and ignore the message.
                calls.add(prefix + "error " + error.getErrorCode());
            }
        };
    }

    /**
     * The condition is true once an element of calls equals the string exactly, so "loaded" does
     * not match "loaded native-1".
     */
    private Callable<Boolean> told(final String call) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return calls.contains(call);
            }
        };
    }

    /** The feed config kept in memory would answer other tests' own loads of type 8. */
    @After
    public void forgetFeedConfig() {
        // The manager's entry for type 8 is released and null is put under the feed config cache
        // key, so both the in-memory and the cached copy are gone before the next test.
        ConfigManager.get().release(8);
        CacheManager.get().put(ConfigManager.KEY_CACHE_FEED_AD_CONFIG, null);
    }

    /**
     * A newline follows every body, so a pattern using [^\n]* cannot run from one request into the
     * next; an empty list gives an empty string.
     */
    private static String bodies(List<StubServer.Request> requests) {
        StringBuilder all = new StringBuilder();
        for (StubServer.Request request : requests) {
            all.append(request.body).append('\n');
        }
        return all.toString();
    }

    /**
     * Only the block id is set; every other slot field keeps the builder's default.
     */
    private static AdSlot slot(String blockId) {
        return new AdSlot.Builder().setBlockId(blockId).build();
    }

    /** A view in the example's native container, holding the given children. */
    private <T extends ViewGroup> T inNativeContainer(T group, View... children) {
        // The group is returned with its own type, so callers keep a FrameLayout or
        // NativeAdContainer without casting.
        for (View child : children) {
            group.addView(child);
        }
        app.nativeContainer.addView(group);
        return group;
    }

    @Test
    public void nativeBeanIsLoadedShownAndClicked() throws Exception {
        // The ad loads on construction with no separate load call, and the test waits for the
        // loaded callback that carries the id native-1.
        ValretixNativeAd ad = new ValretixNativeAd(app, new ValretixNativeAd.NativeAdListener() {
            @Override
            public void onAdLoaded(String id) {
                calls.add("loaded " + id);
            }

            @Override
            public void onAdLoadFailed(String id, int code, String msg) {
                calls.add("failed " + code);
            }

            @Override
            public void onAdDisplayed(String id) {
                calls.add("displayed " + id);
            }

            @Override
            public void onAdClicked(String id) {
                calls.add("clicked " + id);
            }
        });
        waitFor(told("loaded native-1"));
        // Once loaded has fired, the test expects the bean's icon and first image to be paths of
        // files on disk rather than remote urls.
        NativeAdBeanPro bean = ad.getNativeAdBeanPro("native-1");
        assertFalse(bean.title.isEmpty());
        assertTrue(new File(bean.iconUrl).isFile());
        assertTrue(new File(bean.imageUrl.get(0)).isFile());
        // Exposure and click are reported synchronously: their callbacks are asserted right away,
        // with no waitFor.
        ad.onAdExposure(app.nativeContainer, bean);
        ad.onAdClick(app.nativeContainer, null, bean);
        assertTrue(calls.contains("displayed native-1"));
        assertTrue(calls.contains("clicked native-1"));
        // Each count must be exactly one, so a duplicate "05" or "06" report would keep this wait
        // from ever passing.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return events("05").size() == 1 && events("06").size() == 1;
            }
        });
    }

    @Test
    public void feedAdsAreLoadedRegisteredShownAndClicked() throws Exception {
        final List<ValretixFeedAd> ads = new ArrayList<>();
        FeedAdLoadListener listener = new FeedAdLoadListener() {
            @Override
            public void onAdLoaded(List<ValretixFeedAd> feedAds) {
                ads.addAll(feedAds);
            }

            @Override
            public void onAdError(int code, String message) {
                calls.add("error " + code);
            }
        };
        ValretixFeedAdHandler handler = ValretixFeedAdHandler.create(app);
        // Two ads are requested, and the wait below needs both to arrive, possibly across several
        // onAdLoaded calls.
        handler.loadAd(new FeedAdParams.Builder().setBlockId("feed-1").setAdCount(2).build(), listener);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ads.size() == 2;
            }
        });
        // The config request names the feed platforms the SDK holds.
        assertTrue(bodies(server.received("/adx/v2/intergration"))
                .matches("(?s).*\"adType\":8[^\n]*\"adList\":\"[^\"]*Toutiao.*"));
        ValretixFeedAd ad = ads.get(0);
        assertEquals("Ad 1", ad.getTitle());
        TextView button = new TextView(app);
        FrameLayout media = new FrameLayout(app);
        // The media frame and the button are added to the item in that order, and the item is
        // attached to the native container before registering.
        FrameLayout item = inNativeContainer(new FrameLayout(app), media, button);
        // Only the button goes in the clickable list, and null fills the fourth argument.
        ad.registerView(item, media, Collections.<View>singletonList(button), null, new FeedAdInteractionListener() {
            @Override
            public void onAdShow(ValretixFeedAd feedAd) {
                calls.add("shown " + feedAd.getTitle());
            }

            @Override
            public void onAdClicked(ValretixFeedAd feedAd) {
                calls.add("clicked " + feedAd.getTitle());
            }
        });
        // Registering puts exactly one view into the media frame.
        assertEquals(1, media.getChildCount());
        waitFor(told("shown Ad 1"));
        button.performClick();
        // Comparing the whole list checks that show came once before the click and that no error
        // entry slipped in.
        assertEquals("[shown Ad 1, clicked Ad 1]", calls.toString());

        // feed-2's only platform has no code id, so nothing loads.
        handler.loadAd(new FeedAdParams.Builder().setBlockId("feed-2").build(), listener);
        waitFor(told("error 1001"));
    }

    @Test
    public void expressNativeOfAPlatformWithNoExpressClassFails() throws Exception {
        // express-2 names Toutiao, which has no express class (express-1's Valretix comes with the
        // SDK's own ADX ads).
        ValretixExpressNativeAd ad = ValretixExpressNativeAd.create(app);
        // Loaded again before the first answer: each load's listener hears its own answer.
        ad.load(slot("express-2"), expressListener("first "));
        // Waiting for the two errors in either order works because told checks membership, not
        // position.
        ad.load(slot("express-2"), expressListener(""));
        waitFor(told("error 2005"));
        waitFor(told("first error 2005"));
        // The config events go out once a process, with the first config load of type 11.
        if (bodies(server.received("/adx/v2/intergration")).contains("\"adType\":11")) {
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return bodies(events("02")).contains("\"adType\":11");
                }
            });
        }
    }

    @Test
    public void fixedNativeIsLoadedBoundAndClicked() throws Exception {
        final List<FixedNativeAdData> ads = new ArrayList<>();
        // The loader is created and used in one expression; the results reach the test only
        // through the ads list.
        ValretixFixedNativeAd.create(app).load(slot("fixed-1"), new ValretixFixedNativeAd.NativeAdLoadListener() {
            @Override
            public void onAdLoaded(List<FixedNativeAdData> dataList) {
                ads.addAll(dataList);
            }

            @Override
            public void onAdError(AdError error) {
                calls.add("error " + error.getErrorCode());
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ads.isEmpty();
            }
        });
        FixedNativeAdData ad = ads.get(0);
        assertEquals("Ad 1", ad.getTitle());
        TextView title = new TextView(app);
        NativeAdContainer container = inNativeContainer(new NativeAdContainer(app), title);
        // The title is the only clickable view, and null fills the third argument.
        ad.bindAdToView(container, Collections.<View>singletonList(title), null,
                new ValretixFixedNativeAd.NativeAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        calls.add("shown");
                    }

                    @Override
                    public void onAdClick() {
                        calls.add("clicked");
                    }

                    @Override
                    public void onAdError(AdError adError) {
                        calls.add("error " + adError.getErrorCode());
                    }
                });
        waitFor(told("shown"));
        title.performClick();
        // Show must come before click, with no error recorded between or after them.
        assertEquals("[shown, clicked]", calls.toString());
    }

    /** Records the banner's callbacks. */
    private class BannerListener implements ValretixBannerAd.AdLoadListener, ValretixBannerAd.AdInteractionListener {
        @Override
        public void onAdLoaded(String id) {
            calls.add("loaded " + id);
        }

        @Override
        public void onAdLoadFailed(String id, int code, String msg) {
            calls.add("failed " + id + " " + code);
        }

        @Override
        public void onAdClicked(String id) {
            calls.add("clicked " + id);
        }

        @Override
        public void onAdDisplay(String id) {
            calls.add("shown " + id);
        }

        @Override
        public void onAdClose(String id) {
            calls.add("closed " + id);
        }

        @Override
        public void onAdError(String id, int code, String msg) {
            calls.add("error " + id + " " + code);
        }
    }

    @Test
    public void bannerIsLoadedShownClickedAndClosed() throws Exception {
        ValretixBannerAd banner = new ValretixBannerAd(app);
        BannerListener listener = new BannerListener();
        // One listener object serves as both the load and the interaction listener, so all banner
        // callbacks land in the same list.
        banner.load(slot("banner-1"), listener);
        waitFor(told("loaded banner-1"));
        assertTrue(banner.isLoadSuccessful("banner-1"));
        // chooseAndShow puts the chosen ad view into bannerContainer as its first child.
        banner.chooseAndShow("banner-1", app.bannerContainer, listener);
        waitFor(told("shown banner-1"));
        View ad = app.bannerContainer.getChildAt(0);
        ad.performClick();
        ArrayList<View> close = new ArrayList<>();
        // The close control is found by its content description "Close"; the click opens an alert
        // dialog.
        ad.findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        close.get(0).performClick();
        AlertDialog dislike = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing the dialog's first item closes the banner: the container empties and "closed
        // banner-1" is the last callback.
        shadowOf(dislike).clickOnItem(0);
        assertEquals(0, app.bannerContainer.getChildCount());
        assertEquals("[loaded banner-1, shown banner-1, clicked banner-1, closed banner-1]", calls.toString());

        // banner-2's only platform has no code id.
        banner.load(slot("banner-2"), listener);
        waitFor(told("failed banner-2 1001"));
    }

    @Test
    public void theBannerOfTheLowestPriorIndexIsShown() throws Exception {
        // banner-3 also names Mobvista, a third party the config gives no app info: it is passed by.
        // Its lowest index is Toutiao's express banner, which is then released.
        server.route("/adx/v2/intergration", request -> {
            try {
                String type = new JSONObject(request.body).getString("adType");
                JSONObject config = dataConfig(type);
                if (type.equals("7")) {
                    JSONArray prior = config.getJSONArray("thirdBlockList").getJSONObject(2).getJSONArray("prioritConfig");
                    prior.put(new JSONObject()
                            .put("thirdPartyName", "Mobvista").put("thirdPartyBlockId", "m-1").put("index", 3).put("adsVersion", 1));
                    prior.getJSONObject(1).put("adsVersion", 2); // Toutiao's express banner
                }
                return answer(config);
            } catch (JSONException e) {
                // A JSON error is rethrown as IOException, so the handler fails the request
                // instead of returning an altered config.
                throw new IOException(e);
            }
        });
        ValretixBannerAd banner = new ValretixBannerAd(app);
        BannerListener listener = new BannerListener();
        banner.load(slot("banner-3"), listener);
        waitFor(told("loaded banner-3"));
        banner.chooseAndShow("banner-3", app.bannerContainer, listener);
        waitFor(told("shown banner-3"));
        // The shown view's content description identifies which priority entry's ad was chosen.
        assertEquals("Ad 907000031", app.bannerContainer.getChildAt(0).getContentDescription());
        // Released, the express banner leaves its container and is closed.
        banner.release("banner-3");
        assertEquals(0, app.bannerContainer.getChildCount());
        waitFor(told("closed banner-3"));
    }

    @Test
    public void feedBlockWhosePlatformsBothFailAnswersOnceWithEveryReason() throws Exception {
        // feed-3 names Mobvista and Toutiao, neither with a code id: both fail, and the caller hears
        // it once, with both reasons.
        ValretixFeedAdHandler.create(app).loadAd(new FeedAdParams.Builder().setBlockId("feed-3").build(),
                new FeedAdLoadListener() {
                    // Each outcome is reduced to one entry: "loaded" on success, or the bare error
                    // message on failure.
                    public void onAdLoaded(List<ValretixFeedAd> feedAds) { calls.add("loaded"); }
                    public void onAdError(int code, String message) { calls.add(message); }
                });
        // The wait ends once both platform names appear in the joined list; the size check then
        // requires both to sit in a single entry, so onAdError fired only once.
        waitFor(() -> calls.toString().contains("{\"Mobvista\":") && calls.toString().contains("{\"Toutiao\":"));
        assertEquals(calls.toString(), 1, calls.size());
    }
}
