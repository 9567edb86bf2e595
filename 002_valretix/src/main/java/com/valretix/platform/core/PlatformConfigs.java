/*
 * Collects string constants for each supported ad network, one nested interface per network. Each
 * interface holds a name string, a version string and, for some networks, extra name variants.
 * Interface fields are implicitly public, static and final, so they are compile-time constants
 * that need no instance. A name that ends in digits will have those digits read as a numeric level
 * if it is passed to `PlatformGroupName`.
 */
package com.valretix.platform.core;

/**
 * Holds only nested interfaces and no instance state, so nothing here needs to be constructed.
 */
public final class PlatformConfigs {

    public interface TxCloudTrial {
        String NAME = "Txshiwan";//腾迅云试玩
        String VERSION = "1.0.5";
    }

    public interface XiaoMi {
        String NAME = "Xiaomi";//小米
        String VERSION = "20190108";
    }

    public interface Duoku {
        String NAME = "Duoku";//多酷
        String VERSION = "3.1.5.0731";
    }



    public interface Vivo {
        String NAME = "Vivo";
        /**
         * `NAME_YS` is a second name for the same network and shares the single `VERSION` below.
         */
        String NAME_YS = "Vivo_YS";
        String VERSION = "3.2.0.1";
    }

    public interface OPPO {
        String NAME = "Oppo";//OPPO广告
        String NAME_YS = "Oppo_YS";//OPPO原生广告
        String VERSION = "3.2.9";
    }

    public interface MeiZu {
        String NAME = "Meizu";//魅族
        String VERSION = "3.0.0";
    }

    public interface Lenovo {
        String NAME = "LenovoAd";//联想
        String VERSION = "3.3";
    }

    public interface Huawei {
        String NAME = "Huawei";//华为
        String VERSION = "13.4.26.310";
    }

    public interface Aliyun {
        String NAME = "Aliyun";//阿里云
        String VERSION = "2.5.45";
        /**
         * The common component has its own name and version pair, kept apart from `NAME` and
         * `VERSION`.
         */
        String COMMON_NAME = "Aliyun-common";//阿里云
        String COMMON_VERSION = "2.4.31";
    }

    public interface TapJoy {
        String NAME = "Tapjoy";
        String VERSION = "11.11.0";
    }

    public interface IronSource {
        /**
         * The `NAME` value differs from the interface's name, so any match must use this constant
         * and not the interface name.
         */
        String NAME = "Supersonic";//ironSource
        String VERSION = "6.7.3";
    }

    public interface Facebook {
        String NAME = "Facebook";//FB
        String VERSION = "5.3.1";
    }

    public interface ChartBoost {
        String NAME = "Chartboost";
        String VERSION = "6.5.1";
    }

    public interface InMobi {
        String NAME = "Inmobi";
        /**
         * `NAME_CY_OLD` and `NAME_CY` differ only in hyphen versus underscore. Both fit
         * `PlatformGroupName`'s pattern whole, so each parses to itself with level 0.
         */
        String NAME_CY_OLD = "Inmobi-CY";
        String NAME_CY = "Inmobi_CY";
        String VERSION = "8.1.1";
    }

    public interface Adcolony {
        String NAME = "Adcolony";
        String VERSION = "3.3.10";
    }

    public interface Applovin {
        String NAME = "Applovin";
        String VERSION = "9.7.1";
    }

    public interface AdMob {
        String NAME = "AdMob";
        String VERSION = "17.1.3";
    }

    public interface Vungle {
        String NAME = "Vungle";
        String VERSION = "6.3.18";
    }

    public interface Tuia {
        String NAME = "Tuia";
        String VERSION = "1.2.2.7";
    }

    public interface Mintegral {
        /**
         * As with several other interfaces here, the `NAME` value is not the interface name, so
         * code should refer to the constant.
         */
        String NAME = "Mobvista";
        String NAME_CY_OLD = "Mobvista-CY";
        String NAME_CY = "Mobvista_CY";
        String VERSION = "9.10.0";
    }

    public interface Oneway {
        String NAME = "Oneway";
        String VERSION = "2.3.4";
    }

    public interface Unity {
        String NAME = "Unity";
        String NAME_CY_OLD = "Unity-CY";
        String NAME_CY = "Unity_CY";
        String VERSION = "3.0.1";
    }

    public interface Uniplay {
        String NAME = "Uniplay";
        String VERSION = "6.1.4";
    }

    public interface Toutiao {
        String NAME = "Toutiao";
        String NAME_V = "Toutiao_V";
        /**
         * `NAME_V2` ends in a digit, so `new PlatformGroupName("Toutiao_V2")` yields the name
         * "Toutiao_V" with level 2, not "Toutiao_V2" with level 0.
         */
        String NAME_V2 = "Toutiao_V2";
        String NAME_YS = "Toutiao_YS";
        String NAME_CY_OLD = "Toutiao-CY";
        String NAME_CY = "Toutiao_CY";
        String VERSION = "2.5.2.6";
    }

    public interface SigMob {
        String NAME = "Sigmob";
        String VERSION = "2.13.1";
    }

    public interface GDT {
        String NAME = "GDT";
        String NAME_YS = "GDT_YS";
        String NAME_CY = "GDT_CY";
        String NAME_V2_OLD = "GDT_New";
        /**
         * `NAME_V2` ends in a digit and `PlatformGroupName` parses it as "GDT_V" with level 2.
         * `NAME_V2_OLD` has no digit and stays whole at level 0.
         */
        String NAME_V2 = "GDT_V2";
        String VERSION = "4.110.980";
    }

    public interface Baidu {
        String NAME = "Baidu";
        String VERSION = "5.8.1";
    }

    public interface AdView {
        String NAME = "Adview";
        String VERSION = "4.0.0";
        /**
         * Two version strings share one `NAME`; nothing in this class selects between them.
         */
        String VERSION_INTERNATIONAL = "3.8.7";
    }

    //self
    public interface ValreTix {
        /**
         * The `CLASS_NAME_*` constants below are plain fully qualified class names held as
         * strings, so the compiler does not check them. Moving or renaming any listed class leaves
         * its string stale without a build error.
         */
        String NAME = "Valretix";
        String NAME_YS = "Valretix_YS";
        String VERSION = "4.7.5.0";

        //开屏
        String CLASS_NAME_SPLASH = "com.valretix.platform.splash.ValretixSplash";
        //开屏-原生
        String CLASS_NAME_SPLASH_YS = "com.valretix.platform.splash.Valretix_YSSplash";
        //插屏
        String CLASS_NAME_INTERSTITIAL = "com.valretix.platform.interstitial.ValretixInterstitial";
        //插屏-原生
        String CLASS_NAME_INTERSTITIAL_YS = "com.valretix.platform.interstitial.Valretix_YSInterstitial";
        //信息流
        String CLASS_NAME_NATIVE = "com.valretix.platform.nativead.ValretixNative";
        //贴片视频
        String CLASS_NAME_VIDEO = "com.valretix.platform.video.ValretixVideo";
        //贴片视频-原生
        String CLASS_NAME_VIDEO_YS = "com.valretix.platform.videonative.Valretix_YSVideo";

    }


}
