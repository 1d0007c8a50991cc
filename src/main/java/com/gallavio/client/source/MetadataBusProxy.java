/*
 * Turns the change callbacks of one metadata table into MetadataBusMessages on the bus, tagging
 * each with the table and plugin given at construction. Single inserts, updates and deletes each
 * send one message right away. A bulk batch is collected and sent once as a
 * MetadataMultipleOperationsBusMessage, which wraps the per-operation messages in batch order. A
 * reset sends a message with neither tuple nor key, and a dropped table sends nothing.
 */
package com.gallavio.client.source;

import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * This client of the metadata table send the corresponding
 * notifications (MetadataBusMessages) each client of the notification bus.
 *
 */
public class MetadataBusProxy implements TableObserver {

    private static final String TAG_LOG = MetadataBusProxy.class.getSimpleName();

    /**
     * Fetched once at construction and used by the single-change callbacks; operationsPerformed
     * calls Bus.getInstance() again instead.
     */
    private Bus bus = Bus.getInstance();
    private Table table;
    private RefreshablePlugin refreshablePlugin;
    
    public MetadataBusProxy(Table table, RefreshablePlugin refreshablePlugin) {
        this.table = table;
        this.refreshablePlugin = refreshablePlugin;
    }
    
    public void tupleInserted(Tuple tuple) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Tuple inserted");
        }
        // The key is passed as null; receivers get it from the tuple through
        // MetadataBusMessage.getKey.
        BusMessage msg = new MetadataBusMessage(table, refreshablePlugin, MetadataBusMessage.ACTION_INSERTED, tuple, null);
        bus.sendMessage(msg);
    }

    public void tupleUpdated(Tuple tuple) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Tuple updated");
        }
        BusMessage msg = new MetadataBusMessage(table, refreshablePlugin, MetadataBusMessage.ACTION_UPDATED, tuple, null);
        bus.sendMessage(msg);
    }

    public void tupleDeleted(Object key) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Tuple deleted");
        }
        // Here the tuple can't be provided.
        BusMessage msg = new MetadataBusMessage(table, refreshablePlugin, MetadataBusMessage.ACTION_DELETED, null, key);
        bus.sendMessage(msg);
    }

    /**
     * Each operation reads both getTuple and getDeleteKey, but only the one that fits its type is
     * used: insert and update messages carry the tuple, and delete messages carry the key. For
     * example, a batch of INSERT, DELETE and an unknown type produces a wrapper holding two
     * messages, and the unknown one is dropped.
     */
    public void operationsPerformed(List<Table.BulkOperation> list) {

        List<MetadataBusMessage> messages = new ArrayList<MetadataBusMessage>();
        Tuple tuple;
        Object key;

        for (Table.BulkOperation o: list) {
            tuple = o.getTuple();
            key   = o.getDeleteKey();
            switch(o.getType()) {
                case Table.BulkOperation.INSERT:
                    messages.add(
                       new MetadataBusMessage(table, refreshablePlugin, MetadataBusMessage.ACTION_INSERTED, tuple, null)
                    );
                    break;
                case Table.BulkOperation.UPDATE:
                    messages.add(
                       new MetadataBusMessage(table, refreshablePlugin, MetadataBusMessage.ACTION_UPDATED, tuple, null)
                    );
                    break;
                case Table.BulkOperation.DELETE:
                    messages.add(
                       new MetadataBusMessage(table, refreshablePlugin, MetadataBusMessage.ACTION_DELETED, null, key)
                    );
                    break;
                default:
                    // Ignore
                    break;
            }
        }

        // An empty batch, or one made only of unknown operation types, sends nothing rather than
        // an empty wrapper.
        if (messages.size() > 0) {
            MetadataMultipleOperationsBusMessage multipleOperationsMessage = new MetadataMultipleOperationsBusMessage(
                table, refreshablePlugin, messages
            );
            Bus.getInstance().sendMessage(multipleOperationsMessage);
        }
    }

    public void tableReset() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Table reset");
        }
        // Both tuple and key are null, so receivers can use only the action, table and plugin.
        BusMessage msg = new MetadataBusMessage(table, refreshablePlugin, MetadataBusMessage.ACTION_RESET, null, null);
        bus.sendMessage(msg);
    }

    public void tableDropped() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Table dropped");
        }
        // No action for table dropped.
    }

}
