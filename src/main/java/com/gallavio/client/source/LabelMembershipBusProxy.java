/*
 * Republishes change notifications from a storage table onto the message bus. Each insert, update,
 * delete or reset becomes one LabelMembershipBusMessage that carries the plugin and table given at
 * construction, and it is passed to the static BusService.sendMessage. Bulk changes are unrolled
 * through the same single-change handlers, so listeners see them as separate messages. Dropping
 * the table sends nothing.
 */
package com.gallavio.client.source;

import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

import java.util.List;

public class LabelMembershipBusProxy implements TableObserver {

    private static final String TAG_LOG = LabelMembershipBusProxy.class.getSimpleName();

    /**
     * Set once by the constructor and attached to every outgoing message, so receivers can tell
     * which source and table changed.
     */
    private SourcePlugin sourcePlugin;
    private Table table;

    public LabelMembershipBusProxy(SourcePlugin sourcePlugin, Table table) {
        this.sourcePlugin = sourcePlugin;
        this.table = table;
    }

    public void tupleInserted(Tuple tuple) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Tuple inserted");
        }
        // Message type 0: insert
        BusMessage msg = new LabelMembershipBusMessage(sourcePlugin, table, LabelMembershipBusMessage.ACTION_INSERTED, tuple, null);
        BusService.sendMessage(msg);
    }

    public void tupleUpdated(Tuple tuple) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Tuple updated");
        }
        // Message type 1: update
        BusMessage msg = new LabelMembershipBusMessage(sourcePlugin, table, LabelMembershipBusMessage.ACTION_UPDATED, tuple, null);
        BusService.sendMessage(msg);
    }

    /**
     * The message gets a null tuple and only the key, so receivers cannot read the deleted row's
     * contents from it.
     */
    public void tupleDeleted(Object identifier) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Tuple deleted");
        }
        // Message type 2: delete, carries only the deleted key
        BusMessage msg = new LabelMembershipBusMessage(sourcePlugin, table, LabelMembershipBusMessage.ACTION_DELETED, null, identifier);
        BusService.sendMessage(msg);
    }

    public void tableReset() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Table reset");
        }
        // Message type 3: reset
        BusMessage msg = new LabelMembershipBusMessage(sourcePlugin, table, LabelMembershipBusMessage.ACTION_RESET, null, null);
        BusService.sendMessage(msg);
    }

    /**
     * Only logs; no bus message is sent, unlike a reset.
     */
    public void tableDropped() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Table dropped");
        }
        // Do nothing
    }

    /**
     * Operations are forwarded in list order, one message each, so a list of two inserts and a
     * delete sends three messages. Any other operation type matches no case and is skipped
     * silently.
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
            }
        }
    }

}
