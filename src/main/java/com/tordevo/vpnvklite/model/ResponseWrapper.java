package com.tordevo.vpnvklite.model;

/**
 * Класс обрабатывает ответ запроса универсально.
 * @param <T> тип результата ответа
 */

public class ResponseWrapper<T> {
    /**
     * Null if the response field is missing.
     */
    private T response;

    public ResponseWrapper() {
    }

    public T getResponse() {
        return response;
    }
}
