/*
 * Turns platform load and display status events into calls on the app's banner listeners. The
 * constructor subscribes the instance to the shared PlatformStatusListener, which then calls
 * receiveLoadStatus and receiveShowStatus. Load events are routed by our block id to a
 * LoadReceiver. It merges the results of several platforms into one loaded or one failed callback.
 * Show events are routed by platform id to a ShowReceiver, which holds the block id and the
 * interaction listener. Receivers must be registered before their events arrive; an event with no
 * receiver is only logged.
 */
package com.valretix.core.banner.platform;

import com.valretix.ValretixBannerAd;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ErrorConstants;
import com.valretix.platform.core.PlatformStatusListener;

import java.util.HashMap;
import java.util.Map;

public class BannerListenerReceiver implements PlatformStatusListener.IReceiver {

    private static final String TAG = "ValretixAds_BannerListenerReceiver";

    /**
     * One LoadReceiver per our block id. Registering again for the same block replaces the
     * receiver, and with it the success flag and failure count.
     */
    private Map<String, LoadReceiver> mOurBlockIdToReceiver = new HashMap<>();
    /**
     * Keyed by platform id rather than block id, because show events are reported per platform. A
     * later show on the same platform replaces the entry.
     */
    private Map<String, ShowReceiver> mPlatformIdToReceiver = new HashMap<>();
    private String mShowingOurBlockId = "";

    public BannerListenerReceiver() {
        PlatformStatusListener.get().subscribe(this);
    }

    public void registerLoadReceiver(String ourBlockId, ValretixBannerAd.AdLoadListener listener, int maxFailed) {
        // maxFailed is how many failures must arrive before the single load-failed callback. The
        // processor passes the number of platforms it starts loading.
        mOurBlockIdToReceiver.put(ourBlockId, new LoadReceiver(ourBlockId, listener, maxFailed));
    }

    public void registerShowReceiver(String platformId, String ourBlockId, ValretixBannerAd.AdInteractionListener listener) {
        mPlatformIdToReceiver.put(platformId, new ShowReceiver(ourBlockId, listener));
    }

    @Override
    public void receiveLoadStatus(PlatformStatusListener.StatusBean bean) {
        // A missing receiver is only logged here. Each branch below checks for null before
        // forwarding.
        LoadReceiver receiver = mOurBlockIdToReceiver.get(bean.getOurBlockId());
        if (receiver == null) {
            LogUtil.d(TAG, bean.getOurBlockId() + " no set loadReceiver");
        }
        // Only load success and load failure are forwarded. Other life codes, such as load start,
        // are ignored by this receiver.
        switch (bean.getLifeCode()) {
            case PlatformStatusListener.LOAD_SUCCESSFUL:
                if (receiver != null) {
                    receiver.receiveSuccess();
                }
                break;
            case PlatformStatusListener.LOAD_FAILED:
                if (receiver != null) {
                    receiver.receiveFail();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void receiveShowStatus(PlatformStatusListener.StatusBean bean) {
        ShowReceiver receiver = mPlatformIdToReceiver.get(bean.getPlatformId());
        if (receiver == null) {
            LogUtil.d(TAG, bean.getOurBlockId() + " no set showReceiver");
        }
        switch (bean.getLifeCode()) {
            case PlatformStatusListener.DISPLAY_SUCCESSFUL:
                if (receiver != null) {
                    receiver.receiveDisplaySuccessful();
                }
                break;
            case PlatformStatusListener.DISPLAY_FAILED:
                if (receiver != null) {
                    receiver.receiveDisplayFailed(bean.getMsg());
                }
                break;
            case PlatformStatusListener.CLICK:
                if (receiver != null) {
                    receiver.receiveClick();
                }
                break;
            case PlatformStatusListener.DISMISS:
                if (receiver != null) {
                    receiver.receiveDismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示的回调接收器
     */
    private class ShowReceiver {

        private String ourBlockId;
        private ValretixBannerAd.AdInteractionListener mListener;

        ShowReceiver(String ourBlockId, ValretixBannerAd.AdInteractionListener listener) {
            this.ourBlockId = ourBlockId;
            mListener = listener;
        }

        void receiveClick() {
            if (mListener != null) {
                mListener.onAdClicked(ourBlockId);
            }
        }

        void receiveDisplaySuccessful() {
            LogUtil.i(TAG, "[blockId = " + ourBlockId + "] show successful!");
            if (mListener != null) {
                mListener.onAdDisplay(ourBlockId);
            }
        }

        void receiveDisplayFailed(String msg) {
            LogUtil.w(TAG, "[blockId = " + ourBlockId + "] show failed! error : " + msg);
            if (mListener != null) {
                mListener.onAdError(ourBlockId, ErrorConstants.ERROR_CODE_AD_SHOW_FAILED, ErrorConstants.ERROR_MSG_AD_SHOW_FAILED + "because " + msg);
            }
        }

        void receiveDismiss() {
            if (mListener != null) {
                mListener.onAdClose(ourBlockId);
            }
        }
    }

    /**
     * 加载的回调接收器
     */
    private class LoadReceiver {

        private String ourBlockId;
        private ValretixBannerAd.AdLoadListener mListener;
        private boolean isSuccessful = false;
        private boolean isFailed = false;
        private int failed = 0, maxFailed;

        LoadReceiver(String ourBlockId, ValretixBannerAd.AdLoadListener listener, int maxFailed) {
            this.ourBlockId = ourBlockId;
            mListener = listener;
            this.maxFailed = maxFailed;
        }

        void receiveSuccess() {
            // Only the first success is reported, even when several platforms load for the same
            // block.
            if (isSuccessful) {
                return;
            }
            isSuccessful = true;
            LogUtil.i(TAG, "[blockId = " + ourBlockId + "] load successful!");
            if (mListener != null) {
                mListener.onAdLoaded(ourBlockId);
            }
        }

        void receiveFail() {
            // Once a success or the final failure has been reported, further failures are ignored,
            // so the listener hears of failure at most once.
            if (isSuccessful || isFailed) {
                return;
            }
            // Example with maxFailed 3: the first two failures only count up. The third makes
            // failed 3, reports onAdLoadFailed and sets isFailed. A success before that point
            // stops the counting altogether.
            if (++failed >= maxFailed) {
                isFailed = true;
                LogUtil.w(TAG, "All of platforms load failed [blockId = " + ourBlockId + "]");
                if (mListener != null) {
                    mListener.onAdLoadFailed(ourBlockId, ErrorConstants.ERROR_CODE_NO_AD, ErrorConstants.ERROR_MSG_NO_AD);
                }
            }
        }

    }

}
