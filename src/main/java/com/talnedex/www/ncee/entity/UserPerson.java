/*
 * Holds the profile fields the expert service works with, as a mutable bean with a getter and
 * setter per field. Height and vision are floats, so fractional readings keep their decimals. The
 * area choice is packed into one string.
 */
package com.talnedex.www.ncee.entity;

/**
 * The personal profile the expert service works with.
 */
public class UserPerson {
    private String name;
    private String code;//高考考号
    private String card;//身份证号
    private String school;//所在高中
    private String city;
    /**
     * A float keeps a value like 175.5 with its fraction; an unset value stays 0.0.
     */
    private float high;//身高
    private float vision;//视力
    private String email;
    private String weixin;
    /**
     * first and end are independent strings; nothing here checks them against each other.
     */
    private String first;//第一志愿
    private String end;//最后志愿
    private String assistant;//辅助
    /**
     * Reading area means testing for the three codes "-1", "0" and "1" first. Any other value is
     * split on the full-width "，", so "北京，上海" gives the two provinces 北京 and 上海.
     */
    private String area;//报考地区："-1"、"0"、"1"对应前三个选项，否则为以，连接的省份

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCard() {
        return card;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public float getHigh() {
        return high;
    }

    public void setHigh(float high) {
        this.high = high;
    }

    public float getVision() {
        return vision;
    }

    public void setVision(float vision) {
        this.vision = vision;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWeixin() {
        return weixin;
    }

    public void setWeixin(String weixin) {
        this.weixin = weixin;
    }

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getAssistant() {
        return assistant;
    }

    public void setAssistant(String assistant) {
        this.assistant = assistant;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }
}
