/*
 * Hosts a native interstitial full screen. onCreate registers the Activity with
 * InterstitialNativeManager, builds a dimmed FrameLayout, fills it either with a platform fragment
 * or with a SplashNativeView template, and then adds a close button. Every exit (the button, the
 * back key, a template skip or dismissal, or a failure) goes through close or fail, which report
 * to the manager at most once and then finish.
 */
package com.valretix.platform.interstitialnative;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.parser.NativeCustomBean;
import com.valretix.listener.SplashAdListener;
import com.valretix.platform.interstitial.InterstitialNativeManager;
import com.valretix.platform.splash.SplashNativeView;

/**
 * The native interstitial's screen. It shows the ad InterstitialNativeManager holds: the fragment
 * a platform made (extra key_is_use_fragment), or else the ad's HTML template filled with its data,
 * with a close button over it, and relays show, click, close and failure through the manager.
 */
public class InterstitialNativeActivity extends Activity {

    /**
     * A fixed view id, so the fragment transaction can target the root layout.
     */
    private static final int ID_CONTENT = 0x5F0201;

    private final InterstitialNativeManager mManager = InterstitialNativeManager.getInstance();
    private SplashNativeView mTemplateView;
    /**
     * Starts empty, so callbacks report a non-null id even when the manager has no bean.
     */
    private String mOurBlockId = "";
    /**
     * Set by whichever of close or fail runs first. Both check and set it on the UI thread, so the
     * manager hears a close or a failure at most once.
     */
    private boolean mClosed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mManager.setActivity(this);
        NativeCustomBean bean = mManager.getNativeCustomBean();
        if (null != bean) {
            mOurBlockId = bean.ourBlockId;
        }
        FrameLayout layout = new FrameLayout(this);
        layout.setId(ID_CONTENT);
        // Alpha 0x99 is 153 out of 255, which makes the backdrop about 60% opaque black.
        layout.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
        setContentView(layout);

        // The fragment path ignores the bean, while the template path needs both the bean and its
        // nativeAdBean. A gap on either path fails the show at once.
        if (getIntent().getBooleanExtra("key_is_use_fragment", false)) {
            Fragment fragment = mManager.getShowingFragment();
            if (null == fragment) {
                fail("No interstitial fragment to show.");
                // fail runs at once because onCreate is on the UI thread. Returning here also
                // skips adding the close button.
                return;
            }
            // commit is asynchronous, so the fragment attaches to the root layout after onCreate
            // returns.
            getFragmentManager().beginTransaction().replace(ID_CONTENT, fragment).commit();
        } else if (null == bean || null == bean.nativeAdBean) {
            fail("No native interstitial to show.");
            return;
        } else {
            // Captured once so the show callback reports the platform that supplied this ad.
            final String platformName = bean.nativeAdBean.platformName;
            mTemplateView = new SplashNativeView();
            mTemplateView.showSplash(this, layout, bean.nativeAdBean, bean.htmlPath, bean.time, bean.score,
                    bean.action, new SplashAdListener() {
                        @Override
                        public void onAdsReady(String blockId) {
                        }

                        @Override
                        public void onAdsPresent(String blockId) {
                            // The template reports that the ad is presented, and this screen
                            // passes it on as a show with the platform name.
                            mManager.onAdShow(mOurBlockId, platformName);
                        }

                        @Override
                        public void onAdSkip(long timeRemaining) {
                            // Skipping ends the screen as a normal close, not as a failure.
                            close();
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onAdsClick(String blockId) {
                            mManager.onAdClick(mOurBlockId);
                        }

                        @Override
                        public void onAdsDismissed(String blockId, int finishState) {
                            // Dismissal, whatever its finishState, is also reported as a close.
                            close();
                        }

                        @Override
                        public void onAdsFailure(String blockId, int error, String msg) {
                            // Template failures are reported as SHOW_ERROR with the template's own
                            // message.
                            fail(msg);
                        }
                    });
        }

        TextView closeView = new TextView(this);
        closeView.setText("\u00d7");
        closeView.setTextSize(24);
        closeView.setTextColor(Color.WHITE);
        // setPadding takes pixels, so the tap area extends 24 px on each side of the glyph and 8
        // px above and below it.
        closeView.setPadding(24, 8, 24, 8);
        closeView.setOnClickListener(v -> close());
        // Gravity.TOP | END pins the button to the top right in left-to-right layouts and to the
        // top left in right-to-left ones.
        layout.addView(closeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    @Override
    public void onBackPressed() {
        // The back key goes through close, so the manager still hears onAdClose instead of the
        // screen just finishing.
        close();
    }

    @Override
    protected void onDestroy() {
        // Only the template path creates mTemplateView. The fragment's lifetime is handled by the
        // FragmentManager.
        if (null != mTemplateView) {
            mTemplateView.onDestroy();
        }
        super.onDestroy();
    }

    /** The template calls back on a WebView thread, so the screen is closed on the UI thread. */
    private void close() {
        runOnUiThread(() -> {
            // The guard keeps a second trigger, such as back after a skip, from reporting a second
            // close.
            if (!mClosed) {
                mClosed = true;
                mManager.onAdClose(mOurBlockId);
                finish();
            }
        });
    }

    /**
     * Uses the same once-only guard as close, but reports SHOW_ERROR with the message instead of a
     * close.
     */
    private void fail(final String msg) {
        runOnUiThread(() -> {
            if (!mClosed) {
                mClosed = true;
                mManager.onAdFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, msg);
                finish();
            }
        });
    }
}
