/*
 * Holds the SDK's ad and analytics settings as public static fields that any code can read and
 * reassign at runtime: app identity, the API server address, per-network app keys and ad slot IDs,
 * rewarded-video reward amounts and names, and a few display flags. None of the fields is final,
 * so they are not compile-time constants, and a value written at startup is seen by every later
 * read. Code that copies a field keeps the old value, as CSJSplashActivity does with CSJ_SPLASH_ID
 * when each instance is created, so values must be set before such readers run. Most IDs default
 * to the empty string.
 */
package fun.brariza.sdk.ad;

public class AdConstants {

    /**
     * Has no initializer, so it starts at 0 until assigned; TEST_ENV likewise starts false.
     */
    public static int RUN_MODE;

    public static boolean TEST_ENV;

    public static String APP_NAME = "";
    public static String APP_PACKAGE_NAME = "";

    //API服务器地址
    public static String API_SERVER_URL = "https://server.example";


    public static String CSJ_MSDK_APP_ID = "";


    //穿山甲
    public static String CSJ_APP_ID = "";
    public static String CSJ_SPLASH_ID = "";
    public static String CSJ_BANNER_600_150_ID = "";
    public static String CSJ_BANNER_600_90_ID = "";
    public static String CSJ_INTERACTION_ID = "";
    public static String CSJ_REWARDED_VIDEO_ID = "";
    public static String CSJ_REWARDED_VIDEO_CALLBACK_ID = "";
    /**
     * Reward amount paired with CSJ_REWARDED_VIDEO_REWARD_NAME below; by default the reward is 3
     * of the named item.
     */
    public static int CSJ_REWARDED_VIDEO_REWARD_AMOUNT = 3;
    public static String CSJ_REWARDED_VIDEO_REWARD_NAME = "金币";


    /**
     * A second set of CSJ-prefixed slot IDs, separate from the CSJ_ block above, with its own
     * reward amount and name that default to the same 3 and the same name.
     */
    public static String CSJ_MSDK_BANNER_600_150_ID = "";
    public static String CSJ_MSDK_BANNER_600_90_ID = "";
    public static String CSJ_MSDK_SPLASH_ID = "";
    public static String CSJ_MSDK_INTERACTION_ID = "";
    public static String CSJ_MSDK_NATIVE_ID = "";
    public static String CSJ_MSDK_FULL_SCREEN_ID = "";
    public static String CSJ_MSDK_REWARDED_VIDEO_ID = "";
    public static String CSJ_MSDK_REWARDED_VIDEO_CALLBACK_ID = "";
    public static int CSJ_MSDK_REWARDED_VIDEO_REWARD_AMOUNT = 3;
    public static String CSJ_MSDK_REWARDED_VIDEO_REWARD_NAME = "金币";


    /**
     * Defaults to the literal text channel rather than an empty string, as RANGERS_APP_LOG_CHANNEL
     * does; TF_CHANNEL defaults to empty.
     */
    public static String CHANNEL = "channel";
    public static String TF_CHANNEL = "";

    //友盟
    public static String UMENG_APP_KEY = "";
    /**
     * Unlike the other string settings this defaults to null, not empty, so readers need a null
     * check before using it.
     */
    public static String UMENG_MESSAGE_SECRET = null;


    //TopOn平台的广告位id
    public static String TOPON_APP_ID = "";
    public static String TOPON_APP_KEY = "";
    public static String TOPON_SPLASH_PLACEMENT_ID = "";  //开屏
    public static String TOPON_REWARDED_VIDEO_PLACEMENT_ID = "";  //激励视频
    public static String TOPON_FULLSCREEN_PLACEMENT_ID = "";  //全屏
    public static String TOPON_BANNER_600_150_PLACEMENT_ID = "";
    public static String TOPON_BANNER_600_90_PLACEMENT_ID = "";

    public static String TOPON_NATIVE_PLACEMENT_ID = "";  //信息流
    public static String TOPON_INTERSTITIAL_PLACEMENT_ID = "";  //插屏

    public static String TOPON_REWARDED_VIDEO_PLACEMENT_ID_N = "";//下一个激励视频

    //AppsFlyer
    public static String APPS_FLYER_APP_ID = "";
    public static String APPS_FLYER_DEV_KEY = "";
    //Rangers
    public static String RANGERS_APP_LOG_APP_ID = "";
    public static String RANGERS_APP_LOG_CHANNEL = "channel";
    public static String RANGERS_APP_LOG_APP_NAME = "";
    public static String RANGERS_APP_CHANNEL_CODE = "";



    public static int SPLASH_IDLE_TIME = -1;



    //Taurus平台
    public static String TAURUS_APP_ID = "";
    public static String TAURUS_APP_KEY = "";
    public static String TAURUS_SPLASH_PLACEMENT_ID = "";
    public static String TAURUS_INTERSTITIAL_PLACEMENT_ID = "";
    public static String TAURUS_REWARDED_VIDEO_PLACEMENT_ID = "";
    public static String TAURUS_FULLSCREEN_PLACEMENT_ID = "";
    public static String TAURUS_BANNER_600_150_PLACEMENT_ID = "";
    public static String TAURUS_BANNER_600_90_PLACEMENT_ID = "";
    public static String TAURUS_NATIVE_PLACEMENT_ID = "";


    public static float NATIVE_FEED_AD_WIDTH = 0.8f;
    public static boolean SKIP_SPLASH_FIRST_TIME = false;
    public static boolean SHOW_SPLASH_IN_RESUME = false;
    public static boolean REWARDED_VIDEO_NEEDS_SERVER_VERIFY = true;
    //其他
    public static int REPORT_SOURCE = 1;


    // vivo
    // AppId
    public static String VIVO_APP_ID = "";

    // APP 的标题
    public static String VIVO_APP_NAME = "";

    // APP 的副标题
    public static String VIVO_APP_DESC = "娱乐休闲首选游戏";

    // Banner 刷新时间间隔，单位秒
    public static int VIVO_BANNER_AD_TIME = 15;

    // 开屏超时时间，单位毫秒
    public static int VIVO_SPLASH_TIMEOUT = 5000;

    /**
     * Like the network IDs above, the vivo media and position IDs start empty and stay so until
     * assigned at runtime.
     */
    public static String VIVO_MEDIA_ID = "";
    public static String VIVO_BANNER_POS_ID = "";
    public static String VIVO_NATIVE_BANNER_POS_ID = "";
    public static String VIVO_INSERT_POS_ID = "";
    public static String VIVO_NATIVE_INSERT_POS_ID = "";
    public static String VIVO_SPLASH_POS_ID = "";
    public static String VIVO_REWARDED_POS_ID = "";


    // 魅族
    public static String MEIZU_APP_KEY = "";
    public static String MEIZU_BANNER_AD_ID = "";
    public static String MEIZU_INTERSTITIAL_AD_ID = "";
    public static String MEIZU_NATIVE_AD_ID = "";
    public static String MEIZU_SPLASH_AD_ID = "";
    public static String MEIZU_REWARED_VIDEO_AD_ID = "";


    //233
    public static String M233_APP_KEY = "";
    public static String M233_APP_SECRET = "";
}
