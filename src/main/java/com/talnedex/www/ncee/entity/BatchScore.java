package com.talnedex.www.ncee.entity;

/**
 * One historic provincial control line: the lowest score of a batch for a subject type in a year.
 */
public class BatchScore {
    private int year;//年份
    private String type;//科类
    private String batch;//批次
    private int score;//控制分数线

    public int getYear() {
        return year;
    }

    public String getType() {
        return type;
    }

    public String getBatch() {
        return batch;
    }

    public int getScore() {
        return score;
    }
}
