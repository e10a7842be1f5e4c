/*
 * Picks a slide animation resource for a gravity and an in/out direction, with -1 meaning none.
 */
package com.talnedex.www.ncee.util.pickerview.utils;

import android.view.Gravity;

import com.talnedex.www.ncee.R;

public class PickerViewAnimateUtil {
    private static final int INVALID = -1;

    public PickerViewAnimateUtil() {
    }

    public static int getAnimationResource(int gravity, boolean isInAnimation) {
        int resid = INVALID;
        // Only an exact BOTTOM matches, so BOTTOM|CENTER_HORIZONTAL returns INVALID.
        switch(gravity) {
            case Gravity.BOTTOM:
                resid = isInAnimation?R.anim.slide_in_bottom:R.anim.slide_out_bottom;
                break;
            default:
                break;
        }

        return resid;
    }
}
