package com.gallavio.android.widget.statelayer;

import android.util.AttributeSet;
import android.util.Log;

/**
 * Debug helpers of the state layer widgets.
 */
public class Utils {

    private static final String TAG_LOG = Utils.class.getSimpleName();

    /**
     * Logs every attribute of a view inflated from a layout, as name=value.
     */
    public static void logAttributes(AttributeSet attrs) {
        // A view with no AttributeSet still gets one log line.
        if (attrs == null) {
            Log.d(TAG_LOG, "no attributes");
            return;
        }
        for (int i = 0; i < attrs.getAttributeCount(); ++i) {
            // Each attribute is logged on its own debug line, under the tag Utils.
            Log.d(TAG_LOG, attrs.getAttributeName(i) + "=" + attrs.getAttributeValue(i));
        }
    }
}
