package com.tordevo.vpnvklite.model;

/**
 * Класс пользователя с VIP доступом.
 */

public class VipUser {

    /**
     * False unless the response sets it.
     */
    private boolean vip;

    public VipUser() {
    }

    public boolean isVip() {
        return vip;
    }
}
