/*
 * Robolectric tests that drive MainActivity and BlockedActivity against StubServer through the
 * app's startup paths, using AppTest helpers to start the main screen, advance scheduled time and
 * let pending work finish. Each test checks visible results: which fragment sits under its
 * class-name tag, which dialogs are showing, which activity was started, and what the stub
 * recorded. laterStartBranches restarts the stub in finally, so the stub is running again after
 * that test.
 */
package com.tordevo.vpnvklite;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.onesignal.OneSignal;
import com.tordevo.vpnvklite.model.ProxySettings;
import com.tordevo.vpnvklite.push.MyNotificationOpenedHandler;
import com.tordevo.vpnvklite.ui.activity.BlockedActivity;
import com.tordevo.vpnvklite.ui.activity.MainActivity;
import com.tordevo.vpnvklite.ui.activity.OpenUrlActivity;
import com.tordevo.vpnvklite.ui.fragment.ProxyFragment;
import com.tordevo.vpnvklite.ui.fragment.WebViewFragment;
import com.tordevo.vpnvklite.util.AuthInfo;
import com.tordevo.vpnvklite.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ProxySelector;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the proxy choice, the main screen's back, links, user status and ads. */
public class AppStartTest extends AppTest {

    /**
     * Finds a fragment by its simple class name, the tag that FragmentUtil gives it;
     * type.cast(null) returns null, so an absent fragment yields null instead of throwing.
     */
    private static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        return type.cast(activity.getFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    private static WebView webView(WebViewFragment fragment) {
        // Requires the fragment's view to exist, because getView is null before onCreateView.
        return (WebView) fragment.getView().findViewById(R.id.webView);
    }

    @Test
    public void startsFromLauncherWithProxyChoice() {
        VpnApp app = (VpnApp) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Launching through the launcher intent checks the app-wide setup at start: the proxy
        // selector, preferences, the ad app id, the install date, exactly one notification
        // channel, the push handler, and a launch count of 1.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(ProxySelector.getDefault() instanceof VpnApp.MyProxySelector);
        assertNotNull(PreferenceHelper.getInstance());
        assertEquals(app.getString(R.string.app_id), MobileAds.getAppId());
        assertNotNull(app.getInstallDate());
        assertEquals(1, app.getSystemService(NotificationManager.class).getNotificationChannels().size());
        assertTrue(OneSignal.notificationOpenedHandler instanceof MyNotificationOpenedHandler);
        assertEquals(1, app.getLaunches());

        // The proxy choice appears only after 4000 ms of advanced time, with both the yes button
        // and the connection text visible.
        advance(4000);
        assertNotNull(fragment(activity, ProxyFragment.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonYes).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textConnection).getVisibility());
    }

    @Test
    public void yesStoresProxyAndVkCallsGoThroughIt() {
        MainActivity activity = startMain();
        advance(4000);
        activity.findViewById(R.id.buttonYes).performClick();
        // idle lets the click's background request and its main-thread delivery finish.
        idle();

        ProxySettings settings = VpnApp.getInstance().getProxySettings();
        assertEquals("proxy.example", settings.getIp());
        // Host and port come from the stub's reply, and the port is stored as a string.
        assertEquals("3128", settings.getPort());
        // The success dialog lives in ProxyFragment's child manager, under the class-name tag from
        // BaseNotificationDialog.show.
        assertNotNull(fragment(activity, ProxyFragment.class).getChildFragmentManager().findFragmentByTag("SuccessNotificationDialog"));
        // Another 1500 ms passes before the web view replaces the proxy screen.
        advance(1500);
        assertNotNull(fragment(activity, WebViewFragment.class));

        // Dropping pooled connections forces the next call to open a new one, which must go
        // through the proxy; the stub records the CONNECT line of that HTTPS tunnel.
        TordevoWebService.client.connectionPool().evictAll();
        TordevoWebService.service.trackVisitor().blockingFirst();
        assertTrue(StubServer.proxied().contains("CONNECT api.vk.com:443 HTTP/1.1"));
    }

    @Test
    public void yesWithForwardGoesThroughLocalForwarder() throws Exception {
        StubServer.setForward(true);
        MainActivity activity = startMain();
        advance(4000);
        activity.findViewById(R.id.buttonYes).performClick();
        idle();

        ProxySettings settings = VpnApp.getInstance().getProxySettings();
        // In forward mode, the saved settings point at the local forwarder, while the real proxy
        // remains proxy.example.
        assertEquals("127.0.0.1", settings.getIp());
        assertEquals("12345", settings.getPort());
        assertEquals("proxy.example", VpnApp.getInstance().getRealProxy().getIp());
        // The forwarder binds on another thread, so the request waits until it is listening.
        waitFor(AppTest::forwarderListening);
        TordevoWebService.client.connectionPool().evictAll();
        TordevoWebService.service.trackVisitor().blockingFirst();
        // The CONNECT line the stub expects reaches it through the forwarder and then the real
        // proxy.
        assertTrue(StubServer.proxied().contains("CONNECT api.vc.kom:443 HTTP/1.1"));
    }

    @Test
    public void noDisablesProxyAndOpensWebView() {
        MainActivity activity = startMain();
        advance(4000);
        activity.findViewById(R.id.buttonNo).performClick();
        idle();

        assertFalse(VpnApp.getInstance().getProxySettings().isUseProxy());
        assertNotNull(fragment(activity, WebViewFragment.class));
        // Declining never asks the backend for a server.
        assertTrue(StubServer.requests().stream().noneMatch(r -> r.contains("select_server")));
    }

    @Test
    public void laterStartRefreshesSavedProxySilently() {
        VpnApp.getInstance().setProxy("old.example", "1");
        MainActivity activity = startMain();
        // A saved proxy marks a later start, so the eagle icon shows instead of the choice.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iconEagle).getVisibility());
        advance(1000);

        // After 1000 ms the saved host is replaced by the stub's, and no success dialog appears.
        assertEquals("proxy.example", VpnApp.getInstance().getProxySettings().getIp());
        assertNotNull(fragment(activity, WebViewFragment.class));
        assertNull(fragment(activity, WebViewFragment.class).getChildFragmentManager().findFragmentByTag("SuccessNotificationDialog"));
    }

    @Test
    public void laterStartBranches() throws IOException {
        // proxy off: straight on, without asking the backend
        openWebView();
        assertTrue(StubServer.requests().stream().noneMatch(r -> r.contains("select_server")));

        // proxy on and the backend unreachable: the error stays on screen
        VpnApp.getInstance().setProxy("proxy.example", "3128");
        // Stopping the stub makes the backend unreachable for this part of the test.
        StubServer.stop();
        try {
            MainActivity activity = startMain();
            advance(1000);
            // After 1000 ms no web view has opened, and the error dialog sits in ProxyFragment's
            // child manager.
            assertNull(fragment(activity, WebViewFragment.class));
            assertNotNull(fragment(activity, ProxyFragment.class).getChildFragmentManager().findFragmentByTag("ErrorNotificationDialog"));
            // then the first run's choice is offered
            advance(4000);
            // Another 4000 ms brings up the yes and no buttons, and no still opens the web view
            // while the backend is down.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.containerButtons).getVisibility());
            activity.findViewById(R.id.buttonNo).performClick();
            idle();
            assertNotNull(fragment(activity, WebViewFragment.class));
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void backGoesThroughHistoryThenFeedThenExitDialog() {
        WebViewFragment fragment = openWebView();
        MainActivity activity = (MainActivity) fragment.getActivity();
        WebView webView = webView(fragment);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Each URL is loaded and reported to the client as visited history, so the fragment sees
        // the history a real visit would record.
        for (String url : new String[]{"https://m.vk.com/id1", "https://m.vk.com/id1?z=photo1_1", "https://m.vk.com/id1?z=photo1_2"}) {
            webView.loadUrl(url);
            client.doUpdateVisitedHistory(webView, url, false);
        }
        shadowOf(webView).setCanGoBack(true);

        activity.onBackPressed();
        // With history available, a single back press here leads to two goBack calls.
        assertEquals(2, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        // With no history left, back loads the feed instead of leaving.
        assertEquals("https://m.vk.com/feed", shadowOf(webView).getLastLoadedUrl());

        activity.onBackPressed();
        // On the feed, back asks for confirmation, and the positive button finishes the activity.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        // logged in and the profile still loading: the web view has no page yet
        login();
        // A fresh TestScheduler that is never advanced stops io work from running, so the profile
        // request never completes.
        RxJavaPlugins.setIoSchedulerHandler(s -> new TestScheduler());
        activity = (MainActivity) openWebView().getActivity();
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Back still shows the dialog and does not finish the activity by itself.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void linksSentToAppOpenInWebViewOrOutside() {
        VpnApp.getInstance().disableProxy();
        // With the proxy disabled the start skips the choice, and 1000 ms later the web view is
        // there.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        advance(1000);
        WebViewFragment fragment = fragment(controller.get(), WebViewFragment.class);

        // newIntent redelivers to the running activity; a vk.com link loads on m.vk.com with its
        // query unchanged, including the vk.com text inside the query.
        controller.newIntent(new Intent().putExtra("extraUrl", "https://vk.com/id5?from=vk.com"));
        assertEquals("https://m.vk.com/id5?from=vk.com", shadowOf(webView(fragment)).getLastLoadedUrl());
        // Other VK hosts such as login.vk.com load exactly as given.
        controller.newIntent(new Intent().putExtra("extraUrl", "https://login.vk.com/?act=openapi"));
        assertEquals("https://login.vk.com/?act=openapi", shadowOf(webView(fragment)).getLastLoadedUrl());

        // A link to a host outside VK does not load in the web view; instead OpenUrlActivity
        // starts with the link in its url extra.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page")));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OpenUrlActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.org/page", started.getStringExtra("url"));
    }

    @Test
    public void bannedUserGetsBlockedScreen() {
        AuthInfo.getInstance().update("token-1001", 666);
        // For this account the main screen starts BlockedActivity at once and finishes itself.
        MainActivity activity = startMain();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BlockedActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void vipGainedAndLostShowDialogAndSwitchAds() {
        // Ads need an install date in the past; on install day the ad strip stays hidden.
        setOldInstallDate();
        StubServer.setVip(1002);
        AuthInfo.getInstance().update("token-1001", 1002);
        // Gaining VIP for the account the stub marks shows the information dialog and hides the
        // ads.
        MainActivity activity = startMain();
        assertTrue(AuthInfo.getInstance().isVip());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("InformationNotificationDialog"));
        assertEquals(View.GONE, activity.findViewById(R.id.adsLayout).getVisibility());

        // After login the VIP status is gone, so the information dialog shows again and the ads
        // come back.
        login();
        activity = startMain();
        assertFalse(AuthInfo.getInstance().isVip());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("InformationNotificationDialog"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adsLayout).getVisibility());
    }

    @Test
    public void blockedScreenExitLeaves() {
        BlockedActivity activity = Robolectric.buildActivity(BlockedActivity.class).setup().get();
        // The exit button finishes the activity.
        activity.findViewById(R.id.buttonExit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerFailsSoOwnAdShowsAndTapIsReported() {
        setOldInstallDate();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // idle lets the banner request fail, which brings up the app's own ad in its place.
        idle();
        MainActivity activity = controller.get();
        View ads = activity.findViewById(R.id.adsLayout);
        assertEquals(View.VISIBLE, ads.getVisibility());
        View ownAd = ads.findViewById(R.id.ownAd);
        assertEquals(View.VISIBLE, ownAd.getVisibility());
        assertEquals(View.GONE, ads.findViewById(R.id.adView).getVisibility());
        // 0xffffcc00 is #ffcc00 at full alpha, the same colour the own ad's HTML body uses, so the
        // view and the page match.
        assertEquals(0xffffcc00, shadowOf((WebView) ownAd).getBackgroundColor());
        assertTrue(shadowOf((WebView) ownAd).getLastLoadDataWithBaseURL().data.contains("background-color:#ffcc00;margin:0\"><a"));
        View container = activity.findViewById(R.id.container);
        int strip = ads.findViewById(R.id.adView).getLayoutParams().height;
        // For example, a 1000 px parent with a 100 px strip leaves 900 px for the page.
        assertEquals("the page keeps all but the ad's strip", ((View) container.getParent()).getHeight() - strip, container.getHeight());

        // A tap on the interceptor opens the offer outside the app and counts exactly one click at
        // the stub.
        ads.findViewById(R.id.touchInterceptor).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/offer", started.getDataString());
        assertEquals(1, StubServer.adClicks());

        // once the screen is closed, the banner is not retried
        AdView banner = ads.findViewById(R.id.adView);
        // The listener is attached only after destroy, then 30 s of advanced time passes with no
        // failed load reported.
        controller.destroy();
        // A one-element array lets the anonymous listener change the count.
        int[] loads = {0};
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                loads[0]++;
            }
        });
        advance(30000);
        assertEquals(0, loads[0]);
    }

    @Test
    public void noAdsOnInstallDay() {
        MainActivity activity = startMain();
        // Without an older install date, the ad strip is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.adsLayout).getVisibility());
    }

    private static void setOldInstallDate() {
        // Stores a past install date, so the app treats install day as over and may show ads.
        PreferenceManager.getDefaultSharedPreferences(VpnApp.getInstance()).edit().putString("installDate", "01/01/2020").apply();
    }
}
