/*
 * Holds a school's profile as received, read-only through getters. The location is a nested City
 * object, so province and city travel together.
 */
package com.talnedex.www.ncee.entity;

import java.util.List;

/**
 * The profile of a school.
 */
public class School {
    private int number;//学校代码
    private String name;
    /**
     * A list of feature tags rather than one string; like every object field here it has no
     * initializer and stays null until filled.
     */
    private List<String> feature;//学校特色
    private String tel;
    private String url;//学校网址
    private String type;//类型
    private String property;//性质
    private String kind;//类别
    /**
     * Reading the province takes getCity().getProvince(); getCity() returns null when no location
     * was filled in, since the field has no initializer.
     */
    private City city;//所在地
    private String department;//主管部门
    private String introduce;//学校简介

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public List<String> getFeature() {
        return feature;
    }

    public String getTel() {
        return tel;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getProperty() {
        return property;
    }

    public String getKind() {
        return kind;
    }

    public City getCity() {
        return city;
    }

    public String getDepartment() {
        return department;
    }

    public String getIntroduce() {
        return introduce;
    }

    /**
     * The city a school lies in, with its province.
     */
    public static class City {
        private String province;
        private String name;

        public String getProvince() {
            return province;
        }

        public String getName() {
            return name;
        }
    }
}
