/*
 * Adds up the slice values on each draw and gives every slice an arc whose sweep is proportional
 * to its share of that sum. Slices added or cleared between draws show on the redraw that
 * postInvalidate requests. The duration is only stored and returned for AnimatePieGraph, and
 * onDraw does not read it.
 */
package com.gallavio.android.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A pie chart view: each slice takes the share of the full circle that its value has of the
 * sum of all values, drawn clockwise from the top. Used for the storage quota in the drawer.
 */
public class PieGraph extends View implements AnimatePieGraph {

    private final List<PieSlice> slices = new ArrayList<PieSlice>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int duration = 300;

    public PieGraph(Context context) {
        super(context);
    }

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSlice(PieSlice slice) {
        slices.add(slice);
        postInvalidate();
    }

    public void removeSlices() {
        slices.clear();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = 0;
        for (PieSlice slice : slices) {
            total += slice.getValue();
        }
        // Nothing is drawn when there are no slices or when the values add up to zero or less,
        // which also keeps the division below from dividing by zero.
        if (total <= 0) {
            return;
        }
        // The pie fills a square as large as the shorter padded side, placed at the top-left
        // padding corner.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                              getHeight() - getPaddingTop() - getPaddingBottom());
        bounds.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + size, getPaddingTop() + size);
        // On a Canvas, -90 degrees is twelve o'clock. For example, values 1 and 3 give sweeps of
        // 90 and 270, so the first slice runs from -90 to 0.
        float start = -90;
        for (PieSlice slice : slices) {
            float sweep = 360f * slice.getValue() / total;
            paint.setColor(slice.getColor());
            canvas.drawArc(bounds, start, sweep, true, paint);
            start += sweep;
        }
    }

    @Override
    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public int getDuration() {
        return duration;
    }
}
