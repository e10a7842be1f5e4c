/*
 * Carries one planned major of a school in a batch, read-only apart from the id constructor. The
 * fields mirror the plan data as received, and the getters return them unchanged.
 */
package com.talnedex.www.ncee.entity;

/**
 * One planned major of a school plan. The id -1 stands for "服从调剂" in a simulated form.
 */
public class PlanMajor {
    private int id;
    private int schoolCode;//学校代码
    private String schoolName;//学校名称
    private String schoolNumber;//院校代号
    private String schoolAdditional;//学校附加信息
    private String batch;//批次
    private String majorCode;//专业代码
    private String majorName;//专业名称
    private String majorNumber;//专业代号
    private String majorAdditional;//专业附加信息
    private String language;//语种
    private int length;//学制
    /**
     * Tuition is a whole number, and the special values 0 and -1 must be checked before it is
     * shown as an amount.
     */
    private int tuition;//学费：0免费，-1待定
    private int plan;//计划人数
    private int actual;//实际录取人数
    private int scoreH;//最高分
    private int scoreL;//最低分

    /**
     * Kept for mappers that build the object empty and then set its fields.
     */
    public PlanMajor() {
    }

    /**
     * Builds a marker entry with only the id set, such as -1 for the 服从调剂 slot. Every other field
     * keeps its default of 0 or null, so a caller must check the id before reading school or major
     * data.
     */
    public PlanMajor(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getSchoolCode() {
        return schoolCode;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getSchoolNumber() {
        return schoolNumber;
    }

    public String getSchoolAdditional() {
        return schoolAdditional;
    }

    public String getBatch() {
        return batch;
    }

    public String getMajorCode() {
        return majorCode;
    }

    public String getMajorName() {
        return majorName;
    }

    public String getMajorNumber() {
        return majorNumber;
    }

    public String getMajorAdditional() {
        return majorAdditional;
    }

    public String getLanguage() {
        return language;
    }

    public int getLength() {
        return length;
    }

    public int getTuition() {
        return tuition;
    }

    public int getPlan() {
        return plan;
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
}
