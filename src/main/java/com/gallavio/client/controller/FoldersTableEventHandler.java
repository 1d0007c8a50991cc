/*
 * Forwards each FoldersBusMessage to the registered MetadataChangeListener as a metadata change.
 * Other messages, or a null listener, are ignored.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.FoldersBusMessage;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

public class FoldersTableEventHandler implements BusMessageHandler {
    private MetadataChangeListener listener;

    public void setListener(MetadataChangeListener listener) {
        this.listener = listener;
    }

    public void receiveMessage(BusMessage message) {
        if(message instanceof FoldersBusMessage) {
            if(listener != null) {
                listener.metadataChanged();
            }
        }
    }

    /**
     * Returns true, asking for delivery on a separate thread.
     */
    public boolean runOnSeparateThread() {
        return true;
    }

}
