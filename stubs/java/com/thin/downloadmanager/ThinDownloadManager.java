package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the download library's manager: add() fetches the request's Uri with OkHttp on a
 * background thread and writes it to the destination Uri's path. Progress, completion and failure
 * reach the request's listener on the main thread.
 */
public class ThinDownloadManager {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Starts the download and returns the request's new id. */
    public int add(final DownloadRequest request) {
        final int id = nextId.getAndIncrement();
        // Created here so it picks up the ProxySelector installed by the app.
        final OkHttpClient client = new OkHttpClient();
        // One new thread per add, with no queue or limit, so all downloads run at once; the public
        // manager hands requests to a fixed set of dispatcher threads.
        Thread thread = new Thread(() -> download(client, request, id), "download-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    private void download(OkHttpClient client, DownloadRequest request, int id) {
        DownloadStatusListener listener = request.getDownloadListener();
        File file = new File(request.getDestinationURI().getPath());
        Request httpRequest = new Request.Builder().url(request.getUri().toString()).build();
        try (Response response = client.newCall(httpRequest).execute()) {
            if (!response.isSuccessful()) {
                mainHandler.post(() -> listener.onDownloadFailed(id, response.code(), response.message()));
                return;
            }
            long total = response.body().contentLength();
            file.getParentFile().mkdirs();
            long done = 0;
            int reported = -1;
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != reported) {
                        reported = progress;
                        final long doneNow = done;
                        mainHandler.post(() -> listener.onProgress(id, total, doneNow, progress));
                    }
                }
            }
            mainHandler.post(() -> listener.onDownloadComplete(id));
        } catch (IOException | RuntimeException e) {
            file.delete();
            // Any exception is reported with error code 0, not one of the library's error
            // constants.
            mainHandler.post(() -> listener.onDownloadFailed(id, 0, String.valueOf(e.getMessage())));
        }
    }
}
