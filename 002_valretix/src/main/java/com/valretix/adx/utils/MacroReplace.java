/*
 * Fills placeholder tokens such as {AAID}, {MAC} or {TS} in an ad's URLs with device, app and time
 * values. replaceMacro is the entry point: it takes the first ad entry of an AdData, passes its
 * target URL and each of its four tracking URL lists through replaceMarcroStr, and writes the
 * results back into the same objects. replaceMarcroStr checks the tokens one at a time in a fixed
 * order and calls a helper only when its token is present, so a URL without tokens needs no
 * lookups. The helpers read the channel from the resource config, the advertising ID through
 * reflection, the user agent from WebView, the wlan0 MAC address and the Android ID. The class
 * keeps no state between calls.
 */
package com.valretix.adx.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valretix.adutil.parser.AdData;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.ResourceLoader;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MacroReplace {
    private static final String TAG = "ValretixAds_MacroReplace";
    /**
     * Each token is matched case-sensitively with its braces included, so {mac} or a bare MAC is
     * left untouched.
     */
    private static final String MARCON_MAC = "{MAC}";
    private static final String MARCON_MAC1 = "{MAC1}";
    private static final String MARCON_ANDROID_ID = "{AndroidID}";
    private static final String MARCON_AAID = "{AAID}";
    private static final String MARCON_UA = "{UA}";
    private static final String MARCON_IP = "{IP}";
    private static final String MARCON_OS = "{OS}";
    private static final String MARCON_IMEI = "{IMEI}";
    private static final String MARCON_CPID = "{CPID}";
    private static final String MARCON_CRID = "{CRID}";
    private static final String MARCON_TS = "{TS}";
    private static final String MARCON_CID = "{CID}";

    /**
     * Only getAdInfos().get(0) is read or changed, so the list must hold at least one entry, and
     * any later entries keep their tokens. Every URL of that entry is filled with its ad ID as
     * {CPID} and its originality ID as {CRID}.
     */
    @SuppressLint("LongLogTag")
    public static void replaceMacro(Context context, AdData adData) {
        // The target URL is rewritten only when it is non-empty. The tracking lists are rewritten
        // either way.
        if (null != adData) {
            if (!TextUtils.isEmpty(adData.getAdInfos().get(0).getBasicInfo().getTargetUrl())) {
                String targetUrl = replaceMarcroStr(context, adData.getAdInfos().get(0).getBasicInfo().getTargetUrl(), adData.getAdInfos().get(0).getBasicInfo().getAdId(), adData.getAdInfos().get(0).getBasicInfo().getOriginalityId());

                adData.getAdInfos().get(0).getBasicInfo().setTargetUrl(targetUrl);
            }

            // A null or empty list is left as it is; otherwise a new list is built in the same
            // order, one filled URL per input URL, and set in place of the old list.
            if (null != adData.getAdInfos().get(0).getEventTraking().getReportDataClickUrls() && !adData.getAdInfos().get(0).getEventTraking().getReportDataClickUrls().isEmpty()) {
                List<String> tempList = new ArrayList<>();
                for (String reportUrl : adData.getAdInfos().get(0).getEventTraking().getReportDataClickUrls()) {
                    String report = replaceMarcroStr(context, reportUrl, adData.getAdInfos().get(0).getBasicInfo().getAdId(), adData.getAdInfos().get(0).getBasicInfo().getOriginalityId());

                    tempList.add(report);
                }
                // The old list object is emptied before being replaced, so any other code still
                // holding it sees an empty list rather than the unfilled URLs.
                adData.getAdInfos().get(0).getEventTraking().getReportDataClickUrls().clear();
                adData.getAdInfos().get(0).getEventTraking().setReportDataClickUrls(tempList);
            }
            // The show, video-end and HTML close lists below go through the same steps as the
            // click list, each with its own null and empty check.
            if (null != adData.getAdInfos().get(0).getEventTraking().getReportDataShowUrls() && !adData.getAdInfos().get(0).getEventTraking().getReportDataShowUrls().isEmpty()) {
                List<String> tempList = new ArrayList<>();
                for (String reportUrl : adData.getAdInfos().get(0).getEventTraking().getReportDataShowUrls()) {
                    String report = replaceMarcroStr(context, reportUrl, adData.getAdInfos().get(0).getBasicInfo().getAdId(), adData.getAdInfos().get(0).getBasicInfo().getOriginalityId());

                    tempList.add(report);
                }
                adData.getAdInfos().get(0).getEventTraking().getReportDataShowUrls().clear();
                adData.getAdInfos().get(0).getEventTraking().setReportDataShowUrls(tempList);
            }
            if (null != adData.getAdInfos().get(0).getEventTraking().getReportDataVideoEndUrls() && !adData.getAdInfos().get(0).getEventTraking().getReportDataVideoEndUrls().isEmpty()) {
                List<String> tempList = new ArrayList<>();
                for (String reportUrl : adData.getAdInfos().get(0).getEventTraking().getReportDataVideoEndUrls()) {
                    String report = replaceMarcroStr(context, reportUrl, adData.getAdInfos().get(0).getBasicInfo().getAdId(), adData.getAdInfos().get(0).getBasicInfo().getOriginalityId());

                    tempList.add(report);
                }
                adData.getAdInfos().get(0).getEventTraking().getReportDataVideoEndUrls().clear();
                adData.getAdInfos().get(0).getEventTraking().setReportDataVideoEndUrls(tempList);
            }
            if (null != adData.getAdInfos().get(0).getEventTraking().getReportHtmlClosetUrls() && !adData.getAdInfos().get(0).getEventTraking().getReportHtmlClosetUrls().isEmpty()) {
                List<String> tempList = new ArrayList<>();
                for (String reportUrl : adData.getAdInfos().get(0).getEventTraking().getReportHtmlClosetUrls()) {
                    String report = replaceMarcroStr(context, reportUrl, adData.getAdInfos().get(0).getBasicInfo().getAdId(), adData.getAdInfos().get(0).getBasicInfo().getOriginalityId());

                    tempList.add(report);
                }
                adData.getAdInfos().get(0).getEventTraking().getReportHtmlClosetUrls().clear();
                adData.getAdInfos().get(0).getEventTraking().setReportHtmlClosetUrls(tempList);
            }
        }
    }

    @SuppressLint("LongLogTag")
    private static String encodeUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            String[] strs = url.split("\\?");
            if (strs.length > 1) {
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 1; i < strs.length; i++) {
                    stringBuilder.append(strs[i]);
                }
                try {
                    String encode = URLEncoder.encode(stringBuilder.toString(), "UTF-8");
                    stringBuilder.delete(0, stringBuilder.length());
                    stringBuilder.append(strs[0]).append("?").append(encode);
                    LogUtil.d(TAG, "encoder-->" + stringBuilder.toString());
                    return stringBuilder.toString();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return url;
    }

    /**
     * Returns "" for a null or empty URL. Each present token is replaced at every place it occurs,
     * in the order below, and the values are inserted as-is without URL encoding. cpid and crid
     * must be non-null whenever {CPID} or {CRID} occurs, because String.replace throws
     * NullPointerException for a null replacement.
     */
    private static String replaceMarcroStr(Context context, String url, String cpid, String crid) {
        if (TextUtils.isEmpty(url)) return "";
        String temp = url;
        if (temp.contains(MARCON_AAID)) {
            temp = temp.replace(MARCON_AAID, getAdvertisingId(context));
        }

        if (temp.contains(MARCON_ANDROID_ID)) {
            temp = temp.replace(MARCON_ANDROID_ID, getAndroidId(context));
        }

        if (temp.contains(MARCON_CID)) {
            temp = temp.replace(MARCON_CID, getChannel(context));
        }

        if (temp.contains(MARCON_CPID)) {
            temp = temp.replace(MARCON_CPID, cpid);
        }

        if (temp.contains(MARCON_CRID)) {
            temp = temp.replace(MARCON_CRID, crid);
        }

        if (temp.contains(MARCON_IMEI)) {
            temp = temp.replace(MARCON_IMEI, ContextUtil.getIMEI(context));
        }

        // {MAC} gets the wlan0 address without colons, so 1A:2B:3C:4D:5E:6F becomes 1A2B3C4D5E6F
        // and the no-wlan0 result becomes 020000000000; {MAC1} below keeps the colons. The text
        // {MAC} is not contained in {MAC1}, so this step leaves {MAC1} tokens for the next one.
        if (temp.contains(MARCON_MAC)) {
            temp = temp.replace(MARCON_MAC, getMacAddr().replace(":", ""));
        }

        if (temp.contains(MARCON_MAC1)) {
            temp = temp.replace(MARCON_MAC1, getMacAddr());
        }

        if (temp.contains(MARCON_OS)) {
            // {OS} is filled with the literal 0 in every case.
            temp = temp.replace(MARCON_OS, String.valueOf(0));
        }

        if (temp.contains(MARCON_TS)) {
            // The time in milliseconds since the epoch is read separately for each URL, so URLs
            // filled in one replaceMacro call can carry slightly different stamps.
            temp = temp.replace(MARCON_TS, String.valueOf(System.currentTimeMillis()));
        }

        if (temp.contains(MARCON_UA)) {
            temp = temp.replace(MARCON_UA, getUserAgent(context));
        }
        return temp;
    }

    /**
     * Reads "channel_id" from the app's resource config; a null or empty result becomes "", so
     * callers never receive null.
     */
    public static String getChannel(Context context) {
        String channel = ResourceLoader.getDefault(context.getApplicationContext()).getConfig("channel_id");
        if (TextUtils.isEmpty(channel)) {
            channel = "";
        }
        return channel;
    }

    /**
     * Reflection lets this run without Google Play Services on the classpath: a missing class or
     * method, or any exception thrown inside the call (wrapped by Method.invoke), is caught and
     * printed, and "" is returned. getAdvertisingIdInfo is static, hence the null receiver; the
     * Info object it returns supplies getId.
     */
    private static String getAdvertisingId(Context context) {
        String aaid = "";
        try {
            Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Class<?> infoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
            if (null == advertisingIdClientClass || null == infoClass) {
                return aaid;
            }

            Method getAdInfo = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
            Object object = getAdInfo.invoke(null, context);
            Method getId = infoClass.getMethod("getId");
            aaid = (String) getId.invoke(object);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return aaid;
    }

    /**
     * From API 17 the static WebSettings.getDefaultUserAgent gives the string without a view;
     * older versions build a WebView only to read its settings.
     */
    private static String getUserAgent(Context context) {
        String userAgent;
        if (Build.VERSION.SDK_INT >= 17) {
            userAgent = WebSettings.getDefaultUserAgent(context);
        } else {
            WebView webView = new WebView(context);
            userAgent = webView.getSettings().getUserAgentString();
        }

        return userAgent;
    }

    /**
     * 获取wlan0网卡的MAC地址
     */
    private static String getMacAddr() {
        // Finds the interface named wlan0, ignoring case, and returns its hardware address as
        // upper-case hex pairs joined by colons. Returns "" when wlan0 has no hardware address,
        // and 02:00:00:00:00:00 when no wlan0 exists or the lookup throws.
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // %02X prints a byte as two upper-case hex digits, treating negative bytes as
                    // unsigned, so the bytes {0x1A, (byte) 0xAB} give "1A:AB:", and the trailing
                    // colon is then removed to leave "1A:AB".
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }

    @SuppressLint("HardwareIds")
    private static String getAndroidId(Context context) {
        String androidId;
        // Returns whatever Settings.Secure holds for ANDROID_ID, with no fallback value.
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId;
    }
}
