/*
 * Keeps a labels membership table in step with the metadata table it observes. When a metadata
 * item is deleted, the membership rows whose item_id equals the deleted key are deleted too. When
 * the metadata table is reset or dropped, the whole membership table is reset. Inserts and updates
 * need no change. Bulk batches are replayed one operation at a time through the single-tuple
 * callbacks, so a batch of N deletes opens, queries and closes the membership table N times.
 */
package com.gallavio.client.source;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.List;
import java.util.Vector;

public class MetadataLabelsProxy implements TableObserver {
    
    private static final String TAG_LOG = MetadataLabelsProxy.class.getSimpleName();

    /**
     * Opened and closed around each change; every path closes it in a finally block.
     */
    private Table labelsMembership;
    
    public MetadataLabelsProxy(Table labelsMembership) {
        this.labelsMembership = labelsMembership;
    }

    public void tupleInserted(Tuple tuple) {
        // No action on single tuple insertion
    }

    public void tupleUpdated(Tuple tuple) {
        // No action on single tuple update
    }

    /**
     * All matching membership keys are collected first and then removed with a single
     * bulkOperations call. Any failure is logged and swallowed, so the metadata deletion goes
     * ahead and the memberships for that item stay in place.
     */
    public void tupleDeleted(Object key) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Metadata item deleted, removing labels membership accordingly");
        }
        QueryResult qr = null;
        try {
            labelsMembership.open();
            Vector<Table.BulkOperation> bulkOperations = new Vector<Table.BulkOperation>();
            int itemIdIdx = labelsMembership.getColIndexOrThrow("item_id");
            QueryFilter qf = labelsMembership.createQueryFilter();
            // Selects the membership rows whose item_id column matches the deleted metadata key.
            qf.setValueFilter(itemIdIdx, false, QueryFilter.EQUAL, key);
            qr = labelsMembership.query(qf);
            while (qr.hasMoreElements()) {
                Table.BulkOperation op = labelsMembership.new BulkOperation(Table.BulkOperation.DELETE, qr.nextElement().getKey());
                bulkOperations.add(op);
            }
            // With no matching rows, the list passed here is empty.
            labelsMembership.bulkOperations(bulkOperations);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to remove labels membership", ex);
        } finally {
            // The table is closed before the query result, and a close failure is ignored so that
            // qr is still closed.
            try {
                labelsMembership.close();
            } catch(Exception exi) {
                // Usually ignored 
            }
            if (qr != null) {
                qr.close();
            }
        }
    }

    /**
     * Each operation is routed by type to the matching callback, so only DELETE entries change the
     * membership table.
     */
    public void operationsPerformed(List<Table.BulkOperation> list) {
        for (Table.BulkOperation o: list) {
            switch(o.getType()) {
                case Table.BulkOperation.INSERT:
                    tupleInserted(o.getTuple());
                    break;
                case Table.BulkOperation.UPDATE:
                    tupleUpdated(o.getTuple());
                    break;
                case Table.BulkOperation.DELETE:
                    tupleDeleted(o.getDeleteKey());
                    break;
                default:
                    // Ignore
                    break;
            }
        }
    }

    public void tableReset() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Table reset");
        }
        resetLabelsMemberhip();
    }

    public void tableDropped() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Table dropped");
        }
        resetLabelsMemberhip();
    }
    
    /**
     * Clears every membership row, whichever items they belong to, because after a reset or drop
     * the metadata table holds no items for them to refer to.
     */
    private void resetLabelsMemberhip() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resetLabelsMemberhip");
        }
        try {
            labelsMembership.open();
            labelsMembership.reset();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to reset labels membership", ex);
        } finally {
            try {
                labelsMembership.close();
            } catch(Exception exi) {
                // Usually ignored 
            }
        }
    }
}
