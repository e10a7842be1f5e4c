/*
 * Inflates the sheet once in the constructor, then adds it to the activity's android.R.id.content
 * frame on show and removes it on dismiss. The showing flag turns repeated show or dismiss calls
 * into no-ops. setPicker fills the wheels through a private list adapter; in the linked two-column
 * form, scrolling the first wheel swaps the second wheel's adapter for the matching sublist.
 * Cancel, the outside tap and confirm all close through dismiss, so the dismiss listener fires
 * once per show.
 */
package com.talnedex.www.ncee.util.pickerview;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.util.pickerview.adapter.WheelAdapter;
import com.talnedex.www.ncee.util.pickerview.listener.OnDismissListener;
import com.talnedex.www.ncee.util.pickerview.listener.OnItemSelectedListener;
import com.talnedex.www.ncee.util.pickerview.utils.PickerViewAnimateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A bottom sheet with a title, cancel and confirm, and one or two wheels. It is laid over the
 * activity's content view; the context must be that activity. Confirm reports the selected
 * indices to the OnOptionsSelectListener (the third index is always 0), then closes.
 */
public class OptionsPickerView<T> {

    /**
     * The activity's content frame; while shown, the sheet is a child of it and overlays the whole
     * content area.
     */
    private final ViewGroup parent;
    private final View rootView;
    private final View contentView;
    private final TextView title;
    private final WheelView wheel1;
    private final WheelView wheel2;

    /**
     * Null marks single-column mode, which both the confirm handler and setSelectOptions(int, int)
     * test for.
     */
    private ArrayList<ArrayList<T>> options2Items;
    private boolean linkage;
    private OnOptionsSelectListener onOptionsSelectListener;
    private OnDismissListener onDismissListener;
    private boolean showing = false;

    public OptionsPickerView(Context context) {
        // A context that is not an Activity makes this cast throw ClassCastException.
        parent = (ViewGroup) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        // Inflated with parent for its layout params but not attached; show attaches it.
        rootView = LayoutInflater.from(context).inflate(R.layout.pickerview_options, parent, false);
        contentView = rootView.findViewById(R.id.pickerview_content);
        title = rootView.findViewById(R.id.pickerview_title);
        wheel1 = rootView.findViewById(R.id.pickerview_options1);
        wheel2 = rootView.findViewById(R.id.pickerview_options2);

        // Tapping the dimmed area outside the sheet cancels, like the cancel button.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rootView.findViewById(R.id.pickerview_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rootView.findViewById(R.id.pickerview_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onOptionsSelectListener != null) {
                    onOptionsSelectListener.onOptionsSelect(wheel1.getCurrentItem(),
                            options2Items == null ? 0 : wheel2.getCurrentItem(), 0);
                }
                dismiss();
            }
        });
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setPicker(ArrayList<T> optionsItems) {
        // Clearing options2Items returns confirm and setSelectOptions to single-column behaviour
        // after an earlier two-column setPicker.
        options2Items = null;
        wheel1.setAdapter(new ListWheelAdapter<>(optionsItems));
        wheel2.setVisibility(View.GONE);
    }

    /**
     * Two columns: the second shows options2Items.get(i) for first-column item i. Without linkage
     * it keeps showing the list of item 0.
     */
    public void setPicker(ArrayList<T> options1Items, final ArrayList<ArrayList<T>> options2Items, boolean linkage) {
        this.options2Items = options2Items;
        this.linkage = linkage;
        wheel1.setAdapter(new ListWheelAdapter<>(options1Items));
        // get(0) throws on an empty options2Items, so it needs at least one sublist.
        wheel2.setAdapter(new ListWheelAdapter<>(options2Items.get(0)));
        wheel2.setVisibility(View.VISIBLE);
        // Without linkage the listener is cleared, so a listener left by an earlier linked
        // setPicker cannot swap wheel2's lists.
        wheel1.setOnItemSelectedListener(!linkage ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // The sublist at index must exist, so options2Items needs one entry per
                // first-column item; for example, 3 first-column items need 3 lists.
                wheel2.setAdapter(new ListWheelAdapter<>(options2Items.get(index)));
            }
        });
    }

    public void setCyclic(boolean cyclic) {
        wheel1.setCyclic(cyclic);
        wheel2.setCyclic(cyclic);
    }

    /**
     * The third flag is for a third column, which this picker does not have.
     */
    public void setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
        wheel1.setCyclic(cyclic1);
        wheel2.setCyclic(cyclic2);
    }

    /**
     * Call after setPicker. Out-of-range indices are clamped.
     */
    public void setSelectOptions(int option1) {
        wheel1.setCurrentItem(option1);
    }

    public void setSelectOptions(int option1, int option2) {
        wheel1.setCurrentItem(option1);
        if (options2Items != null) {
            if (linkage) {
                // Uses wheel1's position after the set, so a clamped option1 still selects a
                // matching sublist before option2 is applied.
                wheel2.setAdapter(new ListWheelAdapter<>(options2Items.get(wheel1.getCurrentItem())));
            }
            wheel2.setCurrentItem(option2);
        }
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener onOptionsSelectListener) {
        this.onOptionsSelectListener = onOptionsSelectListener;
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void show() {
        // Prevents adding rootView a second time, which would throw because it already has a
        // parent.
        if (showing) {
            return;
        }
        showing = true;
        parent.addView(rootView);
        // A result of -1 skips the animation, and the sheet simply appears.
        int anim = PickerViewAnimateUtil.getAnimationResource(Gravity.BOTTOM, true);
        if (anim != -1) {
            // The enter animation runs on the inner sheet, while dismiss animates the whole
            // rootView, dimmed area included.
            contentView.startAnimation(AnimationUtils.loadAnimation(rootView.getContext(), anim));
        }
    }

    /**
     * Closes at once; the slide-out still plays, because a view removed while it animates is
     * drawn until its animation ends.
     */
    public void dismiss() {
        if (!showing) {
            return;
        }
        // Cleared before removal, so a second tap during the exit animation returns early.
        showing = false;
        int anim = PickerViewAnimateUtil.getAnimationResource(Gravity.BOTTOM, false);
        if (anim != -1) {
            rootView.startAnimation(AnimationUtils.loadAnimation(rootView.getContext(), anim));
        }
        parent.removeView(rootView);
        if (onDismissListener != null) {
            // Runs after cancel, an outside tap and confirm alike; on confirm it follows the
            // select listener.
            onDismissListener.onDismiss(this);
        }
    }

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private static class ListWheelAdapter<E> implements WheelAdapter<E> {
        private final List<E> items;

        ListWheelAdapter(List<E> items) {
            this.items = items;
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }

        @Override
        public E getItem(int index) {
            return items.get(index);
        }

        @Override
        public int indexOf(E item) {
            // Returns -1 for an item not in the list, as List.indexOf does.
            return items.indexOf(item);
        }
    }
}
