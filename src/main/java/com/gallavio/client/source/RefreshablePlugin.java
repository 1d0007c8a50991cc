package com.gallavio.client.source;

import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.localization.Localization;
import com.gallavio.storage.Table;
import com.gallavio.sync.SyncSource;

/**
 * A plugin that is able to refresh its data
 */
public interface RefreshablePlugin {

    public Table getMetadataTable();
    public String getSapiDataType();
    public String getLabel();
    public boolean isMedia();
    public RefreshablePluginConfig getConfig();
    public int getId();
    public RefreshablePluginMonitor getMonitor();
    public SyncSource getSyncSource();
    public RescheduleStrategyProvider getSyncTaskRescheduleStrategy();
    public ItemDownloadTask createDownloadItemToGalleryTask(String url, 
            String ext,
            Long itemId, 
            String path, 
            String guid, 
            Table metadataTable, 
            Localization localization,
            RescheduleStrategyProvider rescheduleStrategyProvider);
    public ItemCastInfo getItemCastInfo();

    public String getTag();
    public String getDefaultStoreToDirectory();
    public String getTempDirectory();
    
    public int getUiSourceIndex();

    /**
     * Invoked to inform the plugin that a refresh is starting.
     * 
     * @param refreshMode the requested refresh mode
     * 
     * @return the specific refresh mode
     */
    public int prepareRefresh(int refreshMode);
    
}
