package com.gallavio.client.engine;

import com.gallavio.client.controller.TranscodedVersion;
import com.gallavio.storage.Tuple;

/**
 * An interface for a component able to refresh / retrieve the metadata of an item.
 */
public interface ItemMetadataRefresher {
    /**
     * Refresh the item metadata. This will trigger a metadata request. The returned
     * metadata is updated in the metadata store
     * 
     * @param item the item to be refreshed
     * @return the item tuple fetched from the metadata store
     */
    Tuple refreshItemMetadata(Tuple item);

    /**
     * Refresh the item metadata according to the value of refreshAlways. If refreshAlways
     * is true the metadata are refreshed unconditionally. If it is false it is refreshed
     * only if the item doesn't have the preview url in the metadata store (this could happen
     * because the metadata of an item was fetched but the preview url was not available
     * because the preview processing was not finished).
     *
     * The returned metadata are updated in the metadata store
     *
     * @param item the item to be refreshed
     * @param refreshAlways true to do an unconditional refresh, false to refresh
     * only in some conditions
     */
    Tuple refreshItemMetadata(Tuple item, boolean refreshAlways);

    /**
     * Refresh the item temporary metadata (the transcoded information).
     * This will trigger a metadata request. The returned
     * metadata is updated in the metadata store
     *
     * @param item the item to be refreshed
     * @return the transcoded version of the item
     */
    TranscodedVersion refreshItemTemporaryMetadata(Tuple item);

}
