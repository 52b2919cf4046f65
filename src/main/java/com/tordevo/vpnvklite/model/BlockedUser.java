package com.tordevo.vpnvklite.model;

/**
 * Класс заблокированного пользователя.
 */
public class BlockedUser {

    /**
     * Заблокирован ли пользователь.
     */
    private boolean blocked;

    /**
     * Конструктор.
     */
    public BlockedUser() {
    }

    /**
     * Возвращает заблокирован ли пользователь.
     * @return заблокирован ли пользователь
     */
    public boolean isBlocked() {
        // False unless the parsed data sets the field.
        return blocked;
    }
}
