/*
 * Every request is routed by its path alone: /method/ paths go to vk(), a few backend paths get
 * JSON built from the loaded data, and anything else is served as a file. All mutable state lives
 * in static fields that reset() rebuilds, and handle() reads data that reset() loads, so start()
 * must run before any request.
 */
package stubserver;

import com.google.gson.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;
import java.util.logging.*;
import javax.net.ssl.*;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.*;
import okio.Buffer;

/**
 * Stand-in, on 127.0.0.1, for every server the app talks to:
 * <ul>
 * <li>the app's backend (service.example: stats/select_server.php, vpn_browser/*.php),</li>
 * <li>the VK API (api.vk.com/method/..., and its plain-http mirror api.mirror.example),</li>
 * <li>the photo and document host (pp.userapi.com, and its mirror cs.mirror.example/pp/...), serving stubs/files,</li>
 * <li>the HTTP proxy the backend hands out (proxy.example:3128, see {@link StubProxy}).</li>
 * </ul>
 * Ports 80 (http) and 443 (https) are okhttp's MockWebServer, which, like real servers and unlike the JDK's
 * HttpServer, accepts request targets with raw characters such as { } (okhttp sends account.registerDevice's
 * settings={...} that way). They route by path only, since proxied requests may carry rewritten host names.
 * Answers are computed from the request and from stubs/server-data.json plus the state built up by requests.
 * The JVM needs -Djdk.net.hosts.file=<root>/stubs/hosts -Djavax.net.ssl.trustStore=<root>/stubs/stub.p12
 * -Djavax.net.ssl.trustStorePassword=stubpass; the data, files and key store are read relative to the working
 * directory, which must be the project root. {@link #main} runs it standalone until killed.
 */
public final class StubServer {
    /** A message accepted by messages.send. */
    public record SentMessage(long id, long fromId, long peerId, String text, String randomId) {}

    private static final Path DATA = Path.of("stubs/server-data.json");
    private static final Path FILES = Path.of("stubs/files").toAbsolutePath().normalize();
    private static final Path KEY_STORE = Path.of("stubs/stub.p12");
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private static final String OWNER = "stubserver-owner";
    /** MockWebServer logs every request at INFO; kept in a field so that the level setting stays. */
    private static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());
    private static final Gson GSON = new Gson();

    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final List<String> proxied = new CopyOnWriteArrayList<>();
    private static final List<SentMessage> sent = new CopyOnWriteArrayList<>();
    private static final Set<String> devices = ConcurrentHashMap.newKeySet();
    private static final Set<Long> vip = ConcurrentHashMap.newKeySet();
    private static final Map<Long, JsonObject> messages = new ConcurrentHashMap<>();
    private static final AtomicInteger adClicks = new AtomicInteger();
    private static final AtomicLong nextMessageId = new AtomicLong();
    private static volatile JsonObject data;
    private static volatile boolean forward;
    private static volatile boolean failing;

    private static MockWebServer http;
    private static MockWebServer https;
    private static StubProxy proxy;
    private static Thread owner;

    private StubServer() {
    }

    /** Runs the server until the process is killed. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on 127.0.0.1: http 80, https 443, proxy " + proxyPort());
        new CountDownLatch(1).await();
    }

    /** Binds ports 80, 443 and the proxy port, with state fresh from the data file. No-op if already running. */
    public static synchronized void start() throws IOException {
        if (http != null) return;
        stopOtherCopies();
        reset();
        LOG.setLevel(Level.WARNING);
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        try {
            http = listen(loopback, 80, false);
            https = listen(loopback, 443, true);
            proxy = new StubProxy(loopback, proxyPort(), proxied);
        } catch (IOException | RuntimeException | GeneralSecurityException e) {
            stop();
            throw e instanceof IOException io ? io : new IOException("stub server failed to start", e);
        }
        owner = StubProxy.daemon(() -> {
            try {
                new CountDownLatch(1).await();
            } catch (InterruptedException e) {
                stopIfOwner(); // asked to by another copy of this class (stopOtherCopies)
            }
        }, OWNER);
    }

    private static MockWebServer listen(InetAddress address, int port, boolean secure) throws IOException, GeneralSecurityException {
        MockWebServer server = new MockWebServer();
        if (secure) server.useHttps(sslContext().getSocketFactory(), false);
        server.setProtocols(List.of(Protocol.HTTP_1_1)); // no HTTP/2 through ALPN: handle() reads HTTP/1 request lines
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request, secure);
            }
        });
        server.start(address, port);
        return server;
    }

    private static synchronized void stopIfOwner() {
        if (owner == Thread.currentThread()) stop();
    }

    /** Closes all ports and ends the servers' threads (MockWebServer's are not daemons); a later start() works again. */
    public static synchronized void stop() {
        for (MockWebServer server : new MockWebServer[] {http, https}) {
            try {
                if (server != null) server.shutdown();
            } catch (IOException e) {
                // its threads were slow to end; the port is closed all the same
            }
        }
        if (proxy != null) proxy.close();
        http = null;
        https = null;
        proxy = null;
        Thread o = owner;
        owner = null;
        if (o != null) {
            o.setName(OWNER + "-done"); // so that stopOtherCopies no longer waits for it
            o.interrupt();
        }
    }

    /**
     * Each Robolectric sandbox loads its own copy of this class; if another copy still holds the ports, it is asked
     * to stop through its owner thread, the only thing the copies share.
     */
    private static void stopOtherCopies() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getName().equals(OWNER)) continue;
            t.interrupt();
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Clears the logs and puts all state back to the data file's. */
    public static synchronized void reset() throws IOException {
        data = JsonParser.parseString(Files.readString(DATA)).getAsJsonObject();
        requests.clear();
        proxied.clear();
        sent.clear();
        devices.clear();
        vip.clear();
        messages.clear();
        adClicks.set(0);
        failing = false;
        forward = data.getAsJsonObject("proxy").get("forward").getAsBoolean();
        long max = 0;
        for (JsonElement m : data.getAsJsonArray("messages")) {
            long id = m.getAsJsonObject().get("id").getAsLong();
            messages.put(id, m.getAsJsonObject());
            max = Math.max(max, id);
        }
        nextMessageId.set(max + 1);
    }

    /** Request lines seen on ports 80 and 443, e.g. "GET https://api.vk.com/method/users.get?user_ids=1001&...". */
    public static List<String> requests() {
        return List.copyOf(requests);
    }

    /** First lines the proxy received, e.g. "CONNECT api.vk.com:443 HTTP/1.1". */
    public static List<String> proxied() {
        return List.copyOf(proxied);
    }

    public static List<SentMessage> sentMessages() {
        return List.copyOf(sent);
    }

    public static Set<String> registeredDevices() {
        return Set.copyOf(devices);
    }

    public static int adClicks() {
        return adClicks.get();
    }

    public static int proxyPort() throws IOException {
        if (data == null) reset();
        return data.getAsJsonObject("proxy").get("port").getAsInt();
    }

    /** The "forward" flag of select_server.php (initially the data file's). */
    public static void setForward(boolean value) {
        forward = value;
    }

    /** vip.php answers true for this user until the next reset(); no user is VIP otherwise. */
    public static void setVip(long userId) {
        vip.add(userId);
    }

    /** When true, the https listener answers 503 to /method/ calls (the plain-http mirror still works). */
    public static void setFailing(boolean value) {
        failing = value;
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEY_STORE)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static MockResponse handle(RecordedRequest request, boolean secure) {
        try {
            // The target is "/path?query", or "http://host/path?query" when passed on by the proxy.
            String line = request.getRequestLine();
            String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
            String scheme = secure ? "https" : "http";
            HttpUrl url = HttpUrl.parse(target.startsWith("/") ? scheme + "://" + request.getHeader("Host") + target : target);
            if (url == null) url = request.getRequestUrl();
            requests.add(request.getMethod() + " " + scheme + "://" + url.host() + url.encodedPath()
                    + (url.encodedQuery() == null ? "" : "?" + url.encodedQuery()));
            if (request.getMethod().equals("POST") && request.getBodySize() > 0) { // form parameters count as query parameters
                url = url.newBuilder().encodedQuery((url.encodedQuery() == null ? "" : url.encodedQuery() + "&") + request.getBody().readUtf8()).build();
            }
            String path = url.encodedPath();
            if (path.startsWith("/method/")) {
                if (secure && failing) return respond(503, "text/plain", new Buffer().writeUtf8("Service Unavailable"));
                return json(vk(path.substring("/method/".length()), url));
            }
            JsonObject proxyData = data.getAsJsonObject("proxy"), questions = data.getAsJsonObject("questions"), ad = data.getAsJsonObject("ad");
            JsonObject answer = switch (path) {
                case "/stats/select_server.php" -> obj("proxy", obj("ip", proxyData.get("ip"), "port", proxyData.get("port")), "forward", forward);
                case "/vpn_browser/questions.php" -> obj("intro", questions.get("intro"), "questions", questions.get("items"));
                case "/vpn_browser/ad.php" -> obj("ad", ad.get("html"), "url", ad.get("url"));
                case "/vpn_browser/ad_click.php" -> {
                    adClicks.incrementAndGet();
                    yield obj("response", 1);
                }
                case "/vpn_browser/banned.php" -> obj("blocked", listed("banned", url.queryParameter("id")));
                case "/vpn_browser/vip.php" -> obj("vip", vip.contains(parseLong(url.queryParameter("id"))));
                default -> null;
            };
            return answer != null ? json(answer) : file(url);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return respond(500, "text/plain", new Buffer().writeUtf8(String.valueOf(e)));
        }
    }

    private static JsonObject vk(String method, HttpUrl q) {
        JsonElement user = data.getAsJsonObject("tokens").get(param(q, "access_token"));
        // Every method, including secure.checkToken, is refused with error 5 unless access_token
        // appears in the data file's tokens map. This stub checks nothing else about the token,
        // such as its rights or its expiry.
        if (user == null) return error(5, "User authorization failed: invalid access_token.");
        long me = user.getAsLong();
        switch (method) {
            case "users.get": {
                JsonArray out = new JsonArray();
                List<Long> ids = ids(q.queryParameter("user_ids"));
                if (q.queryParameter("user_ids") == null) ids.add(me);
                for (long id : ids) {
                    JsonObject p = byId("profiles", id);
                    if (p != null) out.add(p);
                }
                return ok(out);
            }
            case "messages.getChat": {
                JsonObject chat = byId("chats", parseLong(q.queryParameter("chat_id")));
                if (chat == null) return error(100, "One of the parameters specified was missing or invalid: chat_id is undefined");
                chat = chat.deepCopy();
                chat.addProperty("type", "chat");
                return ok(chat);
            }
            case "messages.getById": {
                JsonArray items = new JsonArray();
                for (long id : ids(q.queryParameter("message_ids"))) if (messages.containsKey(id)) items.add(messages.get(id));
                return ok(obj("count", items.size(), "items", items));
            }
            case "messages.send": {
                long peer = parseLong(q.queryParameter(q.queryParameter("peer_id") != null ? "peer_id" : "user_id"));
                String text = param(q, "message");
                if (peer == 0) return error(100, "One of the parameters specified was missing or invalid: peer_id is undefined");
                if (text.isEmpty() && param(q, "attachment").isEmpty()) return error(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
                long id = nextMessageId.getAndIncrement();
                // A message stored here carries only id, peer_id, from_id, out and body. It has no
                // date, unlike the messages VK returns, so a later messages.getById gives back
                // only these fields.
                messages.put(id, obj("id", id, "peer_id", peer, "from_id", me, "out", 1, "body", text));
                sent.add(new SentMessage(id, me, peer, text, q.queryParameter("random_id")));
                return ok(id);
            }
            case "docs.getById": {
                JsonArray out = new JsonArray();
                for (String key : param(q, "docs").split(",")) {
                    for (JsonElement e : data.getAsJsonArray("docs")) {
                        JsonObject d = e.getAsJsonObject();
                        if (!key.trim().equals(d.get("owner_id").getAsLong() + "_" + d.get("id").getAsLong())) continue;
                        out.add(obj("id", d.get("id"), "owner_id", d.get("owner_id"), "title", d.get("title"), "ext", d.get("ext"),
                                "url", "https://pp.userapi.com/" + d.get("file").getAsString()));
                    }
                }
                return ok(out);
            }
            case "utils.checkLink": {
                String url = param(q, "url");
                if (url.isEmpty()) return error(100, "One of the parameters specified was missing or invalid: url is undefined");
                // In this stub the status is always not_banned, whereas VK's utils.checkLink can
                // also answer banned or processing. Only away.php links and the data file's short
                // links are resolved; any other URL comes back unchanged.
                return ok(obj("status", "not_banned", "link", checkLink(url)));
            }
            case "account.registerDevice":
            case "account.unregisterDevice": {
                String device = param(q, "device_id");
                if (device.isEmpty()) return error(100, "One of the parameters specified was missing or invalid: device_id is undefined");
                if (method.equals("account.registerDevice")) devices.add(device);
                else devices.remove(device);
                return ok(1);
            }
            case "secure.checkToken": {
                JsonElement owner = data.getAsJsonObject("tokens").get(param(q, "token"));
                if (owner == null) return error(5, "User authorization failed: invalid token.");
                // The date is the time of this request rather than a stored issue time. The expire
                // value is always 0, whatever the token.
                return ok(obj("success", 1, "user_id", owner, "date", System.currentTimeMillis() / 1000, "expire", 0));
            }
            case "stats.trackVisitor":
                return ok(1);
            default:
                // Any method not handled in this switch gets VK's error 3 here, even one that VK
                // itself provides.
                return error(3, "Unknown method passed");
        }
    }

    /** The decoded query parameter, or "" if absent. */
    private static String param(HttpUrl url, String name) {
        String value = url.queryParameter(name);
        return value == null ? "" : value;
    }

    /** away.php?to=X gives X decoded; a known short link gives its target; anything else is returned as is. */
    private static String checkLink(String url) {
        int qm = url.indexOf('?');
        if (url.contains("away.php") && qm >= 0) {
            String to = HttpUrl.get("http://x/?" + url.substring(qm + 1)).queryParameter("to");
            if (to != null) return to;
        }
        JsonElement target = data.getAsJsonObject("short_links").get(url.replaceFirst("^https?://", "").replaceFirst("^www\\.", ""));
        return target != null ? target.getAsString() : url;
    }

    /** Serves stubs/files/<path>, with the mirror's "pp/" prefix dropped. */
    private static MockResponse file(HttpUrl url) throws IOException {
        String path = String.join("/", url.pathSegments());
        if (path.startsWith("pp/")) path = path.substring(3);
        Path f = FILES.resolve(path).normalize();
        if (!f.startsWith(FILES) || !Files.isRegularFile(f)) return respond(404, "text/plain", new Buffer().writeUtf8("Not Found"));
        String name = f.getFileName().toString().toLowerCase();
        String type = name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".html") ? "text/html; charset=utf-8"
                : "application/octet-stream";
        return respond(200, type, new Buffer().write(Files.readAllBytes(f)));
    }

    private static boolean listed(String list, String id) {
        long n = parseLong(id);
        for (JsonElement e : data.getAsJsonArray(list)) if (e.getAsLong() == n) return true;
        return false;
    }

    private static JsonObject byId(String list, long id) {
        for (JsonElement e : data.getAsJsonArray(list)) if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        return null;
    }

    private static List<Long> ids(String csv) {
        List<Long> out = new ArrayList<>();
        if (csv != null) for (String s : csv.split(",")) if (parseLong(s) != 0) out.add(parseLong(s));
        return out;
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject ok(Object response) {
        return obj("response", response);
    }

    private static JsonObject error(int code, String message) {
        return obj("error", obj("error_code", code, "error_msg", message));
    }

    /** A JSON object from names and values (JSON elements, strings, numbers, booleans). */
    private static JsonObject obj(Object... namesAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) o.add((String) namesAndValues[i], GSON.toJsonTree(namesAndValues[i + 1]));
        return o;
    }

    private static MockResponse json(JsonObject body) {
        return respond(200, "application/json; charset=utf-8", new Buffer().writeUtf8(body.toString()));
    }

    private static MockResponse respond(int code, String type, Buffer body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", type).setBody(body);
    }
}
