package com.gallavio.client.source;

import com.gallavio.storage.Tuple;

/**
 * Implemented by sync sources that can populate metadata tuples
 * with the data of the items they process.
 */
public interface TupleFiller {

    /**
     * Populate a table storage tuple with data relative to the itemToSync.
     * @param metadata the destination metadata
     * @param itemToSync the item being processed
     * @param update set to true if this is called by an update operation
     */
    public void populateTupleWithMetadata(Tuple metadata, 
            MediaSyncItem itemToSync, boolean update);
}
