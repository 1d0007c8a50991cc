package com.gallavio.client.source.metadata;

import com.gallavio.client.source.SourcePlugin;

/**
 * The version 2 metadata of video items: the version 2 media columns plus the duration.
 */
public class VideoMetadataVersion2 extends MediaMetadataVersion2 {

    private static final String[] EXTRA_COL_NAMES = { VideoMetadata.METADATA_DURATION };

    // 0 is a string column, 1 a long column
    private static final int[] EXTRA_COL_TYPES = { 1 };

    public VideoMetadataVersion2(SourcePlugin sourcePlugin) {
        super(sourcePlugin);
    }

    @Override
    protected String[] getExtraColNames() {
        return EXTRA_COL_NAMES;
    }

    @Override
    protected int[] getExtraColTypes() {
        return EXTRA_COL_TYPES;
    }
}
