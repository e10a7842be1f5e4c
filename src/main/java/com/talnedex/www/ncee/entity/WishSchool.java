package com.talnedex.www.ncee.entity;

import java.util.Map;

/**
 * One school slot of a simulated form: the school and its major slots keyed by major sort. The
 * last slot is "服从调剂".
 */
public class WishSchool {
    private int code;//学校代码，0为未设置
    private String name;//学校名称
    private String number;//院校代号
    private String additional;//附加信息
    private Map<Integer, PlanMajor> plan;//专业排序 -> 专业，空专业为null

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAdditional() {
        return additional;
    }

    public void setAdditional(String additional) {
        this.additional = additional;
    }

    public Map<Integer, PlanMajor> getPlan() {
        return plan;
    }

    public void setPlan(Map<Integer, PlanMajor> plan) {
        this.plan = plan;
    }
}
