/*
 * Starts a server on a free port before each test and points the SDK at it through the
 * valretix.host property. It then builds and sets up ExampleActivity and waits until the SDK says
 * it is ready. After each test it releases the SDK and stops the server. Subclasses drive the SDK
 * and poll with waitFor, read the bundled data file through dataConfig, build server replies with
 * answer, and read reported events back with events.
 */
package com.valretix.example;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.valretix.ValretixAds;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The tests' start: the stand-in server on a free port, then the example app, as a person would
 * launch it. Each test of the SDK's jobs extends it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ExampleRun {

    protected StubServer server;
    protected ActivityController<ExampleActivity> controller;
    protected ExampleActivity app;

    @Before
    public void launch() throws Exception {
        server = new StubServer();
        // Port 0 takes any free port, unlike the fixed port of the launch class. The host property
        // is set before the activity is built, so the SDK's start already sees it.
        server.start(0);
        System.setProperty("valretix.host", server.url());
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        app = controller.get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ValretixAds.isSdkReady();
            }
        });
    }

    @After
    public void close() {
        // Release runs before the server stops, so the exit event that release sends can still be
        // received.
        ValretixAds.release();
        server.stop();
    }

    /** Runs the main looper and lets the SDK's threads work until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round idles 10 ms of looper time and sleeps 20 ms. The final call checks once more,
        // so a condition met on the last round still passes.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /** The data file's aggregation config for that ad type, or null if it has none. */
    protected static JSONObject dataConfig(String adType) throws IOException {
        try {
            // Picks configs.<adType> out of adx_intergration.json. JSON errors are wrapped as
            // IOException, so route answers, which throw IOException, can pass them on.
            return new JSONObject(new String(StubServer.data("adx_intergration.json"), StandardCharsets.UTF_8))
                    .getJSONObject("configs").optJSONObject(adType);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The server's answer that carries that config, or "no config" (3003) for none. */
    protected static byte[] answer(JSONObject config) {
        // The config object is spliced into the JSON text as it stands, giving
        // {"ret":0,"data":{...}}.
        return (config == null ? "{\"ret\":3003}" : "{\"ret\":0,\"data\":" + config + "}").getBytes(StandardCharsets.UTF_8);
    }

    /** The first view of that class under root, depth first. */
    static <T extends View> T findFirst(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // The ViewGroup check is in the loop condition, so a leaf view that doesn't match skips
        // the loop and returns null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = findFirst(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The events with that type that the server was sent. */
    protected List<StubServer.Request> events(final String type) throws Exception {
        final List<StubServer.Request> events = new java.util.ArrayList<>();
        for (StubServer.Request request : server.received("/adx/v1/reportAdx")) {
            // Matches on the raw body text, so the type must appear exactly as
            // "eventType":"<type>" with no spaces. For example, "05" never matches an event
            // written as "5".
            if (request.body.contains("\"eventType\":\"" + type + "\"")) {
                events.add(request);
            }
        }
        return events;
    }
}
