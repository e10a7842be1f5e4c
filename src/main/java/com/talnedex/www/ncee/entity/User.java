/*
 * Holds the logged-in user's account, exam and membership data as a mutable bean. Each field has a
 * getter and a setter, so the object can be edited in place and stored again as a whole. Every int
 * field defaults to 0 and every String to null until set.
 */
package com.talnedex.www.ncee.entity;

/**
 * The logged-in user as the server sends it and as it is kept in the "user" preferences.
 */
public class User {
    /**
     * As the login name, this is the field that identifies the account the rest of the object
     * describes.
     */
    private String tel;//手机号，登录名
    private String name;
    private String sex;
    private String school;//所在高中
    /**
     * Holds 1 to 3 by the mapping in the field comment; stays 0 if never set.
     */
    private int grade;//年级：1高一，2高二，3高三
    private String province;
    private String city;
    private String code;//高考考号
    private int score;//高考分数
    /**
     * Stored apart from score, and nothing here keeps the two in step; setting one leaves the
     * other as it was.
     */
    private int correct;//修正后的分数
    private String type;//科类
    private String batch;//批次
    private String majorName;//目标专业名称
    private String majorCode;//目标专业代码
    /**
     * planYear and referYear are separate ints; setting one does not change the other.
     */
    private int planYear;//计划年份
    private int referYear;//参考年份
    /**
     * coin, vipLevel and vipInt are plain ints with no bounds; their setters take any value,
     * negative ones included, as given.
     */
    private int coin;
    private int vipLevel;//VIP等级
    private int vipInt;//VIP积分
    /**
     * Only the base name is kept, so whoever builds the image path must add the ".jpg" suffix.
     */
    private String picUrl;//头像文件名，不含.jpg
    private String invite;//邀请码

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getCorrect() {
        return correct;
    }

    public void setCorrect(int correct) {
        this.correct = correct;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getMajorName() {
        return majorName;
    }

    public void setMajorName(String majorName) {
        this.majorName = majorName;
    }

    public String getMajorCode() {
        return majorCode;
    }

    public void setMajorCode(String majorCode) {
        this.majorCode = majorCode;
    }

    public int getPlanYear() {
        return planYear;
    }

    public void setPlanYear(int planYear) {
        this.planYear = planYear;
    }

    public int getReferYear() {
        return referYear;
    }

    public void setReferYear(int referYear) {
        this.referYear = referYear;
    }

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public int getVipInt() {
        return vipInt;
    }

    public void setVipInt(int vipInt) {
        this.vipInt = vipInt;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getInvite() {
        return invite;
    }

    public void setInvite(String invite) {
        this.invite = invite;
    }
}
