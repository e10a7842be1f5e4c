package com.talnedex.www.ncee.entity;

/**
 * The admission plan of a school for one year, subject type and batch, with the admission result.
 */
public class SchoolPlan {
    private int schoolCode;//学校代码
    private String schoolName;//学校名称
    private String schoolNumber;//院校代号
    private int year;
    private String type;//科类
    private String batch;//批次
    private int plan;//计划人数
    private String schoolAdditional;//附加信息
    private int actual;//实际录取人数
    private int scoreH;//最高分
    private int scoreL;//最低分
    private String schoolPlace;//招生地

    public int getSchoolCode() {
        return schoolCode;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getSchoolNumber() {
        return schoolNumber;
    }

    public int getYear() {
        return year;
    }

    public String getType() {
        return type;
    }

    public String getBatch() {
        return batch;
    }

    public int getPlan() {
        return plan;
    }

    public String getSchoolAdditional() {
        return schoolAdditional;
    }

    public int getActual() {
        return actual;
    }

    public int getScoreH() {
        return scoreH;
    }

    public int getScoreL() {
        return scoreL;
    }

    public String getSchoolPlace() {
        return schoolPlace;
    }
}
