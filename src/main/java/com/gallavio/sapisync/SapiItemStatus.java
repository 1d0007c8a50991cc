package com.gallavio.sapisync;

import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SyncItem;

/**
 * The outcome of sending one item over the server API: the item, the status (0 ok, 2 server
 * full, 6 the server already has it, 7 error, 8 error never to retry), and the guid and last
 * update time (decimal ms) the server gave.
 */
public class SapiItemStatus extends ItemStatus {

    private final SyncItem syncItem;
    private final String remoteItemKey;
    private final String remoteItemLastUpdate;

    public SapiItemStatus(SyncItem syncItem, int status, String remoteItemKey, String remoteItemLastUpdate) {
        // The key is taken from syncItem, so syncItem must not be null.
        super(syncItem.getKey(), status);
        this.syncItem = syncItem;
        this.remoteItemKey = remoteItemKey;
        // Decimal milliseconds held as text; parse it to a number before comparing.
        this.remoteItemLastUpdate = remoteItemLastUpdate;
    }

    public SyncItem getSyncItem() {
        return syncItem;
    }

    public String getRemoteItemKey() {
        return remoteItemKey;
    }

    public String getRemoteItemLastUpdate() {
        return remoteItemLastUpdate;
    }
}
