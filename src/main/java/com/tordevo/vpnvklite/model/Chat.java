package com.tordevo.vpnvklite.model;

import com.google.gson.annotations.SerializedName;

/**
 * Класс-обертка для совершения запроса в VK API к данным чата.
 */
public class Chat {

    /**
     * Id админа чата.
     */
    @SerializedName("admin_id")
    private long adminId;
    /**
     * Id чата.
     */
    private long id;
    /**
     * Фотография.
     */
    @SerializedName(value = "photo_100", alternate = {"photo_200", "photo_50"})
    private String photo;
    /** Название чата */
    private String title;
    /** Тип диалога */
    private String type;
    /**
     * Пользователи чата.
     */
    private int[] userIds;
    /**
     * Конструктор.
     */
    public Chat() {
    }
    /**
     * Возвращает id админа.
     * @return id админа
     */
    public long getAdminId() {
        return adminId;
    }
    /**
     * Возвращает id чата.
     * @return id чата
     */
    public long getId() {
        return id;
    }
    /**
     * Возвращает ссылку на фото.
     * @return ссылка на фото
     */
    public String getPhoto() {
        return photo;
    }
    /**
     * Возвращает название чата.
     * @return название чата
     */
    public String getTitle() {
        return title;
    }
    /**
     * Тип диалога.
     * @return тип диалога
     */
    public String getType() {
        return type;
    }
    /**
     * Пользователи чата.
     * @return id пользователей
     */
    public int[] getUserIds() {
        return userIds;
    }
}
