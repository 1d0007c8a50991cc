/*
 * Keeps a source plugin's media metadata in two SQL tables that share one schema: one table for
 * items and one for excluded items. The schema is the base columns, then any extra columns a
 * subclass supplies, then the column added in version 4. Names and types are joined separately but
 * in the same order, so index i in both arrays describes the same column. The constructor creates
 * both tables and then indexes the main one. upgradeMetadata moves stored data step by step from
 * older schema versions to version 4, and the FolderChildren methods expose the main table as
 * folder children.
 */
package com.gallavio.client.source.metadata;

import com.gallavio.client.source.FolderChildren;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata implements FolderChildren {

    private static final String TAG_LOG = MediaMetadata.class.getSimpleName();

    /**
     * FILE_PROTOCOL is the prefix MediaMetadataIntegrityChecker strips from item paths before
     * checking the file on disk.
     */
    public static final String PROVIDER_PROTOCOL="provider://";
    public static final String FILE_PROTOCOL="file://";

    public static final String MEDIA_METADATA_VERSION_3=   "3";
    public final static String MEDIA_METADATA_VERSION_4=   "4";
    /**
     * The current schema version; upgradeMetadata treats a stored "4" as needing no work.
     */
    public final static String MEDIA_METADATA_VERSION = MEDIA_METADATA_VERSION_4;

    /**
     * Both tables are assigned in createTables with the layout from getColNames and getColTypes;
     * they are protected so subclasses that override createTables can assign them.
     */
    protected SQLTable metadataTable;
    protected SQLTable excludedMetadataTable;

    /**
     * Supplies the table name prefix through getTag, the ordered view, and the version 2 metadata
     * handler used during upgrades.
     */
    private SourcePlugin sourcePlugin;

    public static final String METADATA_ID = "id";
    public static final String METADATA_PARENT_FOLDER_ID = "parent_folder_id";
    public static final String METADATA_NAME = "name";
    public static final String METADATA_ITEM_PATH = "item_path";
    public static final String METADATA_ITEM_REMOTE_URL = "item_remote_url";
    public static final String METADATA_ITEM_ETAG = "item_etag";
    public static final String METADATA_ITEM_REMOTE_DIRTY = "item_remote_dirty";
    public static final String METADATA_THUMBNAIL_PATH = "thumbnail_path";
    public static final String METADATA_THUMBNAIL_REMOTE_URL = "thumbnail_remote_url";
    public static final String METADATA_THUMBNAIL_ETAG = "thumbnail_etag";
    public static final String METADATA_THUMBNAIL_REMOTE_DIRTY = "thumbnail_remote_dirty";
    public static final String METADATA_PREVIEW_PATH = "preview_path";
    public static final String METADATA_PREVIEW_REMOTE_URL = "preview_remote_url";
    public static final String METADATA_PREVIEW_ETAG = "preview_etag";
    public static final String METADATA_PREVIEW_REMOTE_DIRTY = "preview_remote_dirty";
    public static final String METADATA_CREATION_DATE = "creation_date";
    public static final String METADATA_MODIFICATION_DATE = "modification_date";
    /*
     * Date and time of last modifications performed locally in the device (file updated)
     */
    public static final String METADATA_LAST_MODIFIED_DATE = "last_modified";
    public static final String METADATA_REMOTE_LAST_UPDATE = "remote_last_update";
    public static final String METADATA_SYNCHRONIZED = "synchronized";
    public static final String METADATA_DELETED = "deleted";
    public static final String METADATA_DIRTY = "dirty";
    public static final String METADATA_DIRTY_CONTENT = "dirty_content";
    public static final String METADATA_SIZE = "size";
    public static final String METADATA_GUID = "guid";
    public static final String METADATA_MIME = "mime";
    public static final String METADATA_UPLOAD_CONTENT_STATUS = "upload_content_status";
    public static final String METADATA_IGNORE_PREVIEW = "ignore_preview";
    /*
     * bitmask containing the permanent upload errors.
     */
    public static final String METADATA_UPLOAD_PERMANENT_ERRORS = "upload_permanent_errors";
    /*
     * state of synchronization.
     */
    public static final String METADATA_SYNC_STATUS = "sync_status";
    public static final String METADATA_EXPORTED = "exported";
    public static final String METADATA_ORIGIN = "origin";

    /**
     * Base columns in schema order, 31 names; each entry must line up with the entry at the same
     * index in META_DATA_COL_TYPES, because join builds the name and type arrays independently.
     */
    private static final String[] META_DATA_COL_NAMES = {METADATA_ID,
        METADATA_PARENT_FOLDER_ID,
        METADATA_NAME,
        METADATA_ITEM_PATH,
        METADATA_ITEM_REMOTE_URL,
        METADATA_ITEM_ETAG,
        METADATA_ITEM_REMOTE_DIRTY,
        METADATA_THUMBNAIL_PATH,
        METADATA_THUMBNAIL_REMOTE_URL,
        METADATA_THUMBNAIL_ETAG,
        METADATA_THUMBNAIL_REMOTE_DIRTY,
        METADATA_PREVIEW_PATH,
        METADATA_PREVIEW_REMOTE_URL,
        METADATA_PREVIEW_ETAG,
        METADATA_PREVIEW_REMOTE_DIRTY,
        METADATA_CREATION_DATE,
        METADATA_MODIFICATION_DATE,
        METADATA_LAST_MODIFIED_DATE,
        METADATA_REMOTE_LAST_UPDATE,
        METADATA_SYNCHRONIZED,
        METADATA_DELETED,
        METADATA_DIRTY,
        METADATA_DIRTY_CONTENT,
        METADATA_SIZE,
        METADATA_GUID,
        METADATA_MIME,
        METADATA_UPLOAD_CONTENT_STATUS,
        METADATA_IGNORE_PREVIEW,
        METADATA_UPLOAD_PERMANENT_ERRORS,
        METADATA_SYNC_STATUS,
        METADATA_EXPORTED,
    };

    /**
     * Appended after any subclass extra columns; migrateMetadataFromVersion3ToVersion4 adds it to
     * existing tables as a "text" column.
     */
    private static final String[] META_DATA_COL_NAMES_4 = {
        METADATA_ORIGIN
    };

    /**
     * Type codes for the base columns, 31 entries, one per name in META_DATA_COL_NAMES at the same
     * index, passed unchanged to PlatformFactory.createTable.
     */
    private static final int[] META_DATA_COL_TYPES = { 1,
        1,
        0,
        0,
        0,
        0,
        1,
        0,
        0,
        0,
        1,
        0,
        0,
        0,
        1,
        1, // creation date
        1, // modification date
        1, // last modified date
        1, // remote last update
        1,
        1,
        1,
        1,
        1,
        0,
        0,
        1, // upload content status
        1, // ignore preview
        1,
        1,
        0
    };

    /**
     * Type code for the origin column, paired with META_DATA_COL_NAMES_4.
     */
    private static final int[] META_DATA_COL_TYPES_4 = {
        0
    };

    public static final long ITEM_NOT_UPLOADED = 0;
    public static final long ITEM_PARTIALLY_UPLOADED = 1;
    public static final long ITEM_COMPLETELY_UPLOADED = 2;
    public static final long ITEM_UPLOAD_PENDING = 3;
    public static final long ITEM_NOT_YET_VALIDATED = 4;
    public static final long ITEM_ILLICIT = 5;
    public static final long ITEM_COPYRIGHTED = 6;
    public static final long ITEM_INFECTED = 7;

    /**
     * Has no body; calling it only makes the JVM load and statically initialize the class.
     */
    public static void init() {
        // A static method to initialize the class
    }

    /**
     * The field is set before the tables are built because the upgrade methods later read it;
     * createIndexes must follow createTables since it uses metadataTable.
     */
    public MediaMetadata(SourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
        createTables(sourcePlugin);
        createIndexes();
    }

    protected void createTables(SourcePlugin sourcePlugin) {
        // Names come from the plugin tag, so a tag of "photos" gives "photos_metadata2" here and
        // "photos_excluded_metadata2" below; both tables get the same columns, so a subclass's
        // extra columns appear in both.
        this.metadataTable = (SQLTable)PlatformFactory.createTable(sourcePlugin.getTag() + "_metadata2",
                                                                   getColNames(),
                                                                   getColTypes(),
                                                                   0,
                                                                   true);
        this.excludedMetadataTable = (SQLTable)PlatformFactory.createTable(sourcePlugin.getTag() + "_excluded_metadata2",
                                                                           getColNames(),
                                                                           getColTypes(),
                                                                           0,
                                                                           true);
    }

    /**
     * Opens the main table only for the index statements and closes it in the finally block; IF
     * NOT EXISTS lets this run on every construction. A failure is logged and not rethrown, so the
     * constructor still completes without the indexes.
     */
    protected void createIndexes() {
        try {
            metadataTable.open();
            try {
                // For the "photos" tag the indexes are "photos_metadata2_guid_index" on guid and
                // "photos_metadata2_name_and_size_index" on (name, size); only the main table gets
                // them.
                metadataTable.execSQL("CREATE INDEX IF NOT EXISTS " + metadataTable.getName() + "_guid_index ON " + metadataTable.getName() + "(guid);");
                metadataTable.execSQL("CREATE INDEX IF NOT EXISTS " + metadataTable.getName() + "_name_and_size_index ON " + metadataTable.getName() + "(name,size);");
            } finally {
                metadataTable.close();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to create guid index on table: " + metadataTable.getName());
        }
    }

    protected String[] getColNames() {
        // With no extra columns this gives the 31 base names plus origin, 32 in all, with origin
        // at index 31.
        String[] colNames = join(
            META_DATA_COL_NAMES,
            getExtraColNames(),
            META_DATA_COL_NAMES_4);
        return colNames;
    }

    protected int[] getColTypes() {
        int[] colTypes = join(
            META_DATA_COL_TYPES,
            getExtraColTypes(),
            META_DATA_COL_TYPES_4);
        return colTypes;
    }

    /**
     * Subclass hook; null means no extra columns, and join skips it. An override must return names
     * and types of equal length in matching order, or the name and type arrays fall out of step.
     */
    protected String[] getExtraColNames() {
        return null;
    }

    protected int[] getExtraColTypes() {
        return null;
    }

    public SQLTable getMetadataTable() {
        return metadataTable;
    }

    public SQLTable getExcludedMetadataTable() {
        return this.excludedMetadataTable;
    }

    /**
     * Delegates to the plugin, so the view's behavior is decided there and not here.
     */
    public MediaOrderedView createMediaOrderedView(Table table) {
        return sourcePlugin.createDetailedMediaOrderedView(table);
    }

    // FolderChildren methods

    @Override public Table getChildrenTable() {
        // Only the main metadata table holds folder children; rows in the excluded table are not
        // reported through FolderChildren.
        return getMetadataTable();
    }

    @Override public String getParentFolderIdColumn() {
        return METADATA_PARENT_FOLDER_ID;
    }

    @Override public String getChildIdColumn() {
        return METADATA_ID;
    }

    @Override public String getGuidColumn() {
        return METADATA_GUID;
    }

    /**
     * The first pass sums the lengths of the non-null arrays so the list and the result array are
     * sized exactly. For example, lengths 31, null and 1 give 32, and the elements keep their
     * argument order.
     */
    private String[] join(String[]... args) {
        int size = 0;
        for (String[] arg : args) {
            if (arg != null) {
                size += arg.length;
            }
        }
        List list = new ArrayList(size);
        for (String[] arg : args) {
            if(arg != null) {
                list.addAll(Arrays.asList(arg));
            }
        }
        return (String[])list.toArray(new String[size]);
    }

    /**
     * Same two-pass approach as the String version; i advances across all arguments, so the values
     * end up concatenated in argument order and nulls are skipped.
     */
    private int[] join(int[]... args) {
        int size = 0;
        for (int[] arg : args) {
            if (arg != null) {
                size += arg.length;
            }
        }
        int[] result = new int[size];
        int i = 0;
        for (int[] arg : args) {
            if(arg != null) {
                for (int value : arg) {
                    result[i++] = value;
                }
            }
        }
        return result;
    }

    /**
     * Runs the steps in sequence, and each step rewrites metadataVersion so the next check picks
     * it up. "2" runs 2→3 and then 3→4, "3" runs only 3→4, and "4" does nothing. A value that
     * MediaMetadataVersion2 does not handle and that is neither "2" nor "3" leaves the tables
     * untouched.
     */
    public void upgradeMetadata(String metadataVersion) {
        if (MEDIA_METADATA_VERSION_4.equals(metadataVersion)) {
            // We have nothing to do, since the metadata schema does not need to be updated
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "No need to upgrade metadata schema");
            }
        } else {
            // We might need to run the migration script from an old metadata class
            if (MediaMetadataVersion2.handlesUpgradeFromMetadataVersion(metadataVersion)) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Migrating metadata using old metadata handler");
                }
                MediaMetadataVersion2 metadata2 = sourcePlugin.createMediaMetadataVersion2();
                // If the plugin returns no handler, the error is only logged; metadataVersion
                // keeps its old value, so the later steps run only if it already equals "2" or
                // "3".
                if (metadata2 != null) {
                    metadata2.upgradeMetadata(metadataVersion);
                    // After the old handler has migrated its own data, the tables are treated as
                    // version 2 so the 2→3 step below copies them.
                    metadataVersion = "2";
                } else {
                    Log.error(TAG_LOG, "Cannot upgrade metadata: MediaMetadataVersion2 is null for source " + sourcePlugin.getTag());
                }
            }

            // We perform the migration from 2 to 3
            if ("2".equals(metadataVersion)) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Migrating metadata from version " + metadataVersion + " to version " + MEDIA_METADATA_VERSION_3);
                }
                migrateMetadataFromVersion2ToVersion3();
                metadataVersion = MEDIA_METADATA_VERSION_3;
            }

            // We perform the migration from 3 to 4
            if (MEDIA_METADATA_VERSION_3.equals(metadataVersion)) {

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Migrating metadata from version " + metadataVersion + " to version " + MEDIA_METADATA_VERSION_4);
                }
                // This is the last step, so metadataVersion is not advanced afterward.
                migrateMetadataFromVersion3ToVersion4();
            }

        }
    }

    /**
     * Copies both the main and the excluded tables of the version 2 handler into this object's
     * tables, each pair in its own transaction.
     */
    private void migrateMetadataFromVersion2ToVersion3() {
        MediaMetadataVersion2 metadata2 = sourcePlugin.createMediaMetadataVersion2();

        // Migrate data
        migrateMetadataFromVersion2ToVersion3(metadata2.getMetadataTable(),
                                              getMetadataTable());
        migrateMetadataFromVersion2ToVersion3(metadata2.getExcludedMetadataTable(),
                                              getExcludedMetadataTable());
    }

    /**
     * Copies every row of table2 into a new row of table3 within one transaction on table3.
     * setTransactionSuccessful is reached only after all rows are inserted. Any exception is
     * logged and rethrown as a RuntimeException, which aborts the caller's upgrade.
     */
    private void migrateMetadataFromVersion2ToVersion3(SQLTable table2, SQLTable table3) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "migrateMetadataFromVersion2ToVersion3 "
                               + "tablev2=" + table2.getName() + " "
                               + "tablev3=" + table3.getName());
        }
        QueryResult qr = null;
        try {
            table3.open();
            table2.open();
            table3.beginTransaction();

            // Built once per table pair, because the column positions are the same for every row.
            Map<Integer, Integer> migrationMap = createMigrationMapFromVersion2ToVersion3(table2, table3);

            qr = table2.query();
            while(qr.hasMoreElements()) {
                Tuple tuple2 = qr.nextElement();
                // The migration map has no id entry, so the new row's id is not copied from the
                // version 2 row.
                Tuple tuple3 = table3.createNewRow();

                // Populate tuple3 from tuple2
                migrateMetadataTupleFromVersion2ToVersion3(tuple2, tuple3, migrationMap);

                table3.insert(tuple3);
            }

            table3.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to migrate metadata from version 2 to version 3", ex);
            throw new RuntimeException("Failed to migrate metadata from version 2 to version 3", ex);
        } finally {
            // Each cleanup step has its own try so a failure in one does not skip closing the
            // others.
            try {
                table3.endTransaction();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Transaction failed", ex);
            }

            try {
                qr.close();
            } catch (Exception ignored) {}

            try {
                table2.close();
            } catch (Exception ignored) {}

            try {
                table3.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Maps each column index in the version 3 table to the index of its source column in the
     * version 2 table. creation_date comes from "order_date"; modification_date, last_modified and
     * remote_last_update all come from last_modified. getColIndexOrThrow throws if a column is
     * absent, which fails the whole copy. Being protected, subclasses can override it to map their
     * extra columns.
     */
    protected Map<Integer, Integer> createMigrationMapFromVersion2ToVersion3(SQLTable table2, SQLTable table3) {
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        map.put(table3.getColIndexOrThrow(METADATA_PARENT_FOLDER_ID), table2.getColIndexOrThrow(METADATA_PARENT_FOLDER_ID));
        map.put(table3.getColIndexOrThrow(METADATA_NAME), table2.getColIndexOrThrow(METADATA_NAME));
        map.put(table3.getColIndexOrThrow(METADATA_ITEM_PATH), table2.getColIndexOrThrow(METADATA_ITEM_PATH));
        map.put(table3.getColIndexOrThrow(METADATA_ITEM_REMOTE_URL), table2.getColIndexOrThrow(METADATA_ITEM_REMOTE_URL));
        map.put(table3.getColIndexOrThrow(METADATA_ITEM_ETAG), table2.getColIndexOrThrow(METADATA_ITEM_ETAG));
        map.put(table3.getColIndexOrThrow(METADATA_ITEM_REMOTE_DIRTY), table2.getColIndexOrThrow(METADATA_ITEM_REMOTE_DIRTY));
        map.put(table3.getColIndexOrThrow(METADATA_THUMBNAIL_PATH), table2.getColIndexOrThrow(METADATA_THUMBNAIL_PATH));
        map.put(table3.getColIndexOrThrow(METADATA_THUMBNAIL_REMOTE_URL), table2.getColIndexOrThrow(METADATA_THUMBNAIL_REMOTE_URL));
        map.put(table3.getColIndexOrThrow(METADATA_THUMBNAIL_ETAG), table2.getColIndexOrThrow(METADATA_THUMBNAIL_ETAG));
        map.put(table3.getColIndexOrThrow(METADATA_THUMBNAIL_REMOTE_DIRTY), table2.getColIndexOrThrow(METADATA_THUMBNAIL_REMOTE_DIRTY));
        map.put(table3.getColIndexOrThrow(METADATA_PREVIEW_PATH), table2.getColIndexOrThrow(METADATA_PREVIEW_PATH));
        map.put(table3.getColIndexOrThrow(METADATA_PREVIEW_REMOTE_URL), table2.getColIndexOrThrow(METADATA_PREVIEW_REMOTE_URL));
        map.put(table3.getColIndexOrThrow(METADATA_PREVIEW_ETAG), table2.getColIndexOrThrow(METADATA_PREVIEW_ETAG));
        map.put(table3.getColIndexOrThrow(METADATA_PREVIEW_REMOTE_DIRTY), table2.getColIndexOrThrow(METADATA_PREVIEW_REMOTE_DIRTY));
        map.put(table3.getColIndexOrThrow(METADATA_CREATION_DATE), table2.getColIndexOrThrow("order_date"));
        map.put(table3.getColIndexOrThrow(METADATA_MODIFICATION_DATE), table2.getColIndexOrThrow(METADATA_LAST_MODIFIED_DATE));
        map.put(table3.getColIndexOrThrow(METADATA_LAST_MODIFIED_DATE), table2.getColIndexOrThrow(METADATA_LAST_MODIFIED_DATE));
        map.put(table3.getColIndexOrThrow(METADATA_REMOTE_LAST_UPDATE), table2.getColIndexOrThrow(METADATA_LAST_MODIFIED_DATE));
        map.put(table3.getColIndexOrThrow(METADATA_SYNCHRONIZED), table2.getColIndexOrThrow(METADATA_SYNCHRONIZED));
        map.put(table3.getColIndexOrThrow(METADATA_DELETED), table2.getColIndexOrThrow(METADATA_DELETED));
        map.put(table3.getColIndexOrThrow(METADATA_DIRTY), table2.getColIndexOrThrow(METADATA_DIRTY));
        map.put(table3.getColIndexOrThrow(METADATA_DIRTY_CONTENT), table2.getColIndexOrThrow(METADATA_DIRTY_CONTENT));
        map.put(table3.getColIndexOrThrow(METADATA_SIZE), table2.getColIndexOrThrow(METADATA_SIZE));
        map.put(table3.getColIndexOrThrow(METADATA_GUID), table2.getColIndexOrThrow(METADATA_GUID));
        map.put(table3.getColIndexOrThrow(METADATA_MIME), table2.getColIndexOrThrow(METADATA_MIME));
        map.put(table3.getColIndexOrThrow(METADATA_UPLOAD_CONTENT_STATUS), table2.getColIndexOrThrow(METADATA_UPLOAD_CONTENT_STATUS));
        map.put(table3.getColIndexOrThrow(METADATA_IGNORE_PREVIEW), table2.getColIndexOrThrow(METADATA_IGNORE_PREVIEW));
        map.put(table3.getColIndexOrThrow(METADATA_UPLOAD_PERMANENT_ERRORS), table2.getColIndexOrThrow(METADATA_UPLOAD_PERMANENT_ERRORS));
        map.put(table3.getColIndexOrThrow(METADATA_SYNC_STATUS), table2.getColIndexOrThrow(METADATA_SYNC_STATUS));
        map.put(table3.getColIndexOrThrow(METADATA_EXPORTED), table2.getColIndexOrThrow(METADATA_EXPORTED));

        return map;
    }

    /**
     * Copies each mapped field by index; the value is read with getFieldOrNullIfUndefined, and
     * columns not in the map are left as createNewRow set them.
     */
    private void migrateMetadataTupleFromVersion2ToVersion3(Tuple tuple2, Tuple tuple3, Map<Integer, Integer> migrationMap) throws IOException {
        for (Integer index3 : migrationMap.keySet()) {
            tuple3.setField(index3, tuple2.getFieldOrNullIfUndefined(migrationMap.get(index3)));
        }
    }

    /**
     * A schema-only step: it adds the origin column as "text" to both tables and copies no rows.
     */
    private void migrateMetadataFromVersion3ToVersion4() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Migrating metadata tables from version 3 to 4 for source " + sourcePlugin.getTag());
        }
        addColumnToTable(getMetadataTable(), METADATA_ORIGIN, "text");
        addColumnToTable(getExcludedMetadataTable(), METADATA_ORIGIN, "text");
    }

    /**
     * Errors are logged and not rethrown, so one table's failure does not stop the other table or
     * the rest of the upgrade.
     */
    private void addColumnToTable(SQLTable table, String colName, String colType) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Adding column " + colName + " to table " + table.getName());
        }
        try {
            table.open();
            table.beginTransaction();
            table.addColumn(colName, colType);
            table.setTransactionSuccessful();
        } catch (Exception ex) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot migrate notification schema for table " + table.getName(), ex);
            }
        } finally {
            try {
                table.endTransaction();
                table.close();
            } catch (Exception ignored) {}
        }
    }

}
