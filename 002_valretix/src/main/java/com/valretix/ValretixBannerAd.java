/*
 * Public banner API bound to one activity. It checks arguments and SDK readiness, and reports
 * failures straight to the listener with ErrorConstants codes. Everything else goes to the
 * BannerStrategy singleton, together with this object and the activity. load comes before
 * chooseAndShow for the same block id, and isLoadSuccessful tells whether that load has finished.
 * Listeners may be null, in which case a failure is only logged or dropped.
 */
package com.valretix;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.valretix.ads.api.AdSlot;
import com.valretix.common.utils.StringUtil;
import com.valretix.core.ErrorConstants;
import com.valretix.core.banner.BannerStrategy;

/**
 * <p>Banner 广告 API: load a block, then show it in a container.</p>
 */
public class ValretixBannerAd {

    public interface AdLoadListener {

        void onAdLoaded(String ourBlockId);

        void onAdLoadFailed(String ourBlockId, int errorCode, String msg);
    }

    public interface AdInteractionListener {

        void onAdClicked(String ourBlockId);

        void onAdDisplay(String ourBlockId);

        void onAdClose(String ourBlockId);

        void onAdError(String ourBlockId, int errorCode, String msg);
    }

    private Activity mActivity;

    /**
     * A null activity throws at once, so later calls can pass mActivity without checking it.
     */
    public ValretixBannerAd(Activity activity) {
        if (null == activity) {
            throw new IllegalArgumentException("Activity can not be null!");
        }
        mActivity = activity;
    }

    /**
     * An empty block id fails with 4001, a SDK that is not ready with 2002.
     */
    public void load(AdSlot adSlot, AdLoadListener listener) {
        String blockId = adSlot == null ? "" : adSlot.getBlockId();
        // Arguments are checked before readiness here, so an empty block id reports the
        // invalid-arguments error even when the SDK is not initialized.
        if (StringUtil.isEmpty(blockId)) {
            if (null != listener) {
                listener.onAdLoadFailed(blockId, ErrorConstants.ERROR_CODE_INVALID_ARGUMENTS, ErrorConstants.ERROR_MSG_INVALID_ARGUMENTS);
            }
        } else if (ValretixAds.isSdkReady()) {
            BannerStrategy.getInstance().load(this, adSlot, mActivity, listener);
        } else {
            Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            if (null != listener) {
                listener.onAdLoadFailed(blockId, ErrorConstants.ERROR_CODE_SDK_INITIALIZATION_FAILED, ErrorConstants.ERROR_MSG_SDK_INITIALIZATION_FAILED);
            }
        }
    }

    public boolean isLoadSuccessful(String ourBlockId) {
        // Short-circuits: without a ready SDK or a block id, it returns false without asking
        // BannerStrategy.
        return ValretixAds.isSdkReady() && !StringUtil.isEmpty(ourBlockId)
                && BannerStrategy.getInstance().isLoadSuccessful(ourBlockId);
    }

    /**
     * Shows a loaded ad of the block in the container.
     */
    public void chooseAndShow(String ourBlockId, ViewGroup container, AdInteractionListener listener) {
        // Readiness is checked before arguments here, the reverse of load, so an uninitialized SDK
        // reports the initialization error even for an empty id or a null container.
        if (!ValretixAds.isSdkReady()) {
            Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            if (null != listener) {
                listener.onAdError(ourBlockId, ErrorConstants.ERROR_CODE_SDK_INITIALIZATION_FAILED, ErrorConstants.ERROR_MSG_SDK_INITIALIZATION_FAILED);
            }
        } else if (StringUtil.isEmpty(ourBlockId) || null == container) {
            if (null != listener) {
                listener.onAdError(ourBlockId, ErrorConstants.ERROR_CODE_INVALID_ARGUMENTS, ErrorConstants.ERROR_MSG_INVALID_ARGUMENTS);
            }
        } else {
            BannerStrategy.getInstance().chooseAndShow(ourBlockId, container, mActivity, listener);
        }
    }

    public void release(String ourBlockId) {
        // Before init this does nothing and tells no one.
        if (ValretixAds.isSdkReady()) {
            BannerStrategy.getInstance().release(ourBlockId);
        }
    }
}
