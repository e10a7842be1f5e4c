/*
 * Supplies the display string a picker uses for a data item.
 */
package com.talnedex.www.ncee.util.pickerview.model;

public interface IPickerViewData {
    public String getPickerViewText();
}
