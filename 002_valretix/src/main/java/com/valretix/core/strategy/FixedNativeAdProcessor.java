/*
 * Loads fixed native ads for one block across several ad platforms, and gives each request one
 * result on the main thread through the request's listener. performLoadAd turns a request away
 * while another is in flight, unless that one is older than three minutes. It then checks the
 * block id, the block config, the block impression limit and the network, and then either serves a
 * ready platform from the cache or starts every platform that needs a reload. ListenerProxy
 * receives the platforms' events: the first success is delivered, later successes stay in the
 * ready set for the next request, and failures are counted until every started platform has
 * failed. Display events raise the stored impression counts that the limit checks read on later
 * requests.
 */
package com.valretix.core.strategy;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.valretix.ads.api.AdError;
import com.valretix.ads.api.AdSlot;
import com.valretix.adutil.parser.ShowLimit;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.common.utils.StringUtil;
import com.valretix.common.utils.Utils;
import com.valretix.core.ClientProperties;
import com.valretix.core.ErrorConstants;
import com.valretix.core.app.LifecycleManager;
import com.valretix.core.config.AppBlockConfig;
import com.valretix.core.config.ConfigContainer;
import com.valretix.core.config.GlobalConfig;
import com.valretix.core.config.SupplierBlockInfo;
import com.valretix.core.helper.ShowLimitHelper;
import com.valretix.platform.core.IUIDestroy;
import com.valretix.platform.core.IUIDisplay;
import com.valretix.platform.nativead.AbstractFixedNativePlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

/**
 * Calls into it can come from any thread, but every listener callback is delivered on the main
 * looper through mMainHandler.
 */
public class FixedNativeAdProcessor {

    private static final String TAG = "ValretixAds_FixedNativeAdProcessor";
    /** Message type when ad load success. */
    private static final int MSG_LOAD_SUCCESS = 0x100;
    /** Message type when ad load fail. */
    private static final int MSG_LOAD_FAILED = 0x101;
    /** from SDK start when request has not comeback , consider call it as a time overrun */
    private static final long THRESHOLD_REQUEST_INTERVAL = 3*60*1000000000L;

    /**
     * Bound to the main looper, so both the request callbacks and any platform loads posted from a
     * background thread run on the UI thread.
     */
    private Handler mMainHandler;
    private List<AbstractFixedNativePlatform> mAllPlatformList;
    private ConfigContainer mConfigContainer;
    /**
     * One proxy is shared by every platform and is re-armed with each new request, so the
     * platforms' results are all counted against the latest started request.
     */
    private ListenerProxy mListenerProxy;
    /**
     * Non-null only while platform loads are in flight; performLoadAd reads it to turn away
     * overlapping requests, and resetAdRequest clears it.
     */
    private volatile AdRequest mCurrAdRequest;
    /**
     * Platforms that reported a loaded ad which has not yet been handed out; they serve as a cache
     * for the next request. Each is removed once its data is sent.
     */
    private volatile Set<AbstractFixedNativePlatform> mReadyPlatformList;
    /**
     * The request that the next posted message is addressed to; resetAdRequest sets it just before
     * each message is built.
     */
    private AdRequest mImminentAdRequest;
    private String blockId;
    /**
     * Time from System.nanoTime when the last request was accepted; starting at 0 lets the first
     * request pass the timeout check.
     */
    private long lastRequestTime = 0;

    /**
     * The lifecycle events forwarded to the platforms; realLoadAd registers the activity for only
     * these two.
     */
    private static Set<LifecycleManager.Status> statuses = new HashSet<>();
    static {
        statuses.add(LifecycleManager.Status.ON_RESUME);
        statuses.add(LifecycleManager.Status.ON_DESTROY);
    }

    /**
     * Activity's lifecycle callback.
     */
    private LifecycleManager.LifecycleCallback lifecycleCallback = new LifecycleManager.LifecycleCallback() {
        @Override
        public void callback(LifecycleManager.Status status) {
            // No platforms means nothing to forward.
            if (mAllPlatformList == null || mAllPlatformList.size() == 0) {
                return;
            }
            for (AbstractFixedNativePlatform platform : mAllPlatformList) {
                // A platform gets the resume call only if it implements IUIDisplay and the destroy
                // call only if it implements IUIDestroy; other platforms are skipped.
                if (status.equals(LifecycleManager.Status.ON_RESUME) && platform instanceof IUIDisplay) {
                    ((IUIDisplay) platform).onResume();
                } else if (status.equals(LifecycleManager.Status.ON_DESTROY) && platform instanceof IUIDestroy){
                    ((IUIDestroy) platform).onDestroy();
                }
            }
        }
    };

    /**
     * Package-private, so instances come only from code in this package. The platform list is held
     * as given, and both the load loop and the lifecycle callback iterate it.
     */
    FixedNativeAdProcessor(@NonNull String blockId, ConfigContainer container,
                      List<AbstractFixedNativePlatform> platformList) {
        this.blockId = blockId;
        mConfigContainer = container;
        mAllPlatformList = platformList;
        mListenerProxy = new ListenerProxy();
        mReadyPlatformList = new HashSet<>();
        mMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                AdEventListener listener;
                // Each message carries mImminentAdRequest as it was when the message was sent.
                // resetAdRequest therefore has to run before any message is sent, or the callback
                // reaches the wrong request or none.
                Object[] pair = (Object[]) msg.obj;
                // pair[0] is the request captured at send time and pair[1] is the payload: native
                // ad data on success, an AdError on failure.
                AdRequest request = (AdRequest) pair[0];
                // Success reaches the caller as event type 1 and failure as type 2, which match
                // the type codes ListenerProxy receives from the platforms.
                switch (msg.what) {
                    case MSG_LOAD_SUCCESS:
                        if (request != null && request.getListener() != null) {
                            listener = request.getListener();
                            listener.onEvent(new AdEvent(1, pair[1]));
                        } else {
                            LogUtil.e(TAG, "Fatal error: can not find user's request or listener instance.");
                        }
                        break;
                    case MSG_LOAD_FAILED:
                        if (request != null && request.getListener() != null) {
                            listener = request.getListener();
                            listener.onEvent(new AdEvent(2, pair[1]));
                        } else {
                            LogUtil.e(TAG, "Fatal error: can not find user's request or listener instance.");
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Whether the number of ads of the specified block is full.
     *
     * @return 是否超出策略广告展示次数
     */
    private static boolean isUpperImpressionLimit(AppBlockConfig blockInfo) {
        // The block-wide impression count is stored under the plain block id, the same key the
        // display event (type 4) increments.
        String blockId = blockInfo.getBlockId();
        ShowLimit limit = ShowLimitHelper.getShowLimit(blockId);
        int upperLimit = blockInfo.getShowLimit();
        int impression = limit.getImpression();
        LogUtil.d(TAG, "The block(id = " + blockId + ") is limited to " + upperLimit + " impressions.");
        LogUtil.d(TAG, "The block(id = " + blockId + ") has been shown " + impression + " times.");
        // A limit of 0 means unlimited. With a limit of 5 and 5 impressions recorded the block is
        // full; with 4 it is not.
        return upperLimit != 0 && limit.getImpression() >= upperLimit;
    }

    /**
     * Whether the number of ads performed by the specified advertiser has been full.
     *
     * @param blockId Specified block id
     * @param blockInfo Advertiser config object
     * @return 是否超出策略广告展示次数
     */
    private static boolean isUpperPlatformImpressionLimit(String blockId, SupplierBlockInfo blockInfo) {
        // A limit of zero or below means this platform has no cap.
        if (blockInfo.getShowLimit() <= 0) {
            return false;
        }

        // 获取某个广告平台的展示次数
        ShowLimit platformLimit = ShowLimitHelper.getShowLimit(
                getShowLimitKeyForPlatform(blockId, blockInfo.getUniqueId(), blockInfo.isPrior()));
        // The count comes from the hashed per-platform key, so it only sees displays that were
        // recorded through that same key in the display event.
        int impression = platformLimit.getImpression();

        // With a limit of 3, the platform is skipped once it has 3 recorded displays.
        return impression >= blockInfo.getShowLimit();
    }

    /**
     * Check whether the advertising platform needs to reload the advertisement.
     *
     * @return 判断是否需要重新加载
     */
    private static boolean isPlatformNeedRefresh(AbstractFixedNativePlatform platform) {
        // A platform is reloaded when it was never loaded, finished, failed, or timed out; a
        // platform that is loading or holds a loaded ad is left alone.
        int statusCode = platform.getStatusCode();
        if (statusCode == AbstractFixedNativePlatform.STATUS_CODE_INIT || statusCode == AbstractFixedNativePlatform.STATUS_CODE_FINISHED
                || statusCode == AbstractFixedNativePlatform.STATUS_CODE_ERROR || platform.isTimeout()) {
            return true;
        }
        return false;
    }

    /**
     * Gives each platform its own impression counter within the block; prior platforms add a fixed
     * suffix, so a prior and a normal entry with the same unique id keep separate counts. The
     * result is hashed with MD5.
     */
    private static String getShowLimitKeyForPlatform(String blockId, String uniqueId, boolean prior) {
        String key = blockId + uniqueId;
        if (prior) {
            key += "priorit";
        }
        return Utils.md5(key);
    }

    /**
     * Always addresses the error to mImminentAdRequest, so the caller must have set it through
     * resetAdRequest first.
     */
    private void sendErrorMsg(Object obj) {
        Message msg = mMainHandler.obtainMessage(MSG_LOAD_FAILED);
        msg.obj = new Object[]{mImminentAdRequest, obj};
        msg.sendToTarget();
    }

    /**
     * Synchronized on the processor, as is the success path of ListenerProxy, so a new request and
     * a platform result cannot change the shared request and ready-set state at the same time.
     */
    public synchronized void performLoadAd(final Activity activity, final AdRequest request) {
        //上一次请求未完成时拒绝新的请求
        if (mCurrAdRequest != null) {
            // If a request has been in flight for 180 seconds or more without a callback, it is
            // dropped and the new request goes ahead.
            if (!isRequestTimeout()) {//预防没有回调就认定成功或失败
                Log.e("tag_valretix", "The last load request was not completed, please try again later.");
                return;
            }
        }
        // The timer restarts for every accepted request, including the ones that end early with an
        // error.
        lastRequestTime = System.nanoTime();
        // Marks the new request as the message target and clears the in-flight marker, so each
        // early return below leaves nothing in flight.
        resetAdRequest(request);
        String requestBlockId = request.getSlot().getBlockId();
        // An empty block id in the request passes this check; only a non-empty id that differs
        // from this processor's id is rejected.
        if (!StringUtil.isEmpty(requestBlockId) && !requestBlockId.equals(blockId)) {
            Log.w("tag_valretix", "The block ID(" + requestBlockId + ") does not be match or not exist.");
            resetAdRequest(request);
            sendErrorMsg(new AdError(ErrorConstants.ERROR_CODE_BLOCK_ID_MISMATCH, ErrorConstants.ERROR_MSG_BLOCK_ID_MISMATCH));
            return;
        }

        // 根据广告位ID获取广告位信息类
        final AppBlockConfig appBlock = mConfigContainer.getBlockConfigById(requestBlockId);
        // The config lookup uses the id from the request, and the request is rejected if that
        // block has no config or there are no platforms.
        if (appBlock == null || mAllPlatformList.size() == 0) {
            LogUtil.w(TAG, "appBlock="+appBlock+", PlatformList="+mAllPlatformList);
            Log.w("tag_valretix", "The block ID(" + requestBlockId + ") does not be match or not exist.");
            resetAdRequest(request);
            sendErrorMsg(new AdError(ErrorConstants.ERROR_CODE_BLOCK_ID_MISMATCH, ErrorConstants.ERROR_MSG_BLOCK_ID_MISMATCH));
            return;
        }

        // 判断该广告位展示次数是否超额
        if (isUpperImpressionLimit(appBlock)) {
            LogUtil.d(TAG, "The impressions of block " + requestBlockId+ " is upper than limit.");
            resetAdRequest(request);
            sendErrorMsg(new AdError(ErrorConstants.ERROR_CODE_DISPLAY_TIMES_EXCEEDED_LIMITS, ErrorConstants.ERROR_MSG_DISPLAY_TIMES_EXCEEDED_LIMITS));
            return;
        }

        //使用缓存
        if (mReadyPlatformList.size() > 0) {
            // Prior platforms are served first, then a weighted random pick among the rest; if the
            // pick returns null the code goes on to a network load.
            AbstractFixedNativePlatform ready = chooseADPlatform(mReadyPlatformList);
            if (ready != null) {
                LogUtil.d(TAG, "存在缓存，使用本地缓存...");
                resetAdRequest(request);
                Message msg = mMainHandler.obtainMessage(MSG_LOAD_SUCCESS);
                msg.obj = new Object[]{mImminentAdRequest, ready.getNativeADData()};
                msg.sendToTarget();
                // The served platform leaves the cache so that its ad is handed out only once.
                mReadyPlatformList.remove(ready);
                return;
            }
        }

        // 无网
        if (!NetworkUtil.isConnected(ClientProperties.sApplicationContext)) {
            // Checked after the cache, so ads that are already loaded can still be served offline.
            Log.w("tag_valretix", "No network connection!");
            resetAdRequest(request);
            sendErrorMsg(new AdError(ErrorConstants.ERROR_CODE_NETWORK_DISCONNECT, ErrorConstants.ERROR_MSG_NETWORK_DISCONNECT));
            return;
        }

        // SDK策略中配置的网络类型
        GlobalConfig globalConfig = mConfigContainer.getGlobalConfig();
        if (null != globalConfig) {
            // A value of 0 limits ad requests to Wi-Fi; every other value allows any connected
            // network.
            int networkType = globalConfig.getSupportNetworkType();
            // networkType为0时表示仅在Wi-Fi模式下请求广告
            if (networkType == 0 &&
                    NetworkUtil.NetworkType.NETWORK_WIFI != NetworkUtil.getNetworkType(ClientProperties.sApplicationContext)) {
                Log.w("tag_valretix", "Network type mismatch!");
                resetAdRequest(request);
                sendErrorMsg(new AdError(ErrorConstants.ERROR_CODE_NETWORK_TYPE_MISMATCH, ErrorConstants.ERROR_MSG_NETWORK_TYPE_MISMATCH));
                return;
            }
        }

        // 寻找需要加载广告的平台列表
        List<AbstractFixedNativePlatform> needLoadPlatform = new ArrayList<>();// 待加载广告平台
        // Platforms over their own display cap are skipped entirely, and platforms that are
        // loading or already loaded are not restarted.
        for (final AbstractFixedNativePlatform platform : mAllPlatformList) {
            SupplierBlockInfo supplierInfo = platform.getSupplierBlockInfo();
            if (isUpperPlatformImpressionLimit(requestBlockId, supplierInfo)) {
                // 展示次数超过策略限制
                LogUtil.d(TAG, "The impressions of platform " + platform.getMaskPlatformName() + " is upper than limit.");
                continue;
            }
            if (isPlatformNeedRefresh(platform)) {
                needLoadPlatform.add(platform);
            } else {
                LogUtil.d(TAG, "The platform " + platform.getRealPlatformName() + "[id="
                        + platform.getPlatformId() +"] is loading or loaded.");
            }
        }

        // The platform count must be set before mListenerProxy.setAdRequest copies it; the proxy
        // counts failures down from it.
        if (needLoadPlatform.size() > 0) {
            //记录本次需要加载的广告平台数量
            request.setPlatformNum(needLoadPlatform.size());
            //缓存当前最新启动的请求
            updateAdRequest(request);
            //设置监听事件需要监听的广告商上限
            mListenerProxy.setAdRequest(request);
            // 通知各广告加载器开始加载广告
            for (final AbstractFixedNativePlatform platform : needLoadPlatform) {
                // realLoadAd must run on the UI thread, so calls made from a background thread are
                // posted to the main handler instead.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    realLoadAd(activity, request, platform);
                } else {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            realLoadAd(activity, request, platform);
                        }
                    });
                }
            }
        } else {
            // mImminentAdRequest still holds this request from the earlier reset, so the NO_AD
            // error reaches the caller.
            LogUtil.d(TAG, "All AD platforms are loading or have loaded successfully.");
            sendErrorMsg(new AdError(ErrorConstants.ERROR_CODE_NO_AD, ErrorConstants.ERROR_MSG_NO_AD));
        }
    }

    private boolean isRequestTimeout(){
        // True once 180 seconds have passed since lastRequestTime.
        return System.nanoTime() - lastRequestTime >= THRESHOLD_REQUEST_INTERVAL;
    }

    /**
     * 真正执行广告加载方法，放在UI线程运行
     */
    private void realLoadAd(Activity activity, AdRequest request, AbstractFixedNativePlatform platform) {
        // The activity is registered again on every platform load, so its resume and destroy
        // events reach the platforms.
        LifecycleManager.get().registerActivity(activity, statuses, lifecycleCallback);
        platform.setAdEventListener(mListenerProxy);
        // The platform receives a new slot carrying this processor's block id and the caller's ad
        // count.
        platform.loadAd(activity, createNewSlot(blockId, request.getSlot()));
    }

    /**
     * Only the ad count is copied from the caller's slot.
     */
    private static AdSlot createNewSlot(String newBlockId, AdSlot oldSlot) {
        return new AdSlot.Builder()
                .setBlockId(newBlockId)
                .setAdCount(oldSlot.getAdCount()).build();
    }

    /**
     * Returns a JSON object that maps the masked name of each cached ready platform to true, for
     * example an empty object when nothing is cached.
     */
    public String getReadyPlatformSet() {
        if (mReadyPlatformList != null) {
            Iterator<AbstractFixedNativePlatform> iterator = mReadyPlatformList.iterator();
            Map<String,Boolean> params = new HashMap<>();
            while (iterator.hasNext()) {
                AbstractFixedNativePlatform platform = iterator.next();
                params.put(platform.getMaskPlatformName(),true);
            }
            return new JSONObject(params).toString();
        } else {
            return "";
        }
    }

    /**
     * With a single ready platform it is returned whatever its priority; otherwise prior platforms
     * win over normal ones.
     */
    private synchronized AbstractFixedNativePlatform chooseADPlatform(Set<AbstractFixedNativePlatform> readyPlatformList) {
        if (readyPlatformList.size() > 0) {
            if (readyPlatformList.size() == 1) {
                return (AbstractFixedNativePlatform) readyPlatformList.toArray()[0];
            }
            List<AbstractFixedNativePlatform> priorList = new ArrayList<AbstractFixedNativePlatform>();
            List<AbstractFixedNativePlatform> normalList = new ArrayList<AbstractFixedNativePlatform>();
            for (AbstractFixedNativePlatform platform : readyPlatformList) {
                if (platform.isPrior()) {
                    priorList.add(platform);
                } else {
                    normalList.add(platform);
                }
            }

            // Falls back to the normal platforms only when there is no prior platform.
            AbstractFixedNativePlatform ready = choosePriorADPlatform(priorList);
            if (ready == null) {
                ready = chooseNormalADPlatform(normalList);
            }
            return ready;
        } else {
            return null;
        }
    }

    private AbstractFixedNativePlatform choosePriorADPlatform(List<AbstractFixedNativePlatform> priorList) {
        if (priorList.size() > 0) {
            // Sorts in place by ascending supplier index, so the prior platform with the lowest
            // index is served.
            Collections.sort(priorList, new PriorityComparator());
            return priorList.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns null for an empty list; otherwise defers to the weighted pick.
     */
    private AbstractFixedNativePlatform chooseNormalADPlatform(List<AbstractFixedNativePlatform> normalList) {
        if (normalList.size() > 0) {
            return pickGenericPlatform(normalList);
        } else {
            return null;
        }
    }

    /**
     * 根据平台的权重随机选择一个平台
     *
     * @return 被选中的广告平台
     */
    private AbstractFixedNativePlatform pickGenericPlatform(List<AbstractFixedNativePlatform> preLoadList) {
        // Null or empty lists give no platform, and a single entry is returned without drawing a
        // random number.
        if (preLoadList == null || preLoadList.isEmpty()) {
            return null;
        }

        if (preLoadList.size() == 1) {
            return preLoadList.get(0);
        }

        // The rates are summed into a running total; each platform owns the range from the
        // previous cumulative value up to its own.
        double randomMax = 0;
        int randomSeed = 0;
        try {
            int preLoadSize = preLoadList.size();
            int[] rateIntArray = new int[preLoadSize];
            for (int i = 0; i < preLoadSize; i++) {
                if (null != preLoadList.get(i).getSupplierBlockInfo()) {
                    // A platform with no supplier info adds nothing and keeps 0 in rateIntArray,
                    // so it can never be chosen.
                    randomMax += preLoadList.get(i).getSupplierBlockInfo().getRate();
                    // Example: rates 0.3 and 0.7 give cumulative values 30 and 100, so a random
                    // number of 0 to 29 picks the first platform and 30 to 99 picks the second.
                    rateIntArray[i] = (int) (randomMax * 100);// 这里百分比转小数后，位数精确到小数点后两位
                    randomSeed = rateIntArray[i];
                }
            }
            LogUtil.d(TAG, "The random seed：" + randomSeed);
            // If every rate sums to zero, nextInt(0) throws IllegalArgumentException, the catch
            // block below handles it, and the method returns null.
            int random = (new Random()).nextInt(randomSeed);
            LogUtil.d(TAG, "The random value：" + random);
            for (int i = 0; i < preLoadSize; i++) {
                if (random < rateIntArray[i]) {
                    return preLoadList.get(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Marks the request as in flight; performLoadAd then turns new requests away until this one
     * ends or times out.
     */
    private synchronized void updateAdRequest(AdRequest request) {
        mCurrAdRequest = request;
    }

    /**
     * Called before every message is sent: it sets the message target and ends the in-flight state
     * together.
     */
    private synchronized void resetAdRequest(AdRequest request) {
        mImminentAdRequest = request;
        mCurrAdRequest = null;
    }

    /**
     * Fans in the events of all platforms started for one request and turns them into at most one
     * success or one overall failure for that request.
     */
    private class ListenerProxy implements AdEventListener {
        /**
         * Counts down with each failure; when it reaches zero, every started platform has failed.
         */
        private volatile int platformNum;
        private volatile AdRequest mAdRequest;
        /**
         * Stays true after the first delivered success, so later successes only add to the
         * ready-set cache; a new request resets it.
         */
        private volatile boolean loadSuccess;
        private List<AdError> mErrorList = new ArrayList<AdError>(0);
        private AdEventListener listener;

        ListenerProxy() {}

        /**
         * A non-null request re-arms the proxy. Passing null ends the current request by resetting
         * it, which also makes it the target of the message that follows.
         */
        public void setAdRequest(AdRequest request) {
            if (request != null) {
                platformNum = request.getPlatformNum();
                listener = request.getListener();
                mAdRequest = request;
                loadSuccess = false;
                mErrorList.clear();
                LogUtil.d(TAG, "设置广告商请求监听，本次请求，广告商数量为: "+platformNum);
            } else {
                resetAdRequest(mAdRequest);
                LogUtil.d(TAG, "重置广告请求，等待下次请求到来！");
            }
        }

        @Override
        public synchronized void onEvent(AdEvent event) {
            // extras[0] is expected to be the reporting platform on success and display, and the
            // AdError on failure.
            Object[] extras = event.getExtras();
            switch (event.getType()) {
                case 1:
                    LogUtil.i(TAG, "AD platform load success callback, " + event);
                    if (extras[0] != null && extras[0] instanceof AbstractFixedNativePlatform) {
                        LogUtil.i(TAG, "11111111111111111111111");
                        synchronized (FixedNativeAdProcessor.this) {
                            // Nested lock on the processor, which guards the ready set and request
                            // fields that performLoadAd also uses.
                            mReadyPlatformList.add((AbstractFixedNativePlatform) extras[0]);
                            AbstractFixedNativePlatform readyPlatform = chooseADPlatform(mReadyPlatformList);
                            // The chosen platform may not be the one that just reported; a prior
                            // or weighted choice is made over the whole ready set.
                            if (readyPlatform != null && !loadSuccess) {
                                loadSuccess = true;
                                // Must run before the message is built so that mImminentAdRequest
                                // points to this request.
                                setAdRequest(null);
                                //返回本次请求需要返回的对象
                                Message msg = mMainHandler.obtainMessage(MSG_LOAD_SUCCESS);
                                msg.obj = new Object[]{mImminentAdRequest, readyPlatform.getNativeADData()};
                                msg.sendToTarget();
                                mReadyPlatformList.remove(readyPlatform);
                            }
                        }
                    } else {
                        // A success event without a platform instance is counted as one failed
                        // platform.
                        setAdRequest(null);
                        onLoadFailed(new Object[]{new AdError(ErrorConstants.ERROR_CODE_UNKNOWN_ERROR, ErrorConstants.ERROR_MSG_UNKNOWN_ERROR)});
                    }
                    break;
                case 2:
                    LogUtil.i(TAG, "AD platform load failed callback, " + event);
                    onLoadFailed(extras);
                    break;
                case 4:
                    // Type 4 is a display event; without a platform instance there is no
                    // per-platform key to count it under.
                    if (extras[0] == null || !(extras[0] instanceof AbstractFixedNativePlatform)) {
                        LogUtil.d(TAG, "Display success, but no record.");
                        break;
                    }
                    // Both the block-wide count and the per-platform count are increased by one.
                    AbstractFixedNativePlatform platformInfo = (AbstractFixedNativePlatform) extras[0];
                    // 更新广告展示次数
                    ShowLimitHelper.updateShowLimit(blockId);
                    // 更新某个广告平台的展示次数
                    ShowLimitHelper.updateShowLimit(getShowLimitKeyForPlatform(blockId, platformInfo.getSupplierBlockInfo().getUniqueId(),platformInfo.isPrior()));
                    break;
                // Types 5 and 6 are ignored.
                case 5:
                case 6:
                    break;
                // Any other event type ends the request and is counted as a failed platform with
                // an unknown error.
                default:
                    setAdRequest(null);
                    onLoadFailed(new Object[]{new AdError(ErrorConstants.ERROR_CODE_UNKNOWN_ERROR, ErrorConstants.ERROR_MSG_UNKNOWN_ERROR)});
                    break;
            }
        }

        /**
         * Each failure is recorded, but the caller only ever sees NO_AD, and only after every
         * started platform has failed. With two platforms the first failure brings the count to 1
         * and sends nothing; the second brings it to 0 and sends the error.
         */
        private synchronized void onLoadFailed(Object[] extras) {
            platformNum--;
            mErrorList.add((AdError) extras[0]);
            if (platformNum <= 0) {
                Log.e("tag_valretix", "All platform load failed: " + mErrorList.toString());
                setAdRequest(null);
                //返回本次请求需要返回的对象
                sendErrorMsg(new AdError(ErrorConstants.ERROR_CODE_NO_AD, ErrorConstants.ERROR_MSG_NO_AD));
            }
        }
    }


    /**
     * 按广告平台的index升序排列
     */
    static class PriorityComparator implements Comparator<AbstractFixedNativePlatform> {

        /**
         * Orders platforms by ascending supplier index, so a lower index sorts first.
         */
        @Override
        public int compare(AbstractFixedNativePlatform info1, AbstractFixedNativePlatform info2) {
            // Null, identical or equal platforms compare as equal.
            if (info1 == null || info2 == null || info1.equals(info2)) {
                return 0;
            }

            SupplierBlockInfo blockInfo1 = info1.getSupplierBlockInfo();
            SupplierBlockInfo blockInfo2 = info2.getSupplierBlockInfo();

            boolean nullOrEqual = false;
            if (blockInfo1 == null || blockInfo2 == null || blockInfo1.equals(blockInfo2)) {
                nullOrEqual = true;
            }

            // Missing or equal supplier info, or equal indexes, give 0, leaving the order to the
            // stable sort.
            if (nullOrEqual || blockInfo1.getIndex() == blockInfo2.getIndex()) {
                return 0;
            }
            // For example, index 2 against index 5 returns -1, so the index 2 platform comes
            // first.
            return blockInfo1.getIndex() > blockInfo2.getIndex() ? 1 : -1;
        }
    }
}
