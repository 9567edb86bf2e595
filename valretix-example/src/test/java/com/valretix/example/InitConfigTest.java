/*
 * Checks the SDK's start and its config loading against the server set up by ExampleRun. Init from
 * launch reports one event "15" and makes its folders, and a second init succeeds at once without
 * reporting again. Init fails when INTERNET isn't among the requested permissions. Configs are
 * fetched once and then answered from memory, an error answer keeps a type closed, and release
 * reports event "18". Result turns the callback-style loads into a condition that waitFor can
 * poll.
 */
package com.valretix.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.valretix.ValretixAds;
import com.valretix.core.RequestCallback;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.ConfigManager;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.Callable;

/** ValretixAds.init from the example, the two config pipelines, and release. */
public class InitConfigTest extends ExampleRun {

    /** What a config load answered. */
    private static class Result implements RequestCallback {
        /**
         * Both fields are volatile because the callbacks may arrive on other threads while waitFor
         * polls from the test thread. done() counts a non-null results or a non-zero code as an
         * answer, so an onError with code 0 would not end the wait.
         */
        volatile Object[] results;
        volatile int errorCode;

        @Override
        public void onComplete(Object... results) {
            this.results = results;
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
        }

        Callable<Boolean> done() {
            return new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return results != null || errorCode != 0;
                }
            };
        }
    }

    private Result load(int adType) throws Exception {
        Result result = new Result();
        // loadConfig may answer from memory or go to the server. waitFor caps the wait at 10 s and
        // fails the test if it times out.
        ConfigManager.get().loadConfig(adType, result);
        waitFor(result.done());
        return result;
    }

    @Test
    public void initReportsAndMakesItsFoldersOnce() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The launch's init must already have sent exactly one event "15". The check after
                // the second init then proves no duplicate was sent.
                return events("15").size() == 1;
            }
        });
        assertTrue(app.getStatus().startsWith("ValretixAds"));
        File root = new File(app.getExternalFilesDir(null), "ValretixAds");
        for (String folder : new String[] {"Interstitial", "Splash", "Video", "Html", "Native/Platform", "Apk"}) {
            assertTrue(folder, new File(root, folder).isDirectory());
        }
        final boolean[] again = new boolean[1];
        // Called on an SDK that is already ready, onSuccess is expected before init returns. The
        // 200 ms sleep gives any duplicate report time to reach the server.
        ValretixAds.init(app, "example-app-key", new ValretixAds.InitCallback() {
            @Override
            public void onSuccess() {
                again[0] = true;
            }

            @Override
            public void onError(Throwable e) {
            }
        });
        assertTrue(again[0]);
        Thread.sleep(200);
        assertEquals(1, events("15").size());
    }

    @Test
    public void initWithoutInternetFails() {
        // Releases first so that the next init runs its checks again. The package's requested
        // permissions are then replaced by a list without INTERNET, and the error is expected
        // before init returns.
        ValretixAds.release();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = new String[] {"android.permission.ACCESS_NETWORK_STATE"};
        final Throwable[] error = new Throwable[1];
        ValretixAds.init(app, "example-app-key", new ValretixAds.InitCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Throwable e) {
                error[0] = e;
            }
        });
        assertTrue(String.valueOf(error[0]), String.valueOf(error[0]).contains("INTERNET"));
        assertFalse(ValretixAds.isSdkReady());
    }

    @Test
    public void configIsFetchedParsedAndThenServedFromTheCache() throws Exception {
        // Dropping type 4 from memory forces the first load to reach the server. The second load
        // must give back the same parsed object and send no new request.
        ConfigManager.get().release(4);
        Result first = load(4);
        assertEquals(1, server.received("/adx/v2/intergration").size());
        assertTrue(server.received("/adx/v2/intergration").get(0).body.contains("\"adType\":4"));
        assertEquals("splash-1", ConfigManager.get().getConfig(4).appBlockIdList.get(0).ourBlockId);
        Result second = load(4);
        assertEquals(first.results[0], second.results[0]);
        assertEquals(1, server.received("/adx/v2/intergration").size());

        final Result old = new Result();
        // A type-2 sync through AdConfigManager sends its own request, which brings the count to
        // 2, and must succeed with code 0.
        AdConfigManager.getInstance().syncAggregationConfig(2, "", old);
        waitFor(old.done());
        assertEquals(0, old.errorCode);
        assertEquals(2, server.received("/adx/v2/intergration").size());
    }

    @Test
    public void aClosedAppClosesTheAdType() throws Exception {
        ConfigManager.get().release(8);
        // Every config request is answered with ret 3002. Both loads report 5005, but only one
        // request is sent, so the closed state is kept in memory until type 8 is released at the
        // end.
        server.route("/adx/v2/intergration", new stubserver.StubServer.Answer() {
            @Override
            public byte[] answer(stubserver.StubServer.Request request) {
                return "{\"ret\":3002,\"msg\":\"closed\"}".getBytes();
            }
        });
        assertEquals(5005, load(8).errorCode);
        assertEquals(5005, load(8).errorCode);
        assertEquals(1, server.received("/adx/v2/intergration").size());
        ConfigManager.get().release(8);
    }

    @Test
    public void releaseReportsTheExit() throws Exception {
        ValretixAds.release();
        assertFalse(ValretixAds.isSdkReady());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return events("18").size() == 1;
            }
        });
    }
}
