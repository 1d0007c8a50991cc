package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

/**
 * Shared lookup and result helpers for the local operation handlers. Items are searched in two
 * tables, the digital life table and the excluded items table, both taken from the same
 * MediaMetadata.
 */
public class BaseOperationHandler {

    private static final String TAG_LOG = "BaseOperationHandler";

    /**
     * We use this mediaMetadata object for all the metadata related operations
     * (add, find, ...)
     */
    private MediaMetadata mediaMetadata = null;

    /**
     * The policy to be used to detect if a file is a twin of an existing item.
     */
    private LocalTwinDetectionPolicy localTwinDetectionPolicy = null;

    /**
     * The twin detection policy may be null, and then every twin lookup returns null, so only
     * exact path matches are ever found.
     */
    public BaseOperationHandler(MediaMetadata mediaMetadata,
                                LocalTwinDetectionPolicy localTwinDetectionPolicy) {
        this.mediaMetadata = mediaMetadata;
        this.localTwinDetectionPolicy = localTwinDetectionPolicy;

    }

    protected Table getMetadataTable() {
        return mediaMetadata.getMetadataTable();
    }

    protected Table getExcludedMetadataTable() {
        return mediaMetadata.getExcludedMetadataTable();
    }

    /**
     * Returns the DigitalLife item corresponding to the given file
     *
     * @param localFile the local file
     * @return the digital life item corresponding to the given file
     */
    protected final Tuple findItemFromMetadata(File localFile) {
        // Returns null when the file has no row in the digital life table. Callers then fall back
        // to the excluded items table.
        Tuple item = findItemFromTable(localFile, getMetadataTable());
        if (item != null && Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item found from digital life");
        }
        return item;
    }

    /**
     * Returns the DigitalLife excluded item corresponding to the given file
     *
     * @param localFile the local file
     * @return the digital life excluded item corresponding to the given file
     */
    protected final Tuple findItemFromExcludedMetadata(File localFile) {
        Tuple item = findItemFromTable(localFile, getExcludedMetadataTable());
        if (item != null && Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item found from excluded items");
        }
        return item;
    }

    /**
     * This lookup matches the file against a stored row, while findTwinFromTable goes through the
     * twin policy. Subclasses may override it to change how a file is matched.
     */
    protected Tuple findItemFromTable(File localFile, Table table) {
        return MediaMetadataUtils.findItemForLocalFile(localFile, table);
    }

    /**
     * Finds a twin item from the digital life database, for the given local
     * file.
     *
     * @param file the twin candidate
     * @return the corresponding twin item, or null if none.
     */
    protected Tuple findTwinFromMetadata(File file) {
        Tuple item = findTwinFromTable(file, getMetadataTable());
        if (item != null && Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Twin found from digital life");
        }
        return item;
    }

    /**
     * Finds a twin item from the digital life excluded items database, for the
     * given local file.
     *
     * @param file the twin candidate
     * @return the corresponding twin item, or null if none.
     */
    protected Tuple findTwinFromExcludedMetadata(File file) {
        Tuple item = findTwinFromTable(file, getExcludedMetadataTable());
        if (item != null && Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Twin found from excluded items");
        }
        return item;
    }

    /**
     * Finds a twin item from the given table, for the given local file.
     *
     * @param file  the local file
     * @param table the table containing the twin candidates
     * @return the corresponding twin item, or null if none.
     */
    protected Tuple findTwinFromTable(File file, Table table) {
        // A missing policy means twins are never detected. It is not an error.
        return localTwinDetectionPolicy != null
                ? localTwinDetectionPolicy.findTwinForFile(file, table)
                : null;
    }


    /**
     * Returns an OPERATION_RESULT_FAILED_NOT_ALLOWED result.
     *
     * @return an OPERATION_RESULT_FAILED_NOT_ALLOWED result.
     */
    protected int itemNotAllowed() {
        // The debug text is only built when level 2 logging is on, so the common path costs no
        // string work.
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item not allowed");
        }
        return LocalOperationsHandler.OPERATION_RESULT_FAILED_NOT_ALLOWED;
    }

    /**
     * Returns an OPERATION_RESULT_FAILED_ITEM_NOT_FOUND result.
     *
     * @return an OPERATION_RESULT_FAILED_ITEM_NOT_FOUND result.
     */
    protected int itemNotFound() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item not found");
        }
        return LocalOperationsHandler.OPERATION_RESULT_FAILED_ITEM_NOT_FOUND;
    }

    /**
     * Thrown inside update paths when a constraint refuses the item. Callers turn it into
     * OPERATION_RESULT_FAILED_NOT_ALLOWED rather than letting it escape.
     */
    protected static class ItemNotAllowedException extends Exception {
    }
}
