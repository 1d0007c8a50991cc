package com.gallavio.client.source.metadata;

import com.gallavio.client.source.SourcePlugin;

/**
 * The version 2 metadata of picture items: the version 2 media columns plus the EXIF size and device.
 */
public class PictureMetadataVersion2 extends MediaMetadataVersion2 {

    public PictureMetadataVersion2(SourcePlugin sourcePlugin) {
        super(sourcePlugin);
    }

    @Override
    protected String[] getExtraColNames() {
        // The same arrays as PictureMetadata, so the names the migration looks up exist in both
        // versions.
        return PictureMetadata.EXTRA_COL_NAMES;
    }

    @Override
    protected int[] getExtraColTypes() {
        return PictureMetadata.EXTRA_COL_TYPES;
    }
}
