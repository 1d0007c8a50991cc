/*
 * Forwards every change reported on the folders table to the application bus as a
 * FoldersBusMessage tagged with the table and an action. Inserts and updates carry the tuple,
 * deletes carry only the key, and a reset carries neither. A dropped table is logged but sends no
 * message. Bulk operations are unpacked into one message per operation, in list order.
 */
package com.gallavio.client.source;

import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

import java.util.List;

public class FoldersBusProxy implements TableObserver {

    private static final String TAG_LOG = FoldersBusProxy.class.getSimpleName();
    private Table table;

    public FoldersBusProxy(Table table) {
        this.table = table;
    }

    public void tupleInserted(Tuple tuple) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Tuple inserted");
        }
        BusMessage msg = new FoldersBusMessage(table, FoldersBusMessage.ACTION_INSERTED, tuple, null);
        BusService.sendMessage(msg);
    }

    public void tupleUpdated(Tuple tuple) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Tuple updated");
        }
        BusMessage msg = new FoldersBusMessage(table, FoldersBusMessage.ACTION_UPDATED, tuple, null);
        BusService.sendMessage(msg);
    }

    public void tupleDeleted(Object key) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Tuple deleted");
        }
        // Only the key is sent, since the row content no longer exists after a delete.
        BusMessage msg = new FoldersBusMessage(table, FoldersBusMessage.ACTION_DELETED, null, key);
        BusService.sendMessage(msg);
    }

    public void tableReset() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Table reset");
        }
        BusMessage msg = new FoldersBusMessage(table, FoldersBusMessage.ACTION_RESET, null, null);
        BusService.sendMessage(msg);
    }

    /**
     * Sends no message, so bus listeners are not told when the table is dropped.
     */
    public void tableDropped() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Table dropped");
        }
    }

    /**
     * Replays each bulk operation through the single-row handlers, so listeners see the same
     * messages as for individual changes; operation types other than insert, update and delete are
     * skipped.
     */
    public void operationsPerformed(List<Table.BulkOperation> ops) {
        for (Table.BulkOperation bulkOperation : ops) {
            switch (bulkOperation.getType()) {
                case Table.BulkOperation.INSERT:
                    tupleInserted(bulkOperation.getTuple());
                    break;
                case Table.BulkOperation.UPDATE:
                    tupleUpdated(bulkOperation.getTuple());
                    break;
                case Table.BulkOperation.DELETE:
                    tupleDeleted(bulkOperation.getDeleteKey());
                    break;
                default:
                    break;
            }
        }
    }
}
