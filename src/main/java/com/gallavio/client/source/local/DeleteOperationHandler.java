/*
 * Removes the stored record of a local file that has been deleted. handleOperation looks the file
 * up first in the digital life table and then in the excluded items table. A digital life item
 * that is on the cloud is softly deleted through restoreItemToRemote, while any other match is
 * removed by key. When neither table has a match, the result is
 * OPERATION_RESULT_FAILED_ITEM_NOT_FOUND.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

public class DeleteOperationHandler extends BaseOperationHandler {

    private static final String TAG_LOG = "DeleteOperationHandler";

    public DeleteOperationHandler(MediaMetadata mediaMetadata,
                                  LocalTwinDetectionPolicy localTwinDetectionPolicy) {
        super(mediaMetadata, localTwinDetectionPolicy);
    }

    /**
     * The digital life table is searched before the excluded one, so if both held a match only the
     * digital life row would be touched. Twins are never searched here: only an exact item match
     * leads to a delete.
     */
    public int handleOperation(File localFile) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Handling delete operation for file: " + localFile.getPath());
        }
        //Search for the item inside the DigiTal life
        Tuple item = findItemFromMetadata(localFile);
        if (item != null) {
            //Found the item inside the DigiTal life
            return handleDeleteOperationFromMetadata(item);
        } else {
            //It's not inside the DigiTal life, search for an excluded item
            item = findItemFromExcludedMetadata(localFile);
            if (item != null) {
                //Found the item inside the Excluded items
                return handleDeleteOperationFromExcludedMetadata(item);
            } else {
                //It's neither inside the DigiTal life nor inside the Excluded items
                return itemNotFound();
            }
        }
    }

    private int handleDeleteOperationFromMetadata(Tuple item) {
        //Verify the item is present on the server
        if (MediaMetadataUtils.isOnCloud(item)) {
            //perform a soft delete
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "The item is remote, need a soft delete");
            }
            softDeleteFromTable(item, getMetadataTable());
            return itemSoftlyRemovedFromDigitalLife();
        } else {
            //perform the delete
            fullDeleteFromTable(item, getMetadataTable());
            return itemRemovedFromDigitalLife();
        }
    }

    /**
     * Excluded items get no cloud check: a match is always fully removed, giving result 8.
     */
    private int handleDeleteOperationFromExcludedMetadata(Tuple item) {
        fullDeleteFromTable(item, getExcludedMetadataTable());
        return itemRemovedFromExcludedItems();
    }

    private void softDeleteFromTable(Tuple item, Table table) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Softly deleting item");
        }
        MediaMetadataUtils.restoreItemToRemote(item, table);
    }

    private void fullDeleteFromTable(Tuple item, Table table) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Fully deleting item");
        }
        // Removal goes by the tuple's key, so the row is removed from the given table even if the
        // tuple's other fields are stale.
        MediaMetadataUtils.removeItem(item.getKey(), table);
    }

    private int itemRemovedFromDigitalLife() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item removed from digital life");
        }
        return LocalOperationsHandler.OPERATION_RESULT_REMOVED_FROM_DIGITAL_LIFE;
    }

    private int itemRemovedFromExcludedItems() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item removed from excluded items");
        }
        return LocalOperationsHandler.OPERATION_RESULT_REMOVED_FROM_EXCLUDED_ITEMS;
    }

    private int itemSoftlyRemovedFromDigitalLife() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item softly removed from digital life");
        }
        return LocalOperationsHandler.OPERATION_RESULT_SOFT_REMOVED_FROM_DIGITAL_LIFE;
    }


}
