/*
 * Process-wide singleton that passes interstitial data from a platform adapter to
 * InterstitialNativeActivity. Each show method stores the bean and listener, plus a fragment or a
 * third-party ad object for two variants, and then starts the activity with a boolean intent
 * extra. The getters expose those stored fields, and the onAd* methods forward events to the
 * listener stored last. Only one set of state is held, so a second show call replaces the bean and
 * listener of the first.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.parser.NativeCustomBean;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.interstitialnative.InterstitialNativeActivity;

import java.lang.ref.WeakReference;

/**
 * Descryption: 封装插屏回调
 */
public class InterstitialNativeManager {
    private static final String TAG = "ValretixAds_" + InterstitialNativeManager.class.getSimpleName();
    private static InterstitialNativeManager sInstance;
    private NativeCustomBean mNativeCustomBean;
    /**
     * Set only by the deprecated showAd overload; getTTNativeAd returns it.
     */
    private Object mUpcomingTTNativeAd;
    private InterstitialAdEventListener mInterstitialAdEventListener;
    /**
     * Held weakly so the manager does not keep a finished activity alive.
     */
    private WeakReference<Activity> cachedYSInsertActivity;
    private Fragment mShowingFragment;

    private InterstitialNativeManager() {
    }

    /**
     * Creates the instance lazily; the second null check inside the lock stops two threads that
     * both saw null from each making one.
     */
    public static InterstitialNativeManager getInstance() {
        if (null == sInstance) {
            synchronized (InterstitialNativeManager.class) {
                if (null == sInstance) {
                    sInstance = new InterstitialNativeManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Any Throwable from startActivity becomes SHOW_ERROR tagged with the stored bean's block id,
     * so mNativeCustomBean must be set before this call, as both callers do.
     */
    private void tryStartActivity(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (Throwable e) {
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdFailed(mNativeCustomBean.ourBlockId, ValretixAdsError.SHOW_ERROR, "Start InterstitialNativeActivity Error!");
            }
        }
    }

    /**
     * The fragment is stored for getShowingFragment, and the extra tells the activity to use the
     * fragment path.
     */
    public void showToutiao(Activity activity, NativeCustomBean nativeCustomBean, TemplateFragment fragment, InterstitialAdEventListener listener) {
        mNativeCustomBean = nativeCustomBean;
        mShowingFragment = fragment;
        mInterstitialAdEventListener = listener;

        Intent intent = new Intent(activity, InterstitialNativeActivity.class);
        intent.putExtra("key_is_use_fragment", true);
        tryStartActivity(activity, intent);
    }

    /**
     * Same as showToutiao but with the fragment extra false; mShowingFragment is left as it was.
     */
    public void showAd(Activity activity, NativeCustomBean nativeCustomBean, InterstitialAdEventListener listener) {
        mNativeCustomBean = nativeCustomBean;
        mInterstitialAdEventListener = listener;
        Intent intent = new Intent(activity, InterstitialNativeActivity.class);
        intent.putExtra("key_is_use_fragment", false);
        tryStartActivity(activity, intent);
    }


    @Deprecated
    public void showAd(Activity activity, NativeCustomBean nativeCustomBean,
                       Object ttNativeAd, InterstitialAdEventListener listener) {
        // A null ad object fails at once and leaves the stored bean, ad and listener untouched.
        if (ttNativeAd == null) {
            if (null != listener) {
                // Reports the block id of the bean passed to this call.
                listener.onAdFailed(nativeCustomBean.ourBlockId, ValretixAdsError.SHOW_ERROR,
                        "Start YS_Activity Error!");
            }
            return;
        }
        mNativeCustomBean = nativeCustomBean;
        mUpcomingTTNativeAd = ttNativeAd;
        mInterstitialAdEventListener = listener;
        try {
            Intent intent = new Intent(activity, InterstitialNativeActivity.class);
            // Always true here because the null case returned above.
            intent.putExtra("key_from_toutiao", null != mUpcomingTTNativeAd);
            activity.startActivity(intent);
        } catch (Throwable e) {
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdFailed(mNativeCustomBean.ourBlockId, ValretixAdsError.SHOW_ERROR,
                        "Start YS_Activity Error!");
            }
        }

    }

    /**
     * The forwarding methods do nothing when no listener has been stored yet.
     */
    public void onAdShow(String ourBlockId, String adType) {
        if (null != mInterstitialAdEventListener) {
            mInterstitialAdEventListener.onAdShow(ourBlockId, adType);
        }
    }

    public void onAdFailed(String ourBlockId, ValretixAdsError error, String errMsg) {
        if (null != mInterstitialAdEventListener) {
            mInterstitialAdEventListener.onAdFailed(ourBlockId, error, errMsg);
        }
    }

    public void onAdClick(String ourBlockId) {
        if (null != mInterstitialAdEventListener) {
            mInterstitialAdEventListener.onAdClick(ourBlockId);
        }
    }

    public void onAdClose(String ourBlockId) {
        if (null != mInterstitialAdEventListener) {
            mInterstitialAdEventListener.onAdClose(ourBlockId);
        }
    }

    public NativeCustomBean getNativeCustomBean() {
        return mNativeCustomBean;
    }

    public Object getTTNativeAd() {
        return mUpcomingTTNativeAd;
    }

    public Fragment getShowingFragment() {
        return mShowingFragment;
    }

    public void setActivity(Activity activity) {
        cachedYSInsertActivity = new WeakReference<>(activity);
    }

    public Activity getActivity() {
        // Returns null when setActivity was never called or the activity has been
        // garbage-collected.
        if (null == cachedYSInsertActivity) {
            return null;
        }
        return cachedYSInsertActivity.get();
    }
}
