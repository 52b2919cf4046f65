/*
 * Drives the push paths end to end. push builds MyFirebaseMessagingService, feeds it a
 * RemoteMessage and reads back the notification under NOTIFY_ID. open calls the handler the app
 * set on OneSignal. The assertions check title, text, large icon, the URL in the content intent,
 * and the reply action aimed at MessageService. They also check the channel settings taken from
 * preferences and the requests each push makes to StubServer. All pushes share one id, so a later
 * push in a test replaces the earlier notification.
 */
package com.tordevo.vpnvklite;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.RemoteInput;

import com.google.firebase.messaging.RemoteMessage;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.tordevo.vpnvklite.push.MyFirebaseInstanceIDService;
import com.tordevo.vpnvklite.push.MyFirebaseMessagingService;
import com.tordevo.vpnvklite.ui.activity.MainActivity;
import com.tordevo.vpnvklite.util.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    @Test
    public void messagePushShowsSenderWithReply() {
        login();
        Notification n = push(Map.of("type", "msg", "uid", "1002", "text", "Hello"));
        // Nothing is stored for 1002 yet, so the name comes from the profile StubServer returns.
        assertEquals("Anna Smirnova", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("https://m.vk.com/im?sel=1002", urlOf(n));
        // The reply action's RemoteInput key; quickReplySendsTextAndClearsNotification puts the
        // typed text under this same key.
        assertEquals("quickReply", n.actions[0].getRemoteInputs()[0].getResultKey());
        Intent reply = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(MessageService.class.getName(), reply.getComponent().getClassName());
        assertEquals(1002L, reply.getLongExtra("extraUserId", 0));
        assertEquals(32, iconWidth(n)); // the sender's 32 px photo, not the default icon

        // only the fallback sender id
        n = push(Map.of("type", "msg", "from_id", "1002", "text", "Hi again"));
        // Without uid, from_id 1002 gives the same URL and the same reply target.
        assertEquals("Hi again", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("https://m.vk.com/im?sel=1002", urlOf(n));
        assertEquals(1002L, shadowOf(n.actions[0].actionIntent).getSavedIntent().getLongExtra("extraUserId", 0));
    }

    @Test
    public void titleFromStoredProfileOrChat() {
        login();
        // Profile JSON stored under the user id key is used for the title, giving Anya S instead
        // of the name StubServer returns.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("1002", "{\"id\":1002,\"first_name\":\"Anya\",\"last_name\":\"S\",\"photo_100\":\"https://pp.userapi.com/c1/ava.jpg\"}").apply();
        assertEquals("Anya S", push(Map.of("type", "msg", "uid", "1002", "text", "Hi")).extras.getString(Notification.EXTRA_TITLE));
        // uid 2000000005 is treated as a chat: the URL uses sel=c5, and the title is the chat's
        // name.
        Notification chat = push(Map.of("type", "msg", "uid", "2000000005", "text", "Hi all"));
        assertEquals("Team chat", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://m.vk.com/im?sel=c5", urlOf(chat));
        // Wider than 32 px means the default icon rather than a sender photo.
        assertTrue(iconWidth(chat) > 32); // the default icon
    }

    @Test
    public void commentAndFriendPushesHaveTheirTextsAndUrls() {
        login();
        Notification comment = push(Map.of("type", "comment", "from_id", "1002", "first_name", "Anna", "last_name", "S",
                "text", "Nice"));
        assertEquals("Anna S", comment.extras.getString(Notification.EXTRA_TITLE));
        // A comment push puts a fixed prefix before the text and has no reply action.
        assertEquals("Новый комментарий: Nice", comment.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("https://m.vk.com/feed?section=notifications", urlOf(comment));
        assertNull(comment.actions);
        Notification friend = push(Map.of("type", "friend", "first_name", "Anna", "last_name", "S"));
        // A friend push uses the app name as title and fills the friend_request format with the
        // first and last names.
        assertEquals(app().getString(R.string.app_name), friend.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(String.format(app().getString(R.string.friend_request), "Anna", "S"),
                friend.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("https://m.vk.com/friends?section=requests", urlOf(friend));
    }

    @Test
    public void pushChannelCarriesSoundVibrationAndLight() {
        login();
        Uri sound = Uri.parse("content://media/internal/audio/media/42");
        PreferenceHelper.getInstance().setNotificationSound(sound);
        // keyLed false turns the channel's lights off while sound and vibration stay on.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("keyLed", false).apply();
        NotificationChannel channel = channelOf(push(Map.of("type", "msg", "uid", "1002", "text", "Hello")));
        assertEquals(sound, channel.getSound());
        assertTrue(channel.shouldVibrate());
        // The vibration pattern is 500, 500, 1000 ms.
        assertArrayEquals(new long[]{500, 500, 1000}, channel.getVibrationPattern());
        assertFalse(channel.shouldShowLights());

        // keySilent removes both the chosen sound and the vibration from the next push's channel.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("keySilent", true).apply();
        channel = channelOf(push(Map.of("type", "msg", "uid", "1002", "text", "Hello")));
        assertNull(channel.getSound());
        assertFalse(channel.shouldVibrate());
    }

    @Test
    public void pushDroppedWhenNotificationsOff() {
        login();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("notifications", false).apply();
        // With notifications off, the push is dropped before any profile request, so StubServer
        // logs nothing.
        assertNull(push(Map.of("type", "msg", "uid", "1002", "text", "Hello")));
        assertEquals(List.of(), StubServer.requests());
    }

    @Test
    public void quickReplySendsTextAndClearsNotification() {
        login();
        Notification n = push(Map.of("type", "msg", "uid", "1002", "text", "Hello"));
        Intent reply = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence("quickReply", "See you");
        // addResultsToIntent puts the typed text into the saved reply intent, as the system does
        // when the user answers inline.
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("quickReply").build()}, reply, typed);
        // create() does not deliver the intent, so onStartCommand is called by hand with start id
        // 1.
        Robolectric.buildService(MessageService.class, reply).create().get().onStartCommand(reply, 0, 1);
        idle();
        StubServer.SentMessage sent = StubServer.sentMessages().get(0);
        assertEquals(1002L, sent.peerId());
        assertEquals("See you", sent.text());
        // The random id carried by the reply intent reaches the send call unchanged.
        assertEquals(reply.getStringExtra("extraRandomId"), sent.randomId());
        // Sending the reply also cancels the notification.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void tokenRefreshRegistersDeviceWhenLoggedIn() {
        login();
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        idle();
        // The registered device id is the ANDROID_ID that resetState set.
        assertEquals(Set.of(Settings.Secure.getString(app().getContentResolver(), Settings.Secure.ANDROID_ID)),
                StubServer.registeredDevices());
    }

    @Test
    public void tokenRefreshSkippedWhenLoggedOut() {
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        idle();
        // Without a login, onTokenRefresh sends no request at all.
        assertEquals(List.of(), StubServer.requests());
    }

    @Test
    public void openedPushOpensLaunchUrl() {
        // A launch URL starts MainActivity with that URL as extraUrl.
        open("https://m.vk.com/id1002", null, null);
        assertEquals("https://m.vk.com/id1002", nextStarted().getStringExtra("extraUrl"));
    }

    @Test
    public void openedPushButtonUrlOrMainScreen() throws Exception {
        // A button press reads the action_ entry for its id from the additional data, so b1 opens
        // the feed URL.
        open(null, "b1", new JSONObject().put("action_b1", "https://m.vk.com/feed"));
        assertEquals("https://m.vk.com/feed", nextStarted().getStringExtra("extraUrl"));
        // The value none starts no activity.
        open(null, "b2", new JSONObject().put("action_b2", "none"));
        assertNull(shadowOf(app()).getNextStartedActivity());
        // With neither a launch URL nor a button, plain MainActivity starts without extraUrl.
        open(null, null, null);
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNull(main.getStringExtra("extraUrl"));
    }

    @Test
    public void openedPushApiLinkLoadedDirectly() {
        login();
        // A launch URL on api.vk.com is requested in the background, with the token and version
        // added, instead of opening a screen.
        open("https://api.vk.com/method/stats.trackVisitor", null, null);
        idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(List.of("GET https://api.vk.com/method/stats.trackVisitor?access_token=token-1001&v=5.62"),
                StubServer.requests());
    }

    private static VpnApp app() {
        return (VpnApp) RuntimeEnvironment.getApplication();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers a push as the push service does; returns the notification then showing, or null. */
    private static Notification push(Map<String, String> data) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("vk", data));
        idle();
        // getNotification gives null when nothing was posted under NOTIFY_ID, which
        // pushDroppedWhenNotificationsOff relies on.
        return shadowOf(notifications()).getNotification(MyFirebaseMessagingService.NOTIFY_ID);
    }

    private static NotificationChannel channelOf(Notification n) {
        // Sound, vibration and lights are read from the channel the notification names, not from
        // the notification itself.
        return notifications().getNotificationChannel(n.getChannelId());
    }

    private static String urlOf(Notification n) {
        // The content intent is a PendingIntent, and its saved intent carries the URL MainActivity
        // will open.
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("extraUrl");
    }

    private static int iconWidth(Notification n) {
        return ((BitmapDrawable) n.getLargeIcon().loadDrawable(app())).getBitmap().getWidth();
    }

    private static Intent nextStarted() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Every opened push here must start MainActivity; any other target fails at this point.
        assertTrue(intent != null && intent.getComponent().getClassName().equals(MainActivity.class.getName()));
        return intent;
    }

    /** Opens a push as the push service does, through the handler the app registered. */
    private static void open(String launchUrl, String button, JSONObject data) {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.launchURL = launchUrl;
        result.notification.payload.additionalData = data;
        result.action = new OSNotificationAction();
        // A button id makes the open an ActionTaken with that id; null means the notification body
        // was tapped.
        result.action.type = button == null ? OSNotificationAction.ActionType.Opened : OSNotificationAction.ActionType.ActionTaken;
        result.action.actionID = button;
        OneSignal.notificationOpenedHandler.notificationOpened(result);
    }
}
