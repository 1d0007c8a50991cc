package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

/**
 * Common logic for operations that move an item from a previous file to a current one, such as
 * edit. Any of the policies and constraints may be null. A null constraint allows everything, and
 * a null update policy reports no change.
 */
public class BaseUpdateOperationHandler extends BaseOperationHandler {

    private static final String TAG_LOG = "BaseUpdateOperationHandler";

    /**
     * This class takes care to fill in a item with the metadata fetched from
     * the file
     */
    protected LocalItemMetadataFiller localItemMetadataFiller = null;

    /**
     * The policy to be used to detect if a file is updated.
     */
    protected LocalUpdateDetectionPolicy localUpdateDetectionPolicy = null;

    /**
     * The digital life constraint
     */
    protected DigitalLifeConstraint digitalLifeConstraint = null;

    /**
     * The excluded items constraint
     */
    protected ExcludedItemsConstraint excludedItemsConstraint = null;

    public BaseUpdateOperationHandler(MediaMetadata mediaMetadata,
                                      LocalItemMetadataFiller localItemMetadataFiller,
                                      LocalTwinDetectionPolicy localTwinDetectionPolicy,
                                      LocalUpdateDetectionPolicy localUpdateDetectionPolicy,
                                      DigitalLifeConstraint digitalLifeConstraint,
                                      ExcludedItemsConstraint excludedItemsConstraint) {
        super(mediaMetadata, localTwinDetectionPolicy);
        this.localItemMetadataFiller = localItemMetadataFiller;
        this.localUpdateDetectionPolicy = localUpdateDetectionPolicy;
        this.digitalLifeConstraint = digitalLifeConstraint;
        this.excludedItemsConstraint = excludedItemsConstraint;
    }

    /**
     * This method handles the update of a file, moving from a previous file
     * object to a current one. It first looks for the item of the previous
     * file in the digital life and in the excluded items, then for a twin of
     * it in the same tables.
     *
     * @param previousFile previous file object
     * @param currentFile  current file object
     * @return the result of the operation
     */
    protected int handleUpdateOperation(File previousFile, File currentFile) {
        // The lookup order matters: first an exact row in digital life, then an exact row in
        // excluded items, then a twin in digital life, then a twin in excluded items. The first
        // hit wins, so an item that sits in both tables is handled as a digital life item.
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Handling update operation fromFile=" + previousFile.getPath() + " toFile=" + currentFile.getPath());
        }
        //Search for the item inside the DigiTal life
        Tuple item = findItemFromMetadata(previousFile);
        int result;
        if (item != null) {
            //Found the item inside the DigiTal life
            try {
                // A digital life row that is not a OneMediaHub item is not refreshed from the
                // file. It is only detached from its path.
                if (!MediaMetadataUtils.isOneMediaHubItem(item)) {
                    result = excludeMetadataFromTuple(item);
                } else {
                    // The name wasDeleted is misleading: true means the row was rewritten or
                    // restored, and false means the file had no changes.
                    boolean wasDeleted = updateToDigitalLife(currentFile, item, false);
                    result = wasDeleted ? itemUpdatedToDigitalLife() : digitalLifeItemUntouched();
                }
            } catch (ItemNotAllowedException e) {
                result = itemNotAllowed();
            }

        } else {
            //It's not inside the DigiTal life, search for an excluded item
            item = findItemFromExcludedMetadata(previousFile);
            if (item != null) {
                //Found the item inside the Excluded items
                try {
                    boolean wasDeleted = updateToExcludedItems(currentFile, item, false);
                    result = wasDeleted ? itemUpdatedToExcludedItems() : excludedItemUntouched();
                } catch (ItemNotAllowedException e) {
                    result = itemNotAllowed();
                }
            } else {
                //It's neither inside the DigiTal life nor inside the Excluded items
                //search for a twin inside the Digital life
                item = findTwinFromMetadata(previousFile);
                if (item != null) {
                    //Found a twin item inside the Digital life
                    try {
                        // isTwin=true means the row is restored to point at the file even when the
                        // policies report no change.
                        boolean wasDeleted = updateToDigitalLife(currentFile, item, true);
                        result = wasDeleted ? itemUpdatedToDigitalLife() : digitalLifeItemUntouched();
                    } catch (ItemNotAllowedException e) {
                        result = itemNotAllowed();
                    }

                } else {
                    //No twin inside the Digital life. Search the Excluded items
                    item = findTwinFromExcludedMetadata(previousFile);
                    if (item != null) {
                        //Found a twin item inside the Excluded items
                        try {
                            boolean wasDeleted = updateToExcludedItems(currentFile, item, true);
                            result = wasDeleted ? itemUpdatedToExcludedItems() : excludedItemUntouched();
                        } catch (ItemNotAllowedException e) {
                            result = itemNotAllowed();
                        }
                    } else {
                        //It's a complete new item
                        result = itemNotFound();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Clears item_path so the row no longer refers to a local file, and still reports "untouched".
     * getColIndexOrThrow fails if the table has no item_path column.
     */
    protected int excludeMetadataFromTuple(Tuple item) {
        // Update the item and remove its path
        Table metadataTable = getMetadataTable();
        int pathCol = item.getColIndexOrThrow("item_path");
        item.setField(pathCol, "");
        MediaMetadataUtils.updateItem(item, metadataTable);
        return digitalLifeItemUntouched();
    }

    /**
     * Updates a digital life item. It first verifies that the digital life
     * allows the update of this item, then it updates it.
     *
     * @param file   the file corresponding to the item being updated.
     * @param item   the DigitalLife item being updated.
     * @param isTwin true if the item to be updated is not strictly the item to be updated,
     *               but is its twin. (this affects how we mark it as updated)
     * @return true if the item was updated, false if it was untouched
     * @throws ItemNotAllowedException if the digital life does not allow the update
     */
    protected final boolean updateToDigitalLife(File file, Tuple item, boolean isTwin)
            throws ItemNotAllowedException {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Updating item to digital life");
        }
        Table metadataTable = getMetadataTable();
        return updateItem(file, item, metadataTable, true, isTwin);
    }

    /**
     * Same as {@link #updateToDigitalLife(java.io.File, com.gallavio.storage.Tuple, boolean)}, but operates
     * on excluded items.
     */
    protected final boolean updateToExcludedItems(File file, Tuple item, boolean isTwin)
            throws ItemNotAllowedException {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Updating item to excluded items");
        }
        Table metadataTable = getExcludedMetadataTable();
        return updateItem(file, item, metadataTable, false, isTwin);
    }

    /**
     * isDigitalLife picks which constraint applies. Both constraints treat null as allow.
     */
    protected boolean isItemAllowed(File file, boolean isUpdate, boolean isDigitalLife) {
        return isDigitalLife
                ? isItemAllowedOnDigitalLife(file, isUpdate)
                : isItemAllowedOnExcludedItems(file, isUpdate);
    }

    /**
     * Returns whether an item is allowed to be imported into the digital
     * life. This is the call for the Digital Life Constraint.
     *
     * @param file     the file corresponding to the item
     * @param isUpdate true if the item being refreshed is an existing item
     * @return true if the digital life constraint allows this item
     */
    protected boolean isItemAllowedOnDigitalLife(File file, boolean isUpdate) {
        return digitalLifeConstraint != null ? digitalLifeConstraint.allowsItem(file, isUpdate) : true;
    }

    /**
     * Same as {@link #isItemAllowedOnDigitalLife(java.io.File, boolean)} but for the ExcludedItemsConstraint.
     */
    protected boolean isItemAllowedOnExcludedItems(File file, boolean isUpdate) {
        return excludedItemsConstraint != null ? excludedItemsConstraint.allowsItem(file, isUpdate) : true;
    }

    /**
     * Returns true if the content of the file is considered updated
     *
     * @param file the local file corresponding to the item
     * @param item the item the file in "previously" associated to
     * @return true if the content of the file is considered updated
     */
    protected boolean isFileContentUpdated(File file, Tuple item) {
        return localUpdateDetectionPolicy != null
                ? localUpdateDetectionPolicy.isFileContentUpdated(file, item)
                : false;
    }

    /**
     * Returns true if the metadata of the file is considered updated
     *
     * @param file the local file corresponding to the item
     * @param item the item the file in "previously" associated to
     * @return true if the metadata of the file is considered updated
     */
    protected boolean isFileMetadataUpdated(File file, Tuple item) {
        return localUpdateDetectionPolicy != null
                ? localUpdateDetectionPolicy.isFileMetadataUpdated(file, item)
                : false;
    }

    /**
     * The row is rebuilt only when content or metadata changed. A constraint veto throws before
     * anything is written, so the table stays unchanged. The new row reuses the old key, so the
     * update replaces the existing record instead of adding a new one. With no change, a twin is
     * re-linked to localFile and an exact match is left alone.
     */
    private boolean updateItem(File localFile, Tuple itemToBeUpdated,
                               Table metadataTable, boolean digitalLife, boolean createFromTwin)
            throws ItemNotAllowedException {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Updating item");
        }
        boolean contentUpdated = isFileContentUpdated(localFile, itemToBeUpdated);
        boolean metadataUpdated = isFileMetadataUpdated(localFile, itemToBeUpdated);
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "File content updated: " + contentUpdated);
            Log.debug(TAG_LOG, "File metadata updated: " + metadataUpdated);
        }
        boolean itemUpdated;
        if (contentUpdated || metadataUpdated) {
            //something has changed on the item. Check if the digital life allows it
            if (!isItemAllowed(localFile, true, digitalLife)) {
                throw new ItemNotAllowedException();
            }
            // Starts from an empty row with the same key. Every field is refilled from the file,
            // so columns the filler does not set do not carry over the old values.
            Tuple item = metadataTable.createNewRow(itemToBeUpdated.getKey());
            itemUpdated = true;
            LocalItemMetadataFiller.MetadataCommittedCallback mc =
                    localItemMetadataFiller.fillItemWithMetadata(item, localFile, false, contentUpdated);
            MediaMetadataUtils.updateItem(item, metadataTable);
            // The callback runs only after updateItem has written the row, so it sees the
            // committed record.
            if (mc != null) {
                mc.metadataCommitted(item, metadataTable, digitalLife, contentUpdated);
            }
        } else {
            // Nothing to update
            if (createFromTwin) {
                //This is a twin, so we restore it to the local file
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "The item is not actually updated, but is a twin. Restoring to local item.");
                }
                MediaMetadataUtils.restoreItemToLocal(itemToBeUpdated, localFile, metadataTable);
                itemUpdated = true;
            } else {
                //The item was actually untouched.
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "The item is not actually updated. Ignoring it");
                }
                itemUpdated = false;
            }
        }
        return itemUpdated;
    }

    private int itemUpdatedToDigitalLife() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item updated to digital life");
        }
        return LocalOperationsHandler.OPERATION_RESULT_UPDATED_TO_DIGITAL_LIFE;
    }

    private int itemUpdatedToExcludedItems() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item updated to excluded items");
        }
        return LocalOperationsHandler.OPERATION_RESULT_UPDATED_TO_EXCLUDED_ITEMS;
    }

    private int digitalLifeItemUntouched() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Digital life item untouched");
        }
        return LocalOperationsHandler.OPERATION_RESULT_DIGITAL_LIFE_ITEM_UNTOUCHED;
    }

    private int excludedItemUntouched() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Excluded item untouched");
        }
        return LocalOperationsHandler.OPERATION_RESULT_EXCLUDED_ITEM_UNTOUCHED;
    }
}
