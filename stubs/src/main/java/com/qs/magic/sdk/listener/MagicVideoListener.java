// Plain stand-in for the ad SDK com.qs.magic.sdk (Tuia; not served by any registry), written for this project from its callers.
package com.qs.magic.sdk.listener;

import com.lzy.okgo.model.Response;

/**
 * Events of a {@link com.qs.magic.sdk.view.MagicVideoView}.
 */
public interface MagicVideoListener {
    void onMagicRequestAd();

    void onMagicAdSuccessed();

    void onMagicAdShow();

    void onMagicAdEmpty();

    void onMagicAdFailed(Response<String> response);

    void onMagicRewarded(String result);

    void onMagicAdClose(String result);
}
