package com.gallavio.client.source.metadata;

import com.gallavio.client.source.SourcePlugin;

/**
 * The version 2 metadata of video items: the version 2 media columns plus the duration.
 */
public class VideoMetadataVersion2 extends MediaMetadataVersion2 {

    public VideoMetadataVersion2(SourcePlugin sourcePlugin) {
        super(sourcePlugin);
    }

    @Override
    protected String[] getExtraColNames() {
        // The same arrays as VideoMetadata, so the names the migration looks up exist in both
        // versions.
        return VideoMetadata.EXTRA_COL_NAMES;
    }

    @Override
    protected int[] getExtraColTypes() {
        return VideoMetadata.EXTRA_COL_TYPES;
    }
}
