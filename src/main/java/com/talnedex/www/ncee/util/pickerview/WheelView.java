/*
 * Draws a vertical list of adapter items as a wheel five rows tall and turns touch input into a
 * pixel offset that ends on a whole row. Drags from the GestureDetector change offset directly.
 * Flings and snap animations run through the Scroller, and computeScroll copies its position into
 * offset on each frame. settle snaps to a row and reports the selection; it runs on finger up when
 * no fling is running, or when the Scroller finishes, and calls the listener only when offset sits
 * exactly on a row whose index differs from lastSelected. In cyclic mode offset has no clamp and
 * indices wrap modulo the item count.
 */
package com.talnedex.www.ncee.util.pickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.talnedex.www.ncee.util.pickerview.adapter.WheelAdapter;
import com.talnedex.www.ncee.util.pickerview.listener.OnItemSelectedListener;
import com.talnedex.www.ncee.util.pickerview.model.IPickerViewData;

/**
 * One column of a picker: draws the adapter's items, scrolls and flings with the finger and always
 * comes to rest with one item in the middle, which is the selected one.
 */
public class WheelView extends View {

    // Rows shown at once; odd, so one row sits in the middle.
    private static final int VISIBLE_ITEMS = 5;

    private WheelAdapter adapter;
    private OnItemSelectedListener onItemSelectedListener;
    private boolean cyclic = false;

    /**
     * Row height in pixels, converted once from 40dp; at a density of 2 this is 80px, and every
     * offset and index conversion divides or multiplies by it.
     */
    private final int itemHeight;
    // Scroll position in pixels: offset / itemHeight is the item in the middle.
    private int offset = 0;
    /**
     * Index last set or reported, so settle calls the listener only when the row really changed.
     */
    private int lastSelected = 0;

    private final Paint centerPaint;
    private final Paint outerPaint;
    private final Paint linePaint;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());

        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setColor(0xFF2A2A2A);
        centerPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));

        // Copies the anti-alias flag and centre alignment of centerPaint, then takes a lighter
        // colour and a smaller size for rows off the middle.
        outerPaint = new Paint(centerPaint);
        outerPaint.setColor(0xFFA8A8A8);
        outerPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));

        linePaint = new Paint();
        linePaint.setColor(0xFFD5D5D5);

        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling or snap; returning true lets the detector receive
                // the rest of the gesture.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is positive when the finger moves up, which raises offset and moves
                // later items up; without cyclic mode the value stays between 0 and maxOffset.
                offset = clampOffset(offset + (int) distanceY);
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // In cyclic mode the fling gets limits far beyond any list; otherwise it stops at
                // the first or last row.
                int min = cyclic ? Integer.MIN_VALUE / 2 : 0;
                int max = cyclic ? Integer.MAX_VALUE / 2 : maxOffset();
                // Velocity is negated because a finger moving down gives a positive velocityY,
                // which must lower offset; invalidate leads to computeScroll, which drives the
                // animation.
                scroller.fling(0, offset, 0, (int) -velocityY, 0, 0, min, max);
                invalidate();
                return true;
            }
        });
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        scroller.forceFinished(true);
        // Keeps the current row where the new list allows it.
        setCurrentItem(getCurrentItem());
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * An index outside the list (for example -1 from indexOf) is clamped to the first or last item.
     * Does not call the listener.
     */
    public void setCurrentItem(int index) {
        int count = getCount();
        // The upper bound is applied first, so an empty list gives -1 and then 0, leaving offset
        // at 0.
        if (index >= count) {
            index = count - 1;
        }
        if (index < 0) {
            index = 0;
        }
        scroller.forceFinished(true);
        // offset lands on an exact multiple of itemHeight, so a later settle finds no snap to do.
        offset = index * itemHeight;
        lastSelected = index;
        invalidate();
    }

    public int getCurrentItem() {
        int count = getCount();
        if (count == 0) {
            return 0;
        }
        // Rounds to the nearest row: with 40px rows, offset 90 gives 2.25 and row 2, offset 100
        // gives 2.5 and row 3.
        int index = Math.round((float) offset / itemHeight);
        if (cyclic) {
            // The double modulo keeps negative indices in range: -1 with 5 items gives ((-1 % 5) +
            // 5) % 5 = 4.
            return ((index % count) + count) % count;
        }
        return Math.max(0, Math.min(count - 1, index));
    }

    private int getCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int maxOffset() {
        // Offset of the last row: 5 items at 40px gives 160; an empty list gives 0.
        return Math.max(0, getCount() - 1) * itemHeight;
    }

    private int clampOffset(int value) {
        return cyclic ? value : Math.max(0, Math.min(maxOffset(), value));
    }

    private String getText(int index) {
        Object item = adapter.getItem(index);
        if (item instanceof IPickerViewData) {
            return ((IPickerViewData) item).getPickerViewText();
        }
        // Items that are not IPickerViewData show their String.valueOf text, which is "null" for a
        // null item.
        return String.valueOf(item);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for five rows of height, 200px at 40px rows; resolveSize keeps that within an exact
        // or at-most limit from the parent.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float center = getHeight() / 2f;
        // Two lines bound the middle row's band, half a row above and below the centre.
        canvas.drawLine(0, center - itemHeight / 2f, getWidth(), center - itemHeight / 2f, linePaint);
        canvas.drawLine(0, center + itemHeight / 2f, getWidth(), center + itemHeight / 2f, linePaint);

        int count = getCount();
        if (count == 0) {
            return;
        }
        int middle = Math.round((float) offset / itemHeight);
        // Draws one row beyond each edge, for example rows 0 to 6 when row 3 is in the middle, so
        // rows sliding in are drawn.
        for (int i = middle - VISIBLE_ITEMS / 2 - 1; i <= middle + VISIBLE_ITEMS / 2 + 1; i++) {
            int index = i;
            if (cyclic) {
                index = ((i % count) + count) % count;
            } else if (i < 0 || i >= count) {
                continue;
            }
            // Row i lands on the centre when offset equals i * itemHeight and moves up as offset
            // grows.
            float y = center + i * itemHeight - offset;
            Paint paint = Math.abs(y - center) < itemHeight / 2f ? centerPaint : outerPaint;
            // Shifting the baseline by -(descent + ascent) / 2 centres the glyphs vertically on y.
            canvas.drawText(getText(index), getWidth() / 2f, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first, so a fling it starts on ACTION_UP leaves the scroller
        // unfinished and settle waits for computeScroll.
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            settle();
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Copies the animated position, kept within bounds when the wheel is not cyclic.
            offset = clampOffset(scroller.getCurrY());
            if (scroller.isFinished()) {
                // A finished fling or snap either starts one more snap or reports the resting row.
                settle();
            }
            invalidate();
        }
    }

    /**
     * Snaps to the nearest row; once it rests on a row, reports a changed selection.
     */
    private void settle() {
        // Nearest row boundary: offset 70 with 40px rows gives round(1.75) = 2, target 80, a 10px
        // snap.
        int target = clampOffset(Math.round((float) offset / itemHeight) * itemHeight);
        if (target != offset) {
            // A 200ms snap; when it ends, computeScroll calls settle again, which then finds
            // target equal to offset and reports.
            scroller.startScroll(0, offset, 0, target - offset, 200);
            invalidate();
        } else {
            int selected = getCurrentItem();
            if (selected != lastSelected) {
                lastSelected = selected;
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(selected);
                }
            }
        }
    }
}
