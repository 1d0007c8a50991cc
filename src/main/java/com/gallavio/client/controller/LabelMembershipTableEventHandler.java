package com.gallavio.client.controller;

import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * Handler used to listen bus events.
 */
public class LabelMembershipTableEventHandler implements BusMessageHandler {

    /**
     * The listener to call for the metadata changed event
     */
    private MetadataChangeListener listener;

    /**
     * Set the listener
     * @param listener the listener to call for metadata changed event
     */
    public void setListener(MetadataChangeListener listener) {
        this.listener = listener;
    }

    /**
     * receive a message
     * @param message the message which core listener sent
     */
    public void receiveMessage(BusMessage message) {
        // Any label membership change triggers a metadata refresh. Other bus messages are ignored,
        // as is a message when no listener is set.
        if (message instanceof LabelMembershipBusMessage) {
            if(listener != null) {
                listener.metadataChanged();
            }
        }
    }

    /**
     * runs on separate thread
     * @return true
     */
    public boolean runOnSeparateThread() {
        // The listener is called off the bus thread, so it must not touch the UI directly.
        return true;
    }
}
