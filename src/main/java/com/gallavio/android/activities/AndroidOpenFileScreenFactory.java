/*
 * Builds, in one static call, a vertical centred layout that shows a file's extension in upper
 * case on a square and the file's name without its extension below it. The square's colour comes
 * from the customization's thumbnail colour for that extension. The name is read from the item's
 * "name" column and split at its last dot, and the two parts go to two separate text views. The
 * class holds no state.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.storage.Tuple;

/**
 * Builds the view of a generic file in the open item screen: the file extension on a square
 * coloured after it (the same colours as the file thumbnails) and the file name below.
 */
public class AndroidOpenFileScreenFactory {

    /**
     * The private constructor keeps the class a holder of static helpers that is never
     * instantiated.
     */
    private AndroidOpenFileScreenFactory() {
    }

    public static View buildFileView(Tuple item, Context context) {
        String fileName = item.getStringField(item.getColIndexOrThrow("name"));
        String extension = "";
        // Splits at the last dot, so "report.final.pdf" gives extension "pdf" and name
        // "report.final". A name with no dot keeps its full text and an empty extension, which is
        // still passed to the colour lookup. ".bashrc" gives extension "bashrc" and an empty name.
        int sep = fileName.lastIndexOf('.');
        if (sep >= 0) {
            extension = fileName.substring(sep + 1);
            fileName = fileName.substring(0, sep);
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        // Turns 160 density-independent pixels into physical pixels, so a density of 2.0 gives 320
        // px for both the width and the height of the square.
        int side = (int) (160 * context.getResources().getDisplayMetrics().density);
        TextView extensionView = new TextView(context);
        extensionView.setText(extension.toUpperCase());
        extensionView.setGravity(Gravity.CENTER);
        extensionView.setTextColor(0xFFFFFFFF);
        extensionView.setTextSize(32);
        // The customization returns a colour resource id, which the next line resolves to the
        // actual colour value.
        int colorId = AppInitializer.i(context).getCustomization().getFileThumbnailIconColor(extension);
        extensionView.setBackgroundColor(context.getResources().getColor(colorId));
        layout.addView(extensionView, new LinearLayout.LayoutParams(side, side));

        TextView nameView = new TextView(context);
        nameView.setText(fileName);
        nameView.setGravity(Gravity.CENTER);
        nameView.setTextColor(0xFFFFFFFF);
        nameView.setPadding(16, 16, 16, 16);
        layout.addView(nameView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return layout;
    }
}
