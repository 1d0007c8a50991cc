package com.gallavio.sapisync.source;

import com.gallavio.sync.SyncItem;

/**
 * A sync item exchanged over the server API: it also knows the item's server id (guid) and
 * whether its content, not only its metadata, changed.
 */
public class SapiSyncItem extends SyncItem {

    private String guid;
    private boolean contentUpdated = false;

    public SapiSyncItem(String key) {
        super(key);
    }

    public SapiSyncItem(String key, String type, char state, String parent) {
        super(key, type, state, parent);
    }

    public SapiSyncItem(SapiSyncItem copy) {
        super(copy);
        this.guid = copy.guid;
        this.contentUpdated = copy.contentUpdated;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public boolean isContentUpdated() {
        return contentUpdated;
    }

    public void setIsContentUpdated(boolean contentUpdated) {
        this.contentUpdated = contentUpdated;
    }
}
