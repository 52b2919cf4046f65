package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stand-in for the download library's manager: add() fetches the request's Uri with OkHttp on a
 * background thread and writes it to the destination Uri's path. Progress, completion and failure
 * reach the request's listener on the main thread.
 */
public class ThinDownloadManager {

    private static final long PROGRESS_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(200);
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ThinDownloadManager() {
    }

    /** Starts the download and returns the request's new id. */
    public int add(final DownloadRequest request) {
        final int id = nextId.getAndIncrement();
        // Created here so it picks up the ProxySelector installed by the app.
        final OkHttpClient client = new OkHttpClient();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                download(client, request, id);
            }
        }, "download-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    private void download(OkHttpClient client, DownloadRequest request, int id) {
        String path = request.getDestinationURI() != null ? request.getDestinationURI().getPath() : null;
        if (path == null || path.length() == 0) {
            postFailed(request, id, 3, "No destination");
            return;
        }
        File file = new File(path);
        try {
            if (fetch(client, request, id, file)) {
                postComplete(request, id);
            }
        } catch (IOException | RuntimeException e) {
            file.delete();
            postFailed(request, id, 2, String.valueOf(e.getMessage()));
        }
    }

    /** Returns true when the file was written; false when an HTTP error was already reported. */
    private boolean fetch(OkHttpClient client, DownloadRequest request, int id, File file) throws IOException {
        Request httpRequest = new Request.Builder().url(request.getUri().toString()).build();
        Response response = client.newCall(httpRequest).execute();
        try {
            if (!response.isSuccessful()) {
                postFailed(request, id, 1, "HTTP " + response.code() + " " + response.message());
                return false;
            }
            ResponseBody body = response.body();
            long total = body.contentLength();
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(file);
            long done = 0;
            // Wall-clock based (not SystemClock) so throttling also works under a paused test clock.
            long lastReport = System.nanoTime() - PROGRESS_INTERVAL_NANOS;
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.nanoTime();
                    if (now - lastReport >= PROGRESS_INTERVAL_NANOS) {
                        lastReport = now;
                        postProgress(request, id, total, done);
                    }
                }
            } finally {
                out.close();
            }
            postProgress(request, id, total > 0 ? total : done, done);
            return true;
        } finally {
            response.close();
        }
    }

    private void postProgress(DownloadRequest request, final int id, final long total, final long done) {
        final DownloadStatusListener listener = request.getDownloadListener();
        if (listener == null) {
            return;
        }
        final int progress = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(id, total, done, progress);
            }
        });
    }

    private void postComplete(DownloadRequest request, final int id) {
        final DownloadStatusListener listener = request.getDownloadListener();
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadComplete(id);
            }
        });
    }

    private void postFailed(DownloadRequest request, final int id, final int errorCode, final String message) {
        final DownloadStatusListener listener = request.getDownloadListener();
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadFailed(id, errorCode, message);
            }
        });
    }
}
