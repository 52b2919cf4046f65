package com.tordevo.vpnvklite.model;

import java.util.ArrayList;

/**
 * Класс-обертка для совершения запроса в VK API для получения сообщений.
 */
public class MessagesResponse {
    /**
     * Сообщения.
     */
    private ArrayList<Message> items;
    /**
     * Конструктор.
     */
    public MessagesResponse() {
    }
    /**
     * Возвращает сообщения.
     * @return сообщения
     */
    public ArrayList<Message> getItems() {
        // Null, not empty, when the response has no items.
        return items;
    }
}
