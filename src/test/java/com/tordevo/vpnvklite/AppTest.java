package com.tordevo.vpnvklite;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the stand-in server runs, requests run in place, delays run on a test clock.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final TestScheduler time = new TestScheduler();

    @BeforeClass
    public static void startServer() throws IOException {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void resetState() throws IOException {
        StubServer.reset();
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's timers run for the given time, then runs what they posted. */
    protected static void advance(long millis) {
        time.advanceTimeBy(millis, TimeUnit.MILLISECONDS);
        idle();
    }

    /** For work on the app's own threads (forwarder, downloads): runs the main looper until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    protected static void login() {
        com.tordevo.vpnvklite.util.AuthInfo.getInstance().update("token-1001", 1001);
    }
}
