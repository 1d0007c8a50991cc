package com.gallavio.android.activities;

import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.OpenItemRepresentation;

/**
 * A page of the open item screen for a generic file: it shows the file view built by
 * AndroidOpenFileScreenFactory (name, extension and colour), given boxed in the representation.
 */
public class FileSourceHolderFragment extends SourceHolderFragment {

    private OpenItemRepresentation image;

    public void setImage(OpenItemRepresentation image) {
        this.image = image;
    }

    @Override
    protected View createContentView() {
        if (image == null) {
            // A page rebuilt from a saved state has lost its view
            return super.createContentView();
        }
        // The suggested version must be a Box whose content is an Android View, or the casts fail.
        View view = (View) ((Box) image.getSuggestedVersion()).getContent();
        // A page shown again gets the same view, still held by its former parent
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }
}
