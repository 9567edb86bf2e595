/*
 * Fetches one native ad through the GDT NativeAD SDK and shows it as an interstitial built from a
 * downloaded HTML template. preload checks its inputs, reads time and htmlUrl from the JSON
 * config, requests the ad unless one is in flight or still loaded, and then fetches the template.
 * onADLoaded turns the first returned item into a NativeAdBean, and it counts as loaded only after
 * NativeDownloadManager reports success. Two synchronized methods each set their own readiness
 * flag, and whichever runs second fires onCacheReady. show hands a NativeCustomBean to
 * InterstitialNativeManager and relays show, click, close and failure events to the caller's
 * listener, while mStatusCode holds the state that getStatusCode returns.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adutil.parser.NativeCustomBean;
import com.valretix.adx.download.NativeDownloadManager;
import com.valretix.common.utils.IdsUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.listener.NativeDownloadListener;
import com.valretix.platform.thirdparty.GDTAdHolder;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GDT_YSInterstitial extends BaseInsertPlatform implements NativeAD.NativeAdListener {
    private static final String TAG = "ValretixAds_" + GDT_YSInterstitial.class.getSimpleName();
    public static final String NAME = "GDT_YS";
    public static final String VERSION = "4.110.980";
    /**
     * Set to 1 after an ad request, 2 when ad and template are both ready, 3 after close and 4
     * after any failure; preload reads it to decide whether to request again.
     */
    private int mStatusCode = 0;
    private String mBlockId = "";
    private String mOurBlockId = "";
    /**
     * Path built from getFileNameByUrl and passed to the renderer in show; it differs from the
     * full file name that obtainHtmlTemplate checks and downloads to.
     */
    private String mHtmlPath = "";
    private String mHtmlUrl = "";
    private String mTime = "";
    /**
     * mScore and mAction are filled in onADLoaded, and together with mTime they are copied into
     * the NativeCustomBean built in show.
     */
    private String mScore = "";
    private String mAction = "";
    private InterstitialAdEventListener mListener;
    private Context mContext;
    /**
     * Set once the HTML template is on disk. Together with isAdLoadOk, it is cleared on show so the next
     * preload has to get both again.
     */
    private boolean isTemplateDownloadOk = false;
    private boolean isAdLoadOk = false;
    /**
     * First item of the last non-empty load; show's relay passes it exposure and click notices.
     */
    private NativeADDataRef nativeADDataRef;
    /**
     * Bean delivered by NativeDownloadManager on success; show refuses to run while it is null.
     */
    private NativeAdBean mNativeAdBean;

    /**
     * Sets status 4 before notifying; callers that also set 4 first end up in the same state.
     */
    private void callbackFailed(String blockId, ValretixAdsError error, String errMsg) {
        LogUtil.w(TAG, "error:" + errMsg);
        mStatusCode = 4;
        if (mListener != null) {
            mListener.onAdFailed(blockId, error, errMsg);
        }
    }

    @Override
    public void preload(final Activity activity, final String unitId, final String adId,
                        final String jsonStr, final String ourBlockId, final InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "preload GDT-YS : [appKey=" + unitId + ",blockId=" + adId + ",ourBlockId=" + ourBlockId + "]");

        mListener = listener;
        mOurBlockId = ourBlockId;
        // || stops at the first check that returns true, so the later checks do not run and
        // preload returns at once.
        boolean preLoadFailed = checkStringEmpty(mListener, mOurBlockId, 2, mOurBlockId)
                || checkStringEmpty(mListener, mOurBlockId, 1, unitId)
                || checkStringEmpty(mListener, mOurBlockId, 3, adId)
                || checkStringEmpty(mListener, mOurBlockId, 4, jsonStr)
                || isActivityNull(mListener, mOurBlockId, activity);

        if (preLoadFailed) {
            return;
        }

        mBlockId = adId;
        // The application context is kept rather than the activity, because it is later handed to
        // NativeDownloadManager.
        mContext = activity.getApplicationContext();
        try {
            JSONObject obj = new JSONObject(jsonStr);
            // getString throws JSONException when a key is missing, so a missing time or htmlUrl
            // both end in INTERNAL_ERROR.
            mTime = obj.getString("time");
            mHtmlUrl = obj.getString("htmlUrl");
        } catch (JSONException e) {
            mStatusCode = 4;
            LogUtil.e(TAG, "Preload failure, parse the appSecret failure.");

            callbackFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "appSecret failure.");
            return;
        }
        if (TextUtils.isEmpty(mHtmlUrl)) {
            mStatusCode = 4;
            LogUtil.e(TAG, "Preload failure, mHtmlUrl is empty, the server config may be error.");

            callbackFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "html failure.");
            return;
        }
        // Example: status 2 with isAdLoadOk true skips the request; once onAdShow clears
        // isAdLoadOk, status 2 no longer blocks, and statuses 0, 3 and 4 always request again.
        if (mStatusCode == 1 || (mStatusCode == 2 && isAdLoadOk)) {
            LogUtil.d(TAG, "Third-party ads are being loaded or have been loaded.");
        } else {
            loadAd(activity, unitId, adId);
        }


        // Runs even when the ad request was skipped. A template already on disk then simply sets
        // isTemplateDownloadOk again.
        obtainHtmlTemplate();

    }

    /**
     * 请求广告
     */
    private void loadAd(Activity activity, String appId, String adId) {

        // The NativeAD is created once and reused, so later preloads keep the first appId and
        // adId.
        if (null == nativeAD) {
            nativeAD = new NativeAD(activity, appId, adId, this);
        }
        // Asks for one ad; onADLoaded only ever reads the first item.
        nativeAD.loadAD(1);
        mStatusCode = 1;
        reportEvent("03");
    }

    private NativeAD nativeAD;

    /**
     * A template already on disk under its full file name counts as ready at once; otherwise it is
     * range-downloaded to that path. A failed download reports INTERNAL_ERROR and leaves
     * isTemplateDownloadOk false.
     */
    private void obtainHtmlTemplate() {
        mHtmlPath = ValretixAdsConfig.AD_HTML_ROOT_PATH + IdsUtil.getFileNameByUrl(mHtmlUrl);
        String htmlFileAllName = ValretixAdsConfig.AD_HTML_ROOT_PATH + IdsUtil.getFileAllNameByUrl(mHtmlUrl);
        File localFile = new File(htmlFileAllName);
        if (localFile.exists()) {
            invokeCacheReadyIfAdOk();
        } else {
            HttpHelper.getInstance().rangeDownload(mHtmlUrl, htmlFileAllName, new DownloadListener() {
                @Override
                public void onDownloadStarted() {
                    LogUtil.i(TAG, "onDownloadStarted");
                }

                @Override
                public void onDownloadProcess(double progress, long totalSize) {

                }

                @Override
                public void onDownloadCompleted() {
                    LogUtil.i(TAG, "onDownloadCompleted");
                    invokeCacheReadyIfAdOk();
                }

                @Override
                public void onDownloadFailed(String reason) {
                    LogUtil.w(TAG, "Failed to download HTML template. ad -> " + isAdLoadOk);
                    mStatusCode = 4;
                    callbackFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "onDownloadFailed");
                }
            });
        }
    }

    private void reportEvent(String eventType) {
        // The DSP id carries the price level when it is positive, e.g. level 3 gives "GDT_YS3",
        // and is plain NAME for zero or below.
        String ourBlockId = (platformPriceLevel <= 0) ? NAME : NAME + platformPriceLevel;
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(ourBlockId)
                .setBlockId(mOurBlockId)
                .setDspVersion(VERSION);
        ReportHelper.getInstance().reportInterstitial(builder);
    }

    /**
     * Both invoke methods lock this object, so setting one flag and reading the other cannot
     * interleave, and only the second arrival sees both true. IdsUtil.gunzip runs on every call,
     * including when the template was already on disk.
     */
    private synchronized void invokeCacheReadyIfAdOk() {
        isTemplateDownloadOk = true;
        IdsUtil.gunzip(mHtmlUrl);
        if (isAdLoadOk) {
            mStatusCode = 2;
            reportEvent("04");
            if (null != mListener) {
                mListener.onCacheReady(mOurBlockId);
            }
        }
    }

    /**
     * Stores the bean returned by the download manager, not the one built in onADLoaded.
     */
    private synchronized void invokeCacheReadyIfHtmlOk(NativeAdBean icb) {
        isAdLoadOk = true;
        mNativeAdBean = icb;
        if (isTemplateDownloadOk) {
            mStatusCode = 2;
            reportEvent("04");
            if (null != mListener) {
                mListener.onCacheReady(mOurBlockId);
            }
        }
    }

    @Override
    public void show(final Activity activity, String appKey, String ourBlockId) {
        LogUtil.i(TAG, "GDT_YSInterstitial show: " + ourBlockId);
        // An empty id keeps the one stored by preload.
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        // mNativeAdBean is null before the first onDownloadSucceeded.
        if (mNativeAdBean == null) {
            callbackFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "No ready but call show()");
            return;
        }
        // The bean's block id is overwritten here because onADLoaded filled it with the
        // third-party ad id.
        mNativeAdBean.ourBlockId = mOurBlockId;
        reportEvent("14");
        NativeCustomBean icb = new NativeCustomBean(mOurBlockId, mNativeAdBean, mHtmlPath, mTime, mScore, mAction);
        // The relay listener feeds third-party tracking and this adapter's state before forwarding
        // each event to mListener; onCacheReady does nothing because readiness is reported by
        // preload's path.
        InterstitialNativeManager.getInstance().showAd(activity, icb, new InterstitialAdEventListener() {
            @Override
            public void onCacheReady(String ourBlockId) {

            }

            @Override
            public void onAdShow(String blockId, String type) {
                LogUtil.d(TAG, "onAdShow");
                reportEvent("05");

                if (null != nativeADDataRef) {
                    // The activity's root content view stands in as the view passed to the SDK's
                    // exposure tracking.
                    View dummyView = activity.findViewById(android.R.id.content);
                    nativeADDataRef.onExposured(dummyView);
                }

                // Both flags are cleared so the next preload must load a new ad and confirm the
                // template again before onCacheReady fires.
                isAdLoadOk = false;
                isTemplateDownloadOk = false;
                if (null != mListener) {
                    mListener.onAdShow(blockId, type);
                }
            }

            @Override
            public void onAdClick(String blockId) {
                LogUtil.d(TAG, "onAdClick");

                if (null != nativeADDataRef) {
                    View dummyView = activity.findViewById(android.R.id.content);
                    nativeADDataRef.onClicked(dummyView);
                }

                reportEvent("06");
                if (null != mListener) {
                    mListener.onAdClick(blockId);
                }
            }

            @Override
            public void onAdClose(String blockId) {
                LogUtil.d(TAG, "onAdClose");
                // Status 3 lets the next preload issue a fresh request.
                mStatusCode = 3;
                reportEvent("07");
                if (null != mListener) {
                    mListener.onAdClose(blockId);
                }
            }

            @Override
            public void onAdFailed(String blockId, ValretixAdsError error, String s) {
                // A display failure sets status 4, so the next preload requests a new ad.
                mStatusCode = 4;
                if (null != mListener) {
                    mListener.onAdFailed(blockId, error, s);
                }
            }
        });
    }

    @Override
    public int getStatusCode(String adId) {
        return mStatusCode;
    }

    @Override
    public boolean isSDKIncluded() {
        return GDTAdHolder.isSDKIncluded(ClientProperties.sApplicationContext);
    }

    @Override
    public void onADLoaded(List<NativeADDataRef> list) {
        LogUtil.i(TAG, "GDT_YS_Insert Ad download success."+mBlockId);
        // An empty result or a null first item calls the listener directly with
        // THIRD_INFO_BEAN_ERROR instead of going through callbackFailed.
        if (null == list || list.isEmpty()) {
            LogUtil.e(TAG, "GDT_YS_Insert AD load success, but the AD data list is null or empty. html -> " + isTemplateDownloadOk);
            mStatusCode = 4;
            if (null != mListener) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.THIRD_INFO_BEAN_ERROR, "GDT_YS AD data list is null or empty.");
            }
        } else if (null == list.get(0)) {
            LogUtil.e(TAG, "GDT_YS_Insert AD load success, but the AD data is null. html -> " + isTemplateDownloadOk);
            mStatusCode = 4;
            if (null != mListener) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.THIRD_INFO_BEAN_ERROR, "GDT_YS info bean error");
            }
        } else {
            nativeADDataRef = list.get(0);

            NativeAdBean nativeAdBean = new NativeAdBean();
            nativeAdBean.platformName = NAME;
            nativeAdBean.ourBlockId = mBlockId;
            nativeAdBean.iconUrl=nativeADDataRef.getIconUrl();
            nativeAdBean.imageUrl= nativeADDataRef.getImgUrl();
            nativeAdBean.title=nativeADDataRef.getTitle();
            nativeAdBean.desc=nativeADDataRef.getDesc();
            // The score is turned into text because NativeCustomBean takes it as a string.
            mScore = String.valueOf(nativeADDataRef.getAPPScore());
            // The action label depends only on whether the SDK reports the ad as an app.
            if (nativeADDataRef.isAPP()) {
                mAction = "免费下载";
            } else {
                mAction = "立即打开";
            }
            // The ad is not marked loaded until its icon and image download; success calls
            // invokeCacheReadyIfHtmlOk with the resulting bean.
            NativeDownloadManager.getInstance().download(mContext, mBlockId, nativeAdBean, new NativeDownloadListener() {
                @Override
                public void onDownloadSucceeded(NativeAdBean nativeAdBean) {
                    LogUtil.d(TAG, "onDownloadSucceeded: " + mBlockId);
                    invokeCacheReadyIfHtmlOk(nativeAdBean);
                }

                @Override
                public void onDownloadFailed(NativeAdBean nativeAdBean) {
                    LogUtil.d(TAG, "onDownloadFailed: " + mBlockId);
                    mStatusCode = 4;
                    callbackFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "Download failed icon or image");
                }
            });
        }
    }

    @Override
    public void onNoAD(AdError adError) {
        LogUtil.d(TAG, "onNoAD: " + adError.getErrorCode() + "   " + adError.getErrorMsg());
        mStatusCode = 4;
        callbackFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, adError.getErrorMsg());
    }

    @Override
    public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
        LogUtil.d(TAG, "onADError: " + adError.getErrorCode() + "   " + adError.getErrorMsg());
        mStatusCode = 4;
        callbackFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, adError.getErrorMsg());
    }

    @Override
    public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
        LogUtil.d(TAG, "onADStatusChanged : " + nativeADDataRef);
    }
}
