package com.talnedex.www.ncee.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A major in the catalogue tree, with its depth, its expansion state and the children fetched for
 * it.
 */
public class MajorNode {
    private Major major;
    private int level;//层级，顶层为0
    private boolean hasParent;//是否有上级节点
    private boolean hasChild;//是否已经取得下级节点
    private boolean expanded;//是否展开
    private List<MajorNode> childNodes = new ArrayList<>();

    public MajorNode(Major major) {
        this.major = major;
    }

    public Major getMajor() {
        return major;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setHasParent(boolean hasParent) {
        this.hasParent = hasParent;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public List<MajorNode> getChildNodes() {
        return childNodes;
    }

    /**
     * Attaches the fetched children; the node then counts as having children and is shown
     * expanded, so the children appear as rows.
     */
    public void setChildNodes(List<MajorNode> childNodes) {
        this.childNodes = childNodes;
        this.hasChild = true;
        this.expanded = true;
    }
}
