/*
 * Initialises the same-named third-party class with the given ad id, the app channel, an empty
 * string, the device UUID and the version code as text, and logs the outcome either way.
 */
package com.valretix.extra;

import android.content.Context;

import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.IdsUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;

public final class NewColorfulApi {
    public static void init(Context ctx, String adId) {
        try {
            com.acronym.newcolorful.NewColorfulApi.init(ctx, adId, IdsUtil.getChannel(ctx), "", ContextUtil.getUUID(ctx), String.valueOf(PackageUtil
                    .getVersionCode(ctx)));
            LogUtil.w("NewColorful SDK init successfully.");
        } catch (Throwable e) {
            LogUtil.w("init Colorful failed, Caused by " + e.getMessage());
            e.printStackTrace();
        }
    }
}
