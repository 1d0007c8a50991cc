/*
 * Carries one change to a metadata table across the bus: the table, the owning plugin, an action
 * code, and whichever of tuple or key the sender had. Missing parts are filled in on demand.
 * getKey takes the key from the tuple, getTuple loads the row by key through MediaMetadataUtils
 * and caches it, and reloadTuple always loads the row again. A delete message carries only the
 * key.
 */
package com.gallavio.client.source;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.BusMessage;

/**
 * Bus event broadcasted when a metadata item gets inserted / updated / deleted.
 */
public class MetadataBusMessage extends BusMessage {

    private static final String TAG_LOG = "MetadataBusMessage";

    // Possible actions
    public static final int ACTION_INSERTED = 0;
    public static final int ACTION_UPDATED  = 1;
    public static final int ACTION_DELETED  = 2;
    public static final int ACTION_RESET    = 3;
    /**
     * One of the ACTION_ constants above; the constructor does not check the value.
     */
    private int action;

    private Tuple tuple;

    private Table table;

    private RefreshablePlugin refreshablePlugin;

    private Object key;
    
    /**
     * getKey needs the tuple when key is null, and getTuple needs the key when tuple is null, so
     * the getters depend on which one the sender supplied.
     */
    public MetadataBusMessage(Table table, RefreshablePlugin refreshablePlugin, int action, Tuple tuple, Object key) {
        this.table = table;
        this.action = action;
        this.refreshablePlugin = refreshablePlugin;
        this.tuple = tuple;
        this.key = key;
    }
    
    public int getAction() {
        return action;
    }
    
    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    public Table getTable() {
        return table;
    }

    public Object getKey() {
        if (key == null) {
            key = tuple.getKey();
        }
        return key;
    }

    public Tuple getTuple() {
        if (tuple == null) {
            // Retrieve it since it wasn't provided
            tuple = MediaMetadataUtils.retrieveItemTuple(key, table);
        }
        return tuple;
    }

    /**
     * Unlike getTuple, this always queries the table and replaces any cached tuple. It goes
     * through getKey so that a message built only from a tuple still has a key to look up.
     */
    public Tuple reloadTuple() {        
        // Force reloading
        tuple = MediaMetadataUtils.retrieveItemTuple(getKey(), table);
        return tuple;
    }
}
