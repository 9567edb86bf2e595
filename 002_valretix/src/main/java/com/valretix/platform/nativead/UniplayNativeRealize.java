/*
 * Process-wide singleton that runs native-ad loads one block id at a time, in the order init was
 * called. init appends the id to a queue, and a main-thread message starts loadAd on the head.
 * Each load result pops the head and posts the next message. A received ad becomes a NativeAdBean,
 * its images are downloaded, it is cached in NativeCacheManager and the block's listener is told.
 * show and click turn the stored ad index back into AdNative display and click calls.
 */
package com.valretix.platform.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.NativeCacheManager;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adx.download.NativeDownloadManager;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.bean.MotionEventWrapper;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.listener.NativeDownloadListener;
import com.uniplay.adsdk.AdNative;
import com.uniplay.adsdk.AdNativeListener;
import com.uniplay.adsdk.NativeAdInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class UniplayNativeRealize {
	private final static String TAG = "ValretixAds_" + UniplayNativeRealize.class.getSimpleName();

	/**
	 * Created lazily by the synchronized getInstance and never replaced.
	 */
	private static UniplayNativeRealize sInstance;
	private Context mContext;
	//<blockId, listener>
	private Map<String, InterstitialAdEventListener> mListenerMap = Collections.synchronizedMap(new HashMap<String, InterstitialAdEventListener>());
	public static final String NAME = "Uniplay";
	public static final String VERSION = "6.1.4";
	private static final int DOWNLOAD_NEXT_ONE = 1;
	/**
	 * Block ids waiting to load, with the head being the load in flight. The same id can appear
	 * more than once, and each entry triggers its own load.
	 */
	private LinkedList<String> mDownloadList = new LinkedList<String>();
	/**
	 * App id per block id; like the listeners, the first value stored for an id is kept.
	 */
	private HashMap<String, String> appidMap = new HashMap<>();

	private UniplayNativeRealize() {
		handler();
	}

	public static synchronized UniplayNativeRealize getInstance() {
		if (null == sInstance) {
			sInstance = new UniplayNativeRealize();
		}
		return sInstance;
	}
	private Handler mHandler;
	private void handler() {
		if (null == mHandler) {
			// Bound to the main looper, so queue draining and every loadAd start run on the main
			// thread.
			mHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void dispatchMessage(Message msg) {
					switch (msg.what) {
						case DOWNLOAD_NEXT_ONE:
							// The head is only read here. It is removed in the load callbacks,
							// which keeps it in place as the request in flight until a result
							// arrives.
							if (!mDownloadList.isEmpty()) {
								String blockId = mDownloadList.getFirst();
								String appId = appidMap.get(blockId);
								if (!TextUtils.isEmpty(blockId)) {
									loadAd(blockId, appId);
								}
							}
							break;
						default:
							break;
					}
					super.dispatchMessage(msg);
				}
			};
		}
	}

	public void init(Context context, String appId, String blockId, InterstitialAdEventListener interstitialAdEventListener) {
		// Only the application context is kept. The context passed in must be non-null.
		mContext = context.getApplicationContext();
		if (!mListenerMap.containsKey(blockId)) {
			mListenerMap.put(blockId, interstitialAdEventListener);
		}
		if (!appidMap.containsKey(blockId)) {
			appidMap.put(blockId, appId);
		}
		mDownloadList.add(blockId);
		// A load starts only when this add makes the queue one long. Example: init A gives [A] and
		// a message loads A; init B gives [A, B] and posts nothing; A's callback pops A and posts,
		// which loads B.
		if (mDownloadList.size() == 1) {
			Message msg = new Message();
			msg.what = DOWNLOAD_NEXT_ONE;
			mHandler.sendMessage(msg);
		}
	}

	private void loadAd(final String blockId, String appId) {
		LogUtil.i(TAG,"loadAd:" + blockId + "   " + appId);
		// AdNative is initialised again with this block's app id before every load.
		AdNative.getInstance().init(mContext, appId);
		AdNative.getInstance().loadAdNativeData(new AdNativeListener() {
			public void onAdFailed(String s) {
				LogUtil.d(TAG, "onAdFailed:"+ s);
				// The head is popped and the next load posted before any listener runs, so the
				// queue moves on after a failure too.
				if (!mDownloadList.isEmpty()) {
					mDownloadList.removeFirst();
					Message msg = new Message();
					msg.what = DOWNLOAD_NEXT_ONE;
					mHandler.sendMessage(msg);
				}
				if (mListenerMap.containsKey(blockId)) {
					mListenerMap.get(blockId).onAdFailed(blockId, ValretixAdsError.INTERNAL_ERROR, s);
				}
			}

			public void onAdRecieved(String s, NativeAdInfo nativeAdInfo) {
				LogUtil.d(TAG, "onAdRecieved");
				if (!mDownloadList.isEmpty()) {
					mDownloadList.removeFirst();
					Message msg = new Message();
					msg.what = DOWNLOAD_NEXT_ONE;
					mHandler.sendMessage(msg);
				}
				// A null NativeAdInfo still advances the queue, but no listener callback follows.
				if (null != nativeAdInfo) {
					LogUtil.d(TAG, "icon：" + nativeAdInfo.getIcon_url() + "   image:" + nativeAdInfo.getImage_url() + "   title:" + nativeAdInfo.getTitle() + "   desc:" + nativeAdInfo.getDesc());
					NativeAdBean bean = new NativeAdBean();
					bean.platformName = UniplayNative.NAME;
					bean.iconUrl = nativeAdInfo.getIcon_url();
					bean.imageUrl = nativeAdInfo.getImage_url();
					// A null title or description becomes an empty string, while the icon and
					// image URLs are copied as given.
					bean.title = nativeAdInfo.getTitle() == null ? "" : nativeAdInfo.getTitle();
					bean.desc = nativeAdInfo.getDesc() == null ? "" : nativeAdInfo.getDesc();
					bean.adId = "";
					// The SDK's integer ad index is kept as text; show and click parse it back
					// with Integer.valueOf, so index 7 is stored as "7" and turned back into 7.
					bean.clickUrl = String.valueOf(nativeAdInfo.getIndex());
					bean.ourBlockId = blockId;
					//素材下载
					NativeDownloadManager.getInstance().download(mContext, blockId, bean, new NativeDownloadListener() {
						@Override
						public void onDownloadSucceeded(NativeAdBean nativeAdBean) {
							// The bean is cached under the block id before onCacheReady fires, so
							// the listener can already find it in NativeCacheManager.
							NativeCacheManager.getInstance().putNativeBean(blockId, nativeAdBean);
							if (mListenerMap.containsKey(blockId)) {
								mListenerMap.get(blockId).onCacheReady(blockId);
							}
						}

						@Override
						public void onDownloadFailed(NativeAdBean nativeAdBean) {
							if (mListenerMap.containsKey(blockId)) {
								mListenerMap.get(blockId).onAdFailed(blockId, ValretixAdsError.INTERNAL_ERROR, "Platform return success, but image or icon download failed.");
							}
						}
					});
				}
			}
		});
	}

	/**
	 * 上报展示
	 */
	public void show(String clickUrl) {
		LogUtil.i(TAG, "show:" + clickUrl);
		try {
			// A null or non-numeric clickUrl throws NumberFormatException, which is printed, and
			// no display is reported.
			AdNative.getInstance().onDisplay(Integer.valueOf(clickUrl));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 上报点击
	 */
	@Deprecated
	public void click(String clickUrl) {
		LogUtil.i(TAG, "click:" + clickUrl);
		try {
			AdNative.getInstance().setOnClickListener(Integer.valueOf(clickUrl).intValue());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void click(String clickUrl, MotionEventWrapper motionEventWrapper) {
		LogUtil.i(TAG, "new click:" + clickUrl);
		try {
			// A null wrapper or any exception from the SDK is caught and printed, so the click
			// simply goes unreported.
			AdNative.getInstance().setOnClickListener(Integer.valueOf(clickUrl).intValue(), motionEventWrapper.downX, motionEventWrapper.downY, motionEventWrapper.upX, motionEventWrapper.upY);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
