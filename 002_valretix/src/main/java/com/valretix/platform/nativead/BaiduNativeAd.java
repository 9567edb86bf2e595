/*
 * Adapts the Baidu native feed SDK to this library's native platform API. preload checks the SDK
 * class, the activity and the keys, then reports a request, marks the status as loading and asks
 * the SDK for an ad. BaiduAdListener takes the first returned response, copies its icon, image,
 * title and description into a NativeAdBean and hands that to NativeDownloadManager. A successful
 * download marks the ad ready, reports it, caches the bean under our block id and calls
 * onCacheReady. show and click then act on the stored response and notify the same listener. One
 * status and one response are kept per instance.
 */
package com.valretix.platform.nativead;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.baidu.mobad.feeds.BaiduNative;
import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobad.feeds.RequestParameters;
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
import com.valretix.platform.thirdparty.BaiDuSDKController;

import java.util.List;
import java.util.Map;

/**
 * 百度Native第三方平台广告
 */
public class BaiduNativeAd extends BaseNativePlatform {
    private static final String TAG = "ValretixAds_BaiduNative";

    private static final String NAME = "Baidu";
    /**
     * Sent as the DSP version in every report from this class.
     */
    private static final String VERSION = "5.8.1";

    /**
     * Starts empty and is replaced in preload, where a null id becomes an empty string, so reports
     * and listener calls never carry null.
     */
    private String mOurBlockId = "";
    /**
     * Set to 1 while loading, 2 when the download succeeds, 3 after show and 4 on any failure, the
     * same values the abstract platforms name as status constants.
     */
    private int mStatusCode = 0;
    private BaiduAdListener mBaiduAdListener;
    private BaiduNative mBaiduNativeAd;
    /**
     * Holds the first response of the latest non-empty load; a response from an earlier load stays
     * until a new non-empty list replaces it.
     */
    private NativeResponse mBaiduNativeResponse;
    /**
     * The application context is kept for SDK init and the click availability check; the activity
     * itself is not stored.
     */
    private Context mContext;
    /**
     * Null until init runs; used as the DSP id in every report.
     */
    private String mOriginalDSPName;
    private InterstitialAdEventListener mInterstitialAdEventListener;

    @Override
    public void init(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super.init(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
        // The price level is added as a suffix only when positive: level 2 gives "Baidu2", while 0
        // or a negative level gives "Baidu". getPlatformName still returns the plain name.
        mOriginalDSPName = NAME;
        if (platformPriceLevel > 0) {
            mOriginalDSPName += platformPriceLevel;
        }

    }

    @Override
    public void preload(Activity activity, String appKey, String thirdPartyBlockId, String appSecret,
                        String ourBlockId, InterstitialAdEventListener interstitialAdEventListener) {
        // The class lookup confirms the SDK is on the classpath before any of its types are used;
        // if it fails, the status is set to error and preload stops.
        try {
            // 检测第三方SDK的类是否存在
            Class.forName("com.baidu.mobad.feeds.BaiduNative");
        } catch (Exception e) {
            e.printStackTrace();
            mStatusCode = 4;
            if (null != interstitialAdEventListener) {
                interstitialAdEventListener.onAdFailed(ourBlockId, ValretixAdsError.THIRD_PARTY_ERROR,
                        "Can not find the real third-party class.");
            }
            return;
        }

        // The activity is needed both for its application context and to build the SDK request.
        if (null == activity) {
            mStatusCode = 4;
            if (null != interstitialAdEventListener) {
                interstitialAdEventListener.onAdFailed(ourBlockId, ValretixAdsError.INVALID_ARGUMENT,
                        "The activity may be destroyed.");
            }
            return;
        }

        // 上层应该保证appKey、thirdCodeId不为空
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(thirdPartyBlockId)) {
            // Missing keys fail with the same error status as the other checks, before any state
            // is saved.
            mStatusCode = 4;
            if (null != interstitialAdEventListener) {
                interstitialAdEventListener.onAdFailed(ourBlockId, ValretixAdsError.THIRD_PARTY_ERROR,
                        "The third-party platform need block id or app key, but it's not set.");
            }
            return;
        }

        // 保存相关属性
        this.mOurBlockId = null == ourBlockId ? "" : ourBlockId;
        // State is saved only after all checks pass, so a failed preload leaves the earlier block
        // id and listener in place.
        this.mContext = activity.getApplicationContext();
        this.mInterstitialAdEventListener = interstitialAdEventListener;

        // The SDK is initialised with the app key on every preload, before the request is made.
        BaiDuSDKController.getInstance().init(mContext, appKey);

        LogUtil.i(TAG, "BaiduNative preload: " + appKey + " " + thirdPartyBlockId + " " + ourBlockId);

        // 参数准备完成,开始进行广告流程
        reportEvent("03"); // 上报请求事件
        mStatusCode = 1; // 标记为正在加载
        loadAd(activity, thirdPartyBlockId);
    }

    private void loadAd(Activity activity, String pid) {
        // A new listener and SDK object are created for every load, replacing those of any earlier
        // load.
        mBaiduAdListener = new BaiduAdListener();
        mBaiduNativeAd = new BaiduNative(activity, pid, mBaiduAdListener);

        // Requests a 1280 by 720 size; the confirm policy value is passed through to the SDK
        // unchanged.
        RequestParameters requestParameters = new RequestParameters.Builder()
                .setHeight(720)
                .setWidth(1280)
                .downloadAppConfirmPolicy(1)
                .build();
        mBaiduNativeAd.makeRequest(requestParameters);
    }

    /**
     * 上报
     * 注：这里上报的DSP参数和第三方实际广告商名称一致
     *
     * @param eventType 广告事件类型
     */
    private void reportEvent(String eventType) {
        // 广告事件
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType) // 广告事件类型
                .setDspId(mOriginalDSPName) // DSP名称
                .setDspVersion(VERSION) // DSP版本号
                .setBlockId(mOurBlockId); // MobGi广告位ID

        // Unlike the abstract bases, this goes through the native report channel and uses the
        // suffixed supplier name.
        ReportHelper.getInstance().reportNative(builder);
    }

    @Override
    public void show(Activity activity, NativeAdBeanPro nativeAdBean, View view) {
        // show only works after a successful load; without a response it sets the error status and
        // tells the listener instead.
        if (null != mBaiduNativeResponse) {
            mBaiduNativeResponse.recordImpression(view);
            reportEvent("14"); // 上报展示事件
            mStatusCode = 3; // 标记为播放完成
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdShow(mOurBlockId, mOriginalDSPName);
            }
        } else {
            mStatusCode = 4;
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR,
                        "Supplier ad object is null.");
            }
        }
    }

    @Override
    public void click(View view, NativeAdBeanPro nativeAdBean) {
        // A click is handled only if a response exists and the SDK says it is still available for
        // this context; otherwise it is only logged, and no report or listener call follows.
        if (null != mBaiduNativeResponse && mBaiduNativeResponse.isAdAvailable(mContext)) {
            mBaiduNativeResponse.handleClick(view);
            reportEvent("06"); // 上报点击事件
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdClick(mOurBlockId);
            }
        } else {
            LogUtil.w(TAG, "Click failed, supplier ad object is null.");
        }
    }

    @Override
    public void click(View clickView, Map<String, Float> clickPoints, NativeAdBeanPro nativeAdBeanPro) {
        // Behaves the same as the other click overload; the click points are ignored.
        if (null != mBaiduNativeResponse && mBaiduNativeResponse.isAdAvailable(mContext)) {
            mBaiduNativeResponse.handleClick(clickView);
            reportEvent("06"); // 上报点击事件
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdClick(mOurBlockId);
            }
        } else {
            LogUtil.w(TAG, "Click failed, supplier ad object is null.");
        }
    }

    /**
     * Does nothing; the stored response stays for later show or click calls.
     */
    @Override
    public void unbindView(View view, NativeAdBeanPro nativeAdBeanPro) {

    }

    @Override
    public int getStatusCode(String blockId) {
        // The block id argument is ignored because the instance holds a single status.
        return mStatusCode;
    }

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public boolean isSDKIncluded() {
        // Checks through the SDK controller using the application context from ClientProperties,
        // not the one saved by preload, so it can be asked before preload.
        return BaiDuSDKController.isSDKIncluded(ClientProperties.sApplicationContext);
    }

    class BaiduAdListener implements BaiduNative.BaiduNativeNetworkListener {

        @Override
        public void onNativeLoad(List<NativeResponse> list) {
            // Only the first response is used, even when the SDK returns several.
            if (null != list && list.size() > 0) {
                mBaiduNativeResponse = list.get(0);
                // 把第三方的属性赋值给后台的属性
                NativeAdBean nativeBean = new NativeAdBean();
                nativeBean.platformName = NAME;
                nativeBean.ourBlockId = mOurBlockId;
                nativeBean.iconUrl = mBaiduNativeResponse.getIconUrl();
                nativeBean.imageUrl = mBaiduNativeResponse.getImageUrl();
                nativeBean.title = mBaiduNativeResponse.getTitle();
                nativeBean.desc = mBaiduNativeResponse.getDesc();

                // The click URL and ad id are left empty; clicks for this supplier go through
                // handleClick on the stored response.
                nativeBean.clickUrl = "";
                nativeBean.adId = "";

                // The status stays at 1 until one of the download callbacks below moves it to 2 or
                // 4.
                NativeDownloadManager manager = NativeDownloadManager.getInstance();
                // 开始下载
                manager.download(mContext, mOurBlockId, nativeBean, new NativeDownloadListener() {
                    @Override
                    public void onDownloadSucceeded(NativeAdBean nativeAdBean) {
                        LogUtil.d(TAG, "onDownloadSucceeded: " + mOurBlockId);
                        // 标记为加载成功
                        mStatusCode = 2;
                        reportEvent("04");
                        // The bean passed back by the download is cached under our block id before
                        // onCacheReady tells the listener the ad can be shown.
                        NativeCacheManager.getInstance().putNativeBean(mOurBlockId, nativeAdBean);
                        if (null != mInterstitialAdEventListener) {
                            mInterstitialAdEventListener.onCacheReady(mOurBlockId);
                        }
                    }

                    @Override
                    public void onDownloadFailed(NativeAdBean nativeAdBean) {
                        LogUtil.d(TAG, "onDownloadFailed");
                        // 标记为错误
                        mStatusCode = 4;
                        if (null != mInterstitialAdEventListener) {
                            mInterstitialAdEventListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                                    "NativeAdBean DownloadFailed");
                        }
                    }
                });

            } else {
                LogUtil.d(TAG, "No ad return from supplier server.");
                // 标记为错误
                mStatusCode = 4;
                if (null != mInterstitialAdEventListener) {
                    mInterstitialAdEventListener.onAdFailed(mOurBlockId, ValretixAdsError.THIRD_PARTY_ERROR,
                            "No ad return from supplier server.");
                }
            }
        }

        @Override
        public void onNativeFail(NativeErrorCode nativeErrorCode) {
            String reason;
            // Maps the three known SDK error codes to readable reasons; any other code gets the
            // unknown reason.
            switch (nativeErrorCode) {
                case CONFIG_ERROR:
                    reason = "Load ad fail, config error!";
                    break;

                case INTERNAL_ERROR:
                    reason = "Load ad fail, internal error!";
                    break;

                case LOAD_AD_FAILED:
                    reason = "Load ad fail, no ad fill!";
                    break;

                default:
                    reason = "Load ad fail, unknown reason!";
                    break;
            }
            LogUtil.w(TAG, reason);

            // 标记为错误
            mStatusCode = 4;
            // Each SDK load failure ends with status 4 and onAdFailed. An empty list and an SDK
            // error both use THIRD_PARTY_ERROR, while a failed download uses INTERNAL_ERROR.
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdFailed(mOurBlockId, ValretixAdsError.THIRD_PARTY_ERROR, reason);
            }
        }
    }
}
