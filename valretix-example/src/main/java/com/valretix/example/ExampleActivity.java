/*
 * Reads host and appKey from the example.properties asset, lets a valretix.host system property
 * replace the host, points both the config and stat hosts of ValretixAdsConfig at it, then calls
 * ValretixAds.init and writes the outcome into the status TextView. The three public containers
 * and the status view are looked up in onCreate and stay null until it has run. Ad calls that use
 * the containers, and getStatus, must therefore come after the activity is created.
 */
package com.valretix.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;

import java.io.InputStream;
import java.util.Properties;

/**
 * An app's part only: points the SDK at its hosts, initialises it with the app key, and holds the
 * containers that the ad calls show in.
 */
public class ExampleActivity extends Activity {

    /**
     * Public so code holding the activity can hand them to the splash, banner and native ad calls;
     * each is null before onCreate.
     */
    public ViewGroup splashContainer;
    public ViewGroup bannerContainer;
    public ViewGroup nativeContainer;
    private TextView status;

    /** What the SDK's init answered, as the screen shows it. */
    public String getStatus() {
        // Reads the same TextView the init callback writes; before either callback has run it
        // shows whatever the layout gave it.
        return status.getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_example);
        status = findViewById(R.id.status);
        splashContainer = findViewById(R.id.splash_container);
        bannerContainer = findViewById(R.id.banner_container);
        nativeContainer = findViewById(R.id.native_container);

        Properties settings = new Properties();
        try (InputStream in = getAssets().open("example.properties")) {
            settings.load(in);
        } catch (Exception e) {
            // A missing or unreadable asset ends onCreate here, before any SDK field is set or
            // init is called.
            throw new IllegalStateException("bad example.properties", e);
        }
        // A system property of the same name points the SDK at another host (the tests' server).
        String host = System.getProperty("valretix.host", settings.getProperty("host"));
        // Both hosts are assigned before init is called, so they are already in place when it
        // runs.
        ValretixAdsConfig.CONFIG_HOST = host;
        ValretixAdsConfig.STAT_HOST = host;
        ValretixAds.init(this, settings.getProperty("appKey"), new ValretixAds.InitCallback() {
            @Override
            public void onSuccess() {
                status.setText("ValretixAds " + ValretixAds.getSdkVersion() + " ready");
            }

            @Override
            public void onError(Throwable e) {
                status.setText("ValretixAds init failed: " + e);
            }
        });
    }
}
