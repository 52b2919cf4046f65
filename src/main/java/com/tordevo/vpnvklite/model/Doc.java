package com.tordevo.vpnvklite.model;

/**
 * Модель документа.
 */

public class Doc {

    /** Расширение */
    private String ext;
    /** Ссылка */
    private String url;
    /** Заголовок */
    private String title;

    /**
     * Конструктор.
     */
    public Doc() {
    }

    /**
     * Возвращает ссылку на файл.
     * @return ссылка
     */
    public String getUrl() {
        return url;
    }

    /**
     * Возвращает расширение файла.
     * @return расширение
     */
    public String getExt() {
        return ext;
    }

    /**
     * Заголовок файла.
     * @return заголовок
     */
    public String getTitle() {
        return title;
    }
}
