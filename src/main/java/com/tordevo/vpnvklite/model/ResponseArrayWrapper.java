package com.tordevo.vpnvklite.model;

import java.util.ArrayList;

/**
 * Класс обрабатывает ответ запроса в случае, если в ответ приходит массив объектов.
 * @param <T> тип данных возвращаемых объектов
 */

public class ResponseArrayWrapper<T> {
    /**
     * Holds either a list or an error, depending on what the response carried.
     */
    private ArrayList<T> response;
    private Error error;

    public ResponseArrayWrapper() {
    }

    public ArrayList<T> getResponse() {
        return response;
    }

    public Error getError() {
        return error;
    }
}
