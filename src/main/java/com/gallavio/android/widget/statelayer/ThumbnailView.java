/*
 * Puts a CustomStatesLayer inside a relative layout inflated from a layout resource, and copies
 * the state attributes given to this view onto that inner layer. Construction inflates the
 * children, finds the layer and the thumbnail container, then applies each ThumbnailState read
 * from the attribute set.
 */
package com.gallavio.android.widget.statelayer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.digicel.space.R;

public class ThumbnailView extends RelativeLayout {

    private static final String TAG_LOG = ThumbnailView.class.getName();
    CustomStatesLayer layers = null;
    FrameLayout thumbailContainer  = null;

    public ThumbnailView(Context context) {
        super(context);
        init(null);
    }

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public void init(AttributeSet attrs) {
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.thumbnailview, this, true);
        layers = (CustomStatesLayer) findViewById(R.id.customstatelayer);
        thumbailContainer = (FrameLayout) findViewById(R.id.thumbnail_container);
        Log.d(TAG_LOG, "at init time, logging attributes:");
        Utils.logAttributes(attrs);
        if (attrs != null) {
            ThumbnailStateAttributeSet attributeSet = ThumbnailStateAttributeSet.from(attrs);
            // Every state is pushed, true or false; setStateValue does nothing when the value
            // equals the current one.
            for (ThumbnailState state : ThumbnailState.values()) {
                layers.setStateValue(state, attributeSet.is(state));
            }
        }
    }

}
