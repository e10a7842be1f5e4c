package com.talnedex.www.ncee.entity;

/**
 * A question of the application Q&A library, with its answer as HTML.
 */
public class Question {
    private int id;
    private String title;//问题
    private String context;//解答，HTML

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContext() {
        return context;
    }
}
