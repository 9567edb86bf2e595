/*
 * Builds one video platform per third-party config name through VideoFactory and runs it through
 * preload, show, a click on its shown screen and dismissal, checking the callbacks that Events
 * records in order. For two of the names it then preloads and shows again to check that a later ad
 * also plays. Interstitials from InterstitialFactory are shown from inside their onCacheReady
 * callback and must report ready, then shown.
 */
package com.valretix.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.ViewGroup;

import com.valretix.ValretixAdsError;
import com.valretix.core.factory.InterstitialFactory;
import com.valretix.core.factory.VideoFactory;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.interstitial.BaseInsertPlatform;
import com.valretix.platform.video.BaseVideoPlatform;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One platform of each third-party SDK, made by VideoFactory from its config name as the video
 * strategy does, loads and shows through its stand-in: the ad's screen comes up, is clicked and
 * closed, and the video ends rewarded. Interstitials made by InterstitialFactory are shown once they
 * say they are ready.
 */
public class PlatformStandInTest extends ExampleRun {

    /** What a platform told the strategy, in order. */
    private static class Events implements VideoEventListener {
        /**
         * A plain list, filled by platform callbacks and read by the waitFor conditions; the
         * assertions depend on its order.
         */
        final List<String> seen = new ArrayList<>();

        @Override
        public void onAdLoaded(String blockId) {
            seen.add("loaded");
        }

        @Override
        public void onAdLoadFailed(String blockId, ValretixAdsError error, String errMsg) {
            seen.add("load failed " + errMsg);
        }

        @Override
        public void onVideoStarted(String blockId, String platformName) {
            seen.add("started " + blockId);
        }

        @Override
        public void onVideoClicked(String blockId) {
            seen.add("clicked");
        }

        @Override
        public void onVideoFinished(String blockId, boolean canReward) {
            seen.add("finished " + canReward);
        }

        @Override
        public void onPlayFailed(String blockId) {
            seen.add("play failed");
        }

        /**
         * Unlock notices are ignored, so they never change the positions the assertions index
         * into.
         */
        @Override
        public void onUnlockPlatform(int platformIndex) {
        }
    }

    @Test
    public void eachSdkLoadsAndShowsItsVideo() throws Exception {
        // Config name (SDK): GDT, Baidu, Mobvista (Mintegral), Sigmob, Oneway, Uniplay, Tuia.
        for (String name : new String[] {"GDT", "Baidu", "Mobvista", "Sigmob", "Oneway", "Uniplay", "Tuia"}) {
            // Arguments are the config name, then app id, secret and block id built from that
            // name, and 1.
            BaseVideoPlatform platform = VideoFactory.getInstance()
                    .obtainAdPlugin(name, name + "-app", name + "-secret", name + "-block", 1);
            assertNotNull(name, platform);
            final Events events = new Events();
            // preload takes app id, block id and secret in that order, which differs from the
            // order obtainAdPlugin uses.
            platform.preload(app, name + "-app", name + "-block", name + "-secret", events);
            waitFor(() -> !events.seen.isEmpty());
            assertEquals(name, "loaded", events.seen.get(0));

            // The second argument is the strategy's block id, so the started entry is expected to
            // read "started video-1".
            platform.show(app, name + "-block", "video-1");
            waitFor(() -> events.seen.size() > 1);
            assertEquals(name, "started video-1", events.seen.get(1));
            // The platform's screen is the latest dialog; its content view's first child takes the
            // click, and dismissing the dialog ends the video.
            Dialog screen = ShadowDialog.getLatestDialog();
            ViewGroup content = screen.findViewById(android.R.id.content);
            content.getChildAt(0).performClick();
            screen.dismiss();
            waitFor(() -> events.seen.contains("finished true"));
            // Tuia's video has no click callback; Oneway's SDK loads the next ad after a close.
            List<String> rest = name.equals("Tuia") ? Arrays.asList("finished true")
                    : Arrays.asList("clicked", "finished true");
            // The slice runs from index 2 through the first "finished true"; for example [loaded,
            // started video-1, clicked, finished true] yields [clicked, finished true].
            assertEquals(name, rest, events.seen.subList(2, events.seen.indexOf("finished true") + 1));
            if (name.equals("Oneway") || name.equals("Sigmob")) {
                // Preloaded again, once Oneway's SDK has the next ad or for another Sigmob block,
                // it plays the ad loaded last.
                String block = name + (name.equals("Sigmob") ? "-block-2" : "-block");
                if (name.equals("Oneway")) {
                    // lastIndexOf("loaded") > 0 means a second "loaded" was recorded after the
                    // first at index 0.
                    waitFor(() -> events.seen.lastIndexOf("loaded") > 0);
                }
                platform.preload(app, name + "-app", block, name + "-secret", events);
                // For Oneway this is already true from the wait above; for Sigmob it waits for the
                // second block's load.
                waitFor(() -> events.seen.lastIndexOf("loaded") > 0);
                platform.show(app, block, "video-2");
                // The wait accepts either outcome, so a failed play ends it quickly and the next
                // assertion then fails with the name.
                waitFor(() -> events.seen.contains("started video-2") || events.seen.contains("play failed"));
                assertFalse(name, events.seen.contains("play failed"));
            }
        }
    }

    @Test
    public void interstitialsShownFromTheirReadyCallbackAreShown() throws Exception {
        for (final String name : new String[] {"Toutiao", "Sigmob"}) {
            final BaseInsertPlatform platform = InterstitialFactory.getInstance()
                    .obtainAdPlugin(name, name + "-app", name + "-secret", name + "-block", 1);
            final List<String> seen = new ArrayList<>();
            platform.preload(app, name + "-app", name + "-block", name + "-secret", "insert-1",
                    new InterstitialAdEventListener() {
                        public void onCacheReady(String blockId) {
                            seen.add("ready");
                            // show runs inside the ready callback itself, which is the case this
                            // test covers.
                            platform.show(app, name + "-block", blockId);
                        }
                        public void onAdShow(String blockId, String platformName) { seen.add("shown"); }
                        public void onAdClick(String blockId) { }
                        public void onAdClose(String blockId) { }
                        public void onAdFailed(String blockId, ValretixAdsError error, String msg) { seen.add("failed " + msg); }
                    });
            // The wait needs two entries, and the list must then be exactly ready followed by
            // shown, with no failure entry.
            waitFor(() -> seen.size() > 1);
            assertEquals(name, Arrays.asList("ready", "shown"), seen);
        }
    }
}
