package com.gallavio.client.source.metadata;

import com.gallavio.client.source.SourcePlugin;

/**
 * The version 2 metadata of music items: the version 2 media columns plus the track tags and duration.
 */
public class MusicMetadataVersion2 extends MediaMetadataVersion2 {

    public MusicMetadataVersion2(SourcePlugin sourcePlugin) {
        super(sourcePlugin);
    }

    @Override
    protected String[] getExtraColNames() {
        // The same arrays as MusicMetadata, so the names the migration looks up exist in both
        // versions.
        return MusicMetadata.EXTRA_COL_NAMES;
    }

    @Override
    protected int[] getExtraColTypes() {
        return MusicMetadata.EXTRA_COL_TYPES;
    }
}
