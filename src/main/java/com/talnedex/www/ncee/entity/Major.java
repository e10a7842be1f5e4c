package com.talnedex.www.ncee.entity;

/**
 * A major of the catalogue. Category and class codes are shorter than the six-character code of a
 * real major.
 */
public class Major {
    private String name;//专业名称
    private String number;//专业代码
    private String type;//门类
    private int length;//学制，0为参考专业
    private String course;//主要课程
    private String introduce;//专业介绍

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public String getCourse() {
        return course;
    }

    public String getIntroduce() {
        return introduce;
    }
}
