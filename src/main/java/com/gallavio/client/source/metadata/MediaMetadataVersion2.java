package com.gallavio.client.source.metadata;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.SQLTable;
import com.gallavio.util.Log;

/**
 * The media metadata tables of schema version 2 ("&lt;tag&gt;_metadata" and
 * "&lt;tag&gt;_excluded_metadata"), kept to upgrade the data of older installations. Schema 2
 * orders the items by an "order_date" column, which the older schema (version "1", or no version
 * at all) did not have. MediaMetadata copies these tables into the current ones.
 */
public class MediaMetadataVersion2 {

    private static final String TAG_LOG = MediaMetadataVersion2.class.getSimpleName();

    public static final String MEDIA_METADATA_VERSION_1 = "1";
    public static final String MEDIA_METADATA_VERSION_2 = "2";

    /**
     * Column order is the table layout: entry i pairs with entry i of META_DATA_COL_TYPES, and
     * subclass columns are appended after the last one, so add new columns only at the end.
     */
    private static final String[] META_DATA_COL_NAMES = {
        "id",
        "parent_folder_id",
        "name",
        "item_path",
        "item_remote_url",
        "item_etag",
        "item_remote_dirty",
        "thumbnail_path",
        "thumbnail_remote_url",
        "thumbnail_etag",
        "thumbnail_remote_dirty",
        "preview_path",
        "preview_remote_url",
        "preview_etag",
        "preview_remote_dirty",
        "order_date",
        "last_modified",
        "synchronized",
        "deleted",
        "dirty",
        "dirty_content",
        "size",
        "guid",
        "mime",
        "upload_content_status",
        "ignore_preview",
        "upload_permanent_errors",
        "sync_status",
        "exported"
    };

    // 0 is a string column, 1 a long column
    private static final int[] META_DATA_COL_TYPES = {
        1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1,
        1, // order date
        1, // last modified
        1, 1, 1, 1, 1, 0, 0,
        1, // upload content status
        1, 1, 1, 0
    };

    private final SQLTable metadataTable;
    private final SQLTable excludedMetadataTable;

    /**
     * getColNames and getColTypes call overridable methods while this constructor runs, before
     * subclass instance fields are set, so overrides must return static arrays, as the music,
     * picture and video classes do.
     */
    public MediaMetadataVersion2(SourcePlugin sourcePlugin) {
        metadataTable = (SQLTable) PlatformFactory.createTable(sourcePlugin.getTag() + "_metadata",
                getColNames(), getColTypes(), 0, true);
        excludedMetadataTable = (SQLTable) PlatformFactory.createTable(sourcePlugin.getTag() + "_excluded_metadata",
                getColNames(), getColTypes(), 0, true);
    }

    /**
     * @return true if the data of the given schema version is older than version 2, and so is
     *         brought to version 2 by this class
     */
    public static boolean handlesUpgradeFromMetadataVersion(String version) {
        // Null, empty and "1" all mean data older than version 2; any other value, "2" included,
        // makes upgradeMetadata do nothing.
        return version == null || version.length() == 0 || MEDIA_METADATA_VERSION_1.equals(version);
    }

    /**
     * Brings the tables of an older schema to version 2: the columns missing in the old tables
     * are added, and the order date of the existing items is their last modification date.
     */
    public void upgradeMetadata(String version) {
        if (!handlesUpgradeFromMetadataVersion(version)) {
            return;
        }
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Upgrading metadata from version " + version + " to version 2");
        }
        upgradeTable(metadataTable);
        upgradeTable(excludedMetadataTable);
    }

    private void upgradeTable(SQLTable table) {
        try {
            // The UPDATE needs the order_date column, so it must follow checkMigration; a failure
            // is only logged, so the second table is still upgraded.
            table.open();
            table.checkMigration();
            // Only rows still without an order date are set, so running the upgrade again keeps
            // dates already filled in.
            table.execSQL("UPDATE " + table.getName() + " SET order_date = last_modified WHERE order_date IS NULL;");
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot upgrade table " + table.getName(), e);
        } finally {
            try {
                // Errors on close are dropped so they do not replace the outcome already logged.
                table.close();
            } catch (Exception e) {
            }
        }
    }

    public SQLTable getMetadataTable() {
        return metadataTable;
    }

    public SQLTable getExcludedMetadataTable() {
        return excludedMetadataTable;
    }

    /**
     * Subclasses may return extra columns; null means none. Must match getExtraColTypes in length
     * and order.
     */
    protected String[] getExtraColNames() {
        return null;
    }

    protected int[] getExtraColTypes() {
        return null;
    }

    private String[] getColNames() {
        String[] extra = getExtraColNames();
        if (extra == null) {
            return META_DATA_COL_NAMES;
        }
        // Example: 29 base columns plus the 7 music columns give 36, with the extras at indices 29
        // to 35.
        String[] res = new String[META_DATA_COL_NAMES.length + extra.length];
        System.arraycopy(META_DATA_COL_NAMES, 0, res, 0, META_DATA_COL_NAMES.length);
        System.arraycopy(extra, 0, res, META_DATA_COL_NAMES.length, extra.length);
        return res;
    }

    private int[] getColTypes() {
        int[] extra = getExtraColTypes();
        // Extra names and extra types must both be null or of equal length, or the two arrays
        // passed to createTable differ in size.
        if (extra == null) {
            return META_DATA_COL_TYPES;
        }
        int[] res = new int[META_DATA_COL_TYPES.length + extra.length];
        System.arraycopy(META_DATA_COL_TYPES, 0, res, 0, META_DATA_COL_TYPES.length);
        System.arraycopy(extra, 0, res, META_DATA_COL_TYPES.length, extra.length);
        return res;
    }
}
