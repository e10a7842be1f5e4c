package com.talnedex.www.ncee.entity;

/**
 * One result of the career-tendency test: a tendency with its points and its description.
 */
public class Character {
    private String name;//倾向名称
    private String type;//倾向类型
    private int result;//得分
    private String content;//倾向描述

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getResult() {
        return result;
    }

    public String getContent() {
        return content;
    }
}
