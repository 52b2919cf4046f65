package com.tordevo.vpnvklite.model;

/**
 * Класс-обертка для совершения запроса в VK API к информации о ссылке.
 */
public class OuterLinkResponse {
    /**
     * Ссылка.
     */
    private String link;
    /**
     * Конструктор.
     */
    public OuterLinkResponse() {
    }
    /**
     * Возвращает ссылку.
     * @return ссылка
     */
    public String getLink() {
        // Null if the response has no link.
        return link;
    }
}
