/*
 * FAQ reply made of an intro text and a list of Question items; getQuestions returns the stored
 * list itself, null if absent.
 */
package com.tordevo.vpnvklite.model;

import java.util.ArrayList;

/**
 * Ответ на FAQ.
 */

public class QuestionsResponse {

    private String intro;
    private ArrayList<Question> questions;

    public QuestionsResponse() {
    }

    public String getIntro() {
        return intro;
    }

    public ArrayList<Question> getQuestions() {
        return questions;
    }
}
