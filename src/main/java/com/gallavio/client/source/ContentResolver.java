package com.gallavio.client.source;

import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.IOException;

/**
 * Helper class to sync contents between the MediaProvider and the SourcePlugin.
 *
 */
public abstract class ContentResolver {

    private static final String TAG_LOG = ContentResolver.class.getSimpleName();

    /** The source plugin associated to this ContentResolver */
    protected final SourcePlugin sourcePlugin;

    /**
     * The plugin given here is kept in a field. updateLocalDeletes takes its own plugin argument
     * and uses that one instead.
     */
    public ContentResolver(SourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
    }

    /**
     * Finds and updates the items whose remote item is out of sync because
     * something has been modified locally.
     *
     * @return true if something has been performed, false otherwise.
     */
    public abstract boolean getAndUpdateModifiedItems(LocalOperationsHandler localOperations);

    /**
     * Update item_remote_status for the given item. This method checks if the local file referenced by
     * the item_path field actualy exists. If it doesn't it wull try to update it using the
     * MediaProvider as the file may has been renamed/moved somewhere else.
     *
     * @param updateItem
     * @param metadataTable
     */
    public void updateRemoteStatus(Tuple updateItem, Table metadataTable) {
        // The check runs when the stored path is empty or missing, or when it names a file that no
        // longer exists. A path that still exists is left untouched.
        String itemPathMetadata = MediaMetadataUtils.getItemPath(updateItem), itemPathMediaProvider;

        // Check if the metadata reference an existing file. This may happen because the file was moved or
        // renamed.
        if (!StringUtil.isNotNullNorEmpty(itemPathMetadata) || !new File(itemPathMetadata).exists()) {
            itemPathMediaProvider = getItemPathFromMediaProvider(updateItem);

            if (itemPathMediaProvider != null) {
                if (!itemPathMediaProvider.equals(itemPathMetadata)) {
                    int index;

                    /*
                     * Update item path to point to the "renamed/moved" file
                     */
                    index = updateItem.getColIndexOrThrow("item_path");
                    updateItem.setField(index, "file://" + itemPathMediaProvider);

                    /*
                     * Reset the remote dirty flag of the item.
                     */
                    index = updateItem.getColIndexOrThrow("item_remote_dirty");
                    updateItem.setField(index, 0L);

                    MediaMetadataUtils.updateItem(updateItem, metadataTable);
                }
            } else {
                // If the file has been deleted set item_path to empty.
                if (StringUtil.isNotNullNorEmpty(itemPathMetadata)) {
                    int index = updateItem.getColIndexOrThrow("item_path");
                    updateItem.setField(index, "");
                    
                    MediaMetadataUtils.updateItem(updateItem, metadataTable);
                }
            }
        }
    }

    /**
     * Returns the absolute path to the file referenced by item by querying the
     * MiediaProvider.
     */
    protected abstract String getItemPathFromMediaProvider(Tuple updateItem);

    /**
     * Update item_remote_status to indicate items whose local file does not exist anymore
     * and has not been synced yet.
     *
     * @param sourcePlugin
     */
    public void updateLocalDeletes(SourcePlugin sourcePlugin) {
        Table metadataTable = sourcePlugin.getMetadataTable();
        QueryResult qr = null;
        QueryFilter queryFilter = metadataTable.createQueryFilter();
        int index;

        /*
         * Read the items from the metadata table, filtering on the item_path column.
         */
        try {
            // The table is closed in finally before the results are walked. Each update is then
            // written through getMetadataTable.
            metadataTable.open();

            index = metadataTable.getColIndexOrThrow("item_path");
            // Filters on item_path with filter operator 7 against an empty string.
            queryFilter.setValueFilter(index, true, QueryFilter.NOT_LIKE, "");

            qr = metadataTable.query(queryFilter);
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Error getting local items on " + sourcePlugin.getTag(), ioe);
        } finally {
            try {
                metadataTable.close();
            } catch (IOException e) {
            }
        }

        if (qr != null) {
            Tuple deletedItem;

            while(qr.hasMoreElements()) {
                deletedItem = qr.nextElement();

                // Each matching row goes through updateRemoteStatus, which may rewrite its path or
                // clear it.
                updateRemoteStatus(deletedItem, sourcePlugin.getMetadataTable());
            }
            qr.close();
        }
    }
}
