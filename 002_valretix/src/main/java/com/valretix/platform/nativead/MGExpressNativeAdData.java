/*
 * Wraps one loaded NativeAdData for the host as an express ad that draws its own view. render
 * creates an ExpressNativeView if none exists, sets its close action and renders the data into it.
 * On success it binds the ad to the view's non-clicking descendants, and the SDK's show and click
 * callbacks go both to the platform's AdEventListener and, on the UI thread, to the host's
 * interaction listener. Render and bind errors go only to the host listener.
 * setNativeAdInteractionListener must be called before the callbacks fire, since each callback
 * reads mUserAdListener at that moment and skips it when null.
 */
package com.valretix.platform.nativead;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.ads.api.AdError;
import com.valretix.ads.api.ExpressNativeAdData;
import com.valretix.ads.api.ValretixExpressNativeAd;
import com.valretix.adx.api.nativead.NativeAdData;
import com.valretix.adx.api.nativead.NativeAdInteractionListener;
import com.valretix.adx.comm.pi.OnRenderListener;
import com.valretix.adx.comm.plugins.nativead.ExpressNativeView;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.helper.MainThreadScheduler;
import com.valretix.core.strategy.AdEvent;
import com.valretix.core.strategy.AdEventListener;

import java.util.ArrayList;
import java.util.List;

class MGExpressNativeAdData implements ExpressNativeAdData {

    private Activity activity;
    private NativeAdData mRealNativeAdData;
    private ExpressNativeView mNativeAdView;
    private ValretixExpressNativeAd.NativeAdInteractionListener mUserAdListener;
    /**
     * The loading platform; it receives AdEvent 3 when render starts, 4 on show and 5 on click.
     */
    private AdEventListener mAdEventListener;

    MGExpressNativeAdData(Activity activity, NativeAdData realData, AdEventListener eventListener) {
        this.activity = activity;
        mRealNativeAdData = realData;
        mAdEventListener = eventListener;
    }

    @Override
    public View getExpressNativeAdView() {
        // Created lazily; render gives it its close listener.
        if (mNativeAdView == null) {
            mNativeAdView = new ExpressNativeView(activity);
        }
        return mNativeAdView;
    }

    /**
     * Depth-first collection of the descendants, excluding the root and the views that handle their
     * own clicks (the close mark). A non-ViewGroup input adds nothing.
     */
    private void getAllChildViews(View view, List<View> allChildren) {
        if (view instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) view;
            for (int i = 0; i < vp.getChildCount(); i++) {
                View viewChild = vp.getChildAt(i);
                // A view with its own click listener is left out, but its children are still
                // visited; e.g. a layout holding an image and a close button with a listener
                // yields the image only.
                if (!viewChild.hasOnClickListeners()) {
                    allChildren.add(viewChild);
                }
                //再次 调用本身（递归）
                getAllChildViews(viewChild, allChildren);
            }
        }
    }

    @Override
    public void render() {
        LogUtil.d("[ExpressNativeAdData] #reder");
        if (mRealNativeAdData != null) {
            // The platform hears type 3 before the view is ensured or rendering begins.
            if(mAdEventListener != null) {
                mAdEventListener.onEvent(new AdEvent(3));
            }
            // Called for its side effect, so mNativeAdView is set for the calls below even if the
            // host never asked for the view.
            getExpressNativeAdView();
            // The close action only calls the host's onAdClosed; the platform gets no event for
            // it.
            mNativeAdView.setOnCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mUserAdListener != null) {
                        mUserAdListener.onAdClosed();
                    }
                }
            });
            mNativeAdView.render(mRealNativeAdData, new OnRenderListener() {
                @Override
                public void onRenderSuccess() {
                    List<View> clickableViews = new ArrayList<>();
                    // Collected only after rendering succeeds, so the list holds the views that
                    // render produced.
                    getAllChildViews(mNativeAdView, clickableViews);
                    mRealNativeAdData.bindAdToView(mNativeAdView, clickableViews, null, new NativeAdInteractionListener() {
                        @Override
                        public void onAdShow() {
                            LogUtil.i("ValretixAds_MGExpressNativeAdData", "开始展示！");
                            // The platform event is sent on the SDK's callback thread; only the
                            // host callback is posted to the UI thread.
                            if(mAdEventListener != null) {
                                mAdEventListener.onEvent(new AdEvent(4));
                            }
                            MainThreadScheduler.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mUserAdListener != null) {
                                        mUserAdListener.onAdShow();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAdClick() {
                            LogUtil.i("ValretixAds_MGExpressNativeAdData", "点击了广告！");
                            if(mAdEventListener != null) {
                                mAdEventListener.onEvent(new AdEvent(5));
                            }
                            MainThreadScheduler.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mUserAdListener != null) {
                                        mUserAdListener.onAdClick();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAdError(final int errCode, final String errMsg) {
                            LogUtil.i("ValretixAds_MGExpressNativeAdData", String.format("Something went wrong: errCode=%d, errMsg=%s", errCode, errMsg));
                            // Errors after binding reach only the host; the platform gets no
                            // event.
                            MainThreadScheduler.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mUserAdListener != null) {
                                        mUserAdListener.onAdError(new AdError(errCode, errMsg));
                                    }
                                }
                            });
                        }
                    });
                }

                @Override
                public void onRenderFailed() {
                    MainThreadScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mUserAdListener != null) {
                                // Render failure uses code 1002 and, like the other errors here,
                                // sends no platform event.
                                mUserAdListener.onAdError(new AdError(1002, "Express native ad render failed."));
                            }
                        }
                    });
                }
            });
        } else {
            // With no data there is no render and no type 3 event; the host only gets error -1.
            MainThreadScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mUserAdListener != null) {
                        mUserAdListener.onAdError(new AdError(-1, "Unknown error: AD data is invalided."));
                    }
                }
            });

        }

    }

    @Override
    public void destroy() {
        // Drops the activity, view and host listener; later SDK callbacks still send platform
        // events but skip the host.
        activity = null;
        mNativeAdView = null;
        mUserAdListener = null;
    }

    @Override
    public int getAdPatternType() {
        return 0;
    }

    @Override
    public void setNativeAdInteractionListener(ValretixExpressNativeAd.NativeAdInteractionListener listener) {
        // Can be set or replaced at any time; the show, click and error callbacks read the current
        // value when they run on the UI thread.
        mUserAdListener = listener;
    }
}
