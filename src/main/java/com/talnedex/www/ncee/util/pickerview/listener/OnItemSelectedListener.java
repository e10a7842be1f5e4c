/*
 * Callback that receives the index of a newly selected item.
 */
package com.talnedex.www.ncee.util.pickerview.listener;

public interface OnItemSelectedListener {
    public void onItemSelected(int index);
}
