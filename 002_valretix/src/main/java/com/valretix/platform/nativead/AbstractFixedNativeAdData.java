/*
 * Static helpers shared by fixed native ad data classes. They detect a wrapping container view of
 * a class looked up by name and unwrap its content. They also deliver interaction listener
 * callbacks on the main thread. All three callback helpers go through runOnUiThread, so a listener
 * is called synchronously when the caller is already on the main thread and is posted to the main
 * handler otherwise.
 */
package com.valretix.platform.nativead;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.ads.api.AdError;
import com.valretix.ads.api.FixedNativeAdData;
import com.valretix.ads.api.ValretixFixedNativeAd;
import com.valretix.common.utils.LogUtil;

/**
 * 广告的数据属性，获取用
 */
abstract class AbstractFixedNativeAdData implements FixedNativeAdData {
    private static final String CLASS_NAME_GDT_AD_CONTAINER = "com.qq.e.ads.nativ.widget.NativeAdContainer";

    /**
     * Created once when the class loads and bound to the main looper, so posted runnables run on
     * the UI thread whatever thread posts them.
     */
    private static Handler mMainHandler = new Handler(Looper.getMainLooper());

    static boolean isGDTADContainer(View view) {
        Class<?> cls = null;
        try {
            // Looked up on every call; if the class is absent, the stack trace is printed and the
            // method returns false.
            cls = Class.forName(CLASS_NAME_GDT_AD_CONTAINER);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Uses exact class equality, so a subclass of the container does not match; a null view
        // also gives false.
        if (null != cls && null != view) {
            // 如果是广点通的ADContainer
            return cls.equals(view.getClass());
        }

        return false;
    }

    static boolean checkRemoveGDTView(ViewGroup viewGroup) {
        try {
            // An empty viewGroup gives a null child, which fails the check below and leaves the
            // views unchanged.
            View firstChild = viewGroup.getChildAt(0);
            View realContentView;
            if (isGDTADContainer(firstChild)) {
                LogUtil.d("子视图是GDTADContainer, 需要移除...");
                // 第一个孩子视图是NativeAdContainer的情况
                realContentView = ((ViewGroup) firstChild).getChildAt(0);
                ((ViewGroup) firstChild).removeAllViews();
                // The container's children were removed first so the content view has no parent
                // when it is added here, as addView requires; afterwards viewGroup holds the
                // content directly.
                viewGroup.removeAllViews();
                viewGroup.addView(realContentView);
            }

            // True both when a container was unwrapped and when there was none; only a thrown
            // error, such as from a null viewGroup, yields false.
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs at once, before this method returns; otherwise it
        // runs later from the main queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    static void callErrorCallback(final ValretixFixedNativeAd.NativeAdInteractionListener interactionListener, final AdError adError) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check sits inside the runnable, so a null listener is a quiet no-op on
                // both paths.
                if (null != interactionListener) {
                    interactionListener.onAdError(adError);
                }
            }
        });
    }

    static void callClickAdCallback(final ValretixFixedNativeAd.NativeAdInteractionListener interactionListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != interactionListener) {
                    interactionListener.onAdClick();
                }
            }
        });
    }

    static void callShowAdCallback(final ValretixFixedNativeAd.NativeAdInteractionListener interactionListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != interactionListener) {
                    interactionListener.onAdShow();
                }
            }
        });
    }
}
