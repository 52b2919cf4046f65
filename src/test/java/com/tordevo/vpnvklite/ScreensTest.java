/*
 * Runs the app's screens through Robolectric against StubServer. It covers link resolution in
 * OpenUrlActivity, photo display and saving in PhotoActivity, the support flow from the web view's
 * floating menu, the reply screen and the three notification dialogs. Links go through
 * VpnApp.openUrl, and the started intent is fed to a built OpenUrlActivity whose checkLink calls
 * are counted in StubServer's request log. Failure cases stop StubServer and restart it in
 * finally, so a failed assertion cannot leave later tests without a server.
 */
package com.tordevo.vpnvklite;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.tordevo.vpnvklite.ui.activity.MainActivity;
import com.tordevo.vpnvklite.ui.activity.OpenUrlActivity;
import com.tordevo.vpnvklite.ui.activity.PhotoActivity;
import com.tordevo.vpnvklite.ui.activity.SendMessageActivity;
import com.tordevo.vpnvklite.ui.activity.SupportActivity;
import com.tordevo.vpnvklite.ui.dialog.notification.BaseNotificationDialog;
import com.tordevo.vpnvklite.ui.dialog.notification.ErrorNotificationDialog;
import com.tordevo.vpnvklite.ui.dialog.notification.InformationNotificationDialog;
import com.tordevo.vpnvklite.ui.dialog.notification.SuccessNotificationDialog;
import com.tordevo.vpnvklite.ui.fragment.WebViewFragment;
import com.tordevo.vpnvklite.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTest {

    private static long checkLinks() {
        // Counts every logged utils.checkLink request since the last StubServer.reset in
        // resetState.
        return StubServer.requests().stream().filter(r -> r.contains("/method/utils.checkLink")).count();
    }

    /** Opens a link the way the app does (VpnApp.openUrl) and lets OpenUrlActivity resolve it. */
    private static OpenUrlActivity openUrl(String url) {
        VpnApp app = VpnApp.getInstance();
        app.openUrl(url);
        // openUrl only starts an activity, and Robolectric records the intent instead of launching
        // it, so OpenUrlActivity is built from that intent here.
        Intent started = shadowOf(app).getNextStartedActivity();
        OpenUrlActivity activity = Robolectric.buildActivity(OpenUrlActivity.class, started).setup().get();
        idle();
        return activity;
    }

    @Test
    public void outsideLinkIsResolvedThenViewed() {
        login();
        OpenUrlActivity activity = openUrl("https://vk.cc/abc");
        // vk.cc → away.php → the target: two checkLink calls
        assertEquals(2, checkLinks());
        // The resolved target leaves the app as an ACTION_VIEW intent, and the resolver finishes
        // itself.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/page", view.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoIsShownAndSaved() throws Exception {
        // the photo host is reached through the saved proxy, as after the first-run "Yes"
        VpnApp.getInstance().setProxy("proxy.example", "3128");
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class,
                new Intent().putExtra("extraUrl", "https://pp.userapi.com/c1/ava.jpg")).setup().get();
        ImageView photo = activity.findViewById(R.id.photoView);
        // Picasso batches its results with a 200 ms delay on its own looper: let the clock move
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The drawable stops being the ph_photo placeholder once Picasso delivers the loaded
            // image.
            return shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.ph_photo;
        });

        activity.findViewById(R.id.save).performClick();
        // The first click without storage permission asks for it with request code 5454 instead of
        // saving.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(5454, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both permissions granted, the second click starts the download.
        activity.findViewById(R.id.save).performClick();
        File folder = new File(PreferenceHelper.getInstance().getDownloadFolder());
        // The file StubServer serves for c1/ava.jpg; a saved copy must match it byte for byte.
        byte[] expected = Files.readAllBytes(Path.of("stubs/files/c1/ava.jpg"));
        // The download runs on its own thread, so waitFor polls until the completion toast
        // appears.
        waitFor(() -> activity.getString(R.string.download_complete).equals(ShadowToast.getTextOfLatestToast()));
        // Any .jpg in the folder with equal bytes passes, because the saved file's name is not
        // checked.
        assertTrue(Arrays.stream(folder.listFiles((d, n) -> n.endsWith(".jpg"))).anyMatch(f -> {
            try {
                return Arrays.equals(expected, Files.readAllBytes(f.toPath()));
            } catch (java.io.IOException e) {
                return false;
            }
        }));
    }

    @Test
    public void supportFaqAndAsk() {
        WebViewFragment fragment = openWebView();
        MainActivity main = (MainActivity) fragment.getActivity();
        // The menu is a private field of the fragment and is read by reflection.
        FloatingActionMenu menu = ReflectionHelpers.getField(fragment, "menu");
        // The first sub-action starts SupportActivity for a result rather than with a plain start.
        menu.getSubActionItems().get(0).view.performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SupportActivity.class.getName(), forResult.intent.getComponent().getClassName());

        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, forResult.intent).setup().get();
        idle();
        // SupportActivity opens with an intro dialog holding the description text from StubServer.
        assertEquals("Answers to common questions about the app.", dialogMessage());
        RecyclerView list = support.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 1 is the second of the two questions, and clicking its row shows the answer in
        // a new dialog.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        assertEquals("How do I turn notifications off?", ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
        row.itemView.performClick();
        idle();
        assertEquals("Open Settings and switch notifications off.", dialogMessage());

        support.findViewById(R.id.buttonAsk).performClick();
        idle();
        // Ask finishes with RESULT_OK. Robolectric does not route that result back, so it is
        // handed to MainActivity by hand with the same intent.
        assertEquals(Activity.RESULT_OK, shadowOf(support).getResultCode());
        assertTrue(support.isFinishing());
        shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("https://m.vk.com/write-100000000?gml=1",
                shadowOf((android.webkit.WebView) fragment.getView().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static SendMessageActivity replyScreen() {
        login();
        Intent intent = new Intent(VpnApp.getInstance(), SendMessageActivity.class)
                .putExtra("extraId", "77").putExtra("extraUserId", 1002L)
                .putExtra("extraMessage", "Hi Ivan! Here is…").putExtra("extraName", "Anna Smirnova");
        // The extras carry only a cut preview, while the screen later shows a text with a
        // different ending, so the full message is not taken from extraMessage.
        SendMessageActivity activity = Robolectric.buildActivity(SendMessageActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void reply(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.editTextMessage)).setText(text);
        activity.findViewById(R.id.buttonReply).performClick();
        // idle runs the send's result on the main thread before the caller asserts.
        idle();
    }

    @Test
    public void replyScreenShowsFullMessageAndSends() {
        SendMessageActivity activity = replyScreen();
        assertEquals("Anna Smirnova", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.text)).getText().toString()
                .endsWith("your notes from last week."));
        reply(activity, "See you at nine");
        assertEquals(1, StubServer.sentMessages().size());
        StubServer.SentMessage sent = StubServer.sentMessages().get(0);
        assertEquals(1002, sent.peerId());
        // fromId 1001 is the user that login stored.
        assertEquals(1001, sent.fromId());
        assertEquals("See you at nine", sent.text());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationDialogsShowTextIconAndBackground() {
        // A plain Activity hosts the dialogs, so none of the app's screens take part.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Each row holds the dialog, its left icon, its background drawable and its text color;
        // only the success dialog colors its line differently from white.
        Object[][] cases = {
                {ErrorNotificationDialog.newInstance("bad"), R.drawable.ic_alert_circle_outline_white_24dp, R.drawable.error_message_background, Color.WHITE},
                {InformationNotificationDialog.newInstance("info"), R.drawable.ic_information_outline_white_24dp, R.drawable.info_message_background, Color.WHITE},
                {SuccessNotificationDialog.newInstance("done"), R.drawable.ic_check_circle_outline_white_24dp, R.drawable.success_message_background,
                        host.getColor(R.color.color_success_title)}};
        for (Object[] c : cases) {
            BaseNotificationDialog dialog = (BaseNotificationDialog) c[0];
            dialog.show(host.getFragmentManager());
            idle();
            assertTrue(dialog.getDialog().isShowing());
            View root = dialog.getView();
            ImageView icon = root.findViewById(R.id.notificationLeftIcon);
            assertEquals(View.VISIBLE, icon.getVisibility());
            // Only the left icon is shown; the top icon stays gone for all three kinds.
            assertEquals(View.GONE, root.findViewById(R.id.notificationTopIcon).getVisibility());
            assertEquals(c[1], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(c[2], shadowOf(root.findViewById(R.id.notificationRoot).getBackground()).getCreatedFromResId());
            // The first child of linesContainer is the line built from the argText argument.
            TextView line = (TextView) ((LinearLayout) root.findViewById(R.id.linesContainer)).getChildAt(0);
            assertEquals(dialog.getArguments().getString("argText"), line.getText().toString());
            assertEquals(c[3], line.getCurrentTextColor());
            dialog.dismiss();
            idle();
        }
    }

    // ---- link and reply rules ----

    @Test
    public void linkThatKeepsRedirectingGivesUpAfterFourCalls() {
        login();
        // an unknown short link comes back unchanged, so it would be resolved forever
        OpenUrlActivity activity = openUrl("https://vk.cc/loop");
        // Four checkLink calls is the limit. After that the screen shows the error toast, finishes
        // and opens nothing.
        assertEquals(4, checkLinks());
        assertEquals(activity.getString(R.string.error_loading_url), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linkThatCannotBeResolvedGivesUp() throws Exception {
        login();
        // With the server down, the checkLink call fails, and the screen shows the same error
        // toast and finishes.
        StubServer.stop();
        try {
            OpenUrlActivity activity = openUrl("https://vk.cc/abc");
            assertEquals(activity.getString(R.string.error_loading_url), ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void emptyReplyClosesWithoutSending() {
        SendMessageActivity activity = replyScreen();
        reply(activity, "");
        // An empty message finishes the screen without any messages.send request.
        assertTrue(activity.isFinishing());
        assertTrue(StubServer.requests().stream().noneMatch(r -> r.contains("messages.send")));
    }

    @Test
    public void failedReplyRestoresTheForm() throws Exception {
        SendMessageActivity activity = replyScreen();
        // StubServer is stopped only around the click so the send fails, and is started again in
        // finally.
        StubServer.stop();
        try {
            reply(activity, "See you at nine");
        } finally {
            StubServer.start();
        }
        // After the failed send, the loading view hides and the form shows again with the typed
        // text kept, and the screen stays open.
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main).getVisibility());
        assertEquals("See you at nine", ((EditText) activity.findViewById(R.id.editTextMessage)).getText().toString());
        assertFalse(activity.isFinishing());
    }
}
