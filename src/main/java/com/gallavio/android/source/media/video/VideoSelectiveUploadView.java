package com.gallavio.android.source.media.video;

import com.gallavio.android.activities.AndroidChronologicalSelectiveUploadView;

/**
 * The selective upload widget of the videos source (128).
 */
public class VideoSelectiveUploadView extends AndroidChronologicalSelectiveUploadView {

    public VideoSelectiveUploadView() {
        super(128);
    }
}
