// Plain stand-in for the ad SDK com.mintegral.msdk (Mintegral; not served by any registry), written for this project from its callers.
package com.mintegral.msdk.nativex.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.mintegral.msdk.out.Campaign;
import standin.AdViews;

/**
 * The media view of a campaign: the placeholder of the campaign's colour.
 */
public class MTGMediaView extends FrameLayout {

    private boolean allowLoopPlay;
    private boolean allowFullScreen;
    private boolean allowVideoRefresh;

    public MTGMediaView(Context context) {
        super(context);
    }

    /**
     * Stored but never read, so loop play, full screen and refresh change nothing in this stub,
     * unlike the real view.
     */
    public void setAllowLoopPlay(boolean allow) {
        this.allowLoopPlay = allow;
    }

    public void setIsAllowFullScreen(boolean allow) {
        this.allowFullScreen = allow;
    }

    public void setAllowVideoRefresh(boolean allow) {
        this.allowVideoRefresh = allow;
    }

    public void setNativeAd(Campaign campaign) {
        removeAllViews();
        AdViews.fill(this, campaign.getId());
        setMinimumHeight(AdViews.dpToPx(getContext(), 50));
    }
}
