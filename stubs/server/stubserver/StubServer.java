package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in, on 127.0.0.1, for every server the app talks to:
 * <ul>
 * <li>the app's backend (service.example: stats/select_server.php, vpn_browser/*.php),</li>
 * <li>the VK API (api.vk.com/method/..., and its plain-http mirror api.mirror.example),</li>
 * <li>the photo and document host (pp.userapi.com, and its mirror cs.mirror.example/pp/...), serving stubs/files,</li>
 * <li>the HTTP proxy the backend hands out (proxy.example:3128, see {@link StubProxy}).</li>
 * </ul>
 * Ports 80 (http) and 443 (https) route by path only, since proxied requests may carry rewritten host names.
 * Answers are computed from the request and from stubs/server-data.json plus the state built up by requests.
 * The JVM needs -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/stub.p12
 * -Djavax.net.ssl.trustStorePassword=stubpass. Paths are relative to the working directory (the project root).
 */
public final class StubServer {
    /** A message accepted by messages.send. */
    public record SentMessage(long id, long fromId, long peerId, String text, String randomId) {}

    private static final Path DATA = Path.of("stubs/server-data.json");
    private static final Path FILES = Path.of("stubs/files").toAbsolutePath().normalize();
    private static final Path KEY_STORE = Path.of("stubs/stub.p12");
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private static final String OWNER = "stubserver-owner";

    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final List<String> proxied = new CopyOnWriteArrayList<>();
    private static final List<SentMessage> sent = new CopyOnWriteArrayList<>();
    private static final Set<String> devices = ConcurrentHashMap.newKeySet();
    private static final Map<Long, JsonObject> messages = new ConcurrentHashMap<>();
    private static final AtomicInteger adClicks = new AtomicInteger();
    private static final AtomicLong nextMessageId = new AtomicLong();
    private static volatile JsonObject data;
    private static volatile boolean forward;
    private static volatile boolean failing;

    private static HttpServer http;
    private static HttpsServer https;
    private static StubProxy proxy;
    private static ExecutorService pool;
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
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver-worker");
            t.setDaemon(true);
            return t;
        });
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            http.createContext("/", ex -> handle(ex, false));
            https.createContext("/", ex -> handle(ex, true));
            http.setExecutor(pool);
            https.setExecutor(pool);
            proxy = new StubProxy(loopback, proxyPort(), proxied);
            // started from a daemon thread so that the servers' dispatcher threads are daemons too
            StubProxy.daemon(() -> {
                http.start();
                https.start();
            }, "stubserver-start").join();
        } catch (IOException | RuntimeException | InterruptedException | GeneralSecurityException e) {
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

    private static synchronized void stopIfOwner() {
        if (owner == Thread.currentThread()) stop();
    }

    /** Closes all ports; a later start() works again. */
    public static synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (proxy != null) proxy.close();
        if (pool != null) pool.shutdownNow();
        http = null;
        https = null;
        proxy = null;
        pool = null;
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

    private static void handle(HttpExchange ex, boolean secure) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            String query = uri.getRawQuery();
            String host = uri.getHost() != null ? uri.getHost()
                    : String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            requests.add(ex.getRequestMethod() + " " + (secure ? "https" : "http") + "://" + host + path
                    + (query == null ? "" : "?" + query));
            Map<String, String> q = params(query);
            if (ex.getRequestMethod().equals("POST")) q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (path.startsWith("/method/")) {
                if (secure && failing) send(ex, 503, "text/plain", "Service Unavailable".getBytes(StandardCharsets.UTF_8));
                else json(ex, vk(path.substring("/method/".length()), q));
                return;
            }
            JsonObject o = new JsonObject();
            switch (path) {
                case "/stats/select_server.php" -> {
                    JsonObject p = new JsonObject();
                    p.add("ip", data.getAsJsonObject("proxy").get("ip"));
                    p.add("port", data.getAsJsonObject("proxy").get("port"));
                    o.add("proxy", p);
                    o.addProperty("forward", forward);
                }
                case "/vpn_browser/questions.php" -> {
                    o.add("intro", data.getAsJsonObject("questions").get("intro"));
                    o.add("questions", data.getAsJsonObject("questions").get("items"));
                }
                case "/vpn_browser/ad.php" -> {
                    o.add("ad", data.getAsJsonObject("ad").get("html"));
                    o.add("url", data.getAsJsonObject("ad").get("url"));
                }
                case "/vpn_browser/ad_click.php" -> {
                    adClicks.incrementAndGet();
                    o.addProperty("response", 1);
                }
                case "/vpn_browser/banned.php" -> o.addProperty("blocked", listed("banned", q.get("id")));
                case "/vpn_browser/vip.php" -> o.addProperty("vip", listed("vip", q.get("id")));
                default -> {
                    file(ex, uri.getPath() == null ? "/" : uri.getPath());
                    return;
                }
            }
            json(ex, o);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static JsonObject vk(String method, Map<String, String> q) {
        JsonElement user = data.getAsJsonObject("tokens").get(q.getOrDefault("access_token", ""));
        if (user == null) return error(5, "User authorization failed: invalid access_token.");
        long me = user.getAsLong();
        switch (method) {
            case "users.get": {
                JsonArray out = new JsonArray();
                List<Long> ids = ids(q.get("user_ids"));
                if (q.get("user_ids") == null) ids.add(me);
                for (long id : ids) {
                    JsonObject p = byId("profiles", id);
                    if (p != null) out.add(p);
                }
                return ok(out);
            }
            case "messages.getChat": {
                JsonObject chat = byId("chats", parseLong(q.get("chat_id")));
                if (chat == null) return error(100, "One of the parameters specified was missing or invalid: chat_id is undefined");
                chat = chat.deepCopy();
                chat.addProperty("type", "chat");
                return ok(chat);
            }
            case "messages.getById": {
                JsonArray items = new JsonArray();
                for (long id : ids(q.get("message_ids"))) if (messages.containsKey(id)) items.add(messages.get(id));
                JsonObject r = new JsonObject();
                r.addProperty("count", items.size());
                r.add("items", items);
                return ok(r);
            }
            case "messages.send": {
                long peer = parseLong(q.getOrDefault("peer_id", q.get("user_id")));
                String text = q.getOrDefault("message", "");
                if (peer == 0) return error(100, "One of the parameters specified was missing or invalid: peer_id is undefined");
                if (text.isEmpty() && q.getOrDefault("attachment", "").isEmpty()) return error(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
                long id = nextMessageId.getAndIncrement();
                JsonObject m = new JsonObject();
                m.addProperty("id", id);
                m.addProperty("peer_id", peer);
                m.addProperty("from_id", me);
                m.addProperty("out", 1);
                m.addProperty("body", text);
                messages.put(id, m);
                sent.add(new SentMessage(id, me, peer, text, q.get("random_id")));
                return ok(new JsonPrimitive(id));
            }
            case "docs.getById": {
                JsonArray out = new JsonArray();
                for (String key : q.getOrDefault("docs", "").split(",")) {
                    for (JsonElement e : data.getAsJsonArray("docs")) {
                        JsonObject d = e.getAsJsonObject();
                        if (!key.trim().equals(d.get("owner_id").getAsLong() + "_" + d.get("id").getAsLong())) continue;
                        JsonObject doc = new JsonObject();
                        for (String f : new String[] {"id", "owner_id", "title", "ext"}) doc.add(f, d.get(f));
                        doc.addProperty("url", "https://pp.userapi.com/" + d.get("file").getAsString());
                        out.add(doc);
                    }
                }
                return ok(out);
            }
            case "utils.checkLink": {
                String url = q.get("url");
                if (url == null || url.isEmpty()) return error(100, "One of the parameters specified was missing or invalid: url is undefined");
                JsonObject r = new JsonObject();
                r.addProperty("status", "not_banned");
                r.addProperty("link", checkLink(url));
                return ok(r);
            }
            case "account.registerDevice":
            case "account.unregisterDevice": {
                String device = q.get("device_id");
                if (device == null || device.isEmpty()) return error(100, "One of the parameters specified was missing or invalid: device_id is undefined");
                if (method.equals("account.registerDevice")) devices.add(device);
                else devices.remove(device);
                return ok(new JsonPrimitive(1));
            }
            case "secure.checkToken": {
                JsonElement owner = data.getAsJsonObject("tokens").get(q.getOrDefault("token", ""));
                if (owner == null) return error(5, "User authorization failed: invalid token.");
                JsonObject r = new JsonObject();
                r.addProperty("success", 1);
                r.add("user_id", owner);
                r.addProperty("date", System.currentTimeMillis() / 1000);
                r.addProperty("expire", 0);
                return ok(r);
            }
            case "stats.trackVisitor":
                return ok(new JsonPrimitive(1));
            default:
                return error(3, "Unknown method passed");
        }
    }

    /** away.php?to=X gives X decoded; a known short link gives its target; anything else is returned as is. */
    private static String checkLink(String url) {
        int qm = url.indexOf('?');
        if (url.contains("away.php") && qm >= 0) {
            String to = params(url.substring(qm + 1)).get("to");
            if (to != null) return to;
        }
        JsonElement target = data.getAsJsonObject("short_links").get(url.replaceFirst("^https?://", "").replaceFirst("^www\\.", ""));
        return target != null ? target.getAsString() : url;
    }

    /** Serves stubs/files/<path>, with the mirror's "/pp" prefix dropped. */
    private static void file(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("/pp/")) path = path.substring(3);
        Path f = FILES.resolve(path.substring(1)).normalize();
        if (!f.startsWith(FILES) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = f.getFileName().toString().toLowerCase();
        String type = name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".html") ? "text/html; charset=utf-8"
                : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f));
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

    private static Map<String, String> params(String query) {
        Map<String, String> out = new LinkedHashMap<>();
        if (query == null) return out;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                out.putIfAbsent(k, v); // malformed escape: keep it raw
            }
        }
        return out;
    }

    private static JsonObject ok(JsonElement response) {
        JsonObject o = new JsonObject();
        o.add("response", response);
        return o;
    }

    private static JsonObject error(int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("error_code", code);
        e.addProperty("error_msg", message);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return o;
    }

    private static void json(HttpExchange ex, JsonObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean noBody = ex.getRequestMethod().equals("HEAD") || body.length == 0;
        ex.sendResponseHeaders(code, noBody ? -1 : body.length);
        if (!noBody) ex.getResponseBody().write(body);
    }
}
