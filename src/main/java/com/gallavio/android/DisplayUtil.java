package com.gallavio.android;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Utility methods about the device display.
 */
public class DisplayUtil {

    private DisplayUtil() {
    }

    /**
     * @return the width (x) and height (y) of the screen in pixels, in the current orientation
     */
    public static Point getScreenSize(Context context) {
        // Width and height swap when the device rotates.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
