/*
 * Holds paired integer codes and message strings for the outcomes the SDK reports, grouped by
 * stage. Negative values are generic failures, 1000s cover success and ad availability, 2000s
 * cover initialization and setup, 3000s cover networking, 4000s cover call-time operations and
 * 5000s cover remote configuration. Every member is a public static final constant, so callers
 * read the values directly without creating an instance.
 */
package com.valretix.core;

/**
 * Use for the exception code and exception message list.
 */
public final class ErrorConstants {
    /**
     * Negative codes mark failures that fall outside the numbered stages. These int and String
     * fields are compile-time constants, so Java copies their values into any class that uses
     * them. Changing a value therefore means recompiling those callers as well.
     */
    public static final int ERROR_CODE_UNKNOWN_ERROR = -1;
    public static final String ERROR_MSG_UNKNOWN_ERROR = "Unknown error!";
    
    public static final int ERROR_CODE_INTERNAL_ERROR = -2;
    public static final String ERROR_MSG_INTERNAL_ERROR = "Internal error!";
    
    /**
     * The success value, 1000, has no message partner. The failure codes in this range start right
     * after it at 1001.
     */
    public static final int CODE_OK = 1000;
    
    public static final int ERROR_CODE_NO_AD = 1001;  
    public static final String ERROR_MSG_NO_AD = "No AD ready.";
    
    public static final int ERROR_CODE_AD_SHOW_FAILED = 1002;  
    public static final String ERROR_MSG_AD_SHOW_FAILED = "Ad show failed.";
    
    //======== SDK初始化阶段 
    public static final int ERROR_CODE_INITIALIZATION_FAILED = 2001;
    public final static String ERROR_MSG_INITIALIZATION_FAILED = "Initialization failed.";
    public static final int ERROR_CODE_SDK_INITIALIZATION_FAILED = 2002;
    public final static String ERROR_MSG_SDK_INITIALIZATION_FAILED = "ValretixAds(SDK) initialize failed.";
    
    // 参数配置错误
    public static final int ERROR_CODE_NO_AD_CONFIG= 2003;
    public final static String ERROR_MSG_NO_AD_CONFIG = "No ads config.";
    // 未指定广告平台
    public static final int ERROR_CODE_NO_AVAILABLE_PLATFORM = 2004;
    public final static String ERROR_MSG_NO_AVAILABLE_PLATFORM = "No available platform.";
    
    // blockId不匹配
    public static final int ERROR_CODE_BLOCK_ID_MISMATCH = 2005;
    public final static String ERROR_MSG_BLOCK_ID_MISMATCH = "Block id error(No found or mismatch).";
    public static final int ERROR_CODE_PLATFORM_INCLUDE_ERROR = 2006;
    /**
     * This message ends with a space, unlike the others, so any text appended to it stays a
     * separate word.
     */
    public final static String ERROR_MSG_PLATFORM_INCLUDE_ERROR = "Can not create the instance of platform ";

    /** 广告已经在展示中，返回此错误码 */
    public static final int ERROR_CODE_AD_ALREADY_ON_DISPLAY = 2007;
    public final static String ERROR_MSG_AD_ALREADY_ON_DISPLAY = "The ad is already on display.";
    
    //======== 网络阶段 
    public static final int ERROR_CODE_NETWORK_ERROR = 3001;
    public final static String ERROR_MSG_NETWORK_ERROR = "Network error.";
    
    public static final int ERROR_CODE_NETWORK_DISCONNECT = 3002;
    public final static String ERROR_MSG_NETWORK_DISCONNECT = "Network disconnect";
    
    public static final int ERROR_CODE_NETWORK_TYPE_MISMATCH = 3003;
    public final static String ERROR_MSG_NETWORK_TYPE_MISMATCH = "Network type mismatch.";

    // HTTP网络请求错误
    public static final int ERROR_CODE_HTTP_REQUEST_ERROR = 3001_01;
    /**
     * The code above is written 3001_01, and Java ignores the underscore in numeric literals, so
     * its value is 300101. That makes each sub-code the parent network code 3001 times 100 plus a
     * two-digit suffix, which keeps it distinct from the plain four-digit stage codes.
     */
    public final static String ERROR_MSG_HTTP_REQUEST_ERROR = "HTTP request error.";
    // HTTP返回数据错误
    public static final int ERROR_CODE_HTTP_RESPONSE_ERROR = 3001_02;
    public final static String ERROR_MSG_HTTP_RESPONSE_ERROR = "HTTP response error.";
    
    // HTTP返回内容为空
    public static final int ERROR_CODE_EMPTY_RESPONSE = 3001_03;
    public final static String ERROR_MSG_EMPTY_RESPONSE = "Empty HTTP response.";
    
    

    //======== 操作阶段 
    /** 参数错误 */
    public static final int ERROR_CODE_INVALID_ARGUMENTS = 4001;
    public final static String ERROR_MSG_INVALID_ARGUMENTS = "Invalid arguments.";
    
    public static final int ERROR_CODE_AD_PLATFORM_UNAVAILABLE = 4002;
    public final static String ERROR_MSG_AD_PLATFORM_UNAVAILABLE = "Ad platform is not available.";

    public static final int ERROR_CODE_INVALID_AD_CONTAINER = 4003;
    public final static String ERROR_MSG_INVALID_AD_CONTAINER = "Invalid ad container, layout is null or invisible.";
    
    
    
    //======== 配置阶段 
    /** 配置无效 */
    public static final int ERROR_CODE_INVALID_CONFIG = 5001;
    public final static String ERROR_MSG_INVALID_CONFIG = "Invalid config.";
    
    /** 服务端返回失败 */ 
    public static final int ERROR_CODE_SERVER_RESULT_ERROR = 5001_01;
    /**
     * 5001_01 is 500101, a sub-code of the invalid-config code 5001. The following codes through
     * 5001_05 share that prefix the same way, and 5002_01 below belongs under 5002 in the same
     * manner.
     */
    public final static String ERROR_MSG_SERVER_RESULT_ERROR = "Data error from server.";
    
    /** 配置里无可用blockid */
    public static final int ERROR_CODE_NO_AVAILABLE_BLOCK = 5001_02;
    /** 配置里无可用第三方信息(如appid，placementid等) */
    public static final int ERROR_CODE_NO_THIRD_PARTY_INFO = 5001_03;
    /** 配置里无可用广告流量 */
    public static final int ERROR_CODE_NO_ADS_TRAFFIC_CONFIG = 5001_04;
    
    /** 服务端没有数据 */
    public static final int ERROR_CODE_SUCCESS_BUT_NO_DATA = 5001_05;
    /** 尝试获取网络配置阶段语法发生了错误 */
    public static final int ERROR_CODE_CONFIG_SYNTAX_ERROR = 5002;
    public final static String ERROR_MSG_CONFIG_SYNTAX_ERROR = "Syntax error in network configuration.";

    /** 服务端返回的data长度为0 */
    public static final int ERROR_CODE_SERVER_RESULT_EMPTY = 5002_01;
    public final static String ERROR_MSG_SERVER_RESULT_EMPTY = "Data returned from server is empty.";
    
    /** 广告曝光次数超过限制 */
    public static final int ERROR_CODE_DISPLAY_TIMES_EXCEEDED_LIMITS = 5003;
    public final static String ERROR_MSG_DISPLAY_TIMES_EXCEEDED_LIMITS = "The impressions is out of limits.";

    /**
     * 等待拉取配置超时
     */
    public static final int ERROR_CODE_LOAD_CONFIG_TIMEOUT = 5004;
    public final static String ERROR_MSG_LOAD_CONFIG_TIMEOUT = "Load config timeout.";

    /**
     * APP状态关闭
     */
    public static final int ERROR_CODE_APP_CLOSE = 5005;
    public final static String ERROR_MSG_APP_CLOSE = "App state is closed.";

    /**
     * block状态关闭
     */
    public static final int ERROR_CODE_BLOCK_CLOSE = 5006;
    public final static String ERROR_MSG_BLOCK_CLOSE = "Block state is closed.";
}
