package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the HTTP proxy the backend hands out (proxy.example). It relays for real: "CONNECT host:port" opens
 * a tunnel, a request with an absolute URI ("GET http://host[:port]/path HTTP/1.1") is passed on unchanged to
 * host:port. Host names resolve through the JVM (the hosts file), so everything ends up at {@link StubServer}.
 * Each request's first line is appended to the log given to the constructor.
 */
final class StubProxy implements Closeable {
    private static final byte[] ESTABLISHED = "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] BAD_GATEWAY = "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    private final ServerSocket server = new ServerSocket();
    private final List<String> log;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final Thread acceptor;

    StubProxy(InetAddress address, int port, List<String> log) throws IOException {
        this.log = log;
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        acceptor = daemon(this::acceptLoop, "stub-proxy-accept");
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                open.add(client);
                daemon(() -> serve(client), "stub-proxy-client");
            } catch (IOException e) {
                // closed by close(), or a failed accept: the loop condition decides
            }
        }
    }

    private void serve(Socket client) {
        Socket upstream = null;
        boolean piping = false;
        try {
            // Read the request head (up to the blank line); the bytes read so far are kept to pass on.
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int end = -1;
            while (end < 0 && head.size() < 65536) {
                int n = in.read(buf);
                if (n < 0) break;
                head.write(buf, 0, n);
                end = indexOf(head.toByteArray(), "\r\n\r\n");
            }
            byte[] bytes = head.toByteArray();
            int lineEnd = indexOf(bytes, "\r\n");
            if (end < 0 || lineEnd < 0) return;
            String line = new String(bytes, 0, lineEnd, StandardCharsets.ISO_8859_1);
            log.add(line);
            String[] parts = line.split(" ");
            if (parts.length != 3) return;
            boolean connect = parts[0].equalsIgnoreCase("CONNECT");
            String host;
            int port;
            if (connect) {
                int colon = parts[1].lastIndexOf(':');
                host = colon < 0 ? parts[1] : parts[1].substring(0, colon);
                port = colon < 0 ? 443 : Integer.parseInt(parts[1].substring(colon + 1));
            } else {
                URI uri = URI.create(parts[1]);
                host = uri.getHost();
                port = uri.getPort() < 0 ? 80 : uri.getPort();
                if (host == null) throw new IOException("not an absolute URI: " + parts[1]);
            }
            OutputStream toClient = client.getOutputStream();
            try {
                upstream = new Socket(host, port);
            } catch (IOException e) {
                toClient.write(BAD_GATEWAY);
                return;
            }
            open.add(upstream);
            if (connect) {
                toClient.write(ESTABLISHED);
                upstream.getOutputStream().write(bytes, end + 4, bytes.length - end - 4);
            } else {
                upstream.getOutputStream().write(bytes);
            }
            Socket up = upstream;
            piping = true; // from here on the pipes close both sockets
            daemon(() -> pipe(up, client), "stub-proxy-down");
            // Only the first request head on a connection is parsed and logged; any later requests
            // on a kept-alive connection go down the same pipe to the same host untouched, unlike
            // a proxy that routes each request by its own URI.
            pipe(client, up);
        } catch (IOException | RuntimeException e) {
            // malformed request or broken connection: drop it
        } finally {
            if (!piping) {
                close(client);
                if (upstream != null) close(upstream);
            }
        }
    }

    /** Copies until either side closes, then closes both sockets. */
    private void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // the other direction closed the sockets, or the peer went away
        } finally {
            close(from);
            close(to);
        }
    }

    @Override
    public void close() {
        try {
            server.close();
            acceptor.join(5000); // the port is only free once the blocked accept() has returned
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Socket s : open) close(s);
    }

    private void close(Socket s) {
        open.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static int indexOf(byte[] bytes, String marker) {
        outer:
        for (int i = 0; i + marker.length() <= bytes.length; i++) {
            for (int j = 0; j < marker.length(); j++) if (bytes[i + j] != marker.charAt(j)) continue outer;
            return i;
        }
        return -1;
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }
}
