package com.gallavio.client.source.origin;

import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Tuple;

/**
 * Store origin metadata for a media item
 */
public interface OriginMetadata {
    /**
     * Column names shared by every origin table: the row key and the link to the owning metadata
     * item.
     */
    public static final String _ID = "_id";
    public static final String METADATA_ITEM_ID = "metadata_item_id";
    
    /**
     * Callers open and close this table around each access; the deletion proxy does the same.
     */
    public SQLTable getTable();

    /**
     * This method fills a tuple given a JSON object origin.
     */
    public void fillTupleWithJSONOrigin(Tuple tuple, MediaJSONObject.JSONOrigin jsonOrigin, Long id);    
    
    /**
     * Get origin data linked to a metadata item by its metadata id
     * @param itemId a metadata item id
     * @return a Tuple representing origin metadata if exists linked the given metadata item, null otherwise
     */    
    public Tuple getItemWithMetadataId(Long itemId);
}
