package com.tordevo.vpnvklite.model;

/**
 * Результат входа.
 */
public class AuthResult {
    /**
     * A null error means the login succeeded.
     */
    private Error error;

    /**
     * Конструктор.
     */
    public AuthResult(Error error) {
        this.error = error;
    }

    /**
     * Конструктор.
     */
    public AuthResult() {
        // The no-arg form builds a successful result.
        this.error = null;
    }

    /**
     * Возвращает ошибку, если она произошла.
     * @return ошибка
     */
    public Error getAuthError() {
        return error;
    }

    /**
     * Возвращает был ли удачен вход.
     * @return если вход удачен - true, иначе - false
     */
    public boolean isSuccess() {
        return error == null;
    }
}
