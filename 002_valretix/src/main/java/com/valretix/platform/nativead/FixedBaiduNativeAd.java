/*
 * Loads fixed native ads through the Baidu feeds SDK. The public loadAd checks the slot and the
 * third-party keys, initialises the SDK controller with the app key and calls the private loadAd.
 * The private loadAd creates one BaiduNative and one BaiduAdListener on first use and sends a
 * request. BaiduAdListener wraps each returned NativeResponse in a FixedBaiDuNativeAdData, stores
 * them and fires event 1, or fires event 2 with a message chosen from the SDK error code. On
 * success the status moves from LOADING to READY and then FINISHED; on each failure path shown it
 * becomes ERROR.
 */
package com.valretix.platform.nativead;

import android.app.Activity;
import android.text.TextUtils;

import com.baidu.mobad.feeds.BaiduNative;
import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobad.feeds.RequestParameters;
import com.valretix.ads.api.AdError;
import com.valretix.ads.api.AdSlot;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.ErrorConstants;
import com.valretix.core.config.SupplierBlockInfo;
import com.valretix.core.strategy.AdEvent;
import com.valretix.core.strategy.AdEventListener;
import com.valretix.platform.thirdparty.BaiDuSDKController;

import java.util.ArrayList;
import java.util.List;

public class FixedBaiduNativeAd extends AbstractFixedNativePlatform {

    private static final String VERSION = "5.8.1";
    private static final String TAG = "ValretixAds_FixedBaiduNativeAd";

    /**
     * The BaiduNative and its listener are created on the first load and reused afterwards. The
     * listener's event listener is replaced on each load, so a late callback from an earlier
     * request reports to the newest listener.
     */
    private BaiduNative mBaiduNativeAd;
    private BaiduAdListener mBaiduAdListener;


    public FixedBaiduNativeAd(SupplierBlockInfo blockInfo) {
        super(blockInfo);
    }

    @Override
    String getPlatformSDKVersion() {
        return VERSION;
    }

    @Override
    public boolean isSDKIncluded() {
        return BaiDuSDKController.isSDKIncluded(ClientProperties.sApplicationContext);
    }

    private void loadAd(Activity activity, AdEventListener listener) {
        // The BaiduNative is built once, with the activity and block id of the first load. Later
        // loads reuse it even when they are called with a different activity.
        if (mBaiduNativeAd==null) {
            mBaiduAdListener = new BaiduAdListener();
            mBaiduNativeAd = new BaiduNative(activity, getThirdPartyBlockId(), mBaiduAdListener);
        }
        mBaiduAdListener.setAdEventListener(listener);
        // Every request asks for a fixed 1280x720 size, whatever size the slot holds.
        RequestParameters requestParameters = new RequestParameters.Builder().setWidth(1280).setHeight(720)
                .downloadAppConfirmPolicy(1) // 点击下载应用或者跳转网页时是否弹出confirm提示框的策略
                .build();
        mBaiduNativeAd.makeRequest(requestParameters);
    }

    @Override
    public void loadAd(Activity activity, AdSlot adSlot) {
        super.loadAd(activity, adSlot);
        LogUtil.d(TAG, "Start to load baidu fixed native ad: AppKey="+getThirdPartyAppKey()+"， TPBlockId="+getThirdPartyBlockId());
        // As in the express platform, a null slot or an empty key or block id sets ERROR and fires
        // event -1 before any SDK call.
        if (adSlot == null || TextUtils.isEmpty(getThirdPartyAppKey()) || TextUtils.isEmpty(getThirdPartyBlockId())) {
            LogUtil.w("NullParams : [appKey="+ getThirdPartyAppKey() +"thirdBlockId="+getThirdPartyBlockId()+"]");
            setStatusCode(STATUS_CODE_ERROR);
            if (getAdEventListener() != null) {
                getAdEventListener().onEvent(new AdEvent(-1, new AdError(ErrorConstants.ERROR_CODE_INVALID_ARGUMENTS, ErrorConstants.ERROR_MSG_INVALID_ARGUMENTS)));
            }
            return;
        }
        setOurBlockId(adSlot.getBlockId());
        setStatusCode(STATUS_CODE_LOADING);

        reportEvent("03");

        // The SDK controller is initialised with the app key on every load, before the request is
        // built.
        BaiDuSDKController.getInstance().init(activity, getThirdPartyAppKey());

        // Any Throwable from creating the SDK ad or sending the request is caught. It becomes
        // status ERROR and event 2 with the unknown error instead of propagating to the caller.
        try {
            loadAd(activity, getAdEventListener());
        } catch (Throwable throwable) {
            setStatusCode(STATUS_CODE_ERROR);
            if (getAdEventListener() != null) {
                getAdEventListener().onEvent(new AdEvent(2, new AdError(ErrorConstants.ERROR_CODE_UNKNOWN_ERROR, ErrorConstants.ERROR_MSG_UNKNOWN_ERROR)));
            }
        }
    }


    class BaiduAdListener implements BaiduNative.BaiduNativeNetworkListener {

        private AdEventListener eventListener;

        public void setAdEventListener(AdEventListener listener) {
            eventListener = listener;
        }

        @Override
        public void onNativeLoad(List<NativeResponse> list) {
            // A null or empty list counts as a failure and is reported as event 2 with code 1001.
            if (list == null || list.size() <= 0) {
                LogUtil.w(TAG, "Load ads failed, method '#onNativeLoad' is invoked, but no data return.");
                setStatusCode(STATUS_CODE_ERROR);
                if (eventListener != null) {
                    eventListener.onEvent(new AdEvent(2, new AdError(1001, "Unknown error!")));
                }
                return;
            }
            setStatusCode(STATUS_CODE_READY);

            reportEvent("04");

            // The status reaches FINISHED before the data is stored and before event 1 fires.
            setStatusCode(STATUS_CODE_FINISHED);

            List fixedAdData = new ArrayList<>(list.size());
            for (NativeResponse data : list) {
                // Each data object gets this platform as its AdEventListener, so its bind and
                // click events are sent to the platform.
                fixedAdData.add(new FixedBaiDuNativeAdData(FixedBaiduNativeAd.this, data));
            }
            setNativeADData(fixedAdData);
            if (eventListener != null) {
                eventListener.onEvent(new AdEvent(1, FixedBaiduNativeAd.this));
            }
        }

        @Override
        public void onNativeFail(NativeErrorCode nativeErrorCode) {
            String errorMessage = "";
            // Three known SDK codes each get their own message, and any other code gets the
            // unknown-reason message. For example, LOAD_AD_FAILED gives "Load ad fail, no ad
            // fill!". Every case is sent as error 1001 with event 2.
            switch (nativeErrorCode) {
                case CONFIG_ERROR:
                    errorMessage = "Load ad fail, config error!";
                    break;
                case INTERNAL_ERROR:
                    errorMessage = "Load ad fail, internal error!";
                    break;
                case LOAD_AD_FAILED:
                    errorMessage = "Load ad fail, no ad fill!";
                    break;
                default:
                    errorMessage = "Load ad fail, unknown reason!";
            }
            LogUtil.w(TAG, errorMessage);
            setStatusCode(STATUS_CODE_ERROR);
            if (eventListener != null) {
                eventListener.onEvent(new AdEvent(2, new AdError(1001, errorMessage)));
            }
        }
    }

}
