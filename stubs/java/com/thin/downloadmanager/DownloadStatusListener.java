package com.thin.downloadmanager;

/** Stand-in for the download library's listener; every call arrives on the main thread. */
public interface DownloadStatusListener {

    void onDownloadComplete(int id);

    void onDownloadFailed(int id, int errorCode, String errorMessage);

    void onProgress(int id, long totalBytes, long downloadedBytes, int progress);
}
