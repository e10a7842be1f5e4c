/*
 * Plain data holder for one entry in an application list: its batch, a letter ordering the school
 * within the batch, a number ordering the major, flags for default display and for lock, and the
 * PlanMajor it points to. It has no logic; each accessor reads or writes its field directly.
 */
package com.talnedex.www.ncee.entity;

public class Wish {
    private String batch;//批次
    private char schoolSort;//学校在批次的排序字符：志愿填报时是ABCD格式
    private int majorSort;//专业在批次的排序词：志愿填报时是12345格式

    private boolean defaultPaper;//默认显示的专业
    private boolean isLock;//志愿数据是否唯一

    private PlanMajor planMajor;

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public char getSchoolSort() {
        return schoolSort;
    }

    public void setSchoolSort(char schoolSort) {
        this.schoolSort = schoolSort;
    }

    public int getMajorSort() {
        return majorSort;
    }

    public void setMajorSort(int majorSort) {
        this.majorSort = majorSort;
    }

    public PlanMajor getPlanMajor() {
        return planMajor;
    }

    public void setPlanMajor(PlanMajor planMajor) {
        this.planMajor = planMajor;
    }

    public boolean isDefaultPaper() {
        return defaultPaper;
    }

    public void setDefaultPaper(boolean defaultPaper) {
        this.defaultPaper = defaultPaper;
    }


    public boolean isLock() {
        return isLock;
    }

    public void setLock(boolean lock) {
        isLock = lock;
    }
}
