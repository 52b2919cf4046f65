package com.tordevo.vpnvklite.model;

import com.google.gson.annotations.SerializedName;

/**
 * Класс-обертка для совершения запроса в VK API к данным профиля.
 */
public class Profile extends Page {

    private int online;
    private String deactivated;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("university_name")
    private String universityName;
    @SerializedName("faculty_name")
    private String facultyName;
    private int university;

    /**
     * Конструктор.
     */
    public Profile() {
    }

    /**
     * Возвращает имя пользователя.
     * @return имя пользователя
     */
    @Override
    public String getName() {
        // First and last name joined by one space. A null part appears as the text "null".
        return firstName + " " + lastName;
    }

    /**
     * Проверка на наличие удаления аккаунта.
     * @return заморожена ли страница или удалена
     */
    public boolean isDeactivated() {
        // Any non-null deactivated value counts, whatever its text.
        return deactivated != null;
    }

    /**
     * Возвращает находится ли в онлайне.
     * @return находится ли в онлайне
     */
    public boolean isOnline() {
        // Only 1 means online.
        return online == 1;
    }

    /**
     * Проверка на то, указана ли информация о ВУЗе.
     * @return указана ли информация о ВУЗе
     */
    public boolean hasEducation() {
        // Uses the university id, not universityName, so this can be true while the name is null.
        return university != 0;
    }

    /**
     * Возвращает информацию об образовании.
     * @return информация об образовании
     */
    public String getEducation() {
        // With a faculty, the result is "University, Faculty"; without one, it is the university
        // name alone, which may be null.
        String result;
        if(facultyName == null) {
            result = universityName;
        } else {
            result = String.format("%s, %s", universityName, facultyName);
        }
        return result;
    }

    /**
     * Возвращает имя пользователя.
     * @return имя пользователя
     */
    public String getFirstName() {
        return firstName;
    }

}
