/*
 * Gives a wheel view indexed access to its items and positions.
 */
package com.talnedex.www.ncee.util.pickerview.adapter;

public interface WheelAdapter<T> {
    public int getItemsCount();

    public T getItem(int index);

    public int indexOf(T item);
}
