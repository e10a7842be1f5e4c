package com.talnedex.www.ncee.entity;

/**
 * One row of the 一分一段 table: a score and how many candidates got it.
 */
public class Segment {
    private int score;
    private int many;//该分数的人数

    public int getScore() {
        return score;
    }

    public int getMany() {
        return many;
    }
}
