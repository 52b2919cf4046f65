/*
 * Checks how the app routes and rewrites its requests, using the request and CONNECT logs that
 * StubServer keeps. The tests cover the process ProxySelector choosing by host, and the local
 * forwarder ProxyMultiThread relaying to a real proxy and owning port 12345. They also cover the
 * interceptor adding credentials only to api.vk.com calls, mirror retries after failures, and
 * logging without tokens. Each test empties the static client's connection pool before and after,
 * because a pooled connection would bypass the proxy choice being checked.
 */
package com.tordevo.vpnvklite;

import com.google.gson.Gson;
import com.tordevo.vpnvklite.util.ProxyMultiThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.List;

import stubserver.StubServer;

import static com.tordevo.vpnvklite.TordevoWebService.service;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NetworkTest extends AppTest {
    /**
     * The request line StubServer logs for loadUserProfile(1002), before the interceptor appends
     * the token and version.
     */
    private static final String USERS_GET = "GET https://api.vk.com/method/users.get?fields=photo_100,online&user_ids=1002";

    @Before
    @After
    public void dropPooledConnections() {
        // pooled connections ignore a changed proxy choice
        TordevoWebService.client.connectionPool().evictAll();
    }

    @Test
    public void vkCallsGoThroughSavedProxy() {
        login();
        VpnApp.getInstance().setProxy("proxy.example", "3128");
        assertEquals("Anna Smirnova", service.loadUserProfile(1002).blockingFirst().getResponse().get(0).getName());
        // The single CONNECT line shows the call was tunnelled through the saved proxy to port 443
        // instead of going direct.
        assertEquals(List.of("CONNECT api.vk.com:443 HTTP/1.1"), StubServer.proxied());
    }

    @Test
    public void selectorProxiesOnlyVkHostsWhileProxyOn() {
        VpnApp app = VpnApp.getInstance();
        ProxySelector selector = ProxySelector.getDefault();
        List<Proxy> viaProxy = List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("proxy.example", 3128)));
        app.setProxy("proxy.example", "3128");
        for (String uri : new String[] {"https://m.vk.com/feed", "https://pp.userapi.com/c1/ava.jpg", "https://example.org/away.php?to=x"})
            assertEquals(uri, viaProxy, selector.select(URI.create(uri)));
        // The backend host stays direct even while the proxy is on.
        assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("https://service.example/stats/select_server.php")));
        app.disableProxy();
        assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("https://m.vk.com/feed")));
        // A null host and port also give NO_PROXY, the same as after disableProxy.
        app.setProxy(null, null);
        assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("https://m.vk.com/feed")));
    }

    @Test
    public void forwarderRelaysToRealProxyWithHostsRewritten() throws Exception {
        login();
        VpnApp app = VpnApp.getInstance();
        // The real proxy address comes from the backend's getProxy answer, so the forwarder relays
        // to whatever StubServer hands out.
        app.setRealProxy(service.getProxy().blockingFirst().getProxy());
        app.setLocalProxy();
        // start blocks while it serves, so it runs on its own thread, and waitFor polls until port
        // 12345 accepts.
        new Thread(ProxyMultiThread::start).start();
        waitFor(AppTest::forwarderListening);
        assertEquals("Anna Smirnova", service.loadUserProfile(1002).blockingFirst().getResponse().get(0).getName());
        assertTrue(service.loadUrl("https://pp.userapi.com/c1/ava.jpg").blockingFirst().bytes().length > 0);
        // The proxy receives host names that differ from the ones the app requested, so the
        // forwarder rewrites the target host of each tunnel before relaying it.
        assertEquals(List.of("CONNECT api.vc.kom:443 HTTP/1.1", "CONNECT pp.usarapi.kom:443 HTTP/1.1"), StubServer.proxied());
    }

    @Test
    public void forwarderKeepsFirstChunkBytesAndClosesClientWhenUpstreamDown() throws Exception {
        // These bytes are not valid UTF-8, so receiving an equal copy shows the first chunk is
        // passed on as raw bytes rather than as text.
        byte[] binary = {(byte) 0xc3, 0x28, (byte) 0xff, (byte) 0x80};
        VpnApp app = VpnApp.getInstance();
        app.setLocalProxy();
        new Thread(ProxyMultiThread::start).start();
        waitFor(AppTest::forwarderListening);
        // Port 0 picks a free port. The backlog of 5 lets the forwarder's connections queue while
        // the test waits.
        try (ServerSocket upstream = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            app.setRealProxy(new Gson().fromJson("{\"ip\":\"127.0.0.1\",\"port\":" + upstream.getLocalPort() + "}",
                    com.tordevo.vpnvklite.model.Proxy.class));
            upstream.setSoTimeout(5000);
            try (Socket client = new Socket("127.0.0.1", 12345)) {
                client.getOutputStream().write(binary);
                byte[] relayed;
                do { // connections that send nothing are forwarderListening's checks
                    try (Socket s = upstream.accept()) {
                        // readNBytes returns an empty array when the peer closes without sending,
                        // which is how the probe connections appear, so the loop only stops at the
                        // real relay.
                        relayed = s.getInputStream().readNBytes(binary.length);
                    }
                } while (relayed.length == 0);
                assertArrayEquals(binary, relayed);
            }
        }
        // the upstream is gone now
        try (Socket client = new Socket("127.0.0.1", 12345)) {
            client.setSoTimeout(5000);
            assertEquals(-1, client.getInputStream().read());
        }
    }

    @Test
    public void secondStartTakesPortOverAndStopFreesIt() throws Exception {
        VpnApp.getInstance().setLocalProxy();
        Thread first = new Thread(ProxyMultiThread::start);
        first.start();
        waitFor(AppTest::forwarderListening);
        Thread second = new Thread(ProxyMultiThread::start);
        second.start();
        // The second start takes the port over and the first thread's start returns. After that,
        // the port answers again only through the second thread.
        waitFor(() -> !first.isAlive());
        waitFor(AppTest::forwarderListening);
        assertTrue(second.isAlive());
        ProxyMultiThread.stop();
        waitFor(() -> !second.isAlive());
        // After stop, the second thread ends and port 12345 refuses connections.
        assertFalse(forwarderListening());
    }

    @Test
    public void interceptorAddsTokenAndVersionToVkCallsOnly() {
        login();
        service.loadUserProfile(1002).blockingFirst();
        service.getProxy().blockingFirst();
        service.unregisterPushForDevice("dev-1", "token-2").blockingFirst();
        // Only api.vk.com calls gain parameters. loadUserProfile gets token-1001 from login, and
        // the backend call gets nothing. unregisterPushForDevice keeps its own token-2, gets the
        // version added, and gets no second access_token.
        assertEquals(List.of(USERS_GET + "&access_token=token-1001&v=5.62",
                "GET https://service.example/stats/select_server.php",
                "GET https://api.vk.com/method/account.unregisterDevice?device_id=dev-1&access_token=token-2&v=5.62"),
                StubServer.requests());
    }

    @Test
    public void failedVkCallsRetryOnMirrorOverHttp() throws Exception {
        login();
        // With failing on, the call is repeated on api.mirror.example over plain http with the
        // same path and query, and that retry succeeds.
        StubServer.setFailing(true);
        assertEquals("Anna Smirnova", service.loadUserProfile(1002).blockingFirst().getResponse().get(0).getName());
        assertEquals(List.of(USERS_GET + "&access_token=token-1001&v=5.62",
                USERS_GET.replace("https://api.vk.com", "http://api.mirror.example") + "&access_token=token-1001&v=5.62"),
                StubServer.requests());
        StubServer.reset();
        // onErrorReturnItem swallows a final error so the request log can still be checked. The
        // photo host is retried once on cs.mirror.example with pp put before its path, while
        // service.example is tried only once.
        service.loadUrl("https://pp.userapi.com/c1/gone.jpg").onErrorReturnItem(okhttp3.ResponseBody.create(null, "")).blockingFirst();
        service.loadUrl("https://service.example/gone.jpg").onErrorReturnItem(okhttp3.ResponseBody.create(null, "")).blockingFirst();
        assertEquals(List.of("GET https://pp.userapi.com/c1/gone.jpg", "GET http://cs.mirror.example/pp/c1/gone.jpg",
                "GET https://service.example/gone.jpg"), StubServer.requests());

        // the backend has no mirror: its callers get the connection error itself
        StubServer.stop();
        try {
            service.getQuestions().test().assertError(ConnectException.class);
        } finally {
            // Restarted in finally so later tests in the class still find the server even if the
            // assertion fails.
            StubServer.start();
        }
    }

    @Test
    public void logLeavesOutCredentials() {
        login();
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // An autoflushing PrintStream captures everything the client's logging prints to
        // System.out during the call.
        System.setOut(new PrintStream(log, true));
        try {
            service.checkToken("token-1001").blockingFirst();
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString(), log.toString().contains("Received response for https://api.vk.com/method/secure.checkToken?v=5.62"));
        // Neither the token nor the text SECRET may appear, while the logged URL keeps only the
        // version parameter.
        assertFalse(log.toString(), log.toString().contains("token-1001") || log.toString().contains("SECRET"));
    }
}
