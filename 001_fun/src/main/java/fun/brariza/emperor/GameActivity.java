/*
 * onCreate does its setup in order. DsAd is made first, so loadSettings can call its setters. The
 * settings file then fills AdConstants and DsAd. The ad glue is set up next, DsAd.onCreate runs
 * with the settings in place, and last the splash starts with the splash unit id. onResume and
 * onPause pass through ZJSDK first, then DsAd.
 */
package fun.brariza.emperor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import adlib.ads.core.DsadManager;
import com.tallalia.dsad.DsAd;
import com.tallalia.dsad.SplashActivity;

import fun.brariza.sdk.NativeAdManager;
import fun.brariza.sdk.NativeUtils;
import fun.brariza.sdk.ZJSDK;
import fun.brariza.sdk.ad.AdConstants;
import fun.brariza.sdk.ad.impl.ZAdImpl;

/**
 * Stands in for the game engine's activity: it does the game's part of the ad glue only.
 */
public class GameActivity extends Activity {

    /** The settings file in the assets that names the ad ids and the API server. */
    public static final String SETTINGS = "ad_settings.properties";

    /** The prefix of the settings file's keys that go to DsAd. */
    private static final String DSAD = "dsad.";

    private DsAd dsAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        // DsAd must exist before loadSettings, because setDsAd invokes its setters on this
        // instance.
        dsAd = DsAd.getInstance(this);
        loadSettings();
        NativeAdManager.setInstance(new ZAdImpl());
        NativeAdManager.appInit(getApplication());
        NativeUtils.init(getApplication());
        NativeUtils.registerActivity(this);
        NativeAdManager.preInit(this);
        NativeAdManager.init(this);
        // This runs after loadSettings, so the unit ids and requestUrl are already in place when
        // DsAd starts its work.
        dsAd.onCreate();
        // The id is read after loadSettings has run, so the splash gets the configured unit.
        startActivity(new Intent(this, SplashActivity.class).putExtra("unitId", DsadManager.splashUnitId));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ZJSDK decides on the splash before DsAd resumes.
        ZJSDK.onResume(this);
        dsAd.onResume();
    }

    @Override
    protected void onPause() {
        ZJSDK.onPause(this);
        dsAd.onPause();
        super.onPause();
    }

    /** The engine runs this on its GL thread; here the UI thread stands in for it. */
    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /** Sets each AdConstants field that the settings file names, and hands the dsad. keys to DsAd. */
    private void loadSettings() {
        Properties settings = new Properties();
        try (InputStream in = getAssets().open(SETTINGS)) {
            settings.load(new java.io.InputStreamReader(in, "UTF-8"));
            for (String name : settings.stringPropertyNames()) {
                if (name.startsWith(DSAD)) {
                    // For dsad. keys only, a system property of the same name overrides the file;
                    // DsAdTest uses this to point dsad.requestUrl at its stub server.
                    setDsAd(name.substring(DSAD.length()), System.getProperty(name, settings.getProperty(name)).trim());
                    continue;
                }
                // Every key outside dsad. must name a public AdConstants field; an unknown key
                // throws NoSuchFieldException, and the whole load fails.
                Field field = AdConstants.class.getField(name);
                String value = settings.getProperty(name).trim();
                if (field.getType() == int.class) {
                    field.setInt(null, Integer.parseInt(value));
                } else if (field.getType() == boolean.class) {
                    field.setBoolean(null, Boolean.parseBoolean(value));
                } else if (field.getType() == float.class) {
                    field.setFloat(null, Float.parseFloat(value));
                } else {
                    field.set(null, value);
                }
            }
        } catch (Exception e) {
            // Any failure, a missing file included, ends onCreate with this exception instead of
            // running with partial settings.
            throw new IllegalStateException("bad " + SETTINGS, e);
        }
    }

    /** dsad.requestUrl is DsadManager's settings server; any other dsad.<Name> goes to DsAd.set<Name>. */
    private void setDsAd(String name, String value) throws Exception {
        if (name.equals("requestUrl")) {
            DsadManager.requestUrl = value;
        } else {
            // For example, dsad.UnitIdBanner calls setUnitIdBanner(String); the name after the
            // prefix must match the setter's case exactly.
            DsAd.class.getMethod("set" + name, String.class).invoke(dsAd, value);
        }
    }
}
