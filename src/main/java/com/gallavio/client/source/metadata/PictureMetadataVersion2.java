package com.gallavio.client.source.metadata;

import com.gallavio.client.source.SourcePlugin;

/**
 * The version 2 metadata of picture items: the version 2 media columns plus the EXIF size and device.
 */
public class PictureMetadataVersion2 extends MediaMetadataVersion2 {

    private static final String[] EXTRA_COL_NAMES = { PictureMetadata.METADATA_EXIF_WIDTH, PictureMetadata.METADATA_EXIF_HEIGHT, PictureMetadata.METADATA_EXIF_DEVICE_MODEL, PictureMetadata.METADATA_EXIF_DEVICE_MAKER };

    // 0 is a string column, 1 a long column
    private static final int[] EXTRA_COL_TYPES = { 1, 1, 0, 0 };

    public PictureMetadataVersion2(SourcePlugin sourcePlugin) {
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
