/*
 * Adapts one rewarded-video ad source, driven through a MagicVideoView, to the BaseVideoPlatform
 * contract. preload() checks its arguments, reports event "03" and, on the UI thread, builds the
 * view if none exists yet and asks it to load. The view's listener callbacks then move
 * mStatusCode, send report events and forward results to the VideoEventListener held in
 * mEventListener. show() resets the per-show reward flags, records the block id and opens the
 * video only when the view has local data, so a successful preload must come first.
 * getStatusCode() also polls the view, and onDestroy() releases it.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.lzy.okgo.model.Response;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.StringUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.IUIDestroy;
import com.valretix.platform.core.LogMsgConstants;
import com.valretix.platform.thirdparty.TuiaAdHolder;
import com.qs.magic.sdk.listener.MagicVideoListener;
import com.qs.magic.sdk.util.CommonUtils;
import com.qs.magic.sdk.view.MagicVideoView;

public class TuiaVideo extends BaseVideoPlatform implements IUIDestroy {

    private static final String TAG = "ValretixAds_TuiaVideo";
    /**
     * Set to 1 when loading starts, 2 on a successful load, 3 when the ad closes and 4 on any
     * failure; it stays 0 until preload() runs.
     */
    private int mStatusCode = 0;
    private String mOurBlockId;
    private VideoEventListener mEventListener;
    private MagicVideoView mMagicVideoView;

    /**
     * Set by the reward callback and read when the ad closes; show() clears it so a reward from an
     * earlier play does not carry over.
     */
    private boolean canReward = false;
    /**
     * Guards the finish reports so they go out at most once per show() even if the close callback
     * fires again; show() clears it.
     */
    private boolean showingCompleted = false;

    @Override
    public String getPlatformName() {
        return "Tuia";
    }

    @Override
    public int getStatusCode() {
        // If the view has an ad cached locally the code becomes 2 even after a close (3) or a
        // failure (4); otherwise the last stored value is returned unchanged.
        if (null != mMagicVideoView) {
            if (mMagicVideoView.checkLocalData()) {
                mStatusCode = 2;
            }
        }
        return mStatusCode;
    }

    /**
     * Report ad event
     *
     * @param eventType
     */
    private void reportEvent(String eventType) {
        // With the inherited platformPriceLevel, a level of 0 or less gives "Tuia" and, for
        // example, level 3 gives "Tuia3", so reports are split by price level.
        String dspId = platformPriceLevel <= 0 ? "Tuia" : "Tuia" + platformPriceLevel;
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(dspId)
                .setDspVersion("1.2.2.7")
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportVideo(builder);
    }

    @Override
    public void preload(final Activity activity, final String appkey, final String blockId, String appSecret, VideoEventListener listener) {
        // Stored before the argument checks so that a failed check still reaches the caller's new
        // listener.
        mEventListener = listener;
        // Checks run in order activity, appKey, blockId; the first that fails sets code 4, logs,
        // reports and stops, and only the missing activity is reported as INVALID_ARGUMENT.
        if (null == activity) {
            mStatusCode = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.w(TAG, msg);
            if (null != mEventListener) {
                mEventListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, msg);
            }
            return;
        }
        if (TextUtils.isEmpty(appkey)) {
            mStatusCode = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.w(TAG, msg);
            if (null != mEventListener) {
                mEventListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.CONFIG_ERROR, msg);
            }
            return;
        }
        if (TextUtils.isEmpty(blockId)) {
            mStatusCode = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("blockId");
            LogUtil.w(TAG, msg);
            if (null != mEventListener) {
                mEventListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.CONFIG_ERROR, msg);
            }
            return;
        }

        LogUtil.w(TAG, "[Tuia] Preload start appKey = " + appkey
                + ", blockId = " + blockId);
        // State and the "03" report are set on the calling thread before the load is posted, so
        // getStatusCode() reads 1 right away.
        mStatusCode = 1;
        reportEvent("03");

        // Taken here so the view built below is bound to the application context rather than the
        // activity.
        final Application application = activity.getApplication();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TuiaAdHolder.init(application);
                LogUtil.d(TAG, "Start to load Tuia video AD.");
                // The view is built once; later preloads reuse it with the appKey and blockId it
                // was built with, but its callbacks read mEventListener, so events go to the
                // newest listener.
                if (null == mMagicVideoView) {
                    mMagicVideoView = new MagicVideoView(application, "", "", appkey, blockId,
                            CommonUtils.getPesudoDeviceId(application), new MagicVideoListener() {
                        @Override
                        public void onMagicRequestAd() {
                            LogUtil.d(TAG, "#onMagicRequestAd");
                        }

                        @Override
                        public void onMagicAdSuccessed() {
                            LogUtil.d(TAG, "#onMagicAdSuccessed");
                            // The listener gets an empty block id here rather than mOurBlockId.
                            mStatusCode = 2;
                            reportEvent("04");
                            if (null != mEventListener) {
                                mEventListener.onAdLoaded("");
                            }
                        }

                        @Override
                        public void onMagicAdShow() {
                            LogUtil.d(TAG, "#onMagicAdShow");
                            reportEvent("05");
                            if (null != mEventListener) {
                                mEventListener.onVideoStarted(mOurBlockId, getPlatformName());
                            }
                        }

                        @Override
                        public void onMagicAdEmpty() {
                            LogUtil.d(TAG, "#onMagicAdEmpty");
                            // An empty fill and a request failure both end in code 4 with
                            // THIRD_PARTY_ERROR; the failure adds the response body to the
                            // message.
                            mStatusCode = 4;
                            if (null != mEventListener) {
                                mEventListener.onAdLoadFailed("", ValretixAdsError.THIRD_PARTY_ERROR,
                                        "No ads fill.");
                            }
                        }

                        @Override
                        public void onMagicAdFailed(Response<String> response) {
                            LogUtil.d(TAG, "#onMagicAdFailed: " + response);
                            mStatusCode = 4;
                            if (null != mEventListener) {
                                mEventListener.onAdLoadFailed("", ValretixAdsError.THIRD_PARTY_ERROR,
                                        "No ads fill. [" + response.body() + "]");
                            }
                        }

                        @Override
                        public void onMagicRewarded(String result) {
                            LogUtil.d(TAG, "#onMagicReward:" + result);
                            // Only records the reward; the listener learns of it at close through
                            // onVideoFinished.
                            canReward = true;
                        }

                        @Override
                        public void onMagicAdClose(String result) {
                            LogUtil.d(TAG, "#onMagicAdClose:" + result);
                            mStatusCode = 3;
                            // Report the finish events only once per show
                            if (!showingCompleted) {
                                showingCompleted = true;
                                // The reward report "08" goes out before "07", and only if the
                                // reward callback fired during this show.
                                if (canReward) {
                                    reportEvent("08");
                                }
                                reportEvent("07");
                            }
                            // Unlike the reports, the listener is told on every close, with unlock
                            // code 1 and the reward flag.
                            if (null != mEventListener) {
                                mEventListener.onUnlockPlatform(1);
                                mEventListener.onVideoFinished(mOurBlockId, canReward);
                            }
                        }
                    });
                }
                // Runs on every preload, so calling preload() again re-requests an ad on the
                // existing view.
                mMagicVideoView.loadAd();
            }
        });
    }

    @Override
    public void show(final Activity activity, String extra, String blockId) {
        // A missing activity or block id fails at once on the calling thread, with unlock code 2
        // followed by onPlayFailed.
        if (null == activity || StringUtil.isEmpty(blockId)) {
            mStatusCode = 4;
            if (null != mEventListener) {
                mEventListener.onUnlockPlatform(2);
                mEventListener.onPlayFailed(mOurBlockId);
            }
            return;
        }
        // Reset before the post so the close callback of this play starts from a clean reward
        // state.
        canReward = false;
        showingCompleted = false;
        mOurBlockId = blockId;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Re-checks the cache on the UI thread right before playing; no cached ad takes
                // the same failure path as a bad argument.
                if (null != mMagicVideoView && mMagicVideoView.checkLocalData()) {
                    try {
                        // The show report "14" is sent before the view opens the video, so it goes
                        // out even if opening throws.
                        reportEvent("14");
                        mMagicVideoView.openNewVideoTask(activity, false);
                    } catch (Throwable e) {
                        mStatusCode = 4;
                        if (null != mEventListener) {
                            mEventListener.onUnlockPlatform(2);
                            mEventListener.onPlayFailed(mOurBlockId);
                        }
                    }
                } else {
                    mStatusCode = 4;
                    if (null != mEventListener) {
                        mEventListener.onUnlockPlatform(2);
                        mEventListener.onPlayFailed(mOurBlockId);
                    }
                }
            }
        });

    }

    @Override
    public String[] requiredPermission() {
        // No extra runtime permissions are requested for this source.
        return new String[0];
    }

    @Override
    public boolean isSDKIncluded() {
        return TuiaAdHolder.isSDKIncluded();
    }

    @Override
    public void onDestroy() {
        if (null != mMagicVideoView) {
            mMagicVideoView.destory();
        }
    }
}
