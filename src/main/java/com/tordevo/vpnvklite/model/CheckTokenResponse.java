package com.tordevo.vpnvklite.model;

/**
 * Класс-обертка ответа.
 */

public class CheckTokenResponse {
    private int success;
    private long userId;

    /**
     * Успешно ли.
     * @return успешно ли
     */
    public boolean isSuccess() {
        // Only the value 1 counts as success; 0 or a missing field gives false.
        return success == 1;
    }

    /**
     * Возвращает id пользователя.
     * @return id пользователя
     */
    public long getUserId() {
        return userId;
    }
}
