package com.gallavio.client.source.metadata;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.SQLTable;

import java.util.Map;

/**
 * The metadata of video items: the common media columns plus the duration.
 */
public class VideoMetadata extends MediaMetadata {

    public static final String METADATA_DURATION = "duration";

    /**
     * VideoMetadataVersion2 uses this same array, so both versions get one long duration column.
     */
    static final String[] EXTRA_COL_NAMES = { METADATA_DURATION };

    // 0 is a string column, 1 a long column
    static final int[] EXTRA_COL_TYPES = { 1 };

    public VideoMetadata(SourcePlugin sourcePlugin) {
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
     * The version 2 tables already had the video columns: they are copied as they are.
     */
    @Override
    protected Map<Integer, Integer> createMigrationMapFromVersion2ToVersion3(SQLTable table2, SQLTable table3) {
        Map<Integer, Integer> map = super.createMigrationMapFromVersion2ToVersion3(table2, table3);
        // Maps the version 3 duration index to the version 2 index of the same name.
        for (String col : EXTRA_COL_NAMES) {
            map.put(table3.getColIndexOrThrow(col), table2.getColIndexOrThrow(col));
        }
        return map;
    }
}
