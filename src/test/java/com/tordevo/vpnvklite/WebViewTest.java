/*
 * Covers the web view screen's login, profile, rating, download and upload flows against the stub
 * server. Each test builds the screen with openWebView or open, calls the WebViewClient,
 * WebChromeClient and download listener taken from the web view's shadow directly instead of
 * loading pages, and checks the outcome through AuthInfo, the stub server's request log, the last
 * loaded URL, toasts and dialogs. AuthInfo and OneSignal.lastTags are process-wide, so
 * clearProcessState resets the profile and the recorded tags before each test.
 */
package com.tordevo.vpnvklite;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.onesignal.OneSignal;
import com.tordevo.vpnvklite.ui.activity.MainActivity;
import com.tordevo.vpnvklite.ui.component.MyWebView;
import com.tordevo.vpnvklite.ui.fragment.WebViewFragment;
import com.tordevo.vpnvklite.util.AuthInfo;
import com.tordevo.vpnvklite.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import libs.mjn.prettydialog.PrettyDialog;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WebViewTest extends AppTest {
    /**
     * Only the prefix is checked, so changes to the authorization parameters do not affect these
     * tests.
     */
    private static final String AUTH = "https://oauth.vk.com/authorize?";
    /**
     * The redirect after a granted login, carrying token token-1001 for user 1001 in its fragment.
     */
    private static final String BLANK = "https://oauth.vk.com/blank.html#access_token=token-1001&expires_in=0&user_id=1001";
    /**
     * Order matters, since assertStorageRequested compares the requested names as an array.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private WebViewFragment f;

    @Before
    public void clearProcessState() {
        AuthInfo.getInstance().setProfile(null);
        OneSignal.lastTags = null;
    }

    private MyWebView web() {
        return f.getView().findViewById(R.id.webView);
    }

    private String last() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    private WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    private static WebViewFragment open(Intent intent) {
        // The proxy choice is saved as off before the activity is built, as openSettings does in
        // the settings tests.
        VpnApp.getInstance().disableProxy();
        Activity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        // A further 1000 ms of scheduled time passes after idle, so delayed start-up work has run
        // before the fragment is looked up.
        advance(1000);
        return (WebViewFragment) a.getFragmentManager().findFragmentByTag(WebViewFragment.class.getSimpleName());
    }

    private static long count(String part) {
        // Matches logged requests by plain substring, so a prefix such as users.get counts every
        // request to that method.
        return StubServer.requests().stream().filter(r -> r.contains(part)).count();
    }

    private void assertStorageRequested() {
        ShadowActivity.IntentForResult r = shadowOf(f.getActivity()).getNextStartedActivityForResult();
        // Request code 113 marks the storage permission request; the names come from the request
        // intent's permission-names extra.
        assertEquals(113, r.requestCode);
        assertArrayEquals(STORAGE, r.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
    }

    private static String text(int id) {
        return VpnApp.getInstance().getString(id);
    }

    @Test
    public void loginStoresTokenAndOpensFeedThenLogoutClearsIt() {
        f = openWebView();
        // Without a token the screen starts at the authorization page.
        assertTrue(last().startsWith(AUTH));
        // Finishing the blank page stores token and id from its fragment, opens the feed and
        // registers device-7 with the server.
        client().onPageFinished(web(), BLANK);
        assertEquals("token-1001", AuthInfo.getInstance().getToken());
        assertEquals(1001, AuthInfo.getInstance().getId());
        assertEquals("https://m.vk.com/feed", last());
        assertEquals(Set.of("device-7"), StubServer.registeredDevices());

        // A cookie is set first so that the logout's cookie wipe can be checked.
        CookieManager.getInstance().setCookie("https://m.vk.com", "remixsid=abc");
        // Logout is caught as the logout URL starts loading: the device is unregistered once with
        // the old token, token and m.vk.com cookies are cleared, and authorization loads again.
        client().onPageStarted(web(), "https://m.vk.com/logout?act=logout&hash=5f3e", null);
        assertEquals(1, count("account.unregisterDevice?device_id=device-7&access_token=token-1001&"));
        assertTrue(StubServer.registeredDevices().isEmpty());
        assertNull(AuthInfo.getInstance().getToken());
        assertNull(CookieManager.getInstance().getCookie("https://m.vk.com"));
        assertTrue(last().startsWith(AUTH));
    }

    @Test
    public void authRedirectRules() {
        Context app = VpnApp.getInstance();
        // data wins over extraUrl; desktop VK links move to m.vk.com
        f = open(new Intent(app, MainActivity.class).setData(Uri.parse("https://vk.com/id1002?ref=vk.com")).putExtra("extraUrl", "https://vk.com/id1"));
        client().onPageFinished(web(), BLANK);
        assertEquals("https://m.vk.com/id1002?ref=vk.com", last());
        client().onPageFinished(web(), BLANK.replace("1001", "1002"));
        assertEquals("only the first redirect picks the start page", "https://m.vk.com/id1002?ref=vk.com", last());

        // Token and id are cleared so the next screen starts logged out.
        AuthInfo.getInstance().update(null, 0);
        // notvk.com is no VK host, so its extraUrl is ignored and the start page falls back to the
        // feed.
        f = open(new Intent(app, MainActivity.class).putExtra("extraUrl", "https://notvk.com/id1"));
        // An access_denied answer sends the user back to authorization.
        client().onPageFinished(web(), "https://oauth.vk.com/blank.html#error=access_denied");
        assertTrue(last().startsWith(AUTH));
        // A blank page with neither token nor error stores nothing yet still opens the feed.
        client().onPageFinished(web(), "https://oauth.vk.com/blank.html#state=1");
        assertNull(AuthInfo.getInstance().getToken());
        assertEquals(0, AuthInfo.getInstance().getId());
        assertEquals("https://m.vk.com/feed", last());
    }

    @Test
    public void profileCheckKeepsProfileSendsTagsAndAsksForRating() {
        login();
        // With the launch counted when the screen opens, nine increments reach the tenth launch,
        // the first that shows the rating dialog; rateDialogThreshold covers the ninth.
        for (int i = 0; i < 9; i++) VpnApp.getInstance().increaseLaunches();
        f = openWebView();
        // The stored token brings exactly one users.get for user 1001; the first name is kept in
        // AuthInfo and the full name is sent to OneSignal as a tag.
        assertEquals(1, count("users.get?fields=photo_100,online&user_ids=1001&access_token=token-1001"));
        assertEquals("Ivan", AuthInfo.getInstance().getProfile().getFirstName());
        assertTrue(OneSignal.lastTags, OneSignal.lastTags.contains("Ivan Petrov"));
        assertTrue(last().startsWith(AUTH));
        // The rating dialog appears exactly 5000 ms after start: nothing at 4900, a showing
        // PrettyDialog at 5000.
        advance(4900);
        assertNull(ShadowDialog.getLatestDialog());
        advance(100);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PrettyDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unknownTokenIsWiped() {
        // A token the stub server does not accept is wiped on start together with id and profile.
        AuthInfo.getInstance().update("token-old", 1001);
        f = openWebView();
        assertNull(AuthInfo.getInstance().getToken());
        assertEquals(0, AuthInfo.getInstance().getId());
        assertNull(AuthInfo.getInstance().getProfile());
        assertTrue(last().startsWith(AUTH));
    }

    @Test
    public void rateDialogThreshold() {
        login();
        for (int i = 0; i < 8; i++) VpnApp.getInstance().increaseLaunches();
        f = openWebView();
        advance(5000);
        assertNull("9th launch", ShadowDialog.getLatestDialog());
        // Once the app is marked rated, no dialog appears whatever the launch count.
        VpnApp.getInstance().setRated();
        f = openWebView();
        advance(5000);
        assertNull("rated", ShadowDialog.getLatestDialog());
    }

    @Test
    public void profileRetriedAfterNetworkFailure() throws Exception {
        login();
        StubServer.stop();
        try {
            f = openWebView();
            assertTrue(last().startsWith(AUTH));
            // Three 15-second retry intervals pass with the server down; one more after the
            // restart brings the profile, and the count of 1 shows the failed tries left no entry
            // in the request log.
            advance(3 * 15000);
        } finally {
            StubServer.start();
        }
        advance(15000);
        assertEquals(1, count("users.get"));
        assertEquals("Ivan", AuthInfo.getInstance().getProfile().getFirstName());
    }

    @Test
    public void profileRetriesStopAfterFiveAttempts() throws Exception {
        login();
        StubServer.stop();
        try {
            f = openWebView();
            // The try at open plus four retries while down make five failed attempts; after the
            // restart four more intervals pass with no further users.get.
            advance(4 * 15000);
        } finally {
            StubServer.start();
        }
        advance(4 * 15000);
        assertEquals(0, count("users.get"));
        assertNull(AuthInfo.getInstance().getProfile());
    }

    @Test
    public void documentDownloadWritesFileWithProgressNotification() throws Exception {
        login();
        f = openWebView();
        shadowOf(VpnApp.getInstance()).grantPermissions(STORAGE);
        // The listener is called as if the page began downloading doc 1001_555, which the screen
        // resolves with docs.getById.
        shadowOf(web()).getDownloadListener().onDownloadStart("https://vk.com/doc1001_555", "ua", "", "application/pdf", 0);
        assertEquals(1, count("docs.getById?docs=1001_555"));
        NotificationManager nm = (NotificationManager) VpnApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean notified = false;
        // Runs main-looper tasks one at a time and sleeps 20 ms between rounds, up to 500 rounds,
        // until the completion toast shows, so work posted from other threads is picked up as it
        // arrives.
        for (int i = 0; i < 500 && !text(R.string.download_complete).equals(ShadowToast.getTextOfLatestToast()); i++) {
            while (!main.isIdle()) {
                main.runOneTask();
                // Checked after every single task, because the progress notification is gone again
                // by the end.
                notified |= !shadowOf(nm).getAllNotifications().isEmpty();
            }
            Thread.sleep(20);
        }
        assertTrue(notified);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        File file = new File(PreferenceHelper.getInstance().getDownloadFolder(), "report.pdf");
        // The saved file must match the stub's report.pdf byte for byte; the name report.pdf
        // appears nowhere in the download URL.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/files/docs/report.pdf")), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void documentDownloadRefusals() {
        login();
        f = openWebView();
        // Without storage permission the download asks for it and sends no request.
        shadowOf(web()).getDownloadListener().onDownloadStart("https://vk.com/doc1001_555", "ua", "", "application/pdf", 0);
        assertStorageRequested();
        assertEquals(0, count("docs.getById"));

        shadowOf(VpnApp.getInstance()).grantPermissions(STORAGE);
        // A docs page that is no single document link is ignored.
        shadowOf(web()).getDownloadListener().onDownloadStart("https://vk.com/docs?section=all", "ua", "", "text/html", 0);
        assertEquals(0, count("docs.getById"));
        // An m.vk.com doc link with a hash query is accepted; the server's answer for doc 1001_999
        // leads to the no-access toast.
        shadowOf(web()).getDownloadListener().onDownloadStart("https://m.vk.com/doc1001_999?hash=1", "ua", "", "application/pdf", 0);
        idle();
        assertEquals(1, count("docs.getById?docs=1001_999&"));
        assertEquals(text(R.string.no_access_to_this_doc), ShadowToast.getTextOfLatestToast());
    }

    private Uri[][] chooseFile(int item) {
        // A one-element array lets the lambda store the callback's value; it stays null until the
        // callback is called.
        Uri[][] got = {null};
        assertTrue(shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), v -> got[0] = v, null));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.upload_file), d.getListView().getAdapter().getItem(0));
        // Index 0 picks a file, index 1 the camera, and a negative index cancels the dialog.
        if (item < 0) d.cancel();
        else d.getListView().performItemClick(null, item, item);
        idle();
        return got;
    }

    @Test
    public void fileUploadHandsPickedUriToPage() {
        f = openWebView();
        shadowOf(VpnApp.getInstance()).grantPermissions(STORAGE);
        Uri[][] got = chooseFile(0);
        Intent chooser = shadowOf(f.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Request code 111 brings the picked file back, and its data URI reaches the page as a
        // one-element array.
        f.onActivityResult(111, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got[0]);
    }

    @Test
    public void fileUploadEmptyAnswers() {
        f = openWebView();
        Uri[][] got = chooseFile(0);
        // Without permission the page is answered with an empty array and storage is requested.
        assertArrayEquals("no permission", new Uri[0], got[0]);
        assertStorageRequested();

        got = chooseFile(-1);
        assertArrayEquals("dialog cancelled", new Uri[0], got[0]);

        shadowOf(VpnApp.getInstance()).grantPermissions(STORAGE);
        got = chooseFile(0);
        f.onActivityResult(111, Activity.RESULT_CANCELED, null);
        assertArrayEquals("picker cancelled", new Uri[0], got[0]);

        // CAMERA is granted and a capture activity registered for ACTION_IMAGE_CAPTURE so that the
        // camera item can start.
        shadowOf(VpnApp.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "camera.example.Capture";
        shadowOf(VpnApp.getInstance().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        got = chooseFile(1);
        // While the camera runs the callback has not been called; a cancelled result under request
        // code 110 then answers with an empty array.
        assertNull("the camera runs", got[0]);
        f.onActivityResult(110, Activity.RESULT_CANCELED, null);
        assertArrayEquals("camera cancelled", new Uri[0], got[0]);
    }
}
