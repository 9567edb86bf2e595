/*
 * Native-ad platform adapter backed by one AdxAdNativeSDK, created and initialised on the first
 * preload and only told to load again after that. The SDK's callbacks set the shared status (2
 * cache ready, 3 shown, 4 failed). They are forwarded to the stored listener with mOurBlockId and,
 * on show, this platform's name in place of the values the SDK supplies. show, click and
 * unbindView return early until preload has created the SDK.
 */
package com.valretix.platform.nativead;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.adx.AdxAdNativeSDK;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;

import java.util.Map;

public class ValretixNative extends BaseNativePlatform {
	private static final String TAG = "ValretixAds_ValretixNative";
	public static final String NAME = "Valretix";
	public static final String VERSION = "4.7.5.0";
	/**
	 * Fully qualified name of this class, held as a string.
	 */
	public static final String CLASS_NAME = "com.valretix.platform.nativead.ValretixNative";

	private int mStatusCode = 0;
	private String mOurBlockId = "";

	/**
	 * Read by the SDK callbacks when they fire, so a later preload sends further events to its own
	 * listener.
	 */
	private InterstitialAdEventListener mInterstitialAdEventListener;

	private AdxAdNativeSDK mAdxAdNativeSDK;
	
	@Override
	public String getPlatformName() {
		return NAME;
	}

	@Override
	public int getStatusCode(String ourBlockId) {
		LogUtil.i(TAG, "ValretixNative getStatusCode: " + mStatusCode);
		return mStatusCode;
	}

	@Override
	public void preload(Activity activity, String appId, String appSecret, String extra, String ourBlockId,
			InterstitialAdEventListener interstitialAdEventListener) {
		mInterstitialAdEventListener = interstitialAdEventListener;
		// An empty block id keeps the previous one.
		if(!TextUtils.isEmpty(ourBlockId)){
			mOurBlockId = ourBlockId;
		}
		
		mStatusCode = 1;
		LogUtil.i(TAG,"ValretixNative preload: "+activity+" "+appId+" "+appSecret);
		
		// The SDK is initialised once, with the first call's activity, appId and appSecret. Later
		// preloads only call loadAd, so new values for these arguments have no effect.
		if(null == mAdxAdNativeSDK){
			mAdxAdNativeSDK = new AdxAdNativeSDK();
			mAdxAdNativeSDK.init(activity, appId, appSecret, new InterstitialAdEventListener() {
				@Override
				public void onAdShow(String ourBlockId, String platform) {
					mStatusCode = 3;
					if (null != mInterstitialAdEventListener) {
						mInterstitialAdEventListener.onAdShow(mOurBlockId, NAME);
					}
				}

				@Override
				public void onAdFailed(String ourBlockId, ValretixAdsError errorCode, String msg) {
					mStatusCode = 4;
					if (null != mInterstitialAdEventListener) {
						// Whatever error the SDK reports, the listener receives INTERNAL_ERROR
						// together with the SDK's message.
						mInterstitialAdEventListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, msg);
					}
				}

				@Override
				public void onAdClose(String ourBlockId) {
					if (null != mInterstitialAdEventListener) {
						mInterstitialAdEventListener.onAdClose(mOurBlockId);
					}
				}

				@Override
				public void onAdClick(String ourBlockId) {
					if (null != mInterstitialAdEventListener) {
						mInterstitialAdEventListener.onAdClick(mOurBlockId);
					}
				}

				@Override
				public void onCacheReady(String ourBlockId) {
					mStatusCode = 2;
					if (null != mInterstitialAdEventListener) {
						mInterstitialAdEventListener.onCacheReady(mOurBlockId);
					}
				}
			});
			mAdxAdNativeSDK.loadAd();
		}else{
			mAdxAdNativeSDK.loadAd();
		}
	}

	@Override
	public void show(Activity activity, NativeAdBeanPro data, View view) {
		LogUtil.i(TAG,"ValretixNative show: "+data+" "+view);
		if(null == data || null == mAdxAdNativeSDK)
			return;
		
		// Report "14" is sent before the SDK records the exposure.
		ReportHelper.Builder builder = new ReportHelper.Builder()
				.setEventType("14")
				.setDspId(NAME)
				.setDspVersion(VERSION)
				.setBlockId(mOurBlockId);
		ReportHelper.getInstance().reportNative(builder);
		
		mAdxAdNativeSDK.onAdExposure(data);
	}

	@Override
	public void click(View view, Map<String, Float> clickPoint, NativeAdBeanPro data) {
		// Touch coordinates are dropped here; the click goes through the two-argument version.
		click(view, data);
	}

	@Override
	public void click(View view, NativeAdBeanPro data) {
		LogUtil.i(TAG,"ValretixNative click: "+data+" "+view);
		if(null == data || null == mAdxAdNativeSDK)
			return;
		
		mAdxAdNativeSDK.onAdClick(data);
	}

	@Override
	public void unbindView(View view, NativeAdBeanPro data) {
		LogUtil.i(TAG,"ValretixNative unbindView: "+data+" "+view);
		if(null == data || null == mAdxAdNativeSDK)
			return;
		
		// Unbinding a view is reported to the SDK as the ad closing.
		mAdxAdNativeSDK.onAdClose(data);
	}

	@Override
	public boolean isSDKIncluded() {
		// Returns true without checking anything, because this SDK ships inside the library.
		return true;
	}
}
