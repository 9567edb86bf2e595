/*
 * Callback set for one download: started, then any number of progress calls, then completed or
 * failed.
 */
package com.valretix.adutil.network;

/**
 * Progress of a file download.
 */
public interface DownloadListener {
    void onDownloadStarted();

    /**
     * @param percent     downloaded share, 0 to 100
     * @param currentSize bytes downloaded so far
     */
    void onDownloadProcess(double percent, long currentSize);

    void onDownloadCompleted();

    void onDownloadFailed(String errorMsg);
}
