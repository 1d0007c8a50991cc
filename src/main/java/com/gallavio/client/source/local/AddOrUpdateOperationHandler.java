/*
 * Handles an add or save of a local file, first trying it as an update of an item that already
 * exists. Only when the base update path reports the item as not found is the file treated as new.
 * It is then offered to the digital life constraint first and to the excluded items constraint
 * second. The result is one of the LocalOperationsHandler result codes.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

/**
 * Handles a local file that was added or saved again. A file already known (by path, or as a twin)
 * is handled as an update of its item. A new file becomes a new item of the digital life when the
 * digital life constraint allows it, otherwise a new excluded item when the excluded items
 * constraint allows it.
 */
public class AddOrUpdateOperationHandler extends BaseUpdateOperationHandler {

    private static final String TAG_LOG = "AddOrUpdateOperationHandler";

    public AddOrUpdateOperationHandler(MediaMetadata mediaMetadata,
                                       LocalItemMetadataFiller localItemMetadataFiller,
                                       LocalTwinDetectionPolicy localTwinDetectionPolicy,
                                       LocalUpdateDetectionPolicy localUpdateDetectionPolicy,
                                       DigitalLifeConstraint digitalLifeConstraint,
                                       ExcludedItemsConstraint excludedItemsConstraint) {
        super(mediaMetadata, localItemMetadataFiller,
                localTwinDetectionPolicy, localUpdateDetectionPolicy,
                digitalLifeConstraint, excludedItemsConstraint);
    }

    public int handleOperation(File file) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Handling add or update operation for file: " + file.getPath());
        }
        // The same file is passed as both the old and the new path, so the update logic looks it
        // up by its own path or as a twin. Any outcome other than "not found" is returned
        // unchanged, including failures.
        int result = handleUpdateOperation(file, file);
        if (result != LocalOperationsHandler.OPERATION_RESULT_FAILED_ITEM_NOT_FOUND) {
            return result;
        }
        // A new file
        if (isItemAllowedOnDigitalLife(file, false)) {
            addItem(file, getMetadataTable(), true);
            return LocalOperationsHandler.OPERATION_RESULT_ADDED_TO_DIGITAL_LIFE;
        } else if (isItemAllowedOnExcludedItems(file, false)) {
            addItem(file, getExcludedMetadataTable(), false);
            return LocalOperationsHandler.OPERATION_RESULT_ADDED_TO_EXCLUDED_ITEMS;
        } else {
            return itemNotAllowed();
        }
    }

    private void addItem(File file, Table table, boolean digitalLife) {
        Tuple item = table.createNewRow();
        // The two true arguments ask the filler for its full metadata fill. The callback it may
        // return is kept so it can run after the row is stored.
        LocalItemMetadataFiller.MetadataCommittedCallback mc =
                localItemMetadataFiller.fillItemWithMetadata(item, file, true, true);
        if (MediaMetadataUtils.addItem(item, table)) {
            // The committed callback runs only when the row was added and a callback was returned.
            // It receives the table and the digitalLife flag, so it knows which list the new item
            // went into.
            if (mc != null) {
                mc.metadataCommitted(item, table, digitalLife, true);
            }
        } else {
            Log.error(TAG_LOG, "Cannot add item for file: " + file.getPath());
        }
    }
}
