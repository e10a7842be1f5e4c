package com.talnedex.www.ncee.entity;

/**
 * A message on the RxBus: the name subscribers listen for and the payload they receive.
 */
public class Event<T> {
    private String type;//事件名称
    private T object;//事件内容

    public Event(String type, T object) {
        this.type = type;
        this.object = object;
    }

    public String getType() {
        return type;
    }

    public T getObject() {
        return object;
    }
}
