package com.talnedex.www.ncee.entity;

/**
 * A relative of the user with profession and telephone, for the expert service.
 */
public class UserRelation {
    private String relation;//关系
    private String profession;//职业
    private String relationTel;//电话

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public String getRelationTel() {
        return relationTel;
    }

    public void setRelationTel(String relationTel) {
        this.relationTel = relationTel;
    }
}
