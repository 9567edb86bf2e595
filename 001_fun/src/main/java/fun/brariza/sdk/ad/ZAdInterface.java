/*
 * Declares the operations an ad backend offers: app and activity setup, a splash hand-off, banner,
 * interstitial, native and fullscreen display, and two rewarded-video flows, each with a load
 * step, a readiness query and a show step; DummyAdImpl implements it with no effect.
 */
package fun.brariza.sdk.ad;

import android.app.Activity;
import android.app.Application;

public interface ZAdInterface {

    void jumpToSplash();

    void entryFromSplash();

    void preInit(Activity act);

    void init(Activity act);

    void showBannerIfNeeded();

    void showNextRewardedVideo();

    boolean nextRewardedVideoReady();

    void loadNextRewardedVideo();

    void showBanner();

    void showBannerNoDelay();

    void hideBanner();

    void closeBanner();

    void showInterstitial();

    void showInterstitialNoDelay();

    void closeInterstitial();

    void showNative();

    void showNative(int type);

    void showNative(float w, float h);

    void closeNative();

    void showFullscreenAd();

    void appInit(Application application);


    Activity getActivity();

    void showRewardedVideo(String id);

    void loadRewardedVideo();

    boolean rewardVideoReady();
}
