/*
 * Checks the SDK's checker window: whether a devMode answer from the config route adds a floating
 * button window, and what the panel that the button opens shows on its tabs. Each test resets the
 * static dev-mode flag and CheckPlugin's isBuilt field before the shared launch, since static
 * state would otherwise carry over from an earlier test in the same JVM. Tabs are found and
 * clicked by their label text, and panel contents are read by flattening the text of every
 * TextView in it.
 */
package com.valretix.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixNativeAd;
import com.valretix.ads.checker.CheckPlugin;
import com.valretix.core.RequestCallback;
import com.valretix.core.config.AdConfigManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The checker window: the server's devMode turns it on, and its panel's three tabs. */
public class CheckerTest extends ExampleRun {

    /** Each test starts the checker as a new process would: dev mode off, no window built. */
    @Before
    @Override
    public void launch() throws Exception {
        ValretixAdsConfig.DEV_MODE_2 = false;
        // isBuilt is private, so reflection is used to reset it on the CheckPlugin.get() instance.
        Field built = CheckPlugin.class.getDeclaredField("isBuilt");
        built.setAccessible(true);
        built.set(CheckPlugin.get(), false);
        // The resets come before super.launch, so the launch starts with dev mode off and no
        // window built.
        super.launch();
    }

    /** The server's config answers from now on carry devMode "YES". */
    private void devModeFromServer() {
        server.route("/adx/v2/intergration", request -> {
            try {
                String type = new JSONObject(request.body).getString("adType");
                // Answers ret 0 with devMode YES and the dataConfig data for the request's adType.
                return new JSONObject().put("ret", 0).put("devMode", "YES")
                        .put("data", dataConfig(type)).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    /** Fetches the native ad config, as an ad load does, and waits for its answer. */
    private void syncConfig() throws Exception {
        final boolean[] done = new boolean[1];
        // Either outcome ends the wait, so a failed sync does not hold the test until the wait
        // gives up.
        AdConfigManager.getInstance().syncAggregationConfig(5, "", new RequestCallback() {
            @Override
            public void onComplete(Object... results) {
                done[0] = true;
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        // Idles the main looper after the answer, so main-thread work it started has run before
        // windows are counted.
        ShadowLooper.idleMainLooper();
    }

    /** The windows added to the window manager: the activity's first, then the checker's. */
    private List<View> windows() {
        WindowManager manager = (WindowManager) app.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
    }

    private static String text(View view) {
        // Depth first: a TextView's text and a newline come before its children's texts, in child
        // order.
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private static void click(View view, String label) {
        // Clicks every TextView whose text equals label exactly, at any depth; when nothing
        // matches, nothing is clicked.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            click(((ViewGroup) view).getChildAt(i), label);
        }
    }

    @Test
    public void devModeFromTheServerShowsTheFloatButton() throws Exception {
        syncConfig();
        // Without devMode, only the activity's own window exists.
        assertEquals(1, windows().size());

        devModeFromServer();
        syncConfig();
        waitFor(() -> windows().size() == 2);
        View button = windows().get(1);
        assertTrue(button instanceof ImageView);
        assertTrue(button.isShown());
    }

    @Test
    public void thePanelShowsAppInfoChecksCachesAndCalls() throws Exception {
        devModeFromServer();
        syncConfig();
        waitFor(() -> windows().size() == 2);
        // Clicking the float button adds the panel as the third window.
        windows().get(1).performClick();
        final View panel = windows().get(2);
        waitFor(() -> text(panel).contains("通过验证的广告商"));
        // text() joins the TextViews with newlines, so each label and its value must be adjacent
        // TextViews in this order.
        assertTrue(text(panel), text(panel).contains("包名：com.valretix.example\nSDK版本：4.7.5.0"));
        assertTrue(text(panel), text(panel).contains("Valretix : ValretixAds"));

        click(panel, "缓存检测");
        final ValretixNativeAd ad = new ValretixNativeAd(app);
        waitFor(() -> ad.getNativeAdBeanPro("native-1") != null);
        // Shown, the ad is loaded again, whether or not an earlier test had loaded it already.
        ad.onAdExposure(app.nativeContainer, ad.getNativeAdBeanPro("native-1"));
        waitFor(() -> text(panel).contains("：就绪"));
        assertTrue(text(panel), text(panel).contains("ValretixNative["));

        click(panel, "调用详情");
        waitFor(() -> text(panel).contains(" 展示：Valretix原生(1.0)准备展示\n"));
    }
}
