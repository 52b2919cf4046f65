package com.tordevo.vpnvklite.model;

import com.google.gson.annotations.SerializedName;

/**
 * Страница пользователя или группы.
 */

@SuppressWarnings("WeakerAccess,unused")
public abstract class Page {

    /**
     * Id.
     */
    private long id;
    /**
     * Фото.
     */
    @SerializedName(value = "photo_100", alternate = {"photo_200", "photo_50"})
    private String photo;

    /**
     * Конструктор.
     */
    public Page() {
    }

    /**
     * Id.
     * @return id
     */
    public long getId() {
        return id;
    }

    /**
     * Возвращает имя.
     * @return имя
     */
    public abstract String getName();

    /**
     * Фото.
     * @return фото
     */
    public String getPhoto() {
        return photo;
    }

    /**
     * Equality and the hash use only the id. Any two Page subclasses with the same id are equal,
     * even a profile and a group.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof Page)
            return id == ((Page)object).id;
        return false;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }
}
