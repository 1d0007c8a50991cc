package com.gallavio.client.source;

import com.gallavio.platform.NetworkStatus;
import com.gallavio.util.bus.BusMessage;

/**
 * Bus event sent when the network connectivity of the device changes.
 */
public class ConnectivityChangeMessage extends BusMessage {

    /**
     * Fixed at construction, so every listener reads the same status.
     */
    private final NetworkStatus networkStatus;

    public ConnectivityChangeMessage(NetworkStatus networkStatus) {
        this.networkStatus = networkStatus;
    }

    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }
}
