/*
 * Gives every test class a shared harness. StubServer starts once per class and is reset before
 * each test. The web service's static OkHttp client is pointed at the current process-wide proxy
 * selector. RxJava's io and new-thread schedulers run work inline, while the computation scheduler
 * is a TestScheduler that moves only when advance is called. Subclasses drive the main looper with
 * idle, advance and waitFor. stopForwarder shuts the local forwarder after each test so the next
 * one can bind its port again.
 */
package com.tordevo.vpnvklite;

import android.os.Looper;
import android.provider.Settings;

import com.tordevo.vpnvklite.ui.activity.MainActivity;
import com.tordevo.vpnvklite.ui.fragment.WebViewFragment;
import com.tordevo.vpnvklite.util.AuthInfo;
import com.tordevo.vpnvklite.util.ProxyMultiThread;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ProxySelector;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;
import okhttp3.OkHttpClient;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the stand-in server runs, requests run in place, delays run on a test clock.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Replaced in every resetState. advance is the only method here that moves it, so delays
     * scheduled on the computation scheduler stay pending until a test advances it.
     */
    protected static TestScheduler time;

    @BeforeClass
    public static void startServer() throws IOException {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void resetState() throws Exception {
        StubServer.reset();
        // A process has one VpnApp, but Robolectric makes one per test while the web service's static
        // client keeps the first one's proxy selector: point it at this test's app, as a new process would.
        Field selector = OkHttpClient.class.getDeclaredField("proxySelector");
        selector.setAccessible(true);
        selector.set(TordevoWebService.client, ProxySelector.getDefault());
        // A new clock per test, so timers left by an earlier test's screens never fire
        time = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        // A fixed ANDROID_ID lets push tests compare the registered device id, which PushTest
        // reads back with Settings.Secure.getString.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        // Trampoline runs scheduled work on the calling thread, so an app call made on io or a new
        // thread has delivered its result before the call returns.
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void stopForwarder() {
        ProxyMultiThread.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's timers run for the given time, in small steps that run what they post on the way. */
    protected static void advance(long millis) {
        // Moves in steps of at most 50 ms and idles the looper after each. For example,
        // advance(120) moves 50, 50, then 20, so work that one timer posts to the main thread runs
        // before a later timer fires.
        for (long step = 0; step < millis; step += 50) {
            time.advanceTimeBy(Math.min(50, millis - step), TimeUnit.MILLISECONDS);
            idle();
        }
    }

    /** For work on the app's own threads (forwarder, downloads): runs the main looper until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with 20 ms sleeps, about ten seconds, then fails the test.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /** Starts the main screen as the launcher does. */
    protected static MainActivity startMain() {
        // setup() takes the activity through create, start and resume, and the idle afterwards
        // runs what those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Later start with the proxy off: the main screen goes on to the web view. */
    protected static WebViewFragment openWebView() {
        // Turning the proxy off before the start is what sends the main screen on to the web view.
        // advance(1000) lets that timer run before the fragment is looked up by its class name.
        VpnApp.getInstance().disableProxy();
        MainActivity activity = startMain();
        advance(1000);
        return (WebViewFragment) activity.getFragmentManager().findFragmentByTag(WebViewFragment.class.getSimpleName());
    }

    /** True while the app's local forwarder accepts on the address VpnApp.setLocalProxy saves. */
    protected static boolean forwarderListening() {
        // Each probe is itself a connection the forwarder accepts and then sees close without
        // data. NetworkTest's relay test skips such empty connections.
        try (Socket ignored = new Socket("127.0.0.1", 12345)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    protected static void login() {
        // Stores token-1001 and user id 1001 as the logged-in state. NetworkTest's expected
        // requests show the interceptor appending this token to api.vk.com calls.
        AuthInfo.getInstance().update("token-1001", 1001);
    }
}
