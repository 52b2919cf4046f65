package com.tordevo.vpnvklite.model;

/**
 * Класс-обертка для совершения запроса в VK API к сообщению.
 */
public class Message {
    /**
     * Тело сообщения.
     */
    private String body;
    /**
     * Конструктор.
     */
    public Message() {
    }
    /**
     * Возвращает тело сообщения.
     * @return тело сообщения
     */
    public String getBody() {
        // Null when the response has no body field.
        return body;
    }
}
