package com.gallavio.android.chart;

/**
 * One slice of a PieGraph: its colour and its value (the slice angle is its share of the sum of
 * all values).
 */
public class PieSlice {

    private int color;
    private float value;

    /**
     * Colour and value start at 0; a slice left at value 0 sweeps no angle.
     */
    public PieSlice() {
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
