package com.gallavio.client.source.local;

import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.File;

/**
 * Fills an item of a metadata table with the metadata read from its local file.
 */
public interface LocalItemMetadataFiller {

    /**
     * Called once the filled item has been written to its table.
     */
    public interface MetadataCommittedCallback {
        /**
         * digitalLife is true when table is the digital life table, and false for the excluded
         * items table.
         */
        void metadataCommitted(Tuple item, Table table, boolean digitalLife, boolean fileContentChanged);
    }

    /**
     * @param item the item to fill
     * @param file the local file of the item
     * @param isNewItem true if the item is being created
     * @param contentUpdated true if the file content changed since the item was last filled
     * @return a callback to run after the item is committed, or null
     */
    MetadataCommittedCallback fillItemWithMetadata(Tuple item, File file, boolean isNewItem, boolean contentUpdated);
}
