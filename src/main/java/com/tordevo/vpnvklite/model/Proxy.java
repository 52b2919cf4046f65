/*
 * Read-only proxy host and port; nothing here assigns them, so they default to null and 0.
 */
package com.tordevo.vpnvklite.model;

/**
 * Адрес прокси сервера.
 */

public class Proxy {

    private String ip;
    private int port;

    /**
     * Конструктор.
     */
    public Proxy() {
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
