/*
 * Holds one VK API error: Gson fills the two fields from the JSON keys error_code and error_msg,
 * and only the code can be read from outside. Inside this package the name Error means this class,
 * not java.lang.Error.
 */
package com.tordevo.vpnvklite.model;

import com.google.gson.annotations.SerializedName;

/**
 * Ошибка VK API.
 */

public class Error {

    @SerializedName("error_code")
    private int errorCode;
    @SerializedName("error_msg")
    private String errorMessage;

    /**
     * Конструктор.
     * @param errorCode код ошибки
     * @param errorMessage текст ошибки
     */
    public Error(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Возвращает код ошибки.
     * @return код ошибки
     */
    public int getErrorCode() {
        return errorCode;
    }
}
