/*
 * Routes config requests so that the native config (type 5) gains one extra block per listed SDK
 * name, each with its own app info and a single priority entry. The ad is then loaded through
 * ValretixNativeAd, and the blocks are checked in turn. For each block the icon and image must be
 * saved as files, exposure and click are reported, and the test waits for both callbacks and an
 * event "06" naming that block. Every other ad type gets the data file's config unchanged.
 */
package com.valretix.example;

import static org.junit.Assert.assertTrue;

import com.valretix.ValretixNativeAd;
import com.valretix.adutil.parser.NativeAdBeanPro;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Native ads through the third-party SDKs whose icon and image the SDK downloads itself, from the
 * example's start. A class of its own: the native strategy keeps its config for the process.
 */
public class NativePlatformsTest extends ExampleRun {

    @Test
    public void nativeThroughGdtBaiduAndUniplayIsLoadedShownAndClicked() throws Exception {
        // The native config (5) holds, beside native-1, a block of each SDK, named after it.
        server.route("/adx/v2/intergration", request -> {
            try {
                String type = new JSONObject(request.body).getString("adType");
                JSONObject config = dataConfig(type);
                // For any type other than 5 the name array is empty, so nothing is added. Each
                // name N serves as block id and platform name, with app key N-app and third-party
                // block N-block.
                for (String name : type.equals("5") ? new String[] {"GDT", "Baidu", "Uniplay"} : new String[0]) {
                    config.getJSONArray("appBlockIdList").put(new JSONObject().put("blockId", name).put("rate", 1)
                            .put("showLimit", "0"));
                    config.getJSONArray("thirdPartyAppInfo").put(new JSONObject().put("thirdPartyName", name)
                            .put("thirdPartyAppkey", name + "-app"));
                    config.getJSONArray("thirdBlockList").put(new JSONObject().put("blockId", name).put("prioritConfig",
                            new JSONArray().put(new JSONObject().put("thirdPartyName", name)
                                    .put("thirdPartyBlockId", name + "-block").put("index", 1).put("adsVersion", 1))));
                }
                return answer(config);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final ValretixNativeAd ad = new ValretixNativeAd(app, new ValretixNativeAd.NativeAdListener() {
            public void onAdLoaded(String id) { calls.add("loaded " + id); }
            public void onAdLoadFailed(String id, int code, String msg) { calls.add("failed " + id); }
            public void onAdDisplayed(String id) { calls.add("displayed " + id); }
            public void onAdClicked(String id) { calls.add("clicked " + id); }
        });
        // All blocks load from the one constructor, so a later block may already be loaded when
        // its turn comes.
        for (final String block : new String[] {"GDT", "Baidu", "Uniplay"}) {
            waitFor(() -> calls.contains("loaded " + block));
            NativeAdBeanPro bean = ad.getNativeAdBeanPro(block);
            assertTrue(block, new File(bean.iconUrl).isFile() && new File(bean.imageUrl.get(0)).isFile());
            ad.onAdExposure(app.nativeContainer, bean);
            ad.onAdClick(app.nativeContainer, null, bean);
            // The event check looks for this block's id in the event bodies, so each click report
            // is matched to its own block.
            waitFor(() -> calls.contains("displayed " + block) && calls.contains("clicked " + block)
                    && events("06").toString().contains("\"blockId\":\"" + block + "\""));
        }
    }
}
