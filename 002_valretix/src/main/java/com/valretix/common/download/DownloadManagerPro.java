/*
 * Holds the system DownloadManager taken from the context. enqueue passes requests straight
 * through. getStatusById runs a query filtered to one id and reads the status from its first row.
 */
package com.valretix.common.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

/**
 * The system DownloadManager with a status lookup by download id.
 */
public class DownloadManagerPro {

    private final DownloadManager mDownloadManager;

    public DownloadManagerPro(Context context) {
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public long enqueue(DownloadManager.Request request) {
        return mDownloadManager.enqueue(request);
    }

    /**
     * The DownloadManager.STATUS_* of the download, -1 when it is unknown.
     */
    public int getStatusById(long downloadId) {
        Cursor cursor = null;
        try {
            cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            // No cursor, or an empty one for an id the manager doesn't know, falls through to -1,
            // as does a runtime error. The cursor is closed on every path.
            if (null != cursor && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
        } catch (RuntimeException e) {
            // an unknown id counts as unknown
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return -1;
    }
}
