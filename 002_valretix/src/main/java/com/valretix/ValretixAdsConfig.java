/*
 * Global mutable settings held in public static fields, plus an observer list that is told when a
 * server answer changes a setting. The cache path fields are computed only once, at class load,
 * from AD_ROOT_PATH's starting value. Reassigning AD_ROOT_PATH later therefore does not update
 * them, so whoever sets the root must reassign each derived path as well. Observers sit in a
 * copy-on-write list, so a registration from another thread during notify is allowed, and each
 * notify walks a fixed snapshot.
 */
package com.valretix;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>SDK settings. The cache paths start as suffixes and are prefixed with the app's cache root at
 * init; the hosts are settings an app (or a test) points at its server.</p>
 */
public final class ValretixAdsConfig {

    public enum AppMode {
        MODE_TEST, MODE_RELEASE
    }

    /**
     * Told when a server answer changes a setting such as {@link #DEV_MODE_2}.
     */
    public interface ConfigObserver {
        void receiveConfigChanged(short changeDev);
    }

    private static final List<ConfigObserver> sObservers = new CopyOnWriteArrayList<>();

    /** Config and ADX host, ending with "/". */
    public static String CONFIG_HOST = "https://server.example/";
    /** Event report host, ending with "/". */
    public static String STAT_HOST = "https://server.example/";

    /** The cache folder's name; init puts it under the app's files folder as AD_ROOT_PATH. */
    public static final String AD_ROOT_NAME = "/ValretixAds/";
    public static String AD_ROOT_PATH = AD_ROOT_NAME;
    public static String AD_INTERSTITIAL_ROOT_PATH = AD_ROOT_PATH + "Interstitial/";
    public static String AD_SPLASH_ROOT_PATH = AD_ROOT_PATH + "Splash/";
    public static String AD_VIDEO_ROOT_PATH = AD_ROOT_PATH + "Video/";
    public static String AD_HTML_ROOT_PATH = AD_ROOT_PATH + "Html/";
    public static String AD_NATIVE_ROOT_PATH = AD_ROOT_PATH + "Native/";
    public static String AD_NATIVE_PLATFORM_PATH = AD_NATIVE_ROOT_PATH + "Platform/";
    public static String AD_APK_ROOT_PATH = AD_ROOT_PATH + "Apk/";

    /** Set by the server's devMode "YES"; turns on the checker window. */
    public static boolean DEV_MODE_2 = false;
    public static AppMode appMode = AppMode.MODE_RELEASE;

    /** Whether the Mintegral SDK has been initialized. */
    public static boolean mintegralStatus = false;
    /** Whether the Adview platform has been initialized. */
    public static boolean adviewStatus = false;

    private ValretixAdsConfig() {
    }

    public static void registerObserver(ConfigObserver observer) {
        // A null observer, or one already present by equals, is ignored, so each observer is told
        // once per change.
        if (null != observer && !sObservers.contains(observer)) {
            sObservers.add(observer);
        }
    }

    /**
     * Runs the observers on the caller's thread, in registration order. An exception from one
     * observer stops the rest.
     */
    public static void notifyConfigChange(short changeDev) {
        for (ConfigObserver observer : sObservers) {
            observer.receiveConfigChanged(changeDev);
        }
    }
}
