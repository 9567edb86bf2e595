/*
 * A FrameLayout that hands all ad work to a BannerViewImpl, built in the constructor with this
 * view as its host. loadAd starts the fetch. Each window lifecycle override first runs the
 * FrameLayout behaviour, then forwards the same event to the implementation.
 */
package com.valretix.adx.api.banner;

import android.app.Activity;
import android.widget.FrameLayout;

import com.valretix.adx.comm.pi.BVI;
import com.valretix.adx.comm.plugins.banner.BannerViewImpl;

/**
 * The ADX banner an app adds to its layout: BannerViewImpl fills it and is told of its window
 * events.
 */
public class BannerView extends FrameLayout {

    private final BVI mImpl;

    public BannerView(Activity activity, String appKey, String blockId, BannerAdListener listener) {
        super(activity);
        // Building the view creates the implementation but loads nothing until loadAd is called.
        mImpl = new BannerViewImpl(this, activity, appKey, blockId, listener);
    }

    public void loadAd() {
        mImpl.fetchAd();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mImpl.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mImpl.onDetachedFromWindow();
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        mImpl.onStartTemporaryDetach();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        mImpl.onFinishTemporaryDetach();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        mImpl.onWindowFocusChanged(hasWindowFocus);
    }
}
