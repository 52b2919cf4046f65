package com.tordevo.vpnvklite.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Relays one client connection to a fixed upstream host and port, using one thread per direction.
 * The constructor starts the thread itself.
 */
class ThreadProxy extends Thread {
    private final String serverHost;
    private final int serverPort;

    private Socket sClient;

    ThreadProxy(Socket client, String serverHost, int serverPort) {
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        sClient = client;
        start();
    }

    public void run() {
        try {
            final byte[] request = new byte[1024];
            byte[] reply = new byte[4096];
            final InputStream inFromClient = sClient.getInputStream();
            final OutputStream outToClient = sClient.getOutputStream();

            Socket server = null;

            try {
                server = new Socket(serverHost, serverPort);
            } catch (IOException e) {
                // When the upstream cannot be reached, nothing is written to the client, its
                // connection is closed and the method returns.
                PrintWriter out = new PrintWriter(new OutputStreamWriter(outToClient));
                out.flush();
                sClient.close();
                return;
            }
            final Socket upstream = server;

            final InputStream inFromServer = server.getInputStream();
            final OutputStream outToServer = server.getOutputStream();

            new Thread() {
                public void run() {
                    int bytes_read;
                    boolean firstChunk = true;

                    try {
                        // Only the first read of up to 1024 bytes is logged and rewritten. Later
                        // chunks are forwarded unchanged, so a host name split across reads is not
                        // rewritten.
                        while ((bytes_read = inFromClient.read(request)) != -1) {
                            if (firstChunk) {
                                firstChunk = false;
                                // ISO-8859-1 maps each byte to one char and back, so bytes that are
                                // not text pass unchanged.
                                String part = new String(request, StandardCharsets.ISO_8859_1);
                                String[] parts = part.split("\n");

                                for (String p : parts) {
                                    if (p.toLowerCase().contains("host:")) {
                                        Log.d("PROXY URL", p);
                                    }
                                }

                                part = replaceBlocked(part);
                                byte[] requestFinal = part.getBytes(StandardCharsets.ISO_8859_1);
                                // The length comes from the original read, so the rewritten bytes
                                // line up only while every replacement keeps the byte count.
                                outToServer.write(requestFinal, 0, bytes_read);
                                outToServer.flush();
                            } else {
                                outToServer.write(request, 0, bytes_read);
                                outToServer.flush();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace(); }

                    try {
                        // Shutting the upstream output ends the request direction once the client
                        // stops sending; the reply can still come back.
                        upstream.shutdownOutput();
                    } catch (IOException e) {
                        e.printStackTrace(); }
                }

                // Rewrites host names in the first request chunk; replacements keep the same length
                private String replaceBlocked(String part) {
                    return part.replace("vk.com", "vc.kom")
                            .replace("userapi.com", "usarapi.kom");
                }
            }.start();

            try {
                int bytes_read;

                // The server-to-client copy runs on this thread until the server closes. Then the
                // server and client sockets are closed.
                while ((bytes_read = inFromServer.read(reply)) != -1) {
                    outToClient.write(reply, 0, bytes_read);
                    outToClient.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (server != null) {
                        server.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            outToClient.close();
            sClient.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
