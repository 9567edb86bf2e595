/*
 * Starts file downloads through HttpHelper.rangeDownload while keeping the same URL from being
 * fetched twice at once. A URL joins a set when its download starts and leaves it on completion or
 * failure, or at once if the target file already exists. A request for a URL already in the set is
 * dropped without any callback. Every other outcome is forwarded to the caller's listener, which
 * may be null.
 */
package com.valretix.adx.cache;

import android.text.TextUtils;

import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.common.utils.LogUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class CacheDownloadManager {

    private static final String TAG = "ValretixAds_CacheDownloadManager";

    /**
     * Single shared instance, created lazily with double-checked locking.
     */
    private static CacheDownloadManager INSTANCE;

    /**
     * URLs with a download in flight; only the URL is compared, never the target path.
     */
    private Set<String> mUrlSet;

    private CacheDownloadManager() {
        mUrlSet = new HashSet<>();
    }

    public static CacheDownloadManager getInstance() {
        if (null == INSTANCE) {
            synchronized (CacheDownloadManager.class) {
                if (null == INSTANCE) {
                    INSTANCE = new CacheDownloadManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * @param url      下载文件 url
     * @param path     保存路径
     * @param listener 下载状态
     */
    public void download(final String url, String path, final DownloadListener listener) {

        if (TextUtils.isEmpty(url)) {
            if (null != listener) {
                listener.onDownloadFailed("Failed to download file, url is empty.");
            }
            return;
        }
        final File filePath = new File(path);
        // A second request for the same URL while it is downloading returns silently, e.g. one
        // icon URL shared by two ads.
        if (!mUrlSet.contains(url)) {
            LogUtil.d(TAG, "url set contain url-->" + url);
            mUrlSet.add(url);
            // An existing file counts as done: the URL leaves the set and completion fires without
            // a network call.
            if (filePath.exists()) {
                LogUtil.d(TAG, "file has been exist");
                mUrlSet.remove(url);
                if (null != listener) {
                    listener.onDownloadCompleted();
                }
            } else {
                LogUtil.d(TAG, "url set contain url start download-->" + url);
                HttpHelper.getInstance().rangeDownload(url, path, new DownloadListener() {

                    @Override
                    public void onDownloadStarted() {
                        if (null != listener) {
                            listener.onDownloadStarted();
                        }
                    }

                    @Override
                    public void onDownloadProcess(double downloadPercent, long currentSize) {
                        if (null != listener) {
                            listener.onDownloadProcess(downloadPercent, currentSize);
                        }
                    }

                    @Override
                    public void onDownloadCompleted() {
                        // The URL is removed before the listener runs, so the listener may request
                        // the same URL again.
                        if (null != mUrlSet) {
                            mUrlSet.remove(url);
                        }
                        if (null != listener) {
                            listener.onDownloadCompleted();
                        }
                    }

                    @Override
                    public void onDownloadFailed(String erroMsg) {
                        if (null != mUrlSet) {
                            LogUtil.d(TAG, "remove url-->" + url);
                            mUrlSet.remove(url);
                        }
                        if (null != listener) {
                            listener.onDownloadFailed(erroMsg);
                        }
                    }
                });
            }
        } else {
            LogUtil.d(TAG, "url set has url-->" + url);
        }
    }

}
