/*
 * Adapts the GDT native SDK to the platform's native-ad interface, one block at a time. preload
 * checks its inputs, builds a single NativeAD on first use and asks for one ad. The first ad
 * returned is copied into a NativeAdBean, its assets are downloaded, and the bean is cached under
 * mOurBlockId before onCacheReady fires. show records the exposure and keeps the SDK ad in
 * mHashMap under its title plus description, and click finds it again by the same key, so preload,
 * show and click must run in that order. statusCode is written by preload, the load callbacks and
 * show: 1 while loading, 2 once cached, 3 after a show, 4 on any failure.
 */
package com.valretix.platform.nativead;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.NativeCacheManager;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.adx.download.NativeDownloadManager;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.listener.NativeDownloadListener;
import com.valretix.platform.thirdparty.GDTAdHolder;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GDTNative extends BaseNativePlatform {

    private static final String TAG = "ValretixAds_GDTNative";

    private Context mContext;
    /**
     * The ad from the latest successful load; show reads it, and each new load replaces it.
     */
    private NativeADDataRef nativeADDataRef;
    public static final String NAME = "GDT";
    public static final String VERSION = "4.110.980";
    /**
     * Stays 0 until the first preload sets it, and it is one value for the whole instance,
     * whatever blockId getStatusCode is asked about.
     */
    private int statusCode = 0;

    /**
     * Stays empty until a preload passes a non-empty ourBlockId; a later empty one keeps the
     * previous id for reports, the cache key and listener calls.
     */
    private String mOurBlockId = "";
    private NativeAD nativeAD;
    private InterstitialAdEventListener mInterstitialAdEventListener;
    /**
     * Keyed by title + desc, e.g. title "Sale" and desc "Now" give "SaleNow"; a null title or desc
     * becomes the text null on both the put and get sides, so the keys still match.
     */
    private HashMap<String, NativeADDataRef> mHashMap = new HashMap<>();

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public boolean isSDKIncluded() {
        return GDTAdHolder.isSDKIncluded(ClientProperties.sApplicationContext);
    }

    @Override
    public int getStatusCode(String blockId) {
        LogUtil.i(TAG, "getStatusCode: " + statusCode);
        return statusCode;
    }

    @Override
    public void preload(Activity activity, String appKey, String thirdBlockId, String thirdAreaId, String ourBlockId,
                        InterstitialAdEventListener listener) {
        try {
            // Probes for the SDK class by name, so a missing SDK is reported through the listener
            // instead of failing at the NativeAD construction below.
            Class.forName("com.qq.e.ads.nativ.NativeAD");
        } catch (Exception e) {
            e.printStackTrace();
            statusCode = 4;
            if (listener != null) {
                listener.onAdFailed(ourBlockId, ValretixAdsError.THIRD_PARTY_ERROR,
                    "Can not find the real third-party class.");
            }
            return;
        }

        if (activity == null) {
            statusCode = 4;
            if (listener != null) {
                listener.onAdFailed(ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "The activity may be destroyed.");
            }
            return;
        }

        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(thirdBlockId)) {
            statusCode = 4;
            if (listener != null) {
                listener.onAdFailed(ourBlockId, ValretixAdsError.THIRD_PARTY_ERROR,
                        "The third-party platform need block id or app key, but it's not set.");
            }
            return;
        }

        // The download below gets the application context; the activity itself goes only to the
        // NativeAD constructor.
        mContext = activity.getApplicationContext();
        // Replaced on each call; the SDK listener built once below reads these fields when it
        // fires, so callbacks reach the most recent listener and block id.
        mInterstitialAdEventListener = listener;
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        LogUtil.i(TAG, "GDTNative preload: " + appKey + " " + thirdBlockId + " " + ourBlockId);
        // Event 03 is reported only after every check above has passed, just before the load
        // starts.
        reportEvent("03");
        statusCode = 1;

        // Built only on the first preload; later calls reuse it with the activity, appKey and
        // thirdBlockId from that first call and just run loadAD again.
        if (null == nativeAD) {
            nativeAD = new NativeAD(activity,
                    appKey,
                    thirdBlockId,
                    new NativeAD.NativeAdListener() {
                        @Override
                        public void onADLoaded(List<NativeADDataRef> adList) {
                            LogUtil.d(TAG, "onADLoaded: " + adList.size());
                            // Only the first entry is used, in line with the count of 1 passed to
                            // loadAD.
                            if (adList.size() > 0) {
                                nativeADDataRef = adList.get(0);

                                NativeAdBean nativeAdBean = new NativeAdBean();
                                nativeAdBean.platformName = NAME;
                                nativeAdBean.ourBlockId = mOurBlockId;
                                nativeAdBean.iconUrl = nativeADDataRef.getIconUrl();
                                nativeAdBean.imageUrl = nativeADDataRef.getImgUrl();
                                nativeAdBean.title = nativeADDataRef.getTitle();
                                nativeAdBean.desc = nativeADDataRef.getDesc();
                                // No click URL or ad id is taken from the SDK ad; clicks go
                                // through the stored ad's onClicked instead.
                                nativeAdBean.clickUrl = "";
                                nativeAdBean.adId = "";

                                // The bean is cached and onCacheReady fired only after
                                // NativeDownloadManager reports success; a failed download ends
                                // with status 4 and no cache entry.
                                NativeDownloadManager.getInstance().download(mContext, mOurBlockId, nativeAdBean,
                                        new NativeDownloadListener() {
                                            @Override
                                            public void onDownloadSucceeded(NativeAdBean nativeAdBean) {
                                                LogUtil.d(TAG, "onDownloadSucceeded: " + mOurBlockId);
                                                statusCode = 2;
                                                reportEvent("04");
                                                NativeCacheManager.getInstance()
                                                        .putNativeBean(mOurBlockId,
                                                        nativeAdBean);
                                                if (null != mInterstitialAdEventListener) {
                                                    mInterstitialAdEventListener.onCacheReady(mOurBlockId);
                                                }
                                            }

                                            @Override
                                            public void onDownloadFailed(NativeAdBean nativeAdBean) {
                                                LogUtil.d(TAG, "onDownloadFailed");
                                                statusCode = 4;
                                                if (null != mInterstitialAdEventListener) {
                                                    mInterstitialAdEventListener.onAdFailed(mOurBlockId,
                                                        ValretixAdsError.INTERNAL_ERROR,
                                                        "NativeAdBean DownloadFailed");
                                                }
                                            }
                                        });
                            } else {
                                // An empty list is reported as a failure with status 4, in the
                                // same way as the SDK error callbacks below.
                                statusCode = 4;
                                if (null != mInterstitialAdEventListener) {
                                    mInterstitialAdEventListener.onAdFailed(mOurBlockId,
                                        ValretixAdsError.THIRD_INFO_BEAN_ERROR,
                                        "ad list null");
                                }
                            }
                        }

                        @Override
                        public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
                            LogUtil.d(TAG, "onADError: " + adError.getErrorCode() + "   " + adError.getErrorMsg());
                            statusCode = 4;
                            if (null != mInterstitialAdEventListener) {
                                mInterstitialAdEventListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                                    "code:" + adError.getErrorCode() + "   message:" + adError.getErrorMsg());
                            }
                        }

                        // Status changes are ignored and leave statusCode as it is.
                        @Override
                        public void onADStatusChanged(NativeADDataRef adDataRef) {
                        }

                        @Override
                        public void onNoAD(AdError adError) {
                            LogUtil.d(TAG, "onNoAD: " + adError.getErrorCode() + "  " + adError.getErrorMsg());
                            statusCode = 4;
                            if (null != mInterstitialAdEventListener) {
                                mInterstitialAdEventListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                                    "code:" + adError.getErrorCode() + "   message:" + adError.getErrorMsg());
                            }
                        }
                    });
        }
        nativeAD.loadAD(1);
    }

    private void reportEvent(String event) {
        // A price level of 0 or less adds no suffix; e.g. level 3 sends dspId "GDT3".
        String hsFlag = platformPriceLevel <= 0 ? "" : String.valueOf(platformPriceLevel);
        ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(event).setDspId(NAME + hsFlag).setDspVersion(VERSION)
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportNative(builder);
    }

    @Override
    public void show(final Activity activity, final NativeAdBeanPro adBeanPro, View view) {
        LogUtil.i(TAG, "GDTNative show: " + view);
        // Event 14 is reported on every show call, before the view and ad are checked; event 05
        // follows only when both exist.
        reportEvent("14");
        // With no view or no loaded ad, the status becomes 4 and no listener is called.
        if (null == view || null == nativeADDataRef) {
            statusCode = 4;
        } else {
            statusCode = 3;
            reportEvent("05");
            // Tells the SDK the ad was exposed on this view, then stores the ad so click can reach
            // it by title and description.
            nativeADDataRef.onExposured(view);
            mHashMap.put(nativeADDataRef.getTitle() + nativeADDataRef.getDesc(), nativeADDataRef);

            if (null != mInterstitialAdEventListener) {
                // Uses the block id carried by adBeanPro, while click and the load callbacks use
                // mOurBlockId.
                mInterstitialAdEventListener.onAdShow(adBeanPro.ourBlockId, NAME);
            }
        }
    }

    @Override
    public void click(View view, Map<String, Float> map, NativeAdBeanPro nativeAdBeanPro) {
        // The touch map is dropped, so both overloads behave the same.
        click(view, nativeAdBeanPro);
    }

    @Override
    public void click(View view, NativeAdBeanPro nativeAdBeanPro) {
        LogUtil.i(TAG, "GDTNative click: " + view);
        if (null != view && null != mHashMap) {
            // Looks up by the bean's title + desc, so it finds only an ad that show stored under
            // the same text; with no match nothing is reported.
            NativeADDataRef nativeADDataRef = mHashMap.get(nativeAdBeanPro.title + nativeAdBeanPro.desc);
            if (null != nativeADDataRef) {
                nativeADDataRef.onClicked(view);
                reportEvent("06");
                if (null != mInterstitialAdEventListener) {
                    mInterstitialAdEventListener.onAdClick(mOurBlockId);
                }
            }
        }
    }

    @Override
    public void unbindView(View view, NativeAdBeanPro nativeAdBeanPro) {
        // Only reports event 07; the view and the stored ad are left as they are.
        reportEvent("07");
    }
}
