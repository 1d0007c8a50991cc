/*
 * Bundles the per-operation MetadataBusMessages of one bulk batch on a metadata table into a
 * single bus event, along with that table and its plugin. The list is kept as given, so receivers
 * see the operations in batch order. Each inner message still supplies its own action, tuple or
 * key.
 */
package com.gallavio.client.source;

import com.gallavio.storage.Table;
import com.gallavio.util.bus.BusMessage;

import java.util.List;

/**
 * Bus event broadcasted when a metadata item gets inserted / updated / deleted.
 */
public class MetadataMultipleOperationsBusMessage extends BusMessage {

    private Table table;

    private RefreshablePlugin refreshablePlugin;

    private List<MetadataBusMessage> messages;
    
    public MetadataMultipleOperationsBusMessage(Table table, RefreshablePlugin refreshablePlugin, List<MetadataBusMessage> messages) {
        this.table = table;
        this.refreshablePlugin = refreshablePlugin;
        this.messages = messages;
    }
    
    public List<MetadataBusMessage> getMetadataBusMessages() {
        return messages;
    }
    
    public Table getTable() {
        return table;
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }
}
