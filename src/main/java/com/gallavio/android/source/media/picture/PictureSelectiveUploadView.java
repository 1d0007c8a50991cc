package com.gallavio.android.source.media.picture;

import com.gallavio.android.activities.AndroidChronologicalSelectiveUploadView;

/**
 * The selective upload widget of the pictures source (16).
 */
public class PictureSelectiveUploadView extends AndroidChronologicalSelectiveUploadView {

    public PictureSelectiveUploadView() {
        super(16);
    }
}
