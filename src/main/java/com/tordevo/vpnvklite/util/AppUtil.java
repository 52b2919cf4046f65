package com.tordevo.vpnvklite.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.tordevo.vpnvklite.TordevoWebService;
import com.tordevo.vpnvklite.R;
import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.model.AuthResult;
import com.tordevo.vpnvklite.model.Profile;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import io.reactivex.functions.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;

import okhttp3.ResponseBody;

/**
 * Static helpers for downloads, push registration, and caching profiles and photos in the default
 * shared preferences.
 */
public class AppUtil {
    private static ThinDownloadManager downloadManager;

    /**
     * Starts an asynchronous download into the download folder and shows progress in a
     * notification. prefItem is the file name. When it is null, the name becomes id + "." + ext.
     */
    public static void downloadDoc(final Context context, String url, final String ext, String id, @Nullable String prefItem) {
        try {
            // Failing to create the folder is only logged. The download is still queued.
            File myDir = new File(PreferenceHelper.getInstance().getDownloadFolder());
            if (!myDir.exists()) {
                // mkdir creates only the last path segment, so the parent directory must already
                // exist.
                myDir.mkdir();
            }
        } catch (Exception e) { e.printStackTrace(); }

        Toast.makeText(context, R.string.downloading, Toast.LENGTH_SHORT).show();

        final NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(context.getString(R.string.download))
                .setContentText(context.getString(R.string.download_file))
                .setSmallIcon(R.drawable.ic_download_black_24dp);

        // A one-element array lets the anonymous listener change the flag, because captured locals
        // must be final.
        final boolean[] downloaded = {false};
        Uri downloadUri = Uri.parse(url);

        prefItem = prefItem == null ? id + "." + ext : prefItem;
        // Any name containing "null" is replaced by the current Unix time in seconds. For example,
        // id null with ext "pdf" gives "null.pdf", which becomes "1500000000.pdf".
        prefItem = prefItem.contains("null") ? (new Date().getTime() / 1000L) + "." + ext : prefItem;
        Uri destinationUri = Uri.parse(PreferenceHelper.getInstance().getDownloadFolder() + "/" + prefItem);

        DownloadRequest downloadRequest = new DownloadRequest(downloadUri).setRetryPolicy(new DefaultRetryPolicy())
                .setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.HIGH)
                .setDownloadContext(context)
                .setDownloadListener(new DownloadStatusListener() {
                    @Override
                    public void onDownloadComplete(int id) {
                        Log.e("download", "complete");
                        // Only these extensions go to the media scanner so they appear in
                        // galleries. All of them are announced as image/jpeg.
                        if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")) {
                            MediaScannerConnection.scanFile(context, new String[]{destinationUri.getEncodedPath()},
                                    new String[]{"image/jpeg"}, null);
                        }
                        // onProgress posts the notification under the download id, so the same id
                        // cancels it.
                        mNotifyManager.cancel(id);
                        Toast.makeText(context, R.string.download_complete, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                        Log.e("download", "error");
                        mNotifyManager.cancel(id);
                    }

                    @Override
                    public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
                        // From Android O a notification without a channel is not shown, so the
                        // channel id is set before every build.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mBuilder.setChannelId("guzzleNotifications");
                        }

                        if (!downloaded[0]) {
                            mBuilder.setProgress(100, progress, false);
                            mNotifyManager.notify(id, mBuilder.build());
                            downloaded[0] = true;
                        } else {
                            mBuilder.setProgress(100, progress, false);
                            mNotifyManager.notify(id, mBuilder.build());
                        }

                        Log.e("download", "progress " + progress);
                    }
                });

        // One manager, made on the first call, runs every request.
        if (downloadManager == null) downloadManager = new ThinDownloadManager();
        downloadManager.add(downloadRequest);
    }

    /**
     * Sends the Firebase token together with the Android ID to the server. Nothing is sent while
     * no token exists yet. The response body is ignored.
     */
    public static void registerPushes(Context context) {
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (token != null) {
                RxUtil.networkConsumer(TordevoWebService.service.registerPushForDevice(token, deviceId), new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody responseBody) throws Exception {}
                });
            }
        } catch (IllegalStateException | NullPointerException ex) {
            // Only these two exceptions are caught, and they are logged so they never reach the
            // caller.
            ex.printStackTrace(); }
    }

    public static void unregisterPushes(Context context) {
        unregisterPushes(context, AuthInfo.getInstance().getToken());
    }

    /**
     * token may be null and is passed on as is. The server response is ignored.
     */
    public static void unregisterPushes(Context context, @Nullable String token) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        RxUtil.networkConsumer(TordevoWebService.service.unregisterPushForDevice(deviceId, token), new Consumer<ResponseBody>() {
            @Override
            public void accept(ResponseBody responseBody) throws Exception {}
        });
    }

    /**
     * Stored as JSON under the id as a decimal string, so id 42 uses key "42". It shares the
     * default preferences file with every other key.
     */
    public static void saveProfile(Profile profile) {
        PreferenceManager.getDefaultSharedPreferences(VpnApp.getInstance()).edit().putString(profile.getId() + "", new Gson().toJson(profile)).apply();
    }

    public static Profile getStoredProfile(long id) {
        String profileString = PreferenceManager.getDefaultSharedPreferences(VpnApp.getInstance()).getString(id + "", null);
        return profileString != null ? new Gson().fromJson(profileString, Profile.class) : null;
    }

    /**
     * The token arrives in the URL fragment. "#" becomes "?" so Uri can read it as query
     * parameters. For example, "...#access_token=abc&user_id=5" stores token "abc" and user 5 in
     * AuthInfo and returns a result without an error. URLs without "access_token" store nothing
     * and return error -2.
     */
    public static AuthResult parseAuthUrl(String url) {
        if (url.contains("access_token")) {
            Uri uri = Uri.parse(url.replaceFirst("#", "?"));
            String accessToken = uri.getQueryParameter("access_token");
            // Long.valueOf throws NumberFormatException when user_id is absent or not numeric.
            long userId = Long.valueOf(uri.getQueryParameter("user_id"));
            AuthResult authResult = new AuthResult();
            AuthInfo.getInstance().update(accessToken, userId);
            return authResult;
        } else {
            com.tordevo.vpnvklite.model.Error error = new com.tordevo.vpnvklite.model.Error(-2, "Unknown Error");
            AuthResult authResult = new AuthResult(error);
            return authResult;
        }
    }

    public static Bitmap base64ToBitmap(String b64) throws IllegalArgumentException {
        // Everything up to the first comma is dropped, so a "data:image/png;base64," prefix is
        // accepted. Without a comma, indexOf gives -1 and the whole string is decoded.
        // decodeByteArray returns null for bytes that are not an image.
        byte[] imageAsBytes = Base64.decode(b64.substring(b64.indexOf(",")  + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    public static Bitmap getDefaultLargeIcon(Resources resources) {
        return BitmapFactory.decodeResource(resources, R.mipmap.ic_notification_large);
    }

    /**
     * The key is the photo URL itself. Returns null when nothing is stored under it.
     */
    public static Bitmap getStoredPhoto(String url) {
        String photoString = PreferenceManager.getDefaultSharedPreferences(VpnApp.getInstance()).getString(url, null);
        return photoString != null ? base64ToBitmap(photoString) : null;
    }

    public static void savePhoto(String url, Bitmap bitmap) {
        PreferenceManager.getDefaultSharedPreferences(VpnApp.getInstance()).edit().putString(url, bitmapToBase64(bitmap)).apply();
    }

    /**
     * Returns a width x width circular crop. The input is scaled to a square first, without
     * keeping its aspect ratio.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap, int width) {
        Bitmap sbmp;

        if(bitmap.getWidth() != width || bitmap.getHeight() != width)
            sbmp = Bitmap.createScaledBitmap(bitmap, width, width, false);
        else
            sbmp = bitmap;

        Bitmap output = Bitmap.createBitmap(sbmp.getWidth(),
                sbmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#BAB399"));
        canvas.drawCircle(sbmp.getWidth() / 2 + 0.7f,
                sbmp.getHeight() / 2 + 0.7f,
                sbmp.getWidth() / 2 + 0.1f, paint);
        // SRC_IN keeps the bitmap only where the circle was drawn, so everything outside it
        // becomes transparent and the circle colour never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sbmp, rect, rect, paint);

        return output;
    }
}
