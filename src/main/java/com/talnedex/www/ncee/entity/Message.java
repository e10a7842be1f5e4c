/*
 * Holds one server message as a plain bean with a getter and setter for every field, so it can be
 * filled field by field from a stored row or by a JSON mapper.
 */
package com.talnedex.www.ncee.entity;

import java.util.Date;

/**
 * A message from the server, kept in the local message table.
 */
public class Message {
    private int id;
    private String type;//消息对应的页面：wish、operation、search、query、myself
    private String title;
    private String content;
    /**
     * A java.util.Date carries an instant with no zone of its own; the formatting that shows it
     * decides how it reads.
     */
    private Date time;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
