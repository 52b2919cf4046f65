/*
 * Runs one local listening socket at a time. start tears down any earlier listener, binds the
 * address from the saved proxy settings, then loops on accept, passing each client and the current
 * real proxy to ThreadProxy. stop closes the socket, which ends the loop. The two static fields
 * are shared between calls and guarded by the class lock, which start holds only while it sets up.
 */
package com.tordevo.vpnvklite.util;

import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.model.Proxy;
import com.tordevo.vpnvklite.model.ProxySettings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Local forwarder: listens on the local proxy address from the saved proxy settings and hands
 * every client to a ThreadProxy that relays it to the real proxy.
 */
public class ProxyMultiThread {

    /**
     * The socket that stop closes; it is null when nothing is listening.
     */
    private static ServerSocket serverSocket;
    /**
     * The thread running the accept loop, kept so that a later start can wait for it to finish.
     */
    private static Thread serving;

    /**
     * Blocks while serving, so callers run it on a new thread. A running listener is closed
     * first, so a second call takes the port over instead of failing.
     */
    public static void start() {
        ServerSocket server;
        synchronized (ProxyMultiThread.class) {
            Thread previous = serving;
            // stop reenters the class lock that is already held, which Java allows.
            stop();
            // The closed socket keeps the port until the old accept() has returned.
            if (previous != null) {
                try {
                    previous.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and gives up without binding.
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            ProxySettings settings = VpnApp.getInstance().getProxySettings();
            if (settings == null || !settings.isUseProxy()) {
                // With the proxy off, start does no more than stop the old listener.
                return;
            }

            server = null;
            try {
                server = new ServerSocket();
                // Lets the bind succeed while earlier connections on this port are still closing.
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(InetAddress.getByName(settings.getIp()), settings.getPortInt()));
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
                closeQuietly(server);
                return;
            }
            serverSocket = server;
            // Set only after a successful bind, so a failed start leaves the previous thread
            // recorded.
            serving = Thread.currentThread();
        }

        // Any IOException ends serving, including one thrown while closing a refused client.
        try {
            while (!server.isClosed()) {
                Socket client = server.accept();
                // Read for every client, so a newer real proxy is used at once.
                Proxy realProxy = VpnApp.getInstance().getRealProxy();
                if (realProxy == null) {
                    // Without a real proxy the client is refused by closing it, and the loop goes
                    // on.
                    client.close();
                } else {
                    new ThreadProxy(client, realProxy.getIp(), realProxy.getPort());
                }
            }
        } catch (IOException e) {
            // stop() closes the socket to end the loop; only other failures are logged, and then the
            // port is freed too.
            if (!server.isClosed()) {
                e.printStackTrace();
                closeQuietly(server);
            }
        }
    }

    /**
     * Closes the listening socket, which frees the port and ends the accept loop.
     */
    public static synchronized void stop() {
        closeQuietly(serverSocket);
        serverSocket = null;
    }

    private static void closeQuietly(ServerSocket server) {
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
