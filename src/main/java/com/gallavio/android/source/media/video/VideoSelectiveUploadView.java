/*
 * A chronological selective upload view bound to the videos source: its only code hands
 * SourcePluginManager.VIDEOS_ID to the parent constructor.
 */
package com.gallavio.android.source.media.video;

import com.gallavio.android.activities.AndroidChronologicalSelectiveUploadView;
import com.gallavio.client.source.SourcePluginManager;

/**
 * The selective upload widget of the videos source (128).
 */
public class VideoSelectiveUploadView extends AndroidChronologicalSelectiveUploadView {

    public VideoSelectiveUploadView() {
        super(SourcePluginManager.VIDEOS_ID);
    }
}
