/*
 * A FAQ question and its answer; with no setters, both strings stay null unless a deserializer
 * sets them.
 */
package com.tordevo.vpnvklite.model;

/**
 * Вопрос.
 */

public class Question {

    private String text;
    private String answer;

    public Question() {
    }

    public String getText() {
        return text;
    }

    /**
     * Ответ на вопрос.
     * @return ответ
     */
    public String getAnswer() {
        return answer;
    }
}
