/*
 * Both outcomes pass back the ad together with the icon and image names the download used.
 */
package com.valretix.adx.listener;

import com.valretix.adutil.parser.NativeAdBean;

/**
 * Result of downloading a native ad's icon or image.
 */
public interface NativeDownloadTaskListener {
    void onDownLoadSucceed(NativeAdBean nativeAdBean, String iconName, String imageName);

    void onDownLoadFailure(NativeAdBean nativeAdBean, String iconName, String imageName);
}
