/*
 * Moves a local file's item out of the excluded items and into the digital life. The item is found
 * first by path and, failing that, as a twin. A missing item reports "not found". If the digital
 * life constraint rejects the file, or the copy fails, the result is "not allowed". Otherwise the
 * result is "imported". A null constraint lets every file through.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

/**
 * Imports into the digital life the excluded item of a local file (found by path, or as a twin):
 * the item leaves the excluded items and becomes a new digital life item, to be uploaded.
 */
public class ImportOperationHandler extends BaseOperationHandler {

    private static final String TAG_LOG = "ImportOperationHandler";

    private final DigitalLifeConstraint digitalLifeConstraint;

    public ImportOperationHandler(MediaMetadata mediaMetadata,
                                  LocalTwinDetectionPolicy localTwinDetectionPolicy,
                                  DigitalLifeConstraint digitalLifeConstraint) {
        super(mediaMetadata, localTwinDetectionPolicy);
        this.digitalLifeConstraint = digitalLifeConstraint;
    }

    public int handleOperation(File file) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Handling import operation for file: " + file.getPath());
        }
        Tuple item = findItemFromExcludedMetadata(file);
        if (item == null) {
            item = findTwinFromExcludedMetadata(file);
        }
        if (item == null) {
            return itemNotFound();
        }
        // The false argument checks the file as a new item, since it enters the digital life for
        // the first time.
        if (digitalLifeConstraint != null && !digitalLifeConstraint.allowsItem(file, false)) {
            return itemNotAllowed();
        }
        if (!importItem(item, file)) {
            return itemNotAllowed();
        }
        return LocalOperationsHandler.OPERATION_RESULT_IMPORTED_TO_DIGITAL_LIFE;
    }

    /**
     * Copies the excluded item into a new digital life row marked as a new local item (to be
     * synchronized and its content uploaded), then removes it from the excluded items.
     */
    private boolean importItem(Tuple excludedItem, File file) {
        // Both tables are opened for the whole copy, so that the insert and the delete happen in
        // the same open session.
        Table metadata = getMetadataTable();
        Table excluded = getExcludedMetadataTable();
        try {
            metadata.open();
            excluded.open();
            Tuple item = metadata.createNewRow();
            // Column 0 of the metadata table is treated as the key and skipped, so the excluded
            // row's key value is not copied into the new row.
            String keyName = metadata.getColName(0);
            for (int i = 0; i < metadata.getArity(); ++i) {
                String colName = metadata.getColName(i);
                // Columns that the excluded table lacks, and values that are null, are left unset
                // in the new row.
                if (colName.equals(keyName) || !excludedItem.containsColumn(colName)) {
                    continue;
                }
                Object value = excludedItem.getFieldOrNullIfUndefined(excludedItem.getColIndexOrThrow(colName));
                if (value != null) {
                    item.setField(i, value);
                }
            }
            item.setField(metadata.getColIndexOrThrow("item_path"), "file://" + file.getPath());
            // These flags override whatever the excluded row held, so the item is synchronized
            // again and its content uploaded as a new local item.
            item.setField(metadata.getColIndexOrThrow("synchronized"), 0L);
            item.setField(metadata.getColIndexOrThrow("deleted"), 0L);
            item.setField(metadata.getColIndexOrThrow("dirty"), 1L);
            item.setField(metadata.getColIndexOrThrow("dirty_content"), 1L);
            item.setField(metadata.getColIndexOrThrow("upload_content_status"), MediaMetadata.ITEM_NOT_UPLOADED);
            metadata.insert(item);
            // The delete comes after the insert, so the excluded row is removed only once the
            // digital life row has been inserted.
            excluded.delete(excludedItem.getKey());
            return true;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot import item for file: " + file.getPath(), e);
            return false;
        } finally {
            // Each table is closed in its own try, so a failure closing one still lets the other
            // close.
            try { metadata.close(); } catch (Exception e) {}
            try { excluded.close(); } catch (Exception e) {}
        }
    }
}
