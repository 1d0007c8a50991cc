package com.gallavio.client.source.metadata;

import com.gallavio.client.source.SourcePlugin;

/**
 * The version 2 metadata of music items: the version 2 media columns plus the track tags and duration.
 */
public class MusicMetadataVersion2 extends MediaMetadataVersion2 {

    private static final String[] EXTRA_COL_NAMES = { MusicMetadata.METADATA_TRACK_TITLE, MusicMetadata.METADATA_TRACK_ARTIST, MusicMetadata.METADATA_TRACK_ALBUM, MusicMetadata.METADATA_TRACK_GENRE, MusicMetadata.METADATA_TRACK_NUMBER, MusicMetadata.METADATA_TRACK_CODEC, MusicMetadata.METADATA_TRACK_DURATION };

    // 0 is a string column, 1 a long column
    private static final int[] EXTRA_COL_TYPES = { 0, 0, 0, 0, 0, 0, 1 };

    public MusicMetadataVersion2(SourcePlugin sourcePlugin) {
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
