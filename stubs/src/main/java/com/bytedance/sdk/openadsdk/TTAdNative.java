// Plain stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;

import standin.AdViews;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads ads. Each load answers on the main looper: a slot with a code id gets its ads, a slot
 * without one gets {@code onError}.
 */
public class TTAdNative {

    /** Error code for a slot that has no code id. */
    static final int ERROR_NO_CODE_ID = 40001;

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    /** The error side shared by every load listener. */
    private interface ErrorSink {
        void onError(int code, String message);
    }

    /** Posts onError and returns true when the slot cannot be answered. */
    private static boolean rejected(AdSlot slot, final ErrorSink sink) {
        // The only failure this stub gives; the Pangle SDK also answers onError on network errors
        // and when no ad fills the slot.
        if (slot != null && !TextUtils.isEmpty(slot.codeId)) {
            return false;
        }
        AdViews.post(new Runnable() {
            @Override
            public void run() {
                sink.onError(ERROR_NO_CODE_ID, "code id is empty");
            }
        });
        return true;
    }

    public void loadRewardVideoAd(AdSlot slot, final RewardVideoAdListener listener) {
        if (listener == null || rejected(slot, listener::onError)) {
            return;
        }
        final TTRewardVideoAd ad = new TTRewardVideoAd(slot);
        AdViews.post(new Runnable() {
            @Override
            public void run() {
                // All three fire in one task here, whereas the Pangle SDK reports cached only
                // after the video file has downloaded.
                listener.onRewardVideoAdLoad(ad);
                listener.onRewardVideoCached();
                listener.onRewardVideoCached(ad);
            }
        });
    }

    public void loadFullScreenVideoAd(AdSlot slot, final FullScreenVideoAdListener listener) {
        if (listener == null || rejected(slot, listener::onError)) {
            return;
        }
        final TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
        AdViews.post(new Runnable() {
            @Override
            public void run() {
                // Cached follows load at once here; the Pangle SDK reports it only after the video
                // has downloaded.
                listener.onFullScreenVideoAdLoad(ad);
                listener.onFullScreenVideoCached();
            }
        });
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener);
    }

    public void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener);
    }

    private void loadExpress(AdSlot slot, final NativeExpressAdListener listener) {
        if (listener == null || rejected(slot, listener::onError)) {
            return;
        }
        final List<TTNativeExpressAd> ads = new ArrayList<>();
        for (int i = 0; i < slot.deliverCount(); i++) {
            ads.add(new TTNativeExpressAd(context, slot));
        }
        AdViews.post(new Runnable() {
            @Override
            public void run() {
                listener.onNativeExpressAdLoad(ads);
            }
        });
    }

    public void loadBannerAd(AdSlot slot, final BannerAdListener listener) {
        if (listener == null || rejected(slot, listener::onError)) {
            return;
        }
        final TTBannerAd ad = new TTBannerAd(context, slot);
        AdViews.post(new Runnable() {
            @Override
            public void run() {
                listener.onBannerAdLoad(ad);
            }
        });
    }

    public void loadInteractionAd(AdSlot slot, final InteractionAdListener listener) {
        if (listener == null || rejected(slot, listener::onError)) {
            return;
        }
        final TTInteractionAd ad = new TTInteractionAd(context, slot);
        AdViews.post(new Runnable() {
            @Override
            public void run() {
                listener.onInteractionAdLoad(ad);
            }
        });
    }

    public void loadNativeAd(AdSlot slot, final NativeAdListener listener) {
        if (listener == null || rejected(slot, listener::onError)) {
            return;
        }
        final List<TTNativeAd> ads = new ArrayList<>();
        for (int i = 0; i < slot.deliverCount(); i++) {
            ads.add(new TTNativeAd(context, slot, i));
        }
        AdViews.post(new Runnable() {
            @Override
            public void run() {
                listener.onNativeAdLoad(ads);
            }
        });
    }

    public void loadFeedAd(AdSlot slot, final FeedAdListener listener) {
        if (listener == null || rejected(slot, listener::onError)) {
            return;
        }
        final List<TTFeedAd> ads = new ArrayList<>();
        for (int i = 0; i < slot.deliverCount(); i++) {
            ads.add(new TTFeedAd(context, slot, i));
        }
        AdViews.post(new Runnable() {
            @Override
            public void run() {
                listener.onFeedAdLoad(ads);
            }
        });
    }

    /** Answers at once (posted), so the timeout never runs out. */
    public void loadSplashAd(AdSlot slot, final SplashAdListener listener, int timeoutMs) {
        if (listener == null || rejected(slot, listener::onError)) {
            return;
        }
        final TTSplashAd ad = new TTSplashAd(context, slot);
        AdViews.post(new Runnable() {
            @Override
            public void run() {
                listener.onSplashAdLoad(ad);
            }
        });
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        /** Called right after {@link #onRewardVideoCached()} with the same ad. */
        default void onRewardVideoCached(TTRewardVideoAd ad) {
        }
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface BannerAdListener {
        void onError(int code, String message);

        void onBannerAdLoad(TTBannerAd ad);
    }

    public interface InteractionAdListener {
        void onError(int code, String message);

        void onInteractionAdLoad(TTInteractionAd ad);
    }

    public interface NativeAdListener {
        void onError(int code, String message);

        void onNativeAdLoad(List<TTNativeAd> ads);
    }

    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }
}
