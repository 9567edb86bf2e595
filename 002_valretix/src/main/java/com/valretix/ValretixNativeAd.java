/*
 * Deprecated native ad facade that validates arguments and SDK readiness, then forwards ad
 * retrieval and event reports to the NativeAdStrategy singleton. The constructor initialises that
 * strategy with the activity and listener and records success in isInit. Callers fetch an ad bean
 * by block ID with getNativeAdBeanPro. They then pass that bean back to the exposure, click and
 * close reporting methods, together with the view showing it. The reporting methods return
 * silently on null arguments or a not-ready SDK: they write a log line and make no listener
 * callback.
 */
package com.valretix;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.core.ErrorConstants;
import com.valretix.core.strategy.NativeAdStrategy;

import java.util.List;
import java.util.Map;

/**
 * <p>NativeAds API</p>
 */
@Deprecated
public class ValretixNativeAd {

	/**
	 * <p>{@link ValretixNativeAd#onAdClick(View, Map, NativeAdBeanPro)}调用前，外部设置的点击坐标标签
	 */
	public static final String EXTRAS_CLICK_DOWN_X = "extras_click_down_x";
	/**
	 * Together with the key above, these name the Float entries of the extras map given to
	 * onAdClick: the press and release coordinates set before the click is reported.
	 */
	public static final String EXTRAS_CLICK_DOWN_Y = "extras_click_down_y";
	public static final String EXTRAS_CLICK_UP_X = "extras_click_up_x";
	public static final String EXTRAS_CLICK_UP_Y = "extras_click_up_y";

	public interface NativeAdListener {
		/**
		 * Invoked when the advertisement has been loaded
		 * successfully by a specify platform.
		 */
		void onAdLoaded(String ourBlockId);

		/**
		 * Invoked when an error has occurred load the advertisement
		 */
		void onAdLoadFailed(String adProvider, int errorCode, String description);

		/**
		 * Invoked if the advertisement has been displayed.
		 */
		void onAdDisplayed(String ourBlockId);

		/**
		 * Invoked when a user clicked an native advertisement.
		 */
		void onAdClicked(String ourBlockId);
	}

	/**
	 * Set to true only after NativeAdStrategy.init returns. It is volatile, so getInitSuccess
	 * called from another thread sees the write.
	 */
	private volatile boolean isInit = false;

	public ValretixNativeAd(Activity activity) {
		// The cast selects the listener overload over the deprecated List overload, since a bare
		// null would match both.
		this(activity, (NativeAdListener) null);
	}

    /**
     * A null activity is logged and then throws. A not-ready SDK leaves isInit false and reports
     * the initialization-failure code to the listener with an empty provider name.
     */
    public ValretixNativeAd(Activity activity, NativeAdListener listener) {
        if (null != activity) {
            if (ValretixAds.isSdkReady()) {
            	NativeAdStrategy.get().init(activity,listener);
            	isInit = true;
            } else {
                Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
                if (null != listener) {
                	listener.onAdLoadFailed("",
							ErrorConstants.ERROR_CODE_SDK_INITIALIZATION_FAILED,
							ErrorConstants.ERROR_MSG_SDK_INITIALIZATION_FAILED);
                }
            }
        } else {
            Log.e("tag_valretix", "Activity can not be null.");
            throw new IllegalArgumentException("Activity can not be null.");
        }
    }


	/**
	 * @param ourBlockId The advertisement block ID of our platform.
	 */
	@Deprecated
	public ValretixNativeAd(Activity activity, List<String> ourBlockId) {
		// The block ID list is ignored, so this behaves exactly like the one-argument constructor
		// with no listener.
		this(activity);
	}


    /**
     * 初始化成功的标示
     * @return 初始化是否成功
     */
	@Deprecated
    public boolean getInitSuccess(){
        // Reflects only the outcome of the constructor and does not re-check SDK readiness
        // afterwards.
        return isInit;
    }

    /**
     * Get a native advertisement.
     * @param ourBlockId The advertisement block ID of our platform.
     * @return NativeAdBeanPro Which including specified fields of the advertisement.
     */
	public NativeAdBeanPro getNativeAdBeanPro(String ourBlockId) {
        // Returns null for a null or empty ID or a not-ready SDK, so callers must null-check the
        // result before reporting events with it.
        if (TextUtils.isEmpty(ourBlockId)) {
            Log.e("tag_valretix", "our block ID is empty or null.");
            return null;
        }
        if (!ValretixAds.isSdkReady()) {
			Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
			return null;
		}
		return NativeAdStrategy.get().getAdData(ourBlockId);
	}

	/**
	 * 将该方法放在原生广告曝光的地方（splash和feed）。
	 * 此方法属于旧方法，新接入人员请使用{@link #onAdExposure(ViewGroup, NativeAdBeanPro)}
	 */
	@Deprecated
	public void onAdExposure(View view, NativeAdBeanPro nativeAdBeanPro){
		// The null checks and the SDK check all run before delegation, and a failure produces only
		// a log line, never a callback.
		if (null == view || null == nativeAdBeanPro){
			Log.e("tag_valretix", "view or nativeAdBeanPro is null.");
			return;
		}
		if (!ValretixAds.isSdkReady()) {
			Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
			return ;
		}
		NativeAdStrategy.get().onAdExposure(view,nativeAdBeanPro);
	}

	/**
	 * 将该方法放在原生广告曝光的地方（splash和feed）。
	 */
	public void onAdExposure(ViewGroup viewGroup, NativeAdBeanPro nativeAdBeanPro){
		// Preferred overload taking the container ViewGroup. It has the same guards as the View
		// overload but calls the strategy's ViewGroup method.
		if (null == viewGroup || null == nativeAdBeanPro){
			Log.e("tag_valretix", "viewGroup or nativeAdBeanPro is null");
			return;
		}
		if (!ValretixAds.isSdkReady()) {
			Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
			return ;
		}
		NativeAdStrategy.get().onAdExposure(viewGroup,nativeAdBeanPro);
	}

	/**
	 * 此方法属于旧方法，新接入人员请使用{@link #onAdClick(View, Map, NativeAdBeanPro) }
	 */
	@Deprecated
	public void onAdClick(View view, NativeAdBeanPro nativeBean){
		// Has the same guards as the coordinate-aware overload but forwards no extras.
		if (null == view || null == nativeBean) {
            Log.e("tag_valretix", "view or nativeAdBeanPro is null");
            return;
        }
        if (!ValretixAds.isSdkReady()) {
            Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            return ;
        }
        NativeAdStrategy.get().onAdClick(view,nativeBean);
	}

	/**
	 * 广告点击上报。
	 * 参数extras可以使用本类中定义的常量。
	 */
	public void onAdClick(View view, Map<String, Float> extras, NativeAdBeanPro nativeBean) {
		// extras is not null-checked, so a null map reaches the strategy as is. Keys come from the
		// EXTRAS_CLICK constants: a press at (120.0, 340.0) is put as extras_click_down_x=120.0
		// and extras_click_down_y=340.0.
		if (null == view || null == nativeBean) {
			Log.e("tag_valretix", "view or nativeAdBeanPro is null");
			return;
		}

		if (!ValretixAds.isSdkReady()) {
			Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
			return ;
		}
		NativeAdStrategy.get().onAdClick(view, extras, nativeBean);
	}

	/**
	 * 原生广告关闭回调
	 *
	 * @param nativeAdBeanPro 广告返回的数据
	 */
	public void onAdClose(View view, NativeAdBeanPro nativeAdBeanPro) {
		// Requires both the view and the bean. If either is null, it logs and returns before the
		// SDK check.
		if (null == view || null == nativeAdBeanPro) {
			Log.e("tag_valretix", "view or nativeAdBeanPro is null");
			return;
		}

        if (!ValretixAds.isSdkReady()) {
            Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            return ;
        }

		NativeAdStrategy.get().onAdClose(view, nativeAdBeanPro);
	}
}
