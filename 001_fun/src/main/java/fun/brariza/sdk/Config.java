/*
 * Global debug switches for logging and toasts, and two rewarded-video retry interval constants.
 */
package fun.brariza.sdk;

public class Config {

    public static boolean LOG_DEBUG = false;
    public static boolean TOAST_DEBUG = false;

    public static final int REWARDED_VIDEO_AD_FAIL_RETRY_INTERVAL = 10000;
    public static final int REWARDED_VIDEO_AD_FINISH_RETRY_INTERVAL = 5000;

}
