/*
 * A chronological selective upload view bound to the pictures source: its only code passes
 * SourcePluginManager.PICTURES_ID to the parent constructor.
 */
package com.gallavio.android.source.media.picture;

import com.gallavio.android.activities.AndroidChronologicalSelectiveUploadView;
import com.gallavio.client.source.SourcePluginManager;

/**
 * The selective upload widget of the pictures source (16).
 */
public class PictureSelectiveUploadView extends AndroidChronologicalSelectiveUploadView {

    public PictureSelectiveUploadView() {
        super(SourcePluginManager.PICTURES_ID);
    }
}
