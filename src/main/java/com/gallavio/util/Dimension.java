package com.gallavio.util;

/**
 * An immutable width x height pair, used for thumbnail and preview sizes.
 * Two dimensions with the same width and height are equal.
 */
public class Dimension {

    private final int w;
    private final int h;

    public Dimension(int w, int h) {
        this.w = w;
        this.h = h;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    /**
     * @return the Euclidean distance between the two (w, h) points
     */
    public double distance(Dimension other) {
        // Casting before subtracting keeps large or negative int values from overflowing.
        double dw = (double) w - other.w;
        double dh = (double) h - other.h;
        return Math.sqrt(dw * dw + dh * dh);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Dimension)) {
            return false;
        }
        Dimension other = (Dimension) o;
        return w == other.w && h == other.h;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal dimensions hash alike and work as map keys.
        return 31 * w + h;
    }

    @Override
    public String toString() {
        // For example, "640x480".
        return w + "x" + h;
    }
}
