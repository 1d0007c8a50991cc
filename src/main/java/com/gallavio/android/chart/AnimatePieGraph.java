package com.gallavio.android.chart;

/**
 * This interface provides a common abstraction of all the animatable pie
 * graph views
 */
public interface AnimatePieGraph {
    /**
     * Animation mode codes; implementations choose the mode by comparing against these three
     * values.
     */
    public static final int ANIMATE_NORMAL = 0;
    public static final int ANIMATE_INSERT = 1;
    public static final int ANIMATE_DELETE = 2;

    public void setDuration(int duration);
    public int getDuration();
}
