/*
 * Forwards metadata change events from the bus to a single MetadataChangeListener, but only events
 * about one specific table of one specific refreshable plugin. Single-operation and
 * multiple-operation metadata messages are matched the same way, against the plugin and table
 * given to the constructor. The listener can be set or replaced at any time, and matching messages
 * are dropped while no listener is set.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.storage.Table;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

public class MetadataTableEventHandler implements BusMessageHandler {

    private static final String TAG_LOG = MetadataTableEventHandler.class.getSimpleName();

    private MetadataChangeListener listener;
    private Table table;
    private RefreshablePlugin refreshablePlugin;

    public MetadataTableEventHandler(Table table, RefreshablePlugin refreshablePlugin) {
        this.table = table;
        this.refreshablePlugin = refreshablePlugin;
    }

    public void setListener(MetadataChangeListener listener) {
        this.listener = listener;
    }

    public MetadataChangeListener getListener() {
        return listener;
    }

    public void receiveMessage(BusMessage message) {
        if(message instanceof MetadataBusMessage) {
            MetadataBusMessage metadataMessage = (MetadataBusMessage)message;

            // If we have observed changes in the table on the refreshable plugin
            // we are interested in we can proceed to notify the listener
            if(metadataMessage.getRefreshablePlugin() == refreshablePlugin &&
                metadataMessage.getTable() == table && listener != null) {
                listener.metadataChanged();
            }
        } else if(message instanceof MetadataMultipleOperationsBusMessage) {
            MetadataMultipleOperationsBusMessage metadataMultipleOperationsBusMessage = (MetadataMultipleOperationsBusMessage)message;

            // The comparison uses ==, so an equal but distinct Table or plugin instance does not
            // match and no notification is sent.
            if(metadataMultipleOperationsBusMessage.getRefreshablePlugin() == refreshablePlugin &&
                metadataMultipleOperationsBusMessage.getTable() == table && listener != null) {
                listener.metadataChanged();
            }
        }
    }

    public boolean runOnSeparateThread() {
        // Returns false to the bus, so no separate thread is requested for the listener call.
        return false;
    }
}
