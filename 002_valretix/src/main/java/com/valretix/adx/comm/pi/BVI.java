/*
 * Declares a view contract: fetching an ad, a refresh setting, destroy, and window attach, detach
 * and focus callbacks.
 */
package com.valretix.adx.comm.pi;

public interface BVI {

    void fetchAd();

    void setRefresh(int i);

    void destroy();

    void onAttachedToWindow();

    void onDetachedFromWindow();

    void onStartTemporaryDetach();

    void onFinishTemporaryDetach();

    void onWindowFocusChanged(boolean isWindowFocused);
}
