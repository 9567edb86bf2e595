/*
 * Loads express native ads for one block across several ad platforms and sends each outcome to the
 * caller's listener on the main thread. performLoadAd checks the request: a single in-flight
 * request with a three-minute timeout, a matching block id and config, impression limits and the
 * network. It then either hands out an ad already held in the ready set or starts loads on every
 * platform that needs a refresh. Platform events come back through the shared ListenerProxy, which
 * fills the ready set, picks a platform (prior platforms by index, others by weighted random) and
 * counts failures until none remain. Display events bump the block and per-platform impression
 * counters read by the limit checks, and activity resume and destroy are forwarded to the
 * platforms.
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
import com.valretix.platform.nativead.AbstractExpressNativePlatform;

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
 * The processor logic of AD processing (loading and displaying)
 *
 */
public class ExpressNativeAdProcessor {
    private static final String TAG = "ValretixAds_ExpressNativeAdProcessor";
    private String blockId;
    private ConfigContainer mConfigContainer;
    private List<AbstractExpressNativePlatform> mAllPlatformList;
    /**
     * The handler turns these two codes into AdEvent types 1 (ad data) and 2 (AdError) for the
     * caller's listener.
     */
    private static final int MSG_LOAD_SUCCESS = 0x100;
    private static final int MSG_LOAD_FAILED = 0x101;
    private ListenerProxy mListenerProxy;
    private Handler mMainHandler;
    /**
     * In-flight marker: while it is non-null and under three minutes old, performLoadAd refuses
     * new requests; resetAdRequest clears it.
     */
    private volatile AdRequest mCurrAdRequest;
    /**
     * The request whose listener gets the next posted message; it is copied into each message's
     * obj when the message is sent, so later changes do not redirect messages already queued.
     */
    private AdRequest mImminentAdRequest;
    /**
     * Platforms that finished loading but whose ad has not been handed out yet; performLoadAd
     * serves from here before starting any network load.
     */
    private volatile Set<AbstractExpressNativePlatform> mReadyPlatformList;
    /**
     * 3 * 60 * 10^9 nanoseconds = 180,000,000,000 ns, which is three minutes in System.nanoTime
     * units.
     */
    private static final long THRESHOLD_REQUEST_INTERVAL = 3 * 60 * 1000000000L;
    /**
     * nanoTime of the last accepted request; it is only compared while mCurrAdRequest is non-null,
     * so its starting value of 0 is not used by the first request.
     */
    private long lastRequestTime = 0;

    /**
     * Only resume and destroy are registered with LifecycleManager; the callback below handles
     * only these two statuses.
     */
    private static Set<LifecycleManager.Status> statuses = new HashSet<>();
    static {
        statuses.add(LifecycleManager.Status.ON_RESUME);
        statuses.add(LifecycleManager.Status.ON_DESTROY);
    }

    /**
     * Forwards activity resume to platforms implementing IUIDisplay and destroy to those
     * implementing IUIDestroy; other platforms are passed over.
     */
    private LifecycleManager.LifecycleCallback lifecycleCallback = new LifecycleManager.LifecycleCallback() {
        @Override
        public void callback(LifecycleManager.Status status) {
            if (null == mAllPlatformList || mAllPlatformList.size() == 0) {
                return;
            }
            for (AbstractExpressNativePlatform platform : mAllPlatformList) {
                if (status.equals(LifecycleManager.Status.ON_RESUME)) {
                    if (platform instanceof IUIDisplay) {
                        ((IUIDisplay) platform).onResume();
                    }
                } else if (status.equals(LifecycleManager.Status.ON_DESTROY)) {
                    if (platform instanceof IUIDestroy) {
                        ((IUIDestroy) platform).onDestroy();
                    }
                }
            }
        }
    };

    ExpressNativeAdProcessor(@NonNull String blockId,
                             ConfigContainer configContainer, List<AbstractExpressNativePlatform> abstractPlatformList) {
        this.blockId = blockId;
        mConfigContainer = configContainer;
        mAllPlatformList = abstractPlatformList;
        mListenerProxy = new ListenerProxy();
        mReadyPlatformList = new HashSet<>();
        // Bound to the main looper so listener callbacks run on the UI thread even when
        // performLoadAd is called from a worker thread.
        mMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Callbacks go to the request that resetAdRequest saved when the message was sent,
                // not mCurrAdRequest; every path that sends a message first calls resetAdRequest,
                // so the listener that started the request is the one notified.
                Object[] pair = (Object[]) msg.obj;
                // pair[0] is the request saved at send time; pair[1] is the payload, either native
                // ad data or an AdError.
                AdRequest adRequest = (AdRequest) pair[0];
                switch (msg.what) {
                    case MSG_LOAD_SUCCESS:
                        if (null != adRequest && adRequest.getListener() != null) {
                            adRequest.getListener().onEvent(new AdEvent(1, pair[1]));
                        } else {
                            LogUtil.e(TAG, "Fatal error: can not find user's request or listener instance.");
                        }
                        break;
                    case MSG_LOAD_FAILED:
                        if (null != adRequest && adRequest.getListener() != null) {
                            adRequest.getListener().onEvent(new AdEvent(2, pair[1]));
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
     * Synchronized on the processor, which is the lock ListenerProxy also takes before it touches
     * mReadyPlatformList.
     */
    public synchronized void performLoadAd(final Activity activity, final AdRequest adRequest) {
        // A rejected call only logs; the caller's listener gets no event. For example, after a
        // request at 0 min that is still open, a call at 2 min is dropped and a call at 3 min is
        // accepted.
        if (null != mCurrAdRequest && !isRequestTimeout()) {
            Log.e("tag_valretix", "The last load request was not completed, please try again later.");
            return;
        }else {
            // The timestamp moves only when a request is accepted, so the three-minute window
            // counts from the last accepted call.
            lastRequestTime = System.nanoTime();
        }
        // Makes this request the target of the error messages below and clears any stale in-flight
        // marker.
        resetAdRequest(adRequest);

        String blockId = adRequest.getSlot().getBlockId();
        if (StringUtil.isEmpty(blockId) || blockId.equals(this.blockId)) {
            // 广告位id不存在或者与当前用户传入的id一致
            blockId = this.blockId;
        } else {
            // A non-empty slot id that differs from this processor's id is rejected before any
            // config lookup.
            Log.w("tag_valretix", "The block ID(" + blockId + ") does not be match or not exist.");
            resetAdRequest(adRequest);
            sendErrorMsg(new AdError(ErrorConstants.ERROR_CODE_BLOCK_ID_MISMATCH, ErrorConstants.ERROR_MSG_BLOCK_ID_MISMATCH));
            return;
        }
        // When the slot id is empty, the config lookup runs with this processor's id. A null
        // result ends the request with error 2005.
        AppBlockConfig appBlock = mConfigContainer.getBlockConfigById(blockId);
        // An empty platform list is reported with the same block-mismatch error as a missing
        // config.
        if (null == appBlock || mAllPlatformList.size() == 0) {
            LogUtil.w(TAG, "appBlock=" + appBlock + ", PlatformList=" + mAllPlatformList);
            Log.w("tag_valretix", "The block ID(" + blockId + ") does not be match or not exist.");
            resetAdRequest(adRequest);
            sendErrorMsg(new AdError(ErrorConstants.ERROR_CODE_BLOCK_ID_MISMATCH, ErrorConstants.ERROR_MSG_BLOCK_ID_MISMATCH));
            return;
        }
        // The block-wide limit is checked before the ready set, so a cached ad is not handed out
        // once the block has hit its limit.
        if (isUpperImpressionLimit(appBlock)) {
            LogUtil.d(TAG, "The impressions of block " + blockId + " is upper than limit.");
            resetAdRequest(adRequest);
            sendErrorMsg(new AdError(ErrorConstants.ERROR_CODE_DISPLAY_TIMES_EXCEEDED_LIMITS, ErrorConstants.ERROR_MSG_DISPLAY_TIMES_EXCEEDED_LIMITS));
            return;
        }
        // Cache hit path: it needs no network, so the network check comes after it.
        if (mReadyPlatformList.size() > 0) {
            // 从准备好的列表里面选取一个平台返回用户
            AbstractExpressNativePlatform abstractPlatform = chooseADPlatform(mReadyPlatformList);
            if (null != abstractPlatform) {
                LogUtil.d(TAG, "Local cache exists, using local cache...");
                resetAdRequest(adRequest);
                Message loadSuccessMsg = mMainHandler.obtainMessage(MSG_LOAD_SUCCESS);
                // The message takes mImminentAdRequest, which resetAdRequest just set to this
                // request.
                loadSuccessMsg.obj = new Object[]{mImminentAdRequest, abstractPlatform.getNativeADData()};
                loadSuccessMsg.sendToTarget();
                // Removed after sending so each loaded ad is handed out once.
                mReadyPlatformList.remove(abstractPlatform);
                return;
            }
        }
        if (!checkNetworkConnection(adRequest)) {
            return;
        }

        final List<AbstractExpressNativePlatform> newRequestPlatforms = new ArrayList<>();
        // Platforms over their own impression limit are skipped; the rest are requested only if
        // they are idle, finished, failed or timed out.
        for (AbstractExpressNativePlatform abstractPlatform : mAllPlatformList) {
            if (isUpperPlatformImpressionLimit(blockId, abstractPlatform.getSupplierBlockInfo())) {
                LogUtil.d(TAG, "The impressions of platform " + abstractPlatform.getMaskPlatformName() + " is upper than limit.");
                continue;
            }
            if (isPlatformNeedRefresh(abstractPlatform)) {
                newRequestPlatforms.add(abstractPlatform);
            } else {
                LogUtil.d(TAG, "The platform " + abstractPlatform.getRealPlatformName() + "[id="
                        + abstractPlatform.getPlatformId() + "] is loading or loaded.");
            }
        }
        if (newRequestPlatforms.size() > 0) {
            LogUtil.d(TAG, "Setup express native ad request num " + newRequestPlatforms.size());
            // ListenerProxy counts failures down from this number; the no-ad error is sent only
            // when every requested platform has failed.
            adRequest.setPlatformNum(newRequestPlatforms.size());
            // The in-flight marker is set only when platforms are actually requested. If every
            // platform is loading or loaded, no request is marked and a failure is sent.
            updateAdRequest(adRequest);
            // Set before any platform starts loading, so early callbacks are counted against this
            // request.
            mListenerProxy.setAdRequest(adRequest);
            // Platform loads run on the main thread, inline when already there, otherwise posted
            // and run after this method returns and releases the lock.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                realLoadAd(activity, adRequest, newRequestPlatforms);
            } else {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        realLoadAd(activity, adRequest, newRequestPlatforms);
                    }
                });
            }
        } else {
            LogUtil.d(TAG, "All AD platforms are loading or have loaded successfully.");
            // If every platform is loading, loaded or over its limit, the no-ad error is sent at
            // once.
            sendErrorMsg(new AdError(ErrorConstants.ERROR_CODE_NO_AD, ErrorConstants.ERROR_MSG_NO_AD));
        }
    }

    private boolean isRequestTimeout(){
        return (System.nanoTime() - lastRequestTime) >= THRESHOLD_REQUEST_INTERVAL;
    }

    /**
     * Returns false after it has already queued the matching error, so callers only need to
     * return.
     */
    private boolean checkNetworkConnection(AdRequest adRequest) {
        // 检查设备网络连接
        if (!NetworkUtil.isConnected(ClientProperties.sApplicationContext)) {
            Log.w("tag_valretix", "No network connection!");
            resetAdRequest(adRequest);
            sendErrorMsg(new AdError(ErrorConstants.ERROR_CODE_NETWORK_DISCONNECT, ErrorConstants.ERROR_MSG_NETWORK_DISCONNECT));
            return false;
        }
        // 检查网络类型是否与当前设置匹配（类型 0 要求 WiFi）
        GlobalConfig globalConfig = mConfigContainer.getGlobalConfig();
        if (null != globalConfig) {
            // A support type of 0 requires WiFi; other values are not checked here.
            if (globalConfig.getSupportNetworkType() == 0
                    && NetworkUtil.getNetworkType(ClientProperties.sApplicationContext)
                    != NetworkUtil.NetworkType.NETWORK_WIFI) {
                Log.w("tag_valretix", "Network type mismatch!");
                resetAdRequest(adRequest);
                sendErrorMsg(new AdError(ErrorConstants.ERROR_CODE_NETWORK_TYPE_MISMATCH, ErrorConstants.ERROR_MSG_NETWORK_TYPE_MISMATCH));
                return false;
            }
        }
        return true;
    }

    /**
     * A limit of 0 means unlimited. With a limit of 5 and 5 impressions recorded it returns true.
     */
    private static boolean isUpperImpressionLimit(AppBlockConfig blockConfig) {
        String blockId = blockConfig.getBlockId();
        ShowLimit showLimit = ShowLimitHelper.getShowLimit(blockId);
        int limitCount = blockConfig.getShowLimit();
        int currentCount = showLimit.getImpression();
        LogUtil.d(TAG, "The block(id = " + blockId + ") is limited to " + limitCount + " impressions.");
        LogUtil.d(TAG, "The block(id = " + blockId + ") has been shown " + currentCount + " times.");
        return limitCount != 0 && currentCount >= limitCount;
    }

    private static boolean isUpperPlatformImpressionLimit(String blockId, SupplierBlockInfo supplierBlockInfo) {
        // A limit of 0 or below turns off the per-platform check.
        if (supplierBlockInfo.getShowLimit() > 0) {
            String key = getShowLimitKeyForPlatform(blockId, supplierBlockInfo.getUniqueId(), supplierBlockInfo.isPrior());
            int currentCount = ShowLimitHelper.getShowLimit(key).getImpression();
            return currentCount >= supplierBlockInfo.getShowLimit();
        }
        return false;
    }

    /**
     * Platforms in any other status are taken as loading or loaded and are not requested again.
     */
    private static boolean isPlatformNeedRefresh(AbstractExpressNativePlatform platform) {
        int statusCode = platform.getStatusCode();
        // 状态码为 0、3、4 或已超时的平台需要重新加载
        return AbstractExpressNativePlatform.STATUS_CODE_INIT == statusCode
                || AbstractExpressNativePlatform.STATUS_CODE_FINISHED == statusCode
                || AbstractExpressNativePlatform.STATUS_CODE_ERROR == statusCode
                || platform.isTimeout();
    }

    /**
     * 生成平台展示次数记录所用的键
     */
    private static String getShowLimitKeyForPlatform(String blockId, String platformId, boolean isPrior) {
        // The prior suffix gives the same platform separate counters for prior and normal
        // placements. This key must match the one built when a display event is recorded.
        String key = blockId + platformId;
        if (isPrior) {
            key += "priorit";
        }
        String result = Utils.md5(key);
        return result;
    }

    /**
     * 发送错误消息
     */
    private void sendErrorMsg(Object errorMsg) {
        // Callers run resetAdRequest first so mImminentAdRequest is the request being failed.
        Message errorMsgMessage = mMainHandler.obtainMessage(MSG_LOAD_FAILED);
        errorMsgMessage.obj = new Object[]{mImminentAdRequest, errorMsg};
        errorMsgMessage.sendToTarget();
    }

    /**
     * Each requested platform gets the shared proxy as its listener and its own copy of the slot.
     */
    private void realLoadAd(Activity activity, AdRequest adRequest, List<AbstractExpressNativePlatform> newRequestPlatforms) {
        for (AbstractExpressNativePlatform platform : newRequestPlatforms) {
            LifecycleManager.get().registerActivity(activity, statuses, lifecycleCallback);
            platform.setAdEventListener(mListenerProxy);
            platform.loadAd(activity, createNewSlot(blockId, adRequest.getSlot()));
        }
    }

    /**
     * Only ad count and size are copied from the caller's slot, and the block id is this
     * processor's.
     */
    private static AdSlot createNewSlot(String blockId, AdSlot oldSlot) {
        return new AdSlot.Builder().setBlockId(blockId).setAdCount(oldSlot.getAdCount())
                .setADSize(oldSlot.getAdSize()).build();

    }

    /**
     * Returns a JSON object that maps each ready platform's masked name to true, such as
     * {"x":true}. Platforms with the same masked name merge into one key.
     */
    public String getReadyPlatformSet() {
        if (null != mReadyPlatformList) {
            Iterator<AbstractExpressNativePlatform> iterator = mReadyPlatformList.iterator();
            Map map = new HashMap();
            while (iterator.hasNext()) {
                AbstractExpressNativePlatform next = iterator.next();
                map.put(next.getMaskPlatformName(), true);
            }
            return new JSONObject(map).toString();
        }
        return "";
    }

    /**
     * 判断准备好的平台集合中哪个平台是优先平台，如果有多个优先平台，
     * 则选择优先度最高的平台，如果所有平台都不是优先平台，
     * 则根据权重选择一个平台返回给用户。
     */
    private synchronized AbstractExpressNativePlatform chooseADPlatform(Set<AbstractExpressNativePlatform> readyPlatformList) {
        // A single ready platform is returned as is, prior or not. Otherwise prior platforms win
        // over normal ones.
        if (readyPlatformList.size() > 0) {
            if (readyPlatformList.size() == 1) {
                return (AbstractExpressNativePlatform) readyPlatformList.toArray()[0];
            }
            List<AbstractExpressNativePlatform> priorADPlatformList = new ArrayList<>();
            List<AbstractExpressNativePlatform> normalADPlatformList = new ArrayList<>();
            for (AbstractExpressNativePlatform abstractPlatform : readyPlatformList) {
                if (abstractPlatform.isPrior()){
                    priorADPlatformList.add(abstractPlatform);
                } else {
                    normalADPlatformList.add(abstractPlatform);
                }
            }
            AbstractExpressNativePlatform result = choosePriorADPlatform(priorADPlatformList);
            if (null == result) {
                result = chooseNormalADPlatform(normalADPlatformList);
            }
            return result;
        }
        return null;
    }

    /**
     * 选取其中优先度最高的优先平台并返回
     */
    private AbstractExpressNativePlatform choosePriorADPlatform(List<AbstractExpressNativePlatform> priorADPlatformList) {
        if (priorADPlatformList.size() > 0) {
            // The sort is ascending by SupplierBlockInfo index, so indexes 3, 1, 2 yield the
            // platform with index 1.
            Collections.sort(priorADPlatformList, new PriorityComparator());
            return priorADPlatformList.get(0);
        }
        return null;
    }

    private AbstractExpressNativePlatform chooseNormalADPlatform(List<AbstractExpressNativePlatform> normalADPlatformList) {
        if (normalADPlatformList.size() > 0) {
            return pickGenericPlatform(normalADPlatformList);
        }
        return null;
    }

    static class PriorityComparator implements Comparator<AbstractExpressNativePlatform> {

        @Override
        public int compare(AbstractExpressNativePlatform rhs, AbstractExpressNativePlatform lhs) {
            // Null platforms, the same platform, null infos or equal indexes compare as equal, so
            // their order is left as the sort finds it.
            if (null == rhs || null == lhs || rhs.equals(lhs)) {
                return 0;
            }
            SupplierBlockInfo info1 = rhs.getSupplierBlockInfo();
            SupplierBlockInfo info2 = lhs.getSupplierBlockInfo();
            if (null == info1 || null == info2 || info1.equals(info2)
                    || info1.getIndex() == info2.getIndex()) {
                // 优先度相同
                return 0;
            }
            return info1.getIndex() > info2.getIndex() ? 1 : -1;
        }
    }

    /**
     * Pick a AD platform according the weight of all the AD platforms.
     *
     * @return A platform
     */
    private AbstractExpressNativePlatform pickGenericPlatform(List<AbstractExpressNativePlatform> platforms) {
        // Picks a platform at random, each platform's share set by its rate. Rates 1.0, 2.0 and
        // 1.0 give cumulative seeds {100, 300, 400}; randomVal comes from [0, 400), so 250 selects
        // the second platform.
        if (null == platforms || platforms.isEmpty()) {
            return null;
        }
        if (platforms.size() == 1) {
            return platforms.get(0);
        }
        try {
            int randomSeedTotal = 0;
            int genericPlatformNum = platforms.size();
            // 随机数的种子
            int[] randomSeeds = new int[genericPlatformNum];
            //权重总值
            double rateTotal = 0.0d;
            for (int i = 0; i < genericPlatformNum; i++) {
                // A platform with no SupplierBlockInfo keeps seed 0 and cannot be picked, since
                // randomVal is never below 0.
                if (platforms.get(i).getSupplierBlockInfo() != null) {
                    rateTotal += platforms.get(i).getSupplierBlockInfo().getRate();
                    randomSeeds[i] = (int) (rateTotal * 100);
                    randomSeedTotal = randomSeeds[i];
                }
            }
            LogUtil.d(TAG, "The random seed：" + randomSeedTotal);
            Random random = new Random();
            // A total of 0 makes nextInt throw IllegalArgumentException; the catch below handles
            // it and the method returns null.
            int randomVal = random.nextInt(randomSeedTotal);
            LogUtil.d(TAG, "The random value：" + randomVal);
            for (int i = 0; i < randomSeeds.length; i++) {
                // 假设三个平台的累计权重 randomSeeds = {33,83,100}，随机值 randomVal = 34，将跳过 index = 0 的选项
                if (randomVal < randomSeeds[i]) {
                    return platforms.get(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Called only once platforms are actually being requested; it marks this request as in flight.
     */
    private synchronized void updateAdRequest(AdRequest adRequest) {
        mCurrAdRequest = adRequest;
    }

    /**
     * Saves the request as the target of the next message and clears the in-flight marker so the
     * next performLoadAd is accepted.
     */
    private synchronized void resetAdRequest(AdRequest adRequest) {
        mImminentAdRequest = adRequest;
        mCurrAdRequest = null;
    }

    /**
     * One proxy is shared by every platform and gathers their events for the current request:
     * success adds to the ready set, failures count down platformNum, displays update impression
     * counters.
     */
    private class ListenerProxy implements AdEventListener {
        /**
         * Reset only when a new request is set; once true, later success events for the same
         * request take the failure branch, and their platforms stay in the ready set for the next
         * call.
         */
        private volatile boolean loadSuccess;
        /**
         * Requested platforms that have not yet failed; onLoadFailed decrements it.
         */
        private volatile int platformNum;
        private volatile AdRequest mAdRequest;
        private AdEventListener listener;
        private List<AdError> mErrorList = new ArrayList<>(0);

        public void setAdRequest(AdRequest adRequest) {
            if (null != adRequest) {
                platformNum = adRequest.getPlatformNum();
                listener = adRequest.getListener();
                this.mAdRequest = adRequest;
                loadSuccess = false;
                mErrorList.clear();
                LogUtil.d(TAG, "设置广告商请求监听，本次请求，广告商数量为: " + platformNum);
            } else {
                // The null path does not clear the proxy's fields; it makes the stored request the
                // message target and frees the processor for a new load.
                resetAdRequest(this.mAdRequest);
                LogUtil.d(TAG, "重置广告请求，等待下次请求到来！");
            }
        }

        @Override
        public synchronized void onEvent(AdEvent adEvent) {
            Object[] params = adEvent.getExtras();
            LogUtil.e(adEvent + "");
            switch (adEvent.getType()) {
                case 1:
                    LogUtil.i(TAG, "AD platform load success callback, " + adEvent);
                    // A success event without a platform counts as one platform failure.
                    if (null == params[0] || !(params[0] instanceof AbstractExpressNativePlatform)) {
                        setAdRequest(null);
                        onLoadFailed(new Object[]{new AdError(ErrorConstants.ERROR_CODE_UNKNOWN_ERROR, ErrorConstants.ERROR_MSG_UNKNOWN_ERROR)});
                        break;
                    }
                    // Lock order is proxy then processor; performLoadAd takes only the processor
                    // lock, so the ready set is not changed by both at once.
                    synchronized (ExpressNativeAdProcessor.this) {
                        mReadyPlatformList.add((AbstractExpressNativePlatform) params[0]);
                        // The chosen platform may differ from the one just added, for example a
                        // prior platform already waiting in the set.
                        AbstractExpressNativePlatform abstractPlatform = chooseADPlatform(mReadyPlatformList);
                        if (null != abstractPlatform && !loadSuccess) {
                            loadSuccess = true;
                            // Runs before the message is built so mImminentAdRequest points at
                            // this proxy's request when it is copied into the message.
                            setAdRequest(null);
                            Message loadSuccessMsg = mMainHandler.obtainMessage(MSG_LOAD_SUCCESS);
                            loadSuccessMsg.obj = new Object[]{mImminentAdRequest, abstractPlatform.getNativeADData()};
                            loadSuccessMsg.sendToTarget();
                            mReadyPlatformList.remove(abstractPlatform);
                        } else {
                            // Reached when no platform could be chosen or a success was already
                            // delivered; the event then counts as one failure.
                            setAdRequest(null);
                            onLoadFailed(new Object[]{new AdError(ErrorConstants.ERROR_CODE_UNKNOWN_ERROR, ErrorConstants.ERROR_MSG_UNKNOWN_ERROR)});
                        }
                    }
                    break;
                case 2:
                    LogUtil.i(TAG, "AD platform load failed callback, " + adEvent);
                    onLoadFailed(params);
                    break;

                case 4:
                    if (null != params[0] && (params[0] instanceof AbstractExpressNativePlatform)) {
                        AbstractExpressNativePlatform showPlatform = (AbstractExpressNativePlatform) params[0];
                        // Both counters the limit checks read are increased: the block-wide one
                        // keyed by block id and the per-platform one under the hashed key.
                        ShowLimitHelper.updateShowLimit(blockId);
                        ShowLimitHelper.updateShowLimit(getShowLimitKeyForPlatform(blockId,
                                showPlatform.getSupplierBlockInfo().getUniqueId(), showPlatform.isPrior()));
                    } else {
                        LogUtil.d(TAG, "Display success, but no record.");
                    }
                    break;
                case 5:
                case 6:
                    break;
                default:
                    onLoadFailed(new Object[]{new AdError(ErrorConstants.ERROR_CODE_UNKNOWN_ERROR, ErrorConstants.ERROR_MSG_UNKNOWN_ERROR)});
                    break;
            }
        }

        /**
         * Records the error and, once platformNum reaches 0, sends one no-ad error. For example,
         * with 3 platforms requested, three failures count 2, 1, 0 and the third sends it.
         */
        private synchronized void onLoadFailed(Object[] subParams) {
            platformNum--;
            mErrorList.add((AdError) subParams[0]);
            for (AdError error : mErrorList) {
                LogUtil.w(String.format("#onLoadFailed: code=%d, message=%s",
                        error.getErrorCode(), error.getErrorMsg()));
            }
            if (platformNum <= 0) {
                Log.e("tag_valretix", "All platform load failed: " + mErrorList.toString());
                setAdRequest(null);
                sendErrorMsg(new AdError(ErrorConstants.ERROR_CODE_NO_AD, ErrorConstants.ERROR_MSG_NO_AD));
            }
        }
    }
}
