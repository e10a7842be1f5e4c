package com.talnedex.www.ncee.entity;

import java.util.Date;

/**
 * A release of the app: its version code, whether the update is forced, what changed and when.
 */
public class Version {
    private int version;//版本号，与versionCode比较
    private boolean force;//是否强制升级
    private String script;//更新内容
    private Date time;//更新时间

    public int getVersion() {
        return version;
    }

    public boolean isForce() {
        return force;
    }

    public String getScript() {
        return script;
    }

    public Date getTime() {
        return time;
    }
}
