package com.thin.downloadmanager;

import android.net.Uri;

/**
 * Stand-in for the download library's request: source and destination Uri, retry policy,
 * listener and an opaque context object, set fluently. The id is given by ThinDownloadManager.add.
 */
public class DownloadRequest {

    public enum Priority {
        LOW,
        NORMAL,
        HIGH
    }

    private final Uri uri;
    private Uri destinationUri;
    private RetryPolicy retryPolicy = new DefaultRetryPolicy();
    private Priority priority = Priority.NORMAL;
    private Object downloadContext;
    private DownloadStatusListener listener;
    private int downloadId;

    public DownloadRequest(Uri uri) {
        if (uri == null) {
            throw new NullPointerException("uri");
        }
        this.uri = uri;
    }

    public DownloadRequest setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadRequest setDownloadContext(Object downloadContext) {
        this.downloadContext = downloadContext;
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        this.listener = listener;
        return this;
    }

    public int getDownloadId() {
        return downloadId;
    }

    void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public Uri getUri() {
        return uri;
    }

    public Uri getDestinationURI() {
        return destinationUri;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public Priority getPriority() {
        return priority;
    }

    public Object getDownloadContext() {
        return downloadContext;
    }

    public DownloadStatusListener getDownloadListener() {
        return listener;
    }
}
