package com.gallavio.client.source.metadata;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.SQLTable;

import java.util.Map;

/**
 * The metadata of music items: the common media columns plus the track tags and duration.
 */
public class MusicMetadata extends MediaMetadata {

    public static final String METADATA_TRACK_TITLE = "trackTitle";
    public static final String METADATA_TRACK_ARTIST = "trackArtist";
    public static final String METADATA_TRACK_ALBUM = "trackAlbum";
    public static final String METADATA_TRACK_GENRE = "trackGenre";
    public static final String METADATA_TRACK_NUMBER = "trackNumber";
    public static final String METADATA_TRACK_CODEC = "trackCodec";
    public static final String METADATA_TRACK_DURATION = "trackDuration";

    /**
     * Appended after the base columns in this order, matched by index with EXTRA_COL_TYPES;
     * MusicMetadataVersion2 uses the same arrays, so a change here also changes the version 2
     * table.
     */
    static final String[] EXTRA_COL_NAMES = { METADATA_TRACK_TITLE, METADATA_TRACK_ARTIST, METADATA_TRACK_ALBUM, METADATA_TRACK_GENRE, METADATA_TRACK_NUMBER, METADATA_TRACK_CODEC, METADATA_TRACK_DURATION };

    // 0 is a string column, 1 a long column
    static final int[] EXTRA_COL_TYPES = { 0, 0, 0, 0, 0, 0, 1 };

    public MusicMetadata(SourcePlugin sourcePlugin) {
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
     * The version 2 tables already had the music columns: they are copied as they are.
     */
    @Override
    protected Map<Integer, Integer> createMigrationMapFromVersion2ToVersion3(SQLTable table2, SQLTable table3) {
        // The keys are column indices in table3 and the values the matching indices in table2.
        Map<Integer, Integer> map = super.createMigrationMapFromVersion2ToVersion3(table2, table3);
        for (String col : EXTRA_COL_NAMES) {
            // Works only because both versions take their music columns from EXTRA_COL_NAMES.
            map.put(table3.getColIndexOrThrow(col), table2.getColIndexOrThrow(col));
        }
        return map;
    }
}
