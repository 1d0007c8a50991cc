package com.gallavio.client.controller;

import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelMembership;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * This class represent a filter for a specific label and label membership.
 */
public class LabelFilter {
    private static final String TAG_LOG = LabelFilter.class.getSimpleName();

    private Set<Long> itemIds = new HashSet<Long>();

    /**
     * Loads, once and at construction, the ids of all items with this label. On a query error the
     * set stays empty and the error is only logged.
     */
    public LabelFilter(Label label, LabelMembership labelMembership) {
        SQLTable table = (SQLTable) labelMembership.getTable();

        QueryResult qr = null;
        try {
            // Open the table
            table.open();

            // Query
            qr = table.query(new String[] {table.getName() + ".item_id"}, null,
                    table.getName() + ".label_id = " + label.getId(), null, null, null, null, null, null, true);

            // Scan the query results
            if (qr != null) {
                Tuple tupleWithLabel;
                while (qr.hasMoreElements()) {
                    tupleWithLabel = qr.nextElement();
                    itemIds.add(tupleWithLabel.getLongField(0));
                }
            }
        } catch(IOException ex) {
            Log.error(TAG_LOG, "Cannot query the membership table", ex);
        } finally {
            try {
                // The table is closed in finally even when the query fails. A close failure is
                // logged, and qr is still closed.
                table.close();
            } catch(Exception ex1) {
                Log.error(TAG_LOG, "Failed to query table", ex1);
            }
            if (qr != null) {
                qr.close();
            }
        }
    }

    /**
     * Returns the number of items to show
     * @return the item number
     */
    public long getItemNumber() {
        return itemIds.size();
    }

    /**
     * Returns the itemIds
     * @return a Set with the ids of the filtered items
     */
    public Set<Long> getItemIds() {
        // The live set is returned, not a copy.
        return itemIds;
    }
}
