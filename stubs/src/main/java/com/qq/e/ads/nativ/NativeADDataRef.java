// Plain stand-in for the ad SDK com.qq.e (GDT; not served by any registry), written for this project from its callers.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;

/**
 * One ad of a {@link NativeAD}: a web page ad with no rating. The caller draws it and reports its
 * exposure and clicks; the stand-in has no server to pass them to.
 */
public class NativeADDataRef extends NativeData {

    NativeADDataRef(Context context, String posId, int index) {
        super(context, posId, index);
    }

    public int getAPPScore() {
        return 0;
    }

    public boolean isAPP() {
        return false;
    }

    public void onExposured(View view) {
    }

    public void onClicked(View view) {
    }
}
