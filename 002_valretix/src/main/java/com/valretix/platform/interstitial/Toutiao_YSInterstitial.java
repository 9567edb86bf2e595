/*
 * Turns one native ad from the Toutiao SDK into an interstitial. preload checks its arguments,
 * gets the shared ad manager and requests one native ad. The load callback copies the icon, first
 * image, title and description into a NativeAdBean, wraps it in a TemplateFragment and signals
 * onCacheReady. show() hands that fragment to InterstitialNativeManager with an internal listener
 * that forwards close and failure to the caller, while the SDK interaction listener reports clicks
 * and the first impression. mStatusCode records progress, show() only works after a successful
 * load, and each stage reports an event through reportEvent.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adutil.parser.NativeCustomBean;
import com.valretix.adx.download.NativeDownloadManager;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.listener.NativeDownloadListener;
import com.valretix.platform.thirdparty.ToutiaoManagerHolder;

import java.util.List;

public class Toutiao_YSInterstitial extends BaseInsertPlatform {
    private static final String TAG = "ValretixAds_" + Toutiao_YSInterstitial.class.getSimpleName();
    private InterstitialAdEventListener mListener;
    /**
     * Set to 1 when a load starts, 2 once the fragment is cached, 3 after the first impression and
     * 4 on some failures; getStatusCode returns it unchanged.
     */
    private int mStatusCode = 0;
    private String mOurBlockId = "";
    private NativeCustomBean mNativeCustomBean;
    /**
     * Keeps impression reporting to once per display, since onAdShow can fire repeatedly;
     * onAdClose resets it so the next display reports again.
     */
    private boolean isFirstShow = true;
    private TemplateFragment mToutiaoFragment;
    private TTAdManager ttAdManager;
    private TTAdNative ttAdNative;
    /**
     * Created once and then reused for every later load; it is the listener passed to
     * registerViewForInteraction.
     */
    private TTNativeAd.AdInteractionListener mToutiaoListener;
    /**
     * Built lazily on the first show() and reused; it adapts display-side callbacks back to
     * mListener.
     */
    private InterstitialAdEventListener mYSActivityListener;

    /**
     * Forwards a failure only when a listener exists; it leaves mStatusCode alone, so callers set
     * status 4 themselves where they need it.
     */
    private void callbackFailed(InterstitialAdEventListener listener, String ourBlockId, ValretixAdsError valretixAdsError, String msg) {
        if (listener != null) {
            listener.onAdFailed(ourBlockId, valretixAdsError, msg);
        }
    }

    @Override
    public void preload(Activity activity, String appKey, String blockId, String extra, String ourBlockId, InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "preload Toutiao-YS : [appKey=" + appKey + ",blockId=" + blockId + ",ourBlockId=" + ourBlockId + "]");
        mListener = listener;
        mOurBlockId = ourBlockId;
        // Checks run in order: our block id, appKey, blockId, then the activity. The int tells the
        // helper which argument is empty, and the first check that returns true ends preload
        // before any SDK work.
        if (checkStringEmpty(mListener, mOurBlockId, 2, mOurBlockId)
                || checkStringEmpty(mListener, mOurBlockId, 1, appKey)
                || checkStringEmpty(mListener, mOurBlockId, 3, blockId)
                || isActivityNull(mListener, mOurBlockId, activity))
            return;

        // The application context builds the manager and the ad native, while the Activity itself
        // is passed on to loadAd.
        Context context = activity.getApplicationContext();
        // The manager comes from a shared holder keyed by appKey and the app name. A null result
        // means the platform is unavailable, which the else branch reports with status 4.
        ttAdManager = ToutiaoManagerHolder.getInstance(appKey, PackageUtil.getAppName(context), context);
        if (ttAdManager != null) {
            ttAdNative = ttAdManager.createAdNative(context);
            loadAd(activity, ttAdNative, blockId);
        } else {
            LogUtil.e(TAG, "Toutiao: Ad platform is not available.");
            mStatusCode = 4;
            if (mListener != null)
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.THIRD_PARTY_ERROR, "Ad platform is not available.");

        }
    }

    private void loadAd(final Context context, TTAdNative adNative, final String thirdBlockId) {
        // Status 1 and event "03" are set before the asynchronous request, so getStatusCode shows
        // loading while the callback is pending.
        reportEvent("03");
        mStatusCode = 1;
        // The slot targets the third-party block id, allows deep links and asks for 1080x1920
        // images.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(thirdBlockId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .setNativeAdType(2)
                .build();

        adNative.loadNativeAd(adSlot, new TTAdNative.NativeAdListener() {
            @Override
            public void onError(int code, String message) {
                // Code 40018 only adds an extra log line. Every error code ends in the same
                // INTERNAL_ERROR callback, with the SDK message prefixed by "toutiao:".
                if (code == 40018) {//密钥和包名不匹配
                    final String error = "Toutiao: The package names do not match.";
                    Log.e("tag_valretix", error + message);
                }
                callbackFailed(mListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "toutiao:" + message);
            }

            @Override
            public void onNativeAdLoad(List<TTNativeAd> ads) {
                // Only the first ad is used; an empty list or a null first element fails the load.
                if (ads.isEmpty() || ads.get(0) == null) {
                    callbackFailed(mListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "no useful ttNativeAd");
                    return;
                }
                final TTNativeAd ttNativeAd = ads.get(0);
                final NativeAdBean nativeAdBean = new NativeAdBean();
                // An ad with no icon or an empty image list is reported as a load failure.
                if (ttNativeAd.getIcon() == null || ttNativeAd.getImageList() == null || ttNativeAd.getImageList().isEmpty()) {
                    callbackFailed(mListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "no icon or image in ttNativeAd");
                    return;
                }
                // Only the first entry of the image list becomes imageUrl; the URLs go straight to
                // the fragment with no download step here.
                nativeAdBean.iconUrl = ttNativeAd.getIcon().getImageUrl();
                nativeAdBean.imageUrl = ttNativeAd.getImageList().get(0).getImageUrl();
                nativeAdBean.title = ttNativeAd.getTitle();
                nativeAdBean.desc = ttNativeAd.getDescription();
                nativeAdBean.platformName = "Toutiao_YS";
                nativeAdBean.ourBlockId = mOurBlockId;
                createToutiaoFragment(nativeAdBean, ttNativeAd);
            }
        });
    }

    /**
     * Downloads the given url into nativeAdBean. On success it builds the fragment exactly like
     * the direct path; on failure it sets status 4 and reports INTERNAL_ERROR.
     */
    private void downloadImage(Context context, String url, final String thirdBlockId, final NativeAdBean nativeAdBean, final TTNativeAd ttNativeAd) {
        NativeDownloadManager.getInstance().download(context, url, nativeAdBean, new NativeDownloadListener() {
            @Override
            public void onDownloadSucceeded(NativeAdBean nativeAdBean) {
                LogUtil.i(TAG, "onDownloadSucceeded: " + thirdBlockId);
                createToutiaoFragment(nativeAdBean, ttNativeAd);
            }

            @Override
            public void onDownloadFailed(NativeAdBean nativeAdBean) {
                LogUtil.w(TAG, "onDownloadFailed: " + thirdBlockId);
                mStatusCode = 4;
                callbackFailed(mListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "Download failed icon or image");
            }
        });
    }

    private void createToutiaoFragment(NativeAdBean nativeAdBean, final TTNativeAd ttNativeAd) {
        mNativeCustomBean = new NativeCustomBean(mOurBlockId, nativeAdBean, "", "",
                "5", "");
        // The fragment calls onCreateView with its NativeView, and only then is the ad registered
        // with the root layout and the clickable and creative view lists. Tracking therefore
        // attaches to the views actually displayed.
        mToutiaoFragment = TemplateFragment.newInstance(mNativeCustomBean, new TemplateFragment.IToutiaoListener() {
            @Override
            public void onCreateView(NativeView nativeView) {
                ttNativeAd.registerViewForInteraction(nativeView.getRootLayout(),
                        nativeView.getClickableViewList(), nativeView.getCreativeViewList(), mToutiaoListener);
            }
        });
        // The anonymous callback reads mToutiaoListener when onCreateView runs, not when the
        // callback is created, so assigning it here is still seen.
        if (mToutiaoListener == null)
            mToutiaoListener = new ToutiaoInteractionListener();

        // Cache-ready order is event "04", then status 2, then onCacheReady.
        reportEvent("04");
        mStatusCode = 2;
        if (mListener != null)
            mListener.onCacheReady(mOurBlockId);
    }

    private class ToutiaoInteractionListener implements TTNativeAd.AdInteractionListener {
        @Override
        public void onAdClicked(View view, TTNativeAd ad) {
            reportEvent("06");
            LogUtil.i(TAG, "onAdClicked");
            if (mListener != null) {
                mListener.onAdClick(mOurBlockId);
            }
        }

        @Override
        public void onAdCreativeClick(View view, TTNativeAd ad) {
            LogUtil.v(TAG, "onAdCreativeClick");
            reportEvent("06");
            LogUtil.i(TAG, "onAdClicked");
            if (mListener != null) {
                mListener.onAdClick(mOurBlockId);
            }
        }

        @Override
        public void onAdShow(TTNativeAd ad) {
            LogUtil.i(TAG, "onAdShow");
            if (isFirstShow) {
                reportEvent("05");
                mStatusCode = 3;
                if (mListener != null)
                    mListener.onAdShow(mOurBlockId, "Toutiao_YS");
                isFirstShow = false;
            }
        }

    }

    @Override
    public void show(Activity activity, String appId, String posId) {
        // A non-empty posId replaces the stored block id, so later events and callbacks use it; an
        // empty one keeps the preload id.
        if (!TextUtils.isEmpty(posId))
            mOurBlockId = posId;
        // Both fields are set together only in createToutiaoFragment, so either being null means
        // no load has succeeded.
        if (mToutiaoFragment == null || mNativeCustomBean == null) {
            callbackFailed(mListener, mOurBlockId, ValretixAdsError.SHOW_ERROR, "No ready but call show()");
            return;
        }
        reportEvent("14");
        if (mYSActivityListener == null) {
            mYSActivityListener = new InterstitialAdEventListener() {
                @Override
                public void onAdFailed(String ourBlockId, ValretixAdsError valretixAdsError, String msg) {
                    LogUtil.w(TAG, "onAdFailed " + valretixAdsError + " " + msg);
                    mStatusCode = 4;
                    callbackFailed(mListener, ourBlockId, valretixAdsError, msg);
                }

                @Override
                public void onAdClose(String ourBlockId) {
                    LogUtil.i(TAG, "onAdClose");
                    // Resetting isFirstShow lets the next display of the same fragment report an
                    // impression again.
                    isFirstShow = true;
                    reportEvent("07");
                    if (mListener != null)
                        mListener.onAdClose(ourBlockId);
                }

                // Impressions and clicks come from ToutiaoInteractionListener, so these
                // display-side callbacks do nothing to avoid counting twice.
                @Override
                public void onAdShow(String ourBlockId, String platformId) {
                }

                @Override
                public void onAdClick(String ourBlockId) {
                }

                @Override
                public void onCacheReady(String ourBlockId) {
                }
            };
        }

        InterstitialNativeManager.getInstance().showToutiao(activity, mNativeCustomBean, mToutiaoFragment, mYSActivityListener);
    }

    private void reportEvent(String eventType) {
        // The dsp name carries the inherited price level only when it is positive: level 0 or
        // below gives "Toutiao_YS", and level 3 gives "Toutiao_YS3".
        final String dspName = (platformPriceLevel <= 0) ? "Toutiao_YS"
                : "Toutiao_YS" + platformPriceLevel;
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(dspName)
                .setBlockId(mOurBlockId)
                .setDspVersion("2.5.2.6");
        ReportHelper.getInstance().reportInterstitial(builder);
    }

    @Override
    public int getStatusCode(String thirdBlockId) {
        // The argument is ignored; one status is kept per instance.
        return mStatusCode;
    }

    @Override
    public boolean isSDKIncluded() {
        return ToutiaoManagerHolder.isSDKIncluded();
    }

}
