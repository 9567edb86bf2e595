/*
 * Runs one banner ad slot. Ad config is loaded on a background HandlerThread and rendered into one
 * of two stacked item views, and ads rotate on a timer. fetchAd and the refresh timer post a
 * message whose handler starts the config load. The config listener picks the first complete ad
 * entry, tells the outward listener on the main thread, and renders into the visible view on a
 * first load or into the hidden next view later. CurrentRenderListener either releases the first
 * show or schedules a slide, fade and scale switch, after which the two views swap roles. mStatus,
 * the attach and ready flags and both item views are shared by the worker thread, the main thread
 * and animator callbacks.
 */
package com.valretix.adx.comm.plugins.banner;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adx.api.banner.BannerAdListener;
import com.valretix.adx.api.banner.BannerView;
import com.valretix.adx.comm.pi.BVI;
import com.valretix.adx.comm.pi.OnRenderListener;
import com.valretix.adx.config.ADXConfigManager;
import com.valretix.adx.listener.AdxConfigRequestListener;
import com.valretix.adx.utils.JumpHelper;
import com.valretix.adx.utils.JumpListener;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.app.WeakHandler;
import com.valretix.core.helper.MainThreadScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * handleMessage runs on mHandlerThread's looper through the WeakHandler built in the constructor,
 * not on the main thread.
 */
public class BannerViewImpl implements BVI, WeakHandler.HandlerCallback {
    private static final String TAG = "ValretixAds_ADX_BannerViewImpl";
    /**
     * Passed as the timeout argument of loadAdxConfig in loadNetworkAd.
     */
    private static final long TIMEOUT_LOAD_CONFIG = 30000L;
    // 动画执行时长
    private static final long DURATION_TIME_ANIMATOR = 800;
    /**
     * The only message this class sends. handleMessage clears every pending message before
     * handling one, so a fetch and a refresh that are queued together result in a single load.
     */
    private static final int MSG_REQUEST_AD_CONFIG = 1;

    private BannerView mOutwardBannerView;
    private Activity mCurrentActivity;
    private WeakHandler mAsyncHandler;
    private HandlerThread mHandlerThread;
    private BannerAdListener mOutwardAdListener;
    private String mAppKey;
    private String mBlockId;
    private AdxConfigRequestListener mConfigRequestListener;
    /**
     * setRefresh keeps this between 30000 and 120000 ms. The next load is scheduled 5000 ms before
     * the period ends, and a page switch waits out whatever remains of the period.
     */
    private long mRefreshTimeMillisecond = 30 * 1000L;

    /**
     * mCurrentItemView is the visible page. mNextItemView stays invisible and receives every
     * render after the first, and resetBannerView swaps the two once the switch animation ends.
     */
    private BannerItemView mCurrentItemView;
    private BannerItemView mNextItemView;
    /**
     * Set and cleared by the window attach and detach callbacks. A show is only reported while
     * this is true.
     */
    private volatile boolean isAttachedToWindow = false;
    /**
     * Set to true by the first successful render or by the end of a switch animation, and cleared
     * when onAdShow is posted. Each of those events therefore yields at most one show report.
     */
    private volatile boolean isReadyForShowing = false;

    // 当前广告位状态
    private static final int STATUS_IDLE = 0;                 // 初始状态
    private static final int STATUS_LOADING = 1;              // 正在加载
    private static final int STATUS_LOAD_OK = 2;              // 加载成功
    private static final int STATUS_LOAD_FAILURE = 3;         // 加载失败
    private static final int STATUS_RENDERING = 10;           // 渲染中
    private static final int STATUS_RENDER_OK = 11;           // 渲染成功
    private static final int STATUS_RENDER_FAILURE = 12;      // 渲染失败
    /**
     * Written from the config listener, the main thread and the render listener. fetchAd reads it
     * to decide between starting a load and merging the request.
     */
    private volatile int mStatus = STATUS_IDLE;

    // 加载中被合并的重复请求次数
    private volatile int adLoadCount = 0;
    /**
     * Only updated on renders after the first. While it is still 0, the elapsed time is huge, so
     * the first switch happens with no delay.
     */
    private long lastRenderSuccessTime = 0;
    /**
     * fetchAd resets this to false whenever no load is running. A fetch-triggered render therefore
     * goes into the visible view and counts as a first show, while timer-triggered reloads keep it
     * true and go through the switch animation.
     */
    private boolean isFirstLoadSuccess = false;
    /**
     * Set when the show callback fires. From then on, a fetchAd that arrives during a load returns
     * early instead of being merged.
     */
    private boolean isShowing = false;

    private List<AdData.AdInfo> mAdInfoList;
    /**
     * Both are filled in tryCallShowCallback and used by the click listener for its report and its
     * jump, so they are null until the first show.
     */
    private AdData mCurrentAdData;
    private AdData.AdInfo mCurrentAdInfo;
    private CurrentRenderListener mRenderListener = new CurrentRenderListener();
    private BannerClickListener mBannerClickListener = null;

    // 动画
    private AnimatorSet mSwitchAnimatorSet;
    private ObjectAnimator mSlipInAnimator;
    private ObjectAnimator mFadeOutAnimator;
    private AnimatorSet mScaleOutAnimatorSet;

    public BannerViewImpl(BannerView container, Activity activity, String appKey, String blockId,
                          BannerAdListener adListener) {
        this.mOutwardBannerView = container;
        this.mCurrentActivity = activity;
        this.mAppKey = appKey;
        this.mBlockId = blockId;
        this.mOutwardAdListener = adListener;

        initView(activity);

        // The thread must be started before getLooper is called, otherwise there is no looper for
        // the WeakHandler to use.
        mHandlerThread = new HandlerThread("mg-load-task");
        mHandlerThread.start();
        mAsyncHandler = new WeakHandler(mHandlerThread.getLooper(), this);

        mConfigRequestListener = new AdxConfigRequestListener() {
            @Override
            public void onFinished(String blockId) {
                // Set before the data is checked. If the data turns out empty or invalid, onError
                // below overwrites it with STATUS_LOAD_FAILURE.
                mStatus = STATUS_LOAD_OK;
                // Looks up the config by the stored mBlockId, not by the blockId passed to this
                // callback.
                final AdData adData = ADXConfigManager.getInstance().getConfigDataByBlockId(mBlockId);
                // The list is created once and refilled by each load, so findAdData returns the
                // first valid entry of this load.
                if (mAdInfoList == null) {
                    mAdInfoList = new ArrayList<>();
                }
                // A null AdData, a null list or an empty list all lead to onError with "ad data is
                // empty.".
                if (adData != null && adData.getAdInfos() != null && adData.getAdInfos().size() > 0) {
                    LogUtil.d(TAG, "ValreTix-Adx banner ads config load success!");
                    mAdInfoList.clear();
                    mAdInfoList.addAll(adData.getAdInfos());

                    // Scans the list that was just refilled. A list with entries but none complete
                    // leads to the "invalided" error branch.
                    AdData.AdInfo info = findAdData();
                    if (info != null) {
                        AdxReportHelper.report(info, adData.getBlockId(), "02");
                        MainThreadScheduler.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mOutwardAdListener != null) {
                                    mOutwardAdListener.onAdLoaded();
                                }
                            }
                        });
                        // A separate post from onAdLoaded. Both go through the same main-thread
                        // scheduler, so the load callback is queued ahead of the render.
                        MainThreadScheduler.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mStatus = STATUS_RENDERING;
                                // On a first load the ad is drawn straight into the visible view.
                                // Later loads draw into the hidden next view so the switch
                                // animation can slide it in.
                                if (!isFirstLoadSuccess) {
                                    mCurrentItemView.render(adData, mRenderListener);
                                } else {
                                    mNextItemView.render(adData, mRenderListener);
                                }
                            }
                        });
                    } else {
                        LogUtil.w(TAG, "ValreTix-Adx banner ads config load failed: ad data info is invalided.");
                        // Calls this listener's own onError, which sets the failure status and
                        // reports the failure to the outward listener.
                        onError(-1, "ad data info is invalided.");
                    }
                } else {
                    onError(-1, "ad data is empty.");
                }
            }

            @Override
            public void onError(final int code, final String errorMsg) {
                mStatus = STATUS_LOAD_FAILURE;
                LogUtil.w(TAG, "ValreTix-Adx banner ads config load failed: " +
                        "code = " + code + ", msg = " + errorMsg);
                MainThreadScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mOutwardAdListener != null) {
                            mOutwardAdListener.onAdLoadFailed(code, errorMsg);
                        }
                    }
                });
            }
        };
    }

    /**
     * The next view is added first and the current view second, so the current view sits on top.
     * One click listener instance serves the container and both item views.
     */
    private void initView(Activity activity) {
        mCurrentItemView = new BannerItemView(activity);
        mNextItemView = new BannerItemView(activity);
        mNextItemView.setVisibility(View.INVISIBLE);
        mOutwardBannerView.addView(mNextItemView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mOutwardBannerView.addView(mCurrentItemView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mBannerClickListener = new BannerClickListener();
        mOutwardBannerView.setOnClickListener(mBannerClickListener);
        mCurrentItemView.setOnClickListener(mBannerClickListener);
        mNextItemView.setOnClickListener(mBannerClickListener);
    }

    /**
     * 当前广告页切换完成后重置BannerView
     */
    private void resetBannerView() {
        // 交换两个ItemView
        BannerItemView tempView = mCurrentItemView;
        // Swaps the two views. The old page was left at alpha 0.618 and scale 0.9 by the switch
        // animators, so both views get alpha and scale set back to 1 before the old one becomes
        // the hidden target for the next render.
        mCurrentItemView = mNextItemView;
        mCurrentItemView.setScaleX(1.0f);
        mCurrentItemView.setScaleY(1.0f);
        mCurrentItemView.setAlpha(1.0f);
        mCurrentItemView.setVisibility(View.VISIBLE);
        mNextItemView = tempView;
        mNextItemView.setVisibility(View.INVISIBLE);
        mNextItemView.setScaleX(1.0f);
        mNextItemView.setScaleY(1.0f);
        mNextItemView.setAlpha(1.0f);
    }

    /**
     * 广告切换动画
     */
    private void startPageSwitching() {
        // An unfinished switch is cancelled before a new set is built, so two switches never drive
        // the same views at once.
        if (mSwitchAnimatorSet != null && mSwitchAnimatorSet.isRunning()) {
            mSwitchAnimatorSet.cancel();
            mSwitchAnimatorSet = null;
        }
        mSwitchAnimatorSet = new AnimatorSet();
        // The incoming view slides in while the outgoing one fades and shrinks, all over 800 ms
        // with linear timing.
        mSwitchAnimatorSet.playTogether(getSlipInAnimator(), getFadeOutAnimator(),
                getScaleOutAnimator());
        mSwitchAnimatorSet.setInterpolator(new LinearInterpolator());
        mSwitchAnimatorSet.setDuration(DURATION_TIME_ANIMATOR);
        mSwitchAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                MainThreadScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.i("动画开始执行...");
                        // Brings the incoming view above the outgoing one in z-order so it draws
                        // on top while it slides in.
                        mNextItemView.bringToFront();
                        mNextItemView.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                LogUtil.i("动画执行结束...");
                // The views are swapped before the ready flag is set, so tryCallShowCallback reads
                // the ad from the view that is now current.
                resetBannerView();
                isReadyForShowing = true;
                tryCallShowCallback();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        mSwitchAnimatorSet.start();
    }

    private ObjectAnimator getSlipInAnimator() {
        if (mSlipInAnimator != null && mSlipInAnimator.isRunning()) {
            mSlipInAnimator.cancel();
            mSlipInAnimator = null;
        }

        // Moves the incoming view from one full width to the right back to 0. For example, with a
        // width of 1080 px it starts 1080 px offset; a view that has not been laid out has width 0
        // and does not move.
        mSlipInAnimator = ObjectAnimator.ofFloat(
                mNextItemView,
                "translationX",
                mNextItemView.getWidth(), 0.0f);

        mSlipInAnimator.setInterpolator(new LinearInterpolator());
        mSlipInAnimator.setDuration(DURATION_TIME_ANIMATOR);
        return mSlipInAnimator;
    }

    private ObjectAnimator getFadeOutAnimator() {
        if (mFadeOutAnimator != null && mFadeOutAnimator.isRunning()) {
            mFadeOutAnimator.cancel();
            mFadeOutAnimator = null;
        }

        // Fades the outgoing page from fully opaque to alpha 0.618 rather than to 0.
        mFadeOutAnimator = ObjectAnimator.ofFloat(
                mCurrentItemView,
                "alpha",
                1.0f, 0.618f);

        mFadeOutAnimator.setInterpolator(new LinearInterpolator());
        mFadeOutAnimator.setDuration(DURATION_TIME_ANIMATOR);
        return mFadeOutAnimator;
    }

    private AnimatorSet getScaleOutAnimator() {
        if (mScaleOutAnimatorSet != null && mScaleOutAnimatorSet.isRunning()) {
            mScaleOutAnimatorSet.cancel();
            mScaleOutAnimatorSet = null;
        }

        // Both axes shrink the outgoing page to 90 % of its size.
        float endScale = 0.9f;
        ObjectAnimator scaleAnim1 = ObjectAnimator.ofFloat(
                mCurrentItemView,
                "scaleX",
                1.0f, endScale);
        scaleAnim1.setInterpolator(new LinearInterpolator());
        scaleAnim1.setDuration(DURATION_TIME_ANIMATOR);

        ObjectAnimator scaleAnim2 = ObjectAnimator.ofFloat(
                mCurrentItemView,
                "scaleY",
                1.0f, endScale);
        scaleAnim2.setInterpolator(new LinearInterpolator());
        scaleAnim2.setDuration(DURATION_TIME_ANIMATOR);

        mScaleOutAnimatorSet = new AnimatorSet();
        mSwitchAnimatorSet.playTogether(scaleAnim1, scaleAnim2);
        mSwitchAnimatorSet.setInterpolator(new LinearInterpolator());
        mSwitchAnimatorSet.setDuration(DURATION_TIME_ANIMATOR);
        return mScaleOutAnimatorSet;
    }

    @Override
    public void fetchAd() {
        LogUtil.i(TAG, "Start to load ad config: " + mBlockId);
        if (mStatus != STATUS_LOADING) {
            isFirstLoadSuccess = false;
            // 间隔50ms执行 loadNetworkAd方法
            mAsyncHandler.sendEmptyMessageDelayed(MSG_REQUEST_AD_CONFIG, 50);
        } else {
            if (isShowing) {
                // 正在展示中，重复调用load无效果
                LogUtil.d("ADX banner ads are loaded, please add banner view to your page first.");
                return;
            }
            // 配置接口正在加载时，合并重复请求
            adLoadCount++;
            LogUtil.d("ADX banner ads are loading, merging duplicate requests.");
        }
    }

    @Override
    public void setRefresh(int seconds) {
        // For example, 0 or -5 become 30, 200 becomes 120 and 45 stays 45, which gives 45000 ms.
        if (seconds <= 0) {
            seconds = 30;
        } else if (seconds > 120) {
            seconds = 120;
        }
        // Before the first call the period is the 30 s default.
        mRefreshTimeMillisecond = seconds * 1000L;
    }

    @Override
    public void destroy() {
        if (mAsyncHandler != null) {
            mAsyncHandler.removeCallbacksAndMessages(null);
            mAsyncHandler = null;
            mHandlerThread.quit();
        }
        mCurrentActivity = null;
        mOutwardBannerView = null;
        mOutwardAdListener = null;
    }

    /**
     * 根据广告展示时机，执行展示广告的回调
     */
    private void tryCallShowCallback() {
        // All four conditions must hold. Whichever event completes the set last (a render, the end
        // of a switch or an attach) triggers the report.
        if (mStatus == STATUS_RENDER_OK && isAttachedToWindow && isReadyForShowing
                && mOutwardAdListener != null) {
            isShowing = true;
            isReadyForShowing = false;

            // 广告展示事件上报
            mCurrentAdData = mCurrentItemView.getAdData();
            // This findAdData belongs to AdData, not to the method of the same name in this class.
            mCurrentAdInfo = mCurrentAdData.findAdData();
            AdxReportHelper.report(mCurrentAdInfo, mBlockId, "05");

            MainThreadScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mOutwardAdListener.onAdShow();
                }
            });

            // 刷新时间到达前5秒开始请求下一条广告
            long delay = mRefreshTimeMillisecond - 5000;
            mAsyncHandler.sendEmptyMessageDelayed(MSG_REQUEST_AD_CONFIG, delay);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Attaching can release a show that rendered while the view was off-window.
        isAttachedToWindow = true;
        tryCallShowCallback();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onFinishTemporaryDetach() {
        // Finishing a temporary detach counts as re-attaching and can release a pending show in
        // the same way.
        isAttachedToWindow = true;
        tryCallShowCallback();
    }

    @Override
    public void onDetachedFromWindow() {
        isAttachedToWindow = false;
    }

    @Override
    public void onStartTemporaryDetach() {
        // Clears the flag so no show is reported while the view is temporarily detached.
        isAttachedToWindow = false;
    }

    @Override
    public void handleMessage(Message msg) {
        // Clears all pending messages, including the one being handled, so a refresh timer and a
        // fetch that are both queued cannot start two loads.
        mAsyncHandler.removeCallbacksAndMessages(null);
        switch (msg.what) {
            case MSG_REQUEST_AD_CONFIG:
                loadNetworkAd();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first entry with non-null basic, extra and event-tracking info, or null when the
     * list is null, empty or has no such entry.
     */
    private AdData.AdInfo findAdData() {
        if (mAdInfoList != null && mAdInfoList.size() > 0) {
            for (AdData.AdInfo info : mAdInfoList) {
                if (info != null && info.getBasicInfo() != null
                        && info.getExtraInfo() != null
                        && info.getEventTraking() != null) {
                    return info;
                }
            }
        }
        return null;
    }

    private void loadNetworkAd() {
        LogUtil.i("开始请求广告>>>");
        // While the status is STATUS_LOADING, fetchAd merges calls instead of posting another
        // load.
        mStatus = STATUS_LOADING;
        ADXConfigManager.getInstance().loadAdxConfig(AdData.AD_TYPE_BANNER, mAppKey,
                mBlockId, TIMEOUT_LOAD_CONFIG, mConfigRequestListener);
    }

    /**
     * One instance is shared by both item views, so it always acts on whichever view is current at
     * the moment it runs.
     */
    private class CurrentRenderListener implements OnRenderListener {
        @Override
        public void onRenderSuccess() {
            mStatus = STATUS_RENDER_OK;
            // 首次展示广告
            if (!isFirstLoadSuccess) {
                isFirstLoadSuccess = true;
                // The first ad was drawn into the visible view, so it only needs the show gate,
                // with no animation.
                isReadyForShowing = true;
                tryCallShowCallback();
            } else {
                // 第二次及以后
                long curTime = System.currentTimeMillis();
                // 距上次渲染成功的时长已达到刷新时间则立即切换，否则等待剩余时长后切换
                long lastShowTime = curTime - lastRenderSuccessTime;
                lastRenderSuccessTime = curTime;
                // For example, with a 30000 ms period and the previous render 26000 ms ago, the
                // switch waits 4000 ms; if 31000 ms have passed, it switches at once.
                long nextSwitchPageDelayed = (mRefreshTimeMillisecond <= lastShowTime) ?
                        0 : (mRefreshTimeMillisecond - lastShowTime);

                // Posted to the main looper because the animators and view changes must run on the
                // UI thread.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 广告切换动画
                        startPageSwitching();
                    }
                }, nextSwitchPageDelayed);
            }
        }

        @Override
        public void onRenderFailed() {
            // Retries through fetchAd unless destroy has cleared the handler. Because fetchAd
            // resets isFirstLoadSuccess, the retry renders into the visible view.
            mStatus = STATUS_RENDER_FAILURE;
            LogUtil.w(TAG, "ValreTix-Adx banner ads config load success, ad container render failed.");
            if (mAsyncHandler != null) {
                fetchAd();
            }
        }
    }

    private class BannerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Reports and opens the ad from the last show, not one that is rendered but hidden.
            AdxReportHelper.report(mCurrentAdInfo, mBlockId, "06");
            JumpHelper.getInstance().jump(mCurrentActivity, mCurrentAdData, mBlockId,
                    new JumpListener() {
                        @Override
                        public void onBrowserClose() {

                        }
                    });
            if (mOutwardAdListener != null) {
                mOutwardAdListener.onAdClicked();
            }
        }
    }
}
