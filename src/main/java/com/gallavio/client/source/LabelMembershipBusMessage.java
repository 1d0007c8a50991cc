package com.gallavio.client.source;

import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.BusMessage;

/**
 * Bus event broadcasted when a row of a source's label membership table gets inserted / updated /
 * deleted, or when the table is reset. Sent by the LabelMembershipBusProxy.
 */
public class LabelMembershipBusMessage extends BusMessage {

    // Possible actions
    public static final int ACTION_INSERTED = 0;
    public static final int ACTION_UPDATED  = 1;
    public static final int ACTION_DELETED  = 2;
    public static final int ACTION_RESET    = 3;

    private final SourcePlugin sourcePlugin;
    private final Table table;
    private final int action;
    private final Tuple tuple;
    private final Object key;

    /**
     * sourcePlugin tells which source's membership table changed. Key may be null when a tuple is
     * given.
     */
    public LabelMembershipBusMessage(SourcePlugin sourcePlugin, Table table, int action, Tuple tuple, Object key) {
        this.sourcePlugin = sourcePlugin;
        this.table = table;
        this.action = action;
        this.tuple = tuple;
        this.key = key;
    }

    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    public int getAction() {
        return action;
    }

    public Table getTable() {
        return table;
    }

    public Tuple getTuple() {
        return tuple;
    }

    /**
     * The key given, or the key of the tuple when only the tuple was given.
     */
    public Object getKey() {
        // A key that was given wins over the tuple's key. With neither, null is returned.
        if (key == null && tuple != null) {
            return tuple.getKey();
        }
        return key;
    }
}
