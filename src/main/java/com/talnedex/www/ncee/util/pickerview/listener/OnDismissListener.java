/*
 * Callback run on dismissal, receiving an arbitrary object from the caller.
 */
package com.talnedex.www.ncee.util.pickerview.listener;

public interface OnDismissListener {
    public void onDismiss(Object object);
}
