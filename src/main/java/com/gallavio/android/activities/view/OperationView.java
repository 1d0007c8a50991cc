/*
 * A vertical bar of two text rows, the operation direction above the count of items left. Callers
 * pass ready-made strings through the two setters, and both constructors build the same rows
 * through init.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The running operation shown at the bottom of the drawer: how many items are left and which
 * way they go (upload or download).
 */
public class OperationView extends LinearLayout {

    private TextView itemsMissingView;
    private TextView directionView;

    public OperationView(Context context) {
        super(context);
        init(context);
    }

    public OperationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The padding is 16 density-independent pixels turned into pixels, so a density of 2.0
        // gives 32 px on the sides and 16 px at the top and bottom.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
        directionView = new TextView(context);
        itemsMissingView = new TextView(context);
        // The direction row is added first, so it shows above the missing-items row.
        addView(directionView);
        addView(itemsMissingView);
    }

    public void setOperationsItemsMissing(String itemsMissing) {
        itemsMissingView.setText(itemsMissing);
    }

    public void setOperationsDirection(String direction) {
        directionView.setText(direction);
    }

}
