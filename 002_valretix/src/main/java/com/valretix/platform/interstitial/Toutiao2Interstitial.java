/*
 * Wraps the Toutiao template interstitial SDK. preload checks its inputs, sizes the ad container
 * from the screen width, gets a TTAdManager from ToutiaoManagerHolder on the UI thread and calls
 * loadAd. loadAd requests one express ad; on success bindAdListener attaches callbacks to the
 * first ad and the ad is rendered. Only a successful render marks the ad ready and fires
 * onCacheReady. show then displays the stored ad on the UI thread. statusCode, mTTInteractionAd
 * and mOurBlockId are shared by these steps and the SDK callbacks.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.common.utils.ScreenUtil;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.thirdparty.ToutiaoManagerHolder;

import java.util.List;

/**
 * 模板插屏
 *
 */

public class Toutiao2Interstitial extends BaseInsertPlatform {
    private static final String TAG = "ValretixAds_Toutiao2Interstitial";
    public static final String NAME = "Toutiao";
    public static final String VERSION = "2.5.2.6";
    /**
     * Fallback container size, used only when the size computed from the screen is not positive.
     */
    private static final int DEFAULT_AD_CONTAINER_WIDTH = 320;
    private static final int DEFAULT_AD_CONTAINER_HEIGHT = 480;

    private String mAppkey = "";
    private String mBlockId = "";
    private String mOurBlockId = "";
    private InterstitialAdEventListener mListener;
    private Context mContext;
    private TTAdManager mTTAdManager;
    private TTAdNative mTTAdNative;
    private TTNativeExpressAd mTTInteractionAd;
    private int statusCode = 0;
    /**
     * Set just before render, so the render callbacks can log how long rendering took.
     */
    private long startTime;

    /**
     * Passed to setExpressViewAcceptedSize as the template's size.
     */
    private int mAcceptedWidth;
    private int mAcceptedHeight;

    @Override
    public void preload(final Activity activity, final String appKey, final String blockId, final String
            secret, final String ourBlockId, final InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "preload Toutiao2.0 : [appKey=" + appKey + ",blockId=" + blockId + ",ourBlockId="
                + ourBlockId + "]");
        mListener = listener;
        mOurBlockId = ourBlockId;
        if (checkStringEmpty(mListener, mOurBlockId, 2, mOurBlockId)
                || checkStringEmpty(mListener, mOurBlockId, 1, appKey)
                || checkStringEmpty(mListener, mOurBlockId, 3, blockId)
                || isActivityNull(mListener, mOurBlockId, activity)) {
            return;
        }
        mListener = listener;
        mContext = activity.getApplicationContext();
        mBlockId = blockId;
        mAppkey = appKey;

        // Width is 72% of the screen width and height is 1.5 times that. For example, a 1080
        // screen width gives (int) 777.6 = 777 and (int) 1165.5 = 1165.
        mAcceptedWidth = (int) (ScreenUtil.getScreenWidth(activity) * 0.72f);
        mAcceptedHeight = (int) (mAcceptedWidth * 1.5f);
        //* 0.72f 相当于屏幕宽度占比
        if (mAcceptedWidth <= 0 || mAcceptedHeight <= 0) {
            mAcceptedWidth = DEFAULT_AD_CONTAINER_WIDTH;
            mAcceptedHeight = DEFAULT_AD_CONTAINER_HEIGHT;
        }

        // Reports the start of the load before the status moves to 1.
        reportEvent("03");
        statusCode = 1;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String appName = PackageUtil.getAppName(mContext);
                // A null manager ends the load with status 4 and THIRD_PARTY_ERROR; loadAd is
                // called only when the manager exists.
                mTTAdManager = ToutiaoManagerHolder.getInstance(appKey, appName, mContext);
                if (mTTAdManager != null) {
                    // loadAd reads mTTAdNative, so it has to be assigned here before loadAd is
                    // called.
                    mTTAdNative = mTTAdManager.createAdNative(activity);
                    loadAd();
                } else {
                    LogUtil.e(TAG, "Toutiao2.0: Ad platform is not available.");
                    statusCode = 4;
                    if (null != mListener) {
                        mListener.onAdFailed(mOurBlockId,
                                ValretixAdsError.THIRD_PARTY_ERROR, "Ad platform is not available.");
                    }
                }
            }
        });
    }

    private void loadAd() {
        // Requests a single ad. The express size comes from preload, while the image size is fixed
        // at 640x320.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mBlockId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(mAcceptedWidth, mAcceptedHeight)
                .setImageAcceptedSize(640, 320)
                .setUserID("user123")
                .build();

        mTTAdNative.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // 40018: 包名与申请的包名不等
                if(code==40018){
                    Log.e("tag_valretix", "Toutiao2.0: The package names do not match."+message);
                }
                LogUtil.d(TAG, "onError:" + code + "   " + message);
                // Every load error, including 40018, sets status 4 and reports INTERNAL_ERROR with
                // the SDK's code and message.
                statusCode = 4;
                if (null != mListener) {
                    mListener.onAdFailed(mOurBlockId,
                            ValretixAdsError.INTERNAL_ERROR, "code:" + code + "   message:" + message);
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                // A null or empty list counts as a failure, because there is no ad to render.
                if (list == null || list.size() == 0) {
                    statusCode = 4;
                    if (null != mListener) {
                        mListener.onAdFailed(mOurBlockId,
                                ValretixAdsError.THIRD_PARTY_ERROR,
                                "Ad load method is invoked, but ad data list is empty.");
                    }
                    return;
                }
                LogUtil.d(TAG, "onInteractionAdLoad");
                // Only the first ad is kept; it replaces any ad kept by an earlier load.
                mTTInteractionAd = list.get(0);
                bindAdListener(mTTInteractionAd);
                startTime = System.currentTimeMillis();
                // bindAdListener runs first so that the render callbacks are attached before
                // rendering starts; the load finishes in onRenderSuccess or onRenderFail.
                mTTInteractionAd.render();
            }
        });
    }

    private void bindAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
            @Override
            public void onAdDismiss() {
                //广告被关闭的情况，会在广告被关闭时调用。
                LogUtil.d(TAG, "onAdDismiss");
                // Closing leaves statusCode as it was; onAdShow has already set it to 3.
                reportEvent("07");
                if (null != mListener) {
                    mListener.onAdClose(mOurBlockId);
                }
            }

            @Override
            public void onAdClicked(View view, int i) {
                //广告创意点击。
                LogUtil.d(TAG, "onAdClicked");
                reportEvent("06");
                if (null != mListener) {
                    mListener.onAdClick(mOurBlockId);
                }
            }

            @Override
            public void onAdShow(View view, int i) {
                //广告展示。
                LogUtil.d(TAG, "onAdShow");
                // Here the status moves to 3 when the ad shows; SigmobInterstitial moves it on
                // close.
                statusCode = 3;
                reportEvent("05");
                if (null != mListener) {
                    mListener.onAdShow(mOurBlockId, NAME);
                }
            }

            @Override
            public void onRenderFail(View view, String s, int i) {
                //模板渲染失败。
                LogUtil.w(TAG, "render fail:" + (System.currentTimeMillis() - startTime));
                // A render failure after a successful load still ends with status 4, and
                // onCacheReady is never called.
                statusCode = 4;
                if (mListener != null) {
                    mListener.onAdFailed(mOurBlockId,
                            ValretixAdsError.THIRD_PARTY_ERROR, "Ad render failed.");
                }
            }

            @Override
            public void onRenderSuccess(View view, float v, float v1) {
                //模板渲染成功。
                LogUtil.d(TAG, "render suc:" + (System.currentTimeMillis() - startTime) + ", width=" + v + ", height=" + v1);
                // The ad counts as ready (status 2, event 04, onCacheReady) only after rendering
                // succeeds, not when the load returns.
                statusCode = 2;
                reportEvent("04");
                if (null != mListener) {
                    mListener.onCacheReady(mOurBlockId);
                }
            }

        });
        // The download listener is attached only for download-type ads; all of its callbacks are
        // empty.
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return;
        }
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            }

            @Override
            public void onInstalled(String fileName, String appName) {
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            }
        });
    }

    @Override
    public void show(final Activity activity, String blockId, final String oubBlockId) {
        LogUtil.i(TAG, "Toutiao2.0 show: " + oubBlockId);
        // The check's result does not stop show; it goes on either way.
        checkStringEmpty(mListener, mOurBlockId, 2, oubBlockId);
        mOurBlockId = oubBlockId;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The ad is null if show is called before a load has returned an ad.
                if (null != mTTInteractionAd) {
                    try {
                        mTTInteractionAd.showInteractionExpressAd(activity);
                        reportEvent("14");
                    } catch (Exception e) {
                        LogUtil.e(TAG, "Unknown error : " + e.toString());
                        statusCode = 4;
                        if (null != mListener) {
                            // Uses the oubBlockId argument, which holds the same value just stored
                            // in mOurBlockId.
                            mListener.onAdFailed(oubBlockId, ValretixAdsError.SHOW_ERROR,
                                    "Unknown error : " + e.toString());
                        }
                    }
                } else {
                    LogUtil.e(TAG, "Unknown error : TTInteractionAd is null or status code != STATUS_CODE_READY");
                    statusCode = 4;
                    if (null != mListener) {
                        mListener.onAdFailed(oubBlockId, ValretixAdsError.SHOW_ERROR,
                                "Unknown error!");
                    }
                }
            }
        });
    }

    @Override
    public int getStatusCode(String blockId) {
        // Returns the single instance-wide status whatever blockId is passed.
        return statusCode;
    }

    private void reportEvent(String event) {
        String typeName = NAME;
        // Appends the inherited price level to the dsp id when it is positive. For example, a
        // level of 2 gives "Toutiao2", and 0 or less gives "Toutiao".
        if (platformPriceLevel > 0) {
            typeName += platformPriceLevel;
        }
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(event)
                .setDspId(typeName)
                .setDspVersion(VERSION)
                .setBlockId(mOurBlockId);

        ReportHelper.getInstance().reportInterstitial(builder);
    }

    @Override
    public boolean isSDKIncluded() {
        return ToutiaoManagerHolder.isSDKIncluded();
    }
}
