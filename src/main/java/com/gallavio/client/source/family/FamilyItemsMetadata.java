/*
 * Gives access to the local "family_metadata" table that holds family media items, with the usual
 * media sync columns plus media type, owner user id and posting date. The table is held in a
 * static field, so every instance works on the same table; a constructor creates it, together with
 * a guid index, when the field is still null. Lookups go through MediaMetadataUtils, while add,
 * update, delete and reset open the table, run the operation and close it again, logging failures
 * instead of throwing them.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

public class FamilyItemsMetadata {
    private static final String TAG_LOG = FamilyItemsMetadata.class.getSimpleName();

    /**
     * Column names read directly by other classes, such as FamilyItemInfoFactory for the owner and
     * the posting date.
     */
    public static final String METADATA_ID                    = "_id";
    public static final String METADATA_MEDIA_TYPE            = "media_type";
    public static final String METADATA_OWNER                 = "owner";
    public static final String METADATA_POSTING_DATE          = "posting_date";


    /**
     * The order here must match METADATA_COL_TYPES entry by entry; a name and its type share the
     * same position.
     */
    private static final String[] METADATA_COL_NAMES = {
        "_id",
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
        "creation_date",
        "modification_date",
        "last_modified",
        "remote_last_update",
        "synchronized",
        "deleted",
        "dirty",
        "dirty_content",
        "size",
        "guid",
        "mime",             // mime type
        "upload_content_status",
        "ignore_preview",
        "upload_permanent_errors",
        "sync_status",
        "exported",
        "exif_width",
        "exif_height",
        "exif_device_model",
        "exif_device_maker",
        "duration",
        "origin",
        METADATA_MEDIA_TYPE,
        METADATA_OWNER,
        METADATA_POSTING_DATE
    };
     
    // 0 is a string column, 1 a long column
    private static final int[] METADATA_COL_TYPES = {
        1,  // _id
        1,  // folder id long
        0,  // name
        0,  // item_path
        0,  // item remote url
        0,  // item etag
        1,  // remote dirty
        0,  // thumbnail path
        0,  // remote tmb url
        0,  // thumbnail etag
        1,  // remote dirty
        0,  // preview path
        0,  // remote preview url
        0,  // preview etag
        1,  // remote dirty

        1,  // create date long
        1,  // mod date long
        1,  // last modified long
        1,  // remote last update
        1,  // synchronized
        1,  // deleted
        1,  // dirty
        1,  // dirty content
        1,  // size
        0,  // guid
        0,  // mime type
        1,  // upload status
        1,  // ignore preview
        1,  // upload permanent errors
        1,  // sync status
        0,  // exported
        1,  // exif width
        1,  // exif height
        0,  // exif device model
        0,  // exif device maker
        1,  // duration
        0,  // origin
        0,  // media type
        0,  // owner (user id)
        1   // posting date
    };

    /**
     * Shared by all instances; protected so subclasses can reach it.
     */
    protected static SQLTable table = null;

    
    public FamilyItemsMetadata() {
        getInstance();
    }

    /**
     * Creates the table and its guid index only while the static field is still null; later
     * constructor calls reuse the existing table.
     */
    private synchronized void getInstance() {
        if (table == null) {
            table = (SQLTable) PlatformFactory.createTable("family_metadata", METADATA_COL_NAMES, METADATA_COL_TYPES, 0, true);
            createIndexes();
        }
    }

    /**
     * The table is opened just for the index statement and the inner finally closes it even if the
     * SQL fails; any error, including a failed open, is only logged. "IF NOT EXISTS" keeps a
     * repeated call from failing on an existing index.
     */
    protected void createIndexes() {
        try {
            table.open();
            try {
                table.execSQL("CREATE INDEX IF NOT EXISTS " + table.getName() + "_guid_index ON " + table.getName() + "(" + "guid" + ");");
            } finally {
                table.close();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to create guid index on table: " + table.getName());
        }
    }

    public Tuple getItem(Long itemId) {
        return MediaMetadataUtils.retrieveItemTuple(itemId, table);
    }

    public Tuple getItemWithGuid(String guid) {
        return MediaMetadataUtils.findItemWithValue("guid", guid, table);

    }

    public Tuple getItemWithName(String name) {
        return MediaMetadataUtils.findItemWithValue("name", name, table);

    }

    /**
     * Returns null when no item has that id or its owner column is undefined.
     */
    public String getOwner(Long itemId) {
        String owner = null;
        Tuple foundItem = MediaMetadataUtils.retrieveItemTuple(itemId, table);
        if (foundItem != null) {
            int colIndex = foundItem.getColIndexOrThrow(FamilyItemsMetadata.METADATA_OWNER);
            owner = foundItem.getStringFieldOrNullIfUndefined(colIndex);
        }
        return owner;
    }

    /**
     * Static so it reads the media type from whichever table is passed in, not only the shared
     * one.
     */
    public static String getItemMediaType(Long itemId, Table metadata) {
        String mediaType = null;
        Tuple foundItem = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
        int colIndex = foundItem.getColIndexOrThrow(FamilyItemsMetadata.METADATA_MEDIA_TYPE);
        mediaType = foundItem.getStringFieldOrNullIfUndefined(colIndex);
        return mediaType;
    }
 
   public static Long getItemPostingDate(Long itemId, Table metadata) {
        Long postingDate = null;
        Tuple foundItem = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
        int colIndex = foundItem.getColIndexOrThrow(FamilyItemsMetadata.METADATA_POSTING_DATE);
        postingDate = foundItem.getLongFieldOrNullIfUndefined(colIndex);
        return postingDate;
    }
 
    /**
     * False when either the stored owner or userId is null; otherwise an exact, case-sensitive
     * match. Example: owner "u1" and userId "U1" give false.
     */
    public boolean isOwnedBy(Long itemId, String userId) {
        boolean res = false;

        String itemOwner = getOwner(itemId);
        if (itemOwner != null && userId != null) {
            res = itemOwner.equals(userId);
        }

        return res;
    }

    /**
     * True only when a row with that id is found in the shared table.
     */
    public boolean exists(Long itemId) {
        boolean res = false;
        Tuple foundItem = MediaMetadataUtils.retrieveItemTuple(itemId, table);
        if (foundItem != null) {
            res = true;
        }
        return res;
    }

    public void addItem(Tuple item) {
        try {
            table.open();
            table.insert(item);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add item to family table", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {}
        }
    }

    public void updateItem(Tuple item) {
        updateItem(item, true);
    }

    /**
     * The updateObservers flag is passed straight to the table's update.
     */
    public void updateItem(Tuple item, boolean updateObservers) {
        try {
            table.open();
            table.update(item, updateObservers);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to update item to family table", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {}
        }
    }

    public void deleteItem(Long itemKey) {
        try {
            table.open();
            table.delete(itemKey);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to update item to family table", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {}
        }
    }

    public Tuple createEmptyTuple() {
        return table.createNewRow();
    }

    /**
     * Clears all rows of the shared table, so every instance sees it empty afterwards.
     */
    public void reset() {
        try {
            table.open();
            table.reset();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to reset family table", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {}
        }
    }

    /**
     * Returns the shared static table, not a per-instance one.
     */
    public SQLTable getMetadataTable() {
        return table;
    }
}
