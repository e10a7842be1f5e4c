/*
 * Draws an animated, segmented ring chart. Each entry passed to setValue becomes an arc whose
 * sweep is proportional to its number, drawn in its own color with a leader line and label outside
 * the ring. Before any data, or when all numbers are zero, three 120-degree segments in fixed
 * colors are used. Each onDraw advances maxDegree by degreeLength and requests another frame until
 * the sweep passes a full turn, so arcs, separators and labels appear progressively. The geometry
 * uses center from onSizeChanged and radius and thick from XML attributes.
 */
package com.talnedex.www.ncee.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.talnedex.www.ncee.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RingView extends View {
    private Point center;
    private float radius;
    private float thick;
    private int textSize;
    /**
     * The first segment's angle in canvas degrees. Canvas angles grow clockwise from 3 o'clock, so
     * -90 starts the ring at the top.
     */
    private int startDegree = -90;
    /**
     * Degrees added to maxDegree per frame. With the default 360, the first frame draws nothing,
     * the second draws the full ring, and one more frame follows before the redraw requests stop.
     */
    private int degreeLength = 360;
    /**
     * Animation progress: only arc positions below this offset from startDegree are drawn. It is
     * never reset, so once it passes a full turn, later setValue calls show the whole ring at
     * once.
     */
    private int maxDegree = 0;
    /**
     * Parallel lists indexed by segment: labels and their colors, raw numbers, sweep in degrees,
     * and arc color.
     */
    private List<String> texts = new ArrayList<>();
    private List<Integer> textColors = new ArrayList<>();
    private List<Integer> ringNumbers = new ArrayList<>();
    private List<Integer> ringDegrees = new ArrayList<>();
    private List<Integer> ringColors = new ArrayList<>();

    public RingView(Context context) {
        this(context, null);
    }

    public RingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.textSize = 10;
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,R.styleable.RingView,defStyleAttr,0);
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++){
            int attr = a.getIndex(i);
            // Unset attributes leave radius and thick at 0.
            switch (attr){
                case R.styleable.RingView_ringRadius:
                    // The attribute is present at this index, so the density default is not used;
                    // getDimension returns the value converted to pixels.
                    this.radius = a.getDimension(attr,getResources().getDisplayMetrics().density);
                    break;
                case R.styleable.RingView_ringThick:
                    this.thick = a.getDimension(attr,getResources().getDisplayMetrics().density);
                    break;
            }
        }
        a.recycle();
        init();
    }

    /**
     * Appends three 120-degree segments and their colors. When setValue calls this with a zero
     * sum, the colors are appended after the ones already read from the map.
     */
    public void init(){
        ringDegrees.add(120);
        ringDegrees.add(120);
        ringDegrees.add(120);
        ringColors.add(ContextCompat.getColor(getContext(),R.color.orangered));
        ringColors.add(ContextCompat.getColor(getContext(),R.color.orange));
        ringColors.add(ContextCompat.getColor(getContext(),R.color.green));
    }

    /**
     * Each map value is read as [number, ring color, text color], so every list needs at least
     * three elements. Keys become labels in the map's iteration order.
     */
    public void setValue(Map<String,List<Integer>> map){
        ringNumbers.clear();
        ringColors.clear();
        texts.clear();
        textColors.clear();
        ringDegrees.clear();
        int sum = 0;
        for (String key : map.keySet()){
            texts.add(key);
            List<Integer> value = map.get(key);
            ringNumbers.add(value.get(0));
            sum += value.get(0);
            ringColors.add(value.get(1));
            textColors.add(value.get(2));
        }
        if (sum == 0)
            init();
        else{
            int sumDegree = 360;
            // Every segment except the last gets number*360/sum rounded down, and the last takes
            // the remainder, so the sweeps total exactly 360. For example, numbers 1, 2, 4 (sum 7)
            // give 51, 102 and 207.
            for (int i = 0; i < ringNumbers.size() - 1; i++){
                int degree = ringNumbers.get(i) * 360 / sum;
                ringDegrees.add(degree);
                sumDegree -= degree;
            }
            ringDegrees.add(sumDegree);
        }

        // postInvalidate can be called from any thread.
        postInvalidate();
    }

    /**
     * degreeLength sets how far the animation advances per frame; the segment sweeps still total
     * 360. Both values apply from the next draw.
     */
    public void setRing(int startDegree, int degreeLength) {
        this.startDegree = startDegree;
        this.degreeLength = degreeLength;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // center is set here and read on every draw.
        center = new Point(w/2,h/2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRing(canvas);
        // Starting from 0, maxDegree grows by degreeLength each frame. Redraws continue while it
        // is at most 360 + degreeLength, so the frame after the ring completes still runs.
        maxDegree += degreeLength;
        if (maxDegree <= 360 + degreeLength)
            postInvalidate();
    }

    private void drawRing(Canvas canvas){
        //外切正方形
        RectF rectFRing = new RectF(center.x-radius,center.y-radius,center.x+radius,center.y+radius);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thick);

        int startD = 0;
        for(int i = 0; i < ringDegrees.size(); i++){
            boolean isDrawText = false;
            paint.setColor(ringColors.get(i));
            // Each segment is drawn as arcs from its start with growing sweep, so the drawn part
            // stops where the cumulative angle reaches maxDegree. For example, with segments 120,
            // 120, 120 and maxDegree 200, the first is drawn fully and the second up to 79
            // degrees.
            for (int j = 1; j <= ringDegrees.get(i) && startD + j < maxDegree; j++){
                canvas.drawArc(rectFRing,startDegree +startD,j,false,paint);
                // Every segment after the first gets a white separator at its start angle,
                // spanning the ring thickness plus one pixel.
                if (i > 0) {
                    //画分割线
                    drawLine(canvas, center, getPoint(startDegree + startD, radius - thick/2), getPoint(startDegree + startD, radius + thick/2 + 1), Color.parseColor("#ffffff"));
                }
                // A label is drawn once per segment per frame, as soon as maxDegree passes the
                // segment's midpoint.
                if (!isDrawText && (maxDegree > ringDegrees.get(i)/2 + startD)) {
                    isDrawText = true;
                    if (texts.size() > i && texts.get(i) != null){
                        //起始点
                        Point p = getPoint(ringDegrees.get(i)/2 + startDegree + startD,radius+thick/2+ 25 * getResources().getDisplayMetrics().density);

                        //画线（幅射）
                        drawLine(canvas,center,getPoint(ringDegrees.get(i)/2 + startDegree + startD,radius+thick/2),p,ringColors.get(i),1);

                        //画线（平行线）
                        int wordLength = (int) (texts.get(i).length() * textSize * getResources().getDisplayMetrics().density + 0.5f);
                        int line = (int) (3 * getResources().getDisplayMetrics().density + 0.5f);
                        // A midpoint between 90 and 270 canvas degrees lies on the left half, so
                        // the underline runs left from the leader line's end, with the text
                        // centered over it; otherwise it runs right. wordLength estimates text
                        // width, e.g. 4 characters at size 10 and density 2 give 80 pixels.
                        if (ringDegrees.get(i) / 2 + startD + startDegree > 90 && ringDegrees.get(i) / 2 + startD + startDegree < 270) {
                            drawLine(canvas, center, p, new Point(p.x - wordLength, p.y), ringColors.get(i), 1);
                            drawLine(canvas, center, new Point(p.x - wordLength - 5, p.y), new Point(p.x - wordLength - line - 5, p.y), ringColors.get(i), 3);
                            drawText(canvas, texts.get(i), center, new Point(p.x - wordLength / 2, p.y - 5), textColors.get(i));
                        } else {
                            drawLine(canvas, center, p, new Point(p.x + wordLength, p.y), ringColors.get(i), 1);
                            drawLine(canvas, center, new Point(p.x + wordLength + 5, p.y), new Point(p.x + wordLength + line + 5, p.y), ringColors.get(i), 3);
                            drawText(canvas, texts.get(i), center, new Point(p.x + wordLength / 2, p.y - 5), textColors.get(i));
                        }
                    }
                }
            }

            startD += ringDegrees.get(i);
            // Once the sweep reaches a full turn, a separator is also drawn at each segment's end,
            // which for the last segment marks the seam at startDegree.
            if (maxDegree >= 360)
                drawLine(canvas, center, getPoint(startDegree + startD, radius - thick/2), getPoint(startDegree + startD, radius + thick/2 + 1), Color.parseColor("#ffffff"));
        }
    }

    private void drawLine(Canvas canvas, Point center, Point pStart, Point pStop, int color){
        drawLine(canvas, center, pStart, pStop, color, 2);
    }

    /**
     * Points are offsets from center. The width is in dp and is converted to pixels with rounding.
     */
    private void drawLine(Canvas canvas, Point center, Point pStart, Point pStop, int color, int width){
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width * getResources().getDisplayMetrics().density + 0.5f);
        paint.setColor(color);
        canvas.drawLine(center.x + pStart.x, center.y + pStart.y, center.x + pStop.x, center.y + pStop.y,paint);
    }

    /**
     * p is an offset from center; the text is centered horizontally on it, and its y is the
     * baseline.
     */
    private void drawText(Canvas canvas , String text, Point center, Point p, int color){
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextSize(textSize * getResources().getDisplayMetrics().density + 0.5f);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text,center.x + p.x, center.y + p.y,paint);
    }

    /**
     * Converts an angle and radius to an offset from center, with y growing downward to match
     * canvas arcs. The angles 0, 90, 180 and 270 return exact axis points; any other angle,
     * including -90, goes through cos and sin.
     */
    private Point getPoint(int degree,float radius){
        return degree == 0 ? new Point((int) radius, 0) :
                degree == 90 ? new Point(0, (int) radius) :
                        degree == 180 ? new Point((int) -radius, 0) :
                                degree == 270 ? new Point(0, (int) -radius) : new Point((int) (radius * Math.cos(Math.toRadians(degree))), (int) (radius * Math.sin(Math.toRadians(degree))));
    }
}
