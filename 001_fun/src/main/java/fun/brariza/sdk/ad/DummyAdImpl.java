/*
 * Implements ZAdInterface with no effect: every void method has an empty body, both readiness
 * checks return false and getActivity returns null, so it shows nothing and reports no ad as
 * ready.
 */
package fun.brariza.sdk.ad;

import android.app.Activity;
import android.app.Application;

public class DummyAdImpl implements ZAdInterface {

    public void preInit(Activity act) {

    }

    public void init(Activity act) {
    }

    @Override
    public void showNative(float w, float h) {

    }

    public void showBannerIfNeeded() {

    }

    @Override
    public void showNextRewardedVideo() {

    }

    @Override
    public boolean nextRewardedVideoReady() {
        return false;
    }

    @Override
    public void loadNextRewardedVideo() {

    }

    public void showBanner() {

    }

    public void showBannerNoDelay() {
    }

    public void hideBanner() {

    }

    public void closeBanner() {

    }

    public void showInterstitial() {
    }

    public void showInterstitialNoDelay() {
    }

    public void closeInterstitial() {

    }

    public void showNative() {

    }


    public void showNative(int type) {

    }

    public void closeNative() {

    }

    @Override
    public void showFullscreenAd() {

    }

    public void appInit(Application application) {

    }

    public void jumpToSplash() {

    }

    @Override
    public void showRewardedVideo(String id) {

    }

    @Override
    public void loadRewardedVideo() {

    }

    /**
     * Returns false whether or not loadRewardedVideo was called, since that method keeps no state.
     */
    public boolean rewardVideoReady() {
        return false;
    }

    /**
     * Returns null, so callers that use this implementation must handle the missing activity.
     */
    @Override
    public Activity getActivity() {
        return null;
    }

    @Override
    public void entryFromSplash() {

    }
}
