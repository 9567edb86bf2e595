/*
 * Takes the package name from the broadcast's data uri, which is its scheme-specific part, and
 * maps it back to an ad through ApkDownloadService. Only such ads are reported; broadcasts without
 * data or for other packages are ignored.
 */
package com.valretix.common.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valretix.adutil.download.ApkDownloadService;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;

/**
 * Reports the install (44) of an app whose apk an ad downloaded, when the system announces the
 * package as added or replaced.
 */
public class ApkInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        if (null == data) {
            return;
        }
        // For a uri such as package:com.example.app the scheme-specific part is com.example.app.
        AdData.AdInfo adInfo = ApkDownloadService.getAdInfoByPackageName(data.getSchemeSpecificPart());
        if (null != adInfo) {
            AdxReportHelper.report(adInfo, ReportHelper.EventType.INSTALL_APP_SUCCESS);
        }
    }
}
