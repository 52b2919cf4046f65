package com.tordevo.vpnvklite.model;

/**
 * Информация о пользователе: id и имя.
 */

public class TagsInfo {
    private long id;
    private String name;

    /**
     * Конструктор.
     * @param profile данные пользователя
     */
    public TagsInfo(Profile profile) {
        // With a null profile, id stays 0 and name stays null.
        if(profile != null) {
            id = profile.getId();
            name = profile.getName();
        }
    }
}
