package com.gallavio.client.source.metadata;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;
import java.io.IOException;

public class MediaMetadataIntegrityChecker {

    private static final String TAG_LOG = MediaMetadataIntegrityChecker.class.getSimpleName();

    private final MediaMetadata mediaMetadata;

    public MediaMetadataIntegrityChecker(MediaMetadata mediaMetadata) {
        this.mediaMetadata = mediaMetadata;
    }

    public void checkMetadataIntegrity() {
        checkItemsIntegrity(mediaMetadata.getMetadataTable());
    }

    public void checkExcludedMetadataIntegrity() {
        checkItemsIntegrity(mediaMetadata.getExcludedMetadataTable());
    }

    /**
     * Rows are checked and changed one at a time while the query result is still open. Any
     * exception is logged and ends the scan for this table, and both the result and the table are
     * then closed.
     */
    private void checkItemsIntegrity(Table metadata) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Check items integrity for table: " + metadata.getName());
        }
        QueryResult res = null;
        try {
            metadata.open();

            // Select the items that are NOT marked as deleted
            QueryFilter f = metadata.createQueryFilter();
            // Keeps only rows whose deleted column equals 0.
            f.setValueFilter(metadata.getColIndexOrThrow(MediaMetadata.METADATA_DELETED),
                    true, QueryFilter.EQUAL, 0);
            res = metadata.query(f);
            while (res.hasMoreElements()) {
                Tuple item = res.nextElement();
                checkItemIntegrity(item, metadata);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to check items integrity", e);
        } finally {
            try {res.close();} catch (Exception ignored) {}
            try {metadata.close();} catch (Exception ignored) {}
        }
    }

    private void checkItemIntegrity(Tuple item, Table table) throws IOException {
        String itemPath = item.getStringField(item.getColIndexOrThrow(MediaMetadata.METADATA_ITEM_PATH));
        // We count just file:// URL and local file.
        if (!itemPath.startsWith(MediaMetadata.FILE_PROTOCOL) && !itemPath.startsWith("/")) {
            return;
        }
        if (itemPath.startsWith(MediaMetadata.FILE_PROTOCOL)) {
            itemPath = itemPath.substring(MediaMetadata.FILE_PROTOCOL.length());
        }

        File file = new File(itemPath);
        if (!file.exists()) {
            if (MediaMetadataUtils.isOnCloud(item)) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "The item is synchronized, need a soft delete");
                }
                softDeleteFromTable(item, table);
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "The item was not synchronized, need a full delete");
                }
                fullDeleteFromTable(item, table);
            }
        }
    }

    private void softDeleteFromTable(Tuple item, Table table) {
        MediaMetadataUtils.restoreItemToRemote(item, table);
    }

    private void fullDeleteFromTable(Tuple item, Table table) {
        MediaMetadataUtils.removeItem(item.getKey(), table);
    }
}
