/*
 * Adapts a third-party SDK's interaction ad to the shared interstitial contract. preload checks
 * its arguments and stores the listener and ids, then on the UI thread gets the shared SDK manager
 * and requests one ad at the size the constructor picked from the screen width. The load callback
 * keeps the ad, attaches click, show and dismiss callbacks that forward to the listener, and then
 * signals cache-ready; show later displays that stored ad on the UI thread. statusCode,
 * mOurBlockId and mListener are shared by all these callbacks, and each step sends a report event
 * tagged with the current block id.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTInteractionAd;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.common.utils.ScreenUtil;
import com.valretix.common.utils.StringUtil;
import com.valretix.core.ClientProperties;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.core.LogMsgConstants;
import com.valretix.platform.thirdparty.ToutiaoManagerHolder;

/**
 * Toutiao's interstitial.
 *
 */
public class ToutiaoInterstitial extends BaseInsertPlatform {

    public static final String NAME = "Toutiao";
    public static final String VERSION = "2.5.2.6";
    private static final String TAG = "ValretixAds_" + ToutiaoInterstitial.class.getSimpleName();

    /**
     * Load state returned by getStatusCode: 0 before any preload, 1 while loading, 2 once an ad
     * has loaded, 3 after it is displayed, and 4 after any failure.
     */
    private int statusCode = 0;
    private InterstitialAdEventListener mListener;
    private String mAppkey = "";
    private String mBlockId = "";
    /**
     * Caller-side block id passed to every listener callback and report; preload sets it before
     * validation and show overwrites it, so later callbacks carry the id from the most recent
     * call.
     */
    private String mOurBlockId = "";

    private TTAdNative mTTAdNative;
    private TTInteractionAd mTTInteractionAd;
    private TTAdManager mTTAdManager;
    private Context mContext;
    private int mAcceptedWidth;
    private int mAcceptedHeight;

    public ToutiaoInterstitial() {
        int screenWidth = ScreenUtil.getScreenWidth(ClientProperties.sApplicationContext);
        // Pick the accepted image size from the screen width
        if (screenWidth < 720) {
            mAcceptedWidth = 600;
            mAcceptedHeight = 900;
        } else if (screenWidth < 1080) {
            mAcceptedWidth = 800;
            mAcceptedHeight = 1200;
        } else {
            mAcceptedWidth = 1200;
            mAcceptedHeight = 1800;
        }

        LogUtil.d(TAG, "Screen width : " + screenWidth);
    }

    @Override
    public boolean isSDKIncluded() {
        return ToutiaoManagerHolder.isSDKIncluded();
    }

    @Override
    public int getStatusCode(String blockId) {
        return statusCode;
    }

    @Override
    public void preload(final Activity activity, final String appKey, String blockId, String unitId, String ourBlockId,
                        InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "preload toutiao : [appKey=" + appKey
                + ",blockId=" + blockId
                + ",ourBlockId=" + ourBlockId + "]");
        mListener = listener;
        mOurBlockId = ourBlockId;
        // Short-circuit evaluation stops at the first failing check, so at most one error is
        // raised; the order is our block id, app key, third-party block id, then activity.
        boolean hasError = checkStringEmpty(mListener, mOurBlockId, 2, mOurBlockId)
                || checkStringEmpty(mListener, mOurBlockId, 1, appKey)
                || checkStringEmpty(mListener, mOurBlockId, 3, blockId)
                || isActivityNull(mListener, mOurBlockId, activity);
        if (hasError) {
            return;
        }
        mListener = listener;
        mContext = activity.getApplicationContext();
        mBlockId = blockId;
        mAppkey = appKey;
        // Event 03 is sent before any SDK call, so it goes out even when the manager later turns
        // out to be unavailable.
        reportEvent("03");

        statusCode = 1;
        // Manager creation and the ad request run on the UI thread, so preload returns before
        // loading ends and the result arrives later through the listener.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String appName = PackageUtil.getAppName(activity.getApplicationContext());
                mTTAdManager = ToutiaoManagerHolder.getInstance(appKey, appName,
                        activity.getApplicationContext());
                // A null manager ends the load with status 4 and a THIRD_PARTY_ERROR, and no ad
                // request is made.
                if (mTTAdManager != null) {
                    mTTAdNative = mTTAdManager.createAdNative(activity);
                    loadAd();
                } else {
                    LogUtil.e(TAG, "Toutiao: Ad platform is not available.");
                    statusCode = 4;
                    if (null != mListener) {
                        mListener.onAdFailed(mOurBlockId, ValretixAdsError.THIRD_PARTY_ERROR,
                                "Ad platform is not available.");
                    }
                }
            }
        });
    }

    /**
     * Requests a single interaction ad for mBlockId at the constructor's size; it relies on
     * preload having set mTTAdNative just before.
     */
    private void loadAd() {
        LogUtil.d(TAG, "Width : " + mAcceptedWidth + ", Height : " + mAcceptedHeight);
        AdSlot adSlot = new AdSlot.Builder().setCodeId(mBlockId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setImageAcceptedSize(mAcceptedWidth, mAcceptedHeight)
                .setUserID("user123")
                .build();

        mTTAdNative.loadInteractionAd(adSlot, new TTAdNative.InteractionAdListener() {

            @Override
            public void onError(int code, String message) {
                // Code 40018 also gets a separate error log naming a package-name mismatch; every
                // code then sets status 4 and is forwarded as INTERNAL_ERROR, with the code and
                // message in the text.
                if (code == 40018) {
                    Log.e("tag_valretix", "Toutiao: The package names do not match." + message);
                }
                LogUtil.d(TAG, "onError:" + code + "   " + message);
                statusCode = 4;
                if (null != mListener) {
                    mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                            "code:" + code + "   message:" + message);
                }
            }

            @Override
            public void onInteractionAdLoad(TTInteractionAd ad) {
                LogUtil.d(TAG, "onInteractionAdLoad");
                // A null ad is ignored, so status stays 1 and the listener hears nothing.
                if (null != ad) {
                    statusCode = 2;
                    reportEvent("04");
                    mTTInteractionAd = ad;
                    mTTInteractionAd.setAdInteractionListener(
                            new TTInteractionAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked() {
                            LogUtil.d(TAG, "onAdClicked");
                            reportEvent("06");
                            if (null != mListener) {
                                mListener.onAdClick(mOurBlockId);
                            }
                        }

                        @Override
                        public void onAdShow() {
                            LogUtil.d(TAG, "onAdShow");
                            // Status moves to 3 only when the SDK reports the ad on screen, not
                            // when show is called.
                            statusCode = 3;
                            reportEvent("05");
                            if (null != mListener) {
                                mListener.onAdShow(mOurBlockId, NAME);
                            }
                        }

                        @Override
                        public void onAdDismiss() {
                            LogUtil.d(TAG, "onAdDismiss");
                            // Dismissal sends event 07 but leaves statusCode at 3 and keeps the
                            // same ad object.
                            reportEvent("07");
                            if (null != mListener) {
                                mListener.onAdClose(mOurBlockId);
                            }

                        }
                    });
                    // Cache-ready is sent once the ad and its callbacks are in place, so a show
                    // from inside this callback finds the ad.
                    if (null != mListener) {
                        mListener.onCacheReady(mOurBlockId);
                    }
                }
            }
        });
    }

    /**
     * An empty ourBlockId fails at once on the caller's thread; the check for a stored ad and the
     * display happen later on the UI thread.
     */
    @Override
    public void show(final Activity activity, String blockId, final String ourBlockId) {

        LogUtil.i(TAG, "Toutiao show: " + ourBlockId);
        if (StringUtil.isEmpty(ourBlockId)) {
            String showError = LogMsgConstants.getParameterEmptyLogger("OurBlockId");
            LogUtil.e(TAG, "Show error : " + showError);
            statusCode = 4;
            if (mListener != null) {
                mListener.onAdFailed(ourBlockId, ValretixAdsError.SHOW_ERROR, showError);
            }
            return;
        }
        mOurBlockId = ourBlockId;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mTTInteractionAd) {
                    // Event 14 is sent before the display attempt, so it goes out even if
                    // showInteractionAd throws.
                    reportEvent("14");
                    try {
                        mTTInteractionAd.showInteractionAd(activity);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "Unknown error : " + e.toString());
                        statusCode = 4;
                        if (mListener != null) {
                            mListener.onAdFailed(ourBlockId, ValretixAdsError.SHOW_ERROR,
                                    "Unknown error : " + e.toString());
                        }
                    }
                } else {
                    // Reached when no ad has been stored yet, for example when show is called
                    // before the load callback has run.
                    LogUtil.e(TAG, "Unknown error : TTInteractionAd is null or status code != STATUS_CODE_READY");
                    statusCode = 4;
                    if (mListener != null) {
                        mListener.onAdFailed(ourBlockId, ValretixAdsError.SHOW_ERROR, "Unknown error!");
                    }
                }
            }
        });
    }

    /**
     * The DSP id is NAME when platformPriceLevel is zero or negative, otherwise NAME with the
     * level appended, so level 2 gives NAME followed by 2; the block id is whatever mOurBlockId
     * holds at send time.
     */
    private void reportEvent(String eventType) {
        String dspId = platformPriceLevel <= 0 ? NAME : NAME + platformPriceLevel;
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(dspId)
                .setDspVersion(VERSION)
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportInterstitial(builder);
    }
}
