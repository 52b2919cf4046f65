package com.tordevo.vpnvklite.model;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * Информация о прокси адресе.
 */

public class ProxySettings {
    /**
     * The port is kept as a string, so JSON written by toJson reads back unchanged.
     */
    private String port;
    private String ip;

    /**
     * Из json строки.
     * @param jsonString json строка
     * @return результат
     */
    public static ProxySettings fromJson(String jsonString) {
        // Gson returns null for null or empty input, so callers may get null here.
        return new Gson().fromJson(jsonString, ProxySettings.class);
    }

    /**
     * Конструктор.
     * @param port порт
     * @param ip ip
     */
    public ProxySettings(String port, String ip) {
        this.port = port;
        this.ip = ip;
    }

    /**
     * Конструктор.
     */
    public ProxySettings() {
    }

    /**
     * Порт.
     * @return порт
     */
    public String getPort() {
        return port;
    }

    /**
     * Ip.
     * @return ip
     */
    public String getIp() {
        return ip;
    }

    /**
     * Throws NumberFormatException if the port is null or not numeric; "8080" gives 8080.
     */
    public int getPortInt() {
        return Integer.parseInt(port);
    }

    /**
     * Проверка на наличие настроенного прокси сервера.
     * @return используется ли
     */
    public boolean isUseProxy() {
        // A proxy counts as set only when both port and ip are non-empty.
        return !TextUtils.isEmpty(port) && !TextUtils.isEmpty(ip);
    }

    /**
     * В json строку.
     * @return json строка
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
