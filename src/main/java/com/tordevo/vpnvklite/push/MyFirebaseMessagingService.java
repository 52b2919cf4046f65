/*
 * Turns Firebase data pushes into a single system notification. onMessageReceived checks the
 * display preference, and prepareUserInfo finds a title from the sender id: a cached or fetched
 * profile name, a group chat's title, or the app name. notifyWithName adds sound settings, a reply
 * action for "msg" pushes and a large avatar icon. notifyFromBuilder then sets the text and tap
 * URL from the push type and posts the notification. The profile field carries the sender from
 * prepareUserInfo to notifyWithName and is assigned right before every notifyWithName call.
 */
package com.tordevo.vpnvklite.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.tordevo.vpnvklite.TordevoWebService;
import com.tordevo.vpnvklite.MessageService;
import com.tordevo.vpnvklite.R;
import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.model.Chat;
import com.tordevo.vpnvklite.model.Profile;
import com.tordevo.vpnvklite.model.ResponseArrayWrapper;
import com.tordevo.vpnvklite.model.ResponseWrapper;
import com.tordevo.vpnvklite.ui.activity.MainActivity;
import com.tordevo.vpnvklite.ui.activity.SendMessageActivity;
import com.tordevo.vpnvklite.util.AppUtil;
import com.tordevo.vpnvklite.util.PreferenceHelper;
import com.tordevo.vpnvklite.util.RxUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.reactivex.functions.Consumer;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Random;

import okhttp3.ResponseBody;

/**
 * Firebase notifications service
 */

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Fixed id for every notify call, so each new push replaces the notification already on screen
     * instead of adding another one.
     */
    public static final int NOTIFY_ID = 10598;
    public static final String CHANNEL_ID = "myChannel";
    /**
     * Sender profile for the push being handled. It decides the avatar and the reply extras; group
     * chats and pushes without a readable id set it to null. notifyWithName reads it once, so a
     * later push does not change a notification still waiting for its avatar.
     */
    private Profile profile;

    /**
     * Entry point for each incoming push. The work runs inside try blocks, so a malformed push is
     * logged and dropped instead of stopping the service.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // When the user has turned notifications off, the push is ignored completely, with no
        // profile lookup and no network call.
        if (!PreferenceHelper.getInstance().isDisplayNotifications()) return;

        String from = remoteMessage.getFrom();
        String message = remoteMessage.getData().get("text");
        Log.e("Push", message + " " + from);

        try {
            prepareUserInfo(remoteMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Finds the notification title for the sender id and then calls notifyWithName, either at once
     * or from a network callback. Example: uid "2000000007" is a group chat and loads chat "7",
     * while uid "12345" is a user. If neither "uid" nor "from_id" parses as a number, the outer
     * catch posts the notification under the app name.
     */
    private void prepareUserInfo(final RemoteMessage remoteMessage){
        try {
            long userId;
            try {
                 // A missing or non-numeric "uid" throws NumberFormatException, which switches to
                 // "from_id". A failure there goes to the outer catch.
                 userId = Long.valueOf(remoteMessage.getData().get("uid"));
            } catch (NumberFormatException e){
                e.printStackTrace();
                userId = Long.valueOf(remoteMessage.getData().get("from_id"));
            }

            // ids from 2000000000 upwards are group chats
            if (userId < 2000000000L) {
                // With a stored profile the notification goes out at once under the cached name.
                // The network load below still runs in that case, but it only refreshes the cache.
                final Profile profile = AppUtil.getStoredProfile(userId);
                final boolean inBg = profile != null;
                if (inBg){
                    this.profile = profile;
                    notifyWithName(remoteMessage, profile.getName());
                }
                // Without a stored profile nothing is shown until this load returns. A null or
                // empty response means this push produces no notification.
                RxUtil.networkConsumer(TordevoWebService.service.loadUserProfile(userId), new Consumer<ResponseArrayWrapper<Profile>>() {
                    @Override
                    public void accept(ResponseArrayWrapper<Profile> profileResponseArrayWrapper) throws Exception {
                        if (profileResponseArrayWrapper.getResponse() != null && profileResponseArrayWrapper.getResponse().size() > 0){
                            if (inBg) AppUtil.saveProfile(profileResponseArrayWrapper.getResponse().get(0));
                            else{
                                MyFirebaseMessagingService.this.profile = profileResponseArrayWrapper.getResponse().get(0);
                                AppUtil.saveProfile(MyFirebaseMessagingService.this.profile);
                                notifyWithName(remoteMessage, profileResponseArrayWrapper.getResponse().get(0).getName());
                            }
                        }
                    }
                });
            } else {
                // Subtracting the offset gives the chat's own id, which is passed as a string.
                RxUtil.networkConsumer(TordevoWebService.service.loadChatDetails(String.valueOf(userId - 2000000000L)), new Consumer<ResponseWrapper<Chat>>() {
                    @Override
                    public void accept(ResponseWrapper<Chat> chatResponseWrapper) throws Exception {
                        profile = null;
                        notifyWithName(remoteMessage, chatResponseWrapper.getResponse().getTitle());
                    }
                });
            }
        } catch (NumberFormatException e){
            e.printStackTrace();
            profile = null;
            notifyWithName(remoteMessage, getString(R.string.app_name));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the shared parts of the notification (title, sound, reply action, large icon) and
     * hands the builder to notifyFromBuilder. That last step may run later, on the photo download
     * callback.
     */
    private void notifyWithName(final RemoteMessage remoteMessage, String name){
        final Profile profile = this.profile;
        try {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    getApplicationContext());

            builder.setTicker(name).setContentTitle(name);
            // Silent mode skips vibration, lights and sound together. The vibration pattern waits
            // 500 ms, vibrates for 500 ms and pauses 1000 ms. The LED blinks red, 1000 ms on and
            // 2000 ms off.
            if (!PreferenceHelper.getInstance().isSilent()){
                if (PreferenceHelper.getInstance().isVibrate()) builder.setVibrate(new long[]{500, 500, 1000});
                if (PreferenceHelper.getInstance().isLed()) builder.setLights(Color.RED, 1000, 2000);
                builder.setSound(PreferenceHelper.getInstance().getNotificationSound());
            }

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // Used only as the fallback target of the Android N reply action. The tap target of
            // the notification is set later in notifyFromBuilder.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                    0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            PendingIntent pIntent;
            // Set here for "msg" pushes and overridden in notifyFromBuilder for "comment" and
            // "friend"; each notification carries its own.
            String url = null;
            // A push with no "type" throws here, and the catch at the end drops it without a
            // notification.
            if (remoteMessage.getData().get("type").equals("msg")) {
                url = "https://m.vk.com/im?sel=";
                long peerId;
                try {
                    // The same id as in prepareUserInfo: "uid", else "from_id".
                    peerId = Long.parseLong(remoteMessage.getData().get("uid"));
                } catch (NumberFormatException e) {
                    peerId = Long.parseLong(remoteMessage.getData().get("from_id"));
                }
                // Example: peer 2000000005 becomes "c5" for a group chat, while peer 12345 stays
                // "12345".
                url += peerId > 2000000000L ? "c" + (peerId - 2000000000L) : peerId;
                // direct reply here
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    String replyLabel = getString(R.string.hint_enter_reply);
                    RemoteInput remoteInput = new RemoteInput.Builder("quickReply")
                            .setLabel(replyLabel)
                            .build();

                    // Create PendingIntent
                    int id = new Random().nextInt(999) + 1000;
                    Intent replyIntent  = new Intent(getApplicationContext(), MessageService.class);
                    replyIntent.putExtra("extraUserId", peerId);
                    replyIntent.putExtra("extraRandomId", String.valueOf(id));
                    // Request code 100 with FLAG_UPDATE_CURRENT reuses one pending intent, so each
                    // new push overwrites the extras of the earlier reply action. The pre-N branch
                    // below follows the same rule.
                    pIntent = PendingIntent.getService(getApplicationContext(), 100, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Create reply Action with input
                    NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                            R.drawable.ic_sms_white_24dp, getString(R.string.hint_reply), pIntent != null ? pIntent : contentIntent)
                            .addRemoteInput(remoteInput)
                            .build();
                    builder.addAction(action);
                } else {
                    // Before Android N there is no inline reply. The action opens
                    // SendMessageActivity instead, filled with the message id, the peer, the
                    // sender name and photo when a profile is known (otherwise the title), and the
                    // received text.
                    int id = new Random().nextInt(999) + 1000;
                    Intent replyIntent  = new Intent(getApplicationContext(), SendMessageActivity.class);
                    replyIntent.putExtra("extraId", remoteMessage.getData().get("msg_id"));
                    replyIntent.putExtra("extraUserId", peerId);
                    if (profile != null) {
                        replyIntent.putExtra("extraName", profile.getName());
                        replyIntent.putExtra("extraPhoto", profile.getPhoto());
                    } else if (!TextUtils.isEmpty(name)) replyIntent.putExtra("extraName", name);
                    replyIntent.putExtra("extraMessage", remoteMessage.getData().get("text"));
                    replyIntent.putExtra("extraRandomId", String.valueOf(id));
                    pIntent = PendingIntent.getActivity(getApplicationContext(), 100, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Add reply action
                    NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_sms_white_24dp, getString(R.string.hint_reply), pIntent).build();
                    builder.addAction(action);
                }
            } else url = null;
            // Effectively final copy, needed by the anonymous callbacks below.
            final String finalUrl = url;

            if (profile != null){
                // load image
                if (AppUtil.getStoredPhoto(profile.getPhoto()) == null) {
                    RxUtil.networkConsumer(TordevoWebService.service.loadUrl(profile.getPhoto()), new Consumer<ResponseBody>() {
                        @Override
                        public void accept(ResponseBody responseBody) throws Exception {
                            InputStream inputStream = responseBody.byteStream();
                            Bitmap bmp = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
                            builder.setLargeIcon(AppUtil.getCroppedBitmap(bmp, bmp.getWidth()));
                            notifyFromBuilder(builder, remoteMessage, finalUrl);
                            AppUtil.savePhoto(profile.getPhoto(), bmp);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                            Bitmap b = AppUtil.getDefaultLargeIcon(getResources());
                            builder.setLargeIcon(AppUtil.getCroppedBitmap(b, b.getWidth()));
                            notifyFromBuilder(builder, remoteMessage, finalUrl);
                        }
                    });
                } else {
                    Bitmap bmp = AppUtil.getStoredPhoto(profile.getPhoto());
                    builder.setLargeIcon(AppUtil.getCroppedBitmap(bmp, bmp.getWidth()));
                    notifyFromBuilder(builder, remoteMessage, finalUrl);
                }
            } else {
                // Group chats and senders without a resolved profile get the default icon.
                Bitmap b = AppUtil.getDefaultLargeIcon(getResources());
                builder.setLargeIcon(AppUtil.getCroppedBitmap(b, b.getWidth()));
                notifyFromBuilder(builder, remoteMessage, finalUrl);
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds the type-specific text and tap URL, then posts the notification. "comment" and "friend"
     * replace the URL passed in. Any other type keeps that URL, which is set only for "msg", and
     * shows the push's own "text".
     */
    private void notifyFromBuilder(NotificationCompat.Builder builder, RemoteMessage remoteMessage, String url){
        try {
            String text = null;
            switch (remoteMessage.getData().get("type")) {
                case "comment":
                    url = "https://m.vk.com/feed?section=notifications";
                    // Comment pushes replace the title chosen earlier with the commenter's first
                    // and last name.
                    String title = String.format("%s %s", remoteMessage.getData().get("first_name"), remoteMessage.getData().get("last_name"));
                    builder.setTicker(title).setContentTitle(title);
                    text = getString(R.string.new_comment) + remoteMessage.getData().get("text");
                    break;
                case "friend":
                    url = "https://m.vk.com/friends?section=requests";
                    text = String.format(getString(R.string.friend_request), remoteMessage.getData().get("first_name"), remoteMessage.getData().get("last_name"));
                    break;
                default:
                    text = remoteMessage.getData().get("text");
                    break;
            }
            // Android O and later require a channel; its id comes from the application's
            // createNotificationChannel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId(VpnApp.getInstance().createNotificationChannel());
            // If text is null, for example a push of another type with no "text" field, the
            // collapsed content line falls back to a generic string.
            builder.setSmallIcon(R.drawable.ic_notification)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_MAX)
                    .setAutoCancel(true).setContentText(text == null ? getString(R.string.new_notifications) : text);

            // MainActivity receives the page URL in "extraUrl". Request code 0 with
            // FLAG_CANCEL_CURRENT cancels the earlier pending intent, so the tap carries this
            // push's URL and not an older one.
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("extraUrl", url);
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                    0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            builder.setContentIntent(contentIntent);
            Notification notification = builder.build();

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(NOTIFY_ID, notification);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

}
