package com.tordevo.vpnvklite.model;

/**
 * Обработка ответа получения прокси сервера.
 */

public class ProxyResponse {

    private Proxy proxy;
    private boolean forward;
    // блок дополнительной информации
    private Info info;

    /**
     * Конструктор.
     */
    public ProxyResponse() {
    }

    /**
     * Info may be null when the response carries no extra block.
     */
    public Proxy getProxy() {
        return proxy;
    }

    public Info getInfo() {
        return info;
    }

    public boolean isForward() {
        return forward;
    }
}
