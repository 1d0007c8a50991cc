/*
 * Keeps an origin table in step with the metadata table it observes. When a metadata row is
 * deleted, the origin row whose metadata_item_id matches that key is looked up and deleted. A
 * reset or a drop of the metadata table resets the whole origin table. Inserts and updates do
 * nothing, whether they come singly or in a bulk batch. Each removal or reset opens the origin
 * table, works on it and closes it in a finally block, and failures are logged instead of being
 * thrown back to the notifying table.
 */
package com.gallavio.client.source.origin;

import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Observes metadata table status to manage origin data accordingly. 
 *  - on a metadata item deletion this proxy will delete
 *    the linked origin item, if any
 * 
 * Reset and drop are directly linked to origin metadata, thus it will 
 * be reset or dropped as well
 * 
 * Updates and inserts are ignored
 */
public class OriginMetadataDeletionProxy implements TableObserver {
    private static final String TAG_LOG = OriginMetadataDeletionProxy.class.getSimpleName();
    
    private OriginMetadata originMetadata;
    
    public OriginMetadataDeletionProxy(OriginMetadata originMetadata) {
        this.originMetadata = originMetadata;
    }

    public void tupleInserted(Tuple tuple) {
        // Nothing to do here
    }

    public void tupleUpdated(Tuple tuple) {
        // Nothing to do here
    }    

    /**
     * The deleted key may arrive as a Long or as a String. A String is parsed with Long.valueOf,
     * which throws NumberFormatException for non-numeric text. Any other type, or null, leaves
     * metadataId null, so nothing is removed.
     */
    public void tupleDeleted(Object keyObj) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Metadata item deleted, removing related"
                    + " origin item if any");
        }
        Long metadataId = null;
        if (keyObj instanceof Long) {
            metadataId = (Long)keyObj;
        } else if (keyObj instanceof String) {
            metadataId = Long.valueOf((String)keyObj);
        }

        if(metadataId != null) {
            Tuple originItem = originMetadata.getItemWithMetadataId(metadataId);
            if(originItem!=null) {
                removeOriginItem(originItem);
            }
        }
    }
    
    /**
     * Deletes by the origin row's own key, not by the metadata id. The table must be opened before
     * delete, and closing it in finally releases it even when delete fails.
     */
    private void removeOriginItem(Tuple originItem) {
        try {
            originMetadata.getTable().open();
            originMetadata.getTable().delete(originItem.getKey());
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Origin item removed for metadata item with "
                    + "key " + originItem.getKey());
            }            
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to remove origin item for key " 
                    + originItem.getKey(), ex);
        } finally {
            try {
                originMetadata.getTable().close();
            } catch (IOException ex) {
                // Ignore
            }
        }
    }

    public void tableReset() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Table reset");
        }        
        resetOriginMetadata();
    }

    public void tableDropped() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Table dropped");
        }        
        resetOriginMetadata();
    }
    
    /**
     * Empties the origin table rather than dropping it, for both a metadata reset and a metadata
     * drop.
     */
    private void resetOriginMetadata() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resetOriginMetadata");
        }        
        try { 
            originMetadata.getTable().open();
            originMetadata.getTable().reset();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to reset origin metadata", ex);
        } finally {
            try { 
                originMetadata.getTable().close();
            } catch (Exception ex) {}
        }
    }
    
    /**
     * Replays a bulk batch through the single-row callbacks in list order; operation types other
     * than the three handled here are skipped.
     */
    public void operationsPerformed(List<Table.BulkOperation> ops) {
        for (Table.BulkOperation o: ops) {
            switch (o.getType()) {
                case Table.BulkOperation.INSERT: tupleInserted(o.getTuple()); break;
                case Table.BulkOperation.UPDATE: tupleUpdated(o.getTuple()); break;
                case Table.BulkOperation.DELETE: tupleDeleted(o.getDeleteKey()); break;
            }            
        }
    }
}
