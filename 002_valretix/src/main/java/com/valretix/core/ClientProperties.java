/*
 * Holds process-wide static SDK state: the app key and application context stored by init, and a
 * session id and landing time that refreshSession renews. onDestroy resets the session data and
 * the shared collections but keeps the key, the context and the download policy.
 */
package com.valretix.core;

import android.content.Context;

import com.valretix.adutil.network.HttpHelper;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <P>
 *  客户端信息
 * </P>
 */
public class ClientProperties {

    public static String sAppKey;
    public static Context sApplicationContext;

    // 每次启动时刷新，重新启动，重新设置
    public static long sLandingTime = 0;

    // 每次启动时刷新，重新启动，重新设置
    public static String sSessionId = "";

    public static long sDraftTime = 0;

    public static Map<String, Object> sdkMap = Collections.synchronizedMap(new HashMap<String, Object>());

    public static List<String> nativeName = Collections.synchronizedList(new ArrayList<String>());

    /**
     * 下载弹窗策略
     */
    public static int mDownloadConfirmPolicy = -1;

    private ClientProperties() {
    }

    public static void init(Context context, String mediaId) {
        sAppKey = mediaId;
        // Stores the application context even when given an Activity, so the static field does not
        // hold on to a screen.
        sApplicationContext = context.getApplicationContext();
    }

    public static String sdkVersion() {
        return "4.7.5.0";
    }

    /**
     * Order matters: setSessionId hashes sLandingTime, so the landing time must be set first.
     */
    public static void refreshSession() {
        HttpHelper.getInstance().getServerTime();
        setLandingTime();
        setSessionId();
    }

    public static void setSessionId() {
        // The id is Utils.md5 of the ContextUtil.getUUID text followed by the landing time in
        // milliseconds, so each refresh gives a new id.
        String sessionText = "" + ContextUtil.getUUID(sApplicationContext) + sLandingTime;
        sSessionId = Utils.md5(sessionText);
    }

    public static void setLandingTime() {
        sLandingTime = System.currentTimeMillis();
    }

    public static void onDestroy() {
        // 清空一些静态的属性
        sLandingTime = 0;
        sSessionId = "";
        sDraftTime = 0;
        sdkMap.clear();
        nativeName.clear();
    }

    public static void setDownloadConfirmPolicy(int downloadConfirmPolicy) {
        mDownloadConfirmPolicy = downloadConfirmPolicy;
    }
}
