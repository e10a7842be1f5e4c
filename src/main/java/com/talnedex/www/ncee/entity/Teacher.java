/*
 * Holds one expert's profile for display, read-only through getters.
 */
package com.talnedex.www.ncee.entity;

/**
 * An application expert of the team.
 */
public class Teacher {
    private String name;
    private String workplace;//工作单位
    private String feature;//特长
    /**
     * Holds HTML, so plain setText would show the tags literally.
     */
    private String introduce;//介绍，HTML
    private String picUrl;//照片文件名，不含.jpg

    public String getName() {
        return name;
    }

    public String getWorkplace() {
        return workplace;
    }

    public String getFeature() {
        return feature;
    }

    public String getIntroduce() {
        return introduce;
    }

    public String getPicUrl() {
        return picUrl;
    }
}
