package com.gallavio.android.widget.statelayer;

import android.util.AttributeSet;

/**
 * Reads the thumbnail states (ThumbnailState) set as boolean attributes on a view in a layout,
 * e.g. app:state_cloud_item="true". Attributes are matched by name, whatever their namespace.
 */
public class ThumbnailStateAttributeSet {

    private final AttributeSet attrs;

    private ThumbnailStateAttributeSet(AttributeSet attrs) {
        this.attrs = attrs;
    }

    public static ThumbnailStateAttributeSet from(AttributeSet attrs) {
        return new ThumbnailStateAttributeSet(attrs);
    }

    /**
     * @return the value of the state's attribute, or the state's default when the layout does
     *         not set it
     */
    public boolean is(ThumbnailState state) {
        // A null AttributeSet gives every state its default value.
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); ++i) {
                // Only the names are compared, so the first attribute with this name wins,
                // whatever its namespace.
                if (state.getAttributeName().equals(attrs.getAttributeName(i))) {
                    return attrs.getAttributeBooleanValue(i, state.getDefaultValue());
                }
            }
        }
        return state.getDefaultValue();
    }
}
