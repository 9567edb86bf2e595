/*
 * Native-ad platform adapter that hands loading and SDK reporting to the UniplayNativeRealize
 * singleton, sends ReportHelper events and keeps a single status code. preload stores the listener
 * and block id, sets status 1 and queues a load. The load callbacks set status 2 when the cache is
 * ready or 4 on failure, then forward to the stored listener. show and click pass the bean's
 * clickUrl back to the realize layer, which parses it as the SDK's integer ad index.
 */
package com.valretix.platform.nativead;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.bean.MotionEventWrapper;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.thirdparty.UniplayAdHolder;

import java.util.Map;

public class UniplayNative extends BaseNativePlatform {
	private static final String TAG = "ValretixAds_" + UniplayNative.class.getSimpleName();
	public static final String NAME = "Uniplay";
	public static final String VERSION = "6.1.4";
	private static final String CLICK_TAG = "tag-Tag-tAg";
	/**
	 * Set to 1 in preload, 2 when the cache is ready, 3 in show and 4 on load failure.
	 * getStatusCode returns it whatever block id is asked for.
	 */
	private int mStatusCode = 0;
	/**
	 * Holds the last non-empty block id given to preload. Reports and click callbacks use it
	 * rather than the block id carried by the ad data.
	 */
	private String mOurBlockId = "";

	/**
	 * Replaced on every preload. The inner callbacks read this field when they fire, so they reach
	 * the most recently stored listener.
	 */
	private InterstitialAdEventListener mInterstitialAdEventListener;

	@Override
	public String getPlatformName() {
		return NAME;
	}

	@Override
	public int getStatusCode(String blockId) {
		return mStatusCode;
	}

	/**
	 * 2.初始化
	 * 获取nativeAd素材
	 */
	@Override
	public void preload(final Activity activity, String appId, String blockId, String nativeId, String ourBlockId, final InterstitialAdEventListener interstitialAdEventListener) {
		mInterstitialAdEventListener = interstitialAdEventListener;
		// An empty block id keeps the earlier value, so a repeat preload without an id reuses the
		// previous block id.
		if(!TextUtils.isEmpty(ourBlockId)){
			mOurBlockId = ourBlockId;
		}
		LogUtil.i(TAG,"Uniplay_Native preload: appId=" + appId + ", ourBlockId=" + ourBlockId);
		reportEvent("03");
		
		mStatusCode = 1;
		// The realize singleton stores only the first listener registered for a block id. For a
		// block id already registered, it may invoke an earlier preload's callbacks instead of
		// these.
		UniplayNativeRealize.getInstance().init(activity, appId, mOurBlockId, new InterstitialAdEventListener() {
			@Override
			public void onAdFailed(String ourBlockId, ValretixAdsError status, String msg) {
				LogUtil.d(TAG, "onAdFailed:"+ ourBlockId);
				mStatusCode = 4;
				if (null != mInterstitialAdEventListener) {
					mInterstitialAdEventListener.onAdFailed(ourBlockId, status, msg);
				}
			}

			@Override
			public void onCacheReady(String ourBlockId) {
				LogUtil.d(TAG, "onCacheReady:"+ ourBlockId);
				mStatusCode = 2;
				reportEvent("04");
				if (null != mInterstitialAdEventListener) {
					mInterstitialAdEventListener.onCacheReady(ourBlockId);
				}
			}

			// Show, close and click notifications from the realize layer are ignored. Show and
			// click reach the listener from show() and click() instead.
			@Override
			public void onAdShow(String ourBlockId, String platform) {

			}

			@Override
			public void onAdClose(String ourBlockId) {

			}

			@Override
			public void onAdClick(String ourBlockId) {

			}
		});
	}

	/**
	 * 上报事件
	 */
	private void reportEvent(String eventType) {
		// Every report carries this platform's name and version and the current mOurBlockId, so a
		// report sent before preload uses the empty default id.
		ReportHelper.Builder builder = new ReportHelper.Builder()
				.setEventType(eventType)
				.setDspId(NAME)
				.setDspVersion(VERSION)
				.setBlockId(mOurBlockId);
		ReportHelper.getInstance().reportNative(builder);
	}

	/**
	 * 3.上报曝光
	 */
	@Override
	public void show(Activity activity, NativeAdBeanPro data, View view) {
		LogUtil.i(TAG, "show: " + view);

		// Missing arguments return without any report, status change or SDK call.
		if (null == activity || null == data || null == view) {
			return;
		}
		// Sends "14" and then "05", with the status set to 3 between the two.
		reportEvent("14");
		mStatusCode = 3;
		reportEvent("05");
		// The realize layer parses clickUrl as an integer. A non-numeric value is printed there
		// and the display call is skipped, but the listener below is still notified.
		UniplayNativeRealize.getInstance().show(data.clickUrl);
		if (null != mInterstitialAdEventListener) {
			// Uses the block id from the data, whereas both click methods use mOurBlockId.
			mInterstitialAdEventListener.onAdShow(data.ourBlockId, NAME);
		}
	}

	/**
	 * @param data：native广告json解析出来的数据对象
	 */
	@Override
	public void click(View view, NativeAdBeanPro data) {
		LogUtil.i(TAG, "click: " + view);
		
		if (null == view || null == data) {
			return;
		}
		reportEvent("06");
		// Takes the realize layer's deprecated click, which sends no touch coordinates.
		UniplayNativeRealize.getInstance().click(data.clickUrl);
		if (null != mInterstitialAdEventListener) {
			mInterstitialAdEventListener.onAdClick(mOurBlockId);
		}
	}

	/**
	 * 3.上报点击
	 */
	@Override
	public void click(View view, Map<String, Float> clickPoint, NativeAdBeanPro data) {
		LogUtil.i(TAG, "click: " + view);

		if (null == view || null == data) {
			return;
		}
		reportEvent("06");

		// Coordinates missing from the map stay at the wrapper's defaults. For example, a map
		// holding only extras_click_down_x=12.5 and extras_click_down_y=40 fills downX and downY
		// and leaves upX and upY untouched. Any exception while reading is swallowed, keeping
		// whatever fields were already set.
		MotionEventWrapper motionEventWrapper = new MotionEventWrapper();

		if (clickPoint != null && !clickPoint.isEmpty()) {
			try {
				if (clickPoint.get("extras_click_down_x") != null) {
					motionEventWrapper.downX = clickPoint.get("extras_click_down_x");
				}
				if (clickPoint.get("extras_click_down_y") != null) {
					motionEventWrapper.downY = clickPoint.get("extras_click_down_y");
				}
				if (clickPoint.get("extras_click_up_x") != null) {
					motionEventWrapper.upX = clickPoint.get("extras_click_up_x");
				}
				if (clickPoint.get("extras_click_up_y") != null) {
					motionEventWrapper.upY = clickPoint.get("extras_click_up_y");
				}
			} catch (Throwable t) {
			}
		}
		UniplayNativeRealize.getInstance().click(data.clickUrl, motionEventWrapper);
		if (null != mInterstitialAdEventListener) {
			mInterstitialAdEventListener.onAdClick(mOurBlockId);
		}
	}

	@Override
	public void unbindView(View view, NativeAdBeanPro data) {
		LogUtil.i(TAG, "unbindView: " + view);
		// Only sends report "07". The status and the listener are left unchanged.
		reportEvent("07");
	}

	@Override
	public boolean isSDKIncluded() {
		return UniplayAdHolder.isSDKIncluded(ClientProperties.sApplicationContext);
	}
}
