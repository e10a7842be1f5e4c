package com.talnedex.www.ncee.entity;

import java.util.Date;

/**
 * A service slot of an expert: the teacher, the place and the time.
 */
public class Service {
    private String teacher;//专家
    private String city;
    private String area;//地区
    private Date time;

    public String getTeacher() {
        return teacher;
    }

    public String getCity() {
        return city;
    }

    public String getArea() {
        return area;
    }

    public Date getTime() {
        return time;
    }
}
