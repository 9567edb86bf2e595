/*
 * Both broadcast types lead into install. install queries DownloadManager for the id and acts only
 * on a successful download whose description starts with ApkDownloadService's scheme prefix and
 * that has a local file. The ad is rebuilt from the JSON after that prefix, or replaced by the
 * service's own copy when the package name matches. It is reported as downloaded, only for the
 * completion broadcast, and as installing if the installer could be launched. Any exception is
 * logged, and the cursor is always closed.
 */
package com.valretix.common.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.valretix.adutil.download.ApkDownloadService;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;

import org.json.JSONObject;

import java.io.File;

/**
 * Takes the system DownloadManager's broadcasts for the apks that ApkDownloadService enqueued (their
 * description carries the ad): a finished download is reported (42) and handed to the installer (43);
 * a click on the notification of a finished one opens the installer again.
 */
public class CompleteReceiver extends BroadcastReceiver {

    private static final String TAG = "ValretixAds_CompleteReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            // A missing id yields the -1 default, which install rejects.
            install(context, intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1), true);
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            // A notification click can cover several downloads. Each one is tried with
            // reportDownload false, so a click never repeats the download report.
            long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
            if (null != ids) {
                for (long id : ids) {
                    install(context, id, false);
                }
            }
        }
    }

    private void install(Context context, long downloadId, boolean reportDownload) {
        // Stops at the -1 default set when the broadcast carried no id.
        if (downloadId < 0) {
            return;
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = null;
        try {
            cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
            // A pending, failed or unknown download returns without any report.
            if (null == cursor || !cursor.moveToFirst()
                    || DownloadManager.STATUS_SUCCESSFUL != cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                return;
            }
            String description = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_DESCRIPTION));
            String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            // Downloads whose description lacks the prefix are skipped, as are those without a
            // local file.
            if (null == description || !description.startsWith(ApkDownloadService.EXTRA_SCHEME) || null == localUri) {
                return;
            }
            AdData.AdInfo adInfo = new AdData.AdInfo();
            // Malformed JSON throws here and lands in the catch, so nothing is reported for that
            // download.
            adInfo.decode(new JSONObject(description.substring(ApkDownloadService.EXTRA_SCHEME.length())));
            // The description lacks the ad data's bid, dsp and ad type; the service's whole ad has them.
            AdData.AdInfo known = ApkDownloadService.getAdInfoByPackageName(adInfo.getBasicInfo().getPackageName());
            adInfo = null != known ? known : adInfo;
            if (reportDownload) {
                AdxReportHelper.report(adInfo, ReportHelper.EventType.DOWNLOAD_APP_SUCCESS);
            }
            // The path of the local uri is taken as the apk file. The install report is sent only
            // when installPackage returns true.
            if (ContextUtil.installPackage(context, new File(Uri.parse(localUri).getPath()))) {
                AdxReportHelper.report(adInfo, ReportHelper.EventType.INSTALL_APP);
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "Failed to handle download " + downloadId + ": " + e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }
}
