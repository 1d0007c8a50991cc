package com.gallavio.syncml.spds;

import com.gallavio.sync.SourceConfig;
import com.gallavio.syncml.protocol.DataStore;

/**
 * The configuration of a source synced over SyncML: a SourceConfig with the data store that
 * describes the source in the device info.
 */
public class SyncMLSourceConfig extends SourceConfig {

    private final DataStore dataStore;

    public SyncMLSourceConfig(String name, String type, String remoteUri, DataStore dataStore) {
        super(name, type, remoteUri);
        this.dataStore = dataStore;
    }

    /**
     * Can be null; the device info is then sent with no data store.
     */
    public DataStore getDataStore() {
        return dataStore;
    }
}
