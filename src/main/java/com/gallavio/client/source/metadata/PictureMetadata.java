package com.gallavio.client.source.metadata;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.SQLTable;

import java.util.Map;

/**
 * The metadata of picture items: the common media columns plus the EXIF size and device.
 */
public class PictureMetadata extends MediaMetadata {

    public static final String METADATA_EXIF_WIDTH = "exif_width";
    public static final String METADATA_EXIF_HEIGHT = "exif_height";
    public static final String METADATA_EXIF_DEVICE_MODEL = "exif_device_model";
    public static final String METADATA_EXIF_DEVICE_MAKER = "exif_device_maker";

    /**
     * Appended after the base columns in this order, matched by index with EXTRA_COL_TYPES;
     * PictureMetadataVersion2 uses the same arrays.
     */
    static final String[] EXTRA_COL_NAMES = { METADATA_EXIF_WIDTH, METADATA_EXIF_HEIGHT, METADATA_EXIF_DEVICE_MODEL, METADATA_EXIF_DEVICE_MAKER };

    // 0 is a string column, 1 a long column
    static final int[] EXTRA_COL_TYPES = { 1, 1, 0, 0 };

    public PictureMetadata(SourcePlugin sourcePlugin) {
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

    /**
     * The version 2 tables already had the picture columns: they are copied as they are.
     */
    @Override
    protected Map<Integer, Integer> createMigrationMapFromVersion2ToVersion3(SQLTable table2, SQLTable table3) {
        Map<Integer, Integer> map = super.createMigrationMapFromVersion2ToVersion3(table2, table3);
        // Each version 3 column index maps to the same-named version 2 index.
        for (String col : EXTRA_COL_NAMES) {
            map.put(table3.getColIndexOrThrow(col), table2.getColIndexOrThrow(col));
        }
        return map;
    }
}
