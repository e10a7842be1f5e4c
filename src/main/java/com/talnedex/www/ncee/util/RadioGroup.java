package com.talnedex.www.ncee.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose RadioButtons may sit anywhere below it, for example in the row layouts the
 * screens add, and not only as direct children. Buttons are taken into the group when the view
 * holding them is added to it. Like android.widget.RadioGroup it is vertical unless the layout
 * says otherwise, and no checked button means the id -1.
 */
public class RadioGroup extends LinearLayout {
    private int mCheckedId = -1;
    /**
     * The text getCheckedRadioButtonText returns: the checked button's text at the time it was
     * checked, or what setCheckedText put in since.
     */
    private String mCheckedText;
    private boolean mProtectFromCheckedChange = false;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private final CompoundButton.OnCheckedChangeListener mChildOnCheckedChangeListener = new CheckedStateTracker();

    public RadioGroup(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public RadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.orientation});
        setOrientation(a.getInt(0, VERTICAL));
        a.recycle();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        takeButtons(child);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // A removed checked button leaves nothing checked.
        if (mCheckedId != -1 && child.findViewById(mCheckedId) != null) {
            mCheckedId = -1;
            mCheckedText = null;
        }
    }

    /**
     * Checks the button with this id and unchecks the others; -1 clears the selection. The
     * listener is told when the checked id changes.
     */
    public void check(int id) {
        if (id == mCheckedId) {
            return;
        }
        mProtectFromCheckedChange = true;
        if (mCheckedId != -1) {
            setCheckedStateForView(mCheckedId, false);
        }
        if (id != -1) {
            setCheckedStateForView(id, true);
        }
        mProtectFromCheckedChange = false;
        setCheckedId(id);
    }

    public void clearCheck() {
        check(-1);
    }

    public int getCheckedRadioButtonId() {
        return mCheckedId;
    }

    /**
     * The text of the checked button, or null when nothing is checked.
     */
    public String getCheckedRadioButtonText() {
        return mCheckedId == -1 ? null : mCheckedText;
    }

    /**
     * Replaces the text reported for the current check, without telling the listener.
     */
    public void setCheckedText(String text) {
        mCheckedText = text;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    private void takeButtons(View view) {
        if (view instanceof RadioButton) {
            RadioButton button = (RadioButton) view;
            if (button.getId() == View.NO_ID) {
                button.setId(View.generateViewId());
            }
            button.setOnCheckedChangeListener(mChildOnCheckedChangeListener);
            if (button.isChecked()) {
                mProtectFromCheckedChange = true;
                if (mCheckedId != -1) {
                    setCheckedStateForView(mCheckedId, false);
                }
                mProtectFromCheckedChange = false;
                setCheckedId(button.getId());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                takeButtons(group.getChildAt(i));
            }
        }
    }

    private void setCheckedId(int id) {
        mCheckedId = id;
        View view = id == -1 ? null : findViewById(id);
        mCheckedText = view instanceof RadioButton ? ((RadioButton) view).getText().toString() : null;
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, mCheckedId);
        }
    }

    private void setCheckedStateForView(int viewId, boolean checked) {
        View view = findViewById(viewId);
        if (view instanceof RadioButton) {
            ((RadioButton) view).setChecked(checked);
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(RadioGroup group, int checkedId);
    }

    /**
     * Layout parameters for the buttons, as for a LinearLayout.
     */
    public static class LayoutParams extends LinearLayout.LayoutParams {
        public LayoutParams(int width, int height, float weight) {
            super(width, height, weight);
        }
    }

    /**
     * Keeps one button checked: a button checked by the user unchecks the previous one, and the
     * checked button unchecked by code clears the selection.
     */
    private class CheckedStateTracker implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mProtectFromCheckedChange) {
                return;
            }
            if (isChecked) {
                mProtectFromCheckedChange = true;
                if (mCheckedId != -1 && mCheckedId != buttonView.getId()) {
                    setCheckedStateForView(mCheckedId, false);
                }
                mProtectFromCheckedChange = false;
                setCheckedId(buttonView.getId());
            } else if (buttonView.getId() == mCheckedId) {
                setCheckedId(-1);
            }
        }
    }
}
