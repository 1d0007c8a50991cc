package com.gallavio.client.engine;

import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.bus.BusMessage;

import java.util.List;

/**
 * Bus message posted when a SaveItemsTask starts. It keeps the task and forwards each query to it,
 * so receivers can read its plugin and item ids and check, while downloads finish, whether an item
 * is still pending.
 */
public class SaveItemsTaskStartedMessage extends BusMessage {
    private final SaveItemsTask saveItemsTask;
    
    public SaveItemsTaskStartedMessage(SaveItemsTask saveItemsTask) {
        this.saveItemsTask = saveItemsTask;
    }
    
    public boolean isItemDownloadPending(Long itemId, SourcePlugin sourcePlugin) {
        return saveItemsTask.isItemDownloadPending(itemId, sourcePlugin);
    }
    
    public RefreshablePlugin getRefreshablePlugin() {
        return saveItemsTask.getRefreshablePlugin();
    }
    
    public List<Long> getItemsIds() {
        return saveItemsTask.getItemsIds();
    }

}
