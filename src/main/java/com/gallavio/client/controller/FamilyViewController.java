package com.gallavio.client.controller;

import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

/**
 * Represents a common controller logic for Family Wall like views
 */

public abstract class FamilyViewController extends ThumbnailsGridViewController {

    /**
     * The object responsible of handling metadata changes sent by
     * the used plugin
     */
    protected MetadataTableEventHandler metadataTableEventHandler;
    
    /**
     * The listener which is attached to the metadata event handler and is 
     * responsible of update the view data and the underlying FPs
     */
    protected MetadataTableBasicUpdater metadataUpdater;

    /**
     * Tells whether the view is registered on the bus for receiving
     * notifications of metadata table changes for the current source
     */
    protected boolean registeredOnBus = false;

    /**
     * Family plugin managing this view
     */
    protected FamilyPlugin familyPlugin;
    
    /**
     * The thumbnailsProvider
     */
    private final ThumbnailsProvider thumbnailsProvider;
    
    /**
     * Creates a controller for the given view
     *
     * @param thumbnailsGridView the view to control
     * @param controller the application controller
     */
    public FamilyViewController(ThumbnailsGridView thumbnailsGridView, Controller controller) {
        // The family plugin's sync source is cast to SapiSyncSource, so any other type throws
        // ClassCastException here.
        super(thumbnailsGridView, controller);
        familyPlugin = controller.getSourcePluginManager().getFamilyPlugin();
        this.thumbnailsProvider = new ThumbnailsProvider((SapiSyncSource) familyPlugin.getSyncSource(), controller);
    }

    /**
     * Return whether or not searching is enabled within the views controlled by
     * this controller
     * 
     * @return whether or not searching is enabled
     */
    @Override
    public boolean supportsSearchFilter() {
        return true;
    }

    /**
     * Does nothing: selecting all items is not supported in this view
     */
    @Override
    public void selectAllItems() {
    }

    /**
     * Open the item corresponding to the given id using a Previewer.
     *
     * @param itemId the id of the item to open
     */
    @Override
    protected void openItem(Long itemId) {
        // The previewer opens on the same search-filtered results shown in the grid, starting at
        // the chosen item.
        Previewer previewer = new Previewer(null, controller);
        QueryResultProvider provider = getQueryResultProvider()
        .withSearchStringFilter(getSearchFilter(), getFilterFromSearch())
        .atItemId(itemId);
        previewer.open(provider, Previewer.VIEW_SOURCE_FAMILY_HUB_CREEN);
    }

    /**
     * Unregister this view from the Bus to stop to receive changes notification from
     * the Family Wall metadata table
     */
    protected void unregisterBusListener() {
        // Both message types must be unregistered to match the two registrations in
        // registerBusListenerIfNeeded.
        BusService.unregisterMessageHandler(
            MetadataBusMessage.class, metadataTableEventHandler);
        BusService.unregisterMessageHandler(
            MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);
        registeredOnBus = false;
    }

    /**
     * Get the Family metadata table
     * @return metadata table
     */
    protected Table getFamilyMetadataTable() {
        return familyPlugin.getFamilyItemsMetadata().getMetadataTable();
    }

    /**
     * Registers this view on the Bus to receive changes notification from
     * the used metadata table.
     */
    protected void registerBusListenerIfNeeded() {
        // The registeredOnBus flag stops the handler from being registered twice. After an
        // unregister it registers again.
        if(!registeredOnBus) {
            // The handler and updater are made only once and then reused every time the view
            // registers again.
            if(metadataTableEventHandler == null) {
                // Create the event table handler and the updater
                metadataTableEventHandler = new MetadataTableEventHandler(getFamilyMetadataTable(), familyPlugin);
                // We create the updater using the factory method which
                // subclasses can override
                metadataUpdater = getThumbnailsGridViewBasicUpdater();
                // Now we set the updater as listener of the metadata events
                metadataTableEventHandler.setListener(metadataUpdater);
            }
            BusService.registerMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
            BusService.registerMessageHandler(MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);

            registeredOnBus = true;
        }
    }

    /**
     * Factory method which returns the updater used by this controller. 
     */    
    protected MetadataTableBasicUpdater getThumbnailsGridViewBasicUpdater() {
        // Any change to the metadata reloads the data set and redraws the view.
        return new MetadataTableBasicUpdater(new Runnable() {
                public void run() {
                    reloadDataSetAndUpdateView();
                }
            }
        );
    }
    
    /**
     * Bind the specified metadata to the thumbnail view, using the local
     * thumbnail when available.
     * @param thumbnailView the ThumbnailView to bind
     * @param metadata the metadata Tuple to bind
     * @param bindToken the bind token
     * @return whether a remote thumbnail must be fetched
     */
    @Override
    public boolean bindMetadataAndLocalThumbnail(ThumbnailView thumbnailView, Tuple metadata, ThumbnailView.BindToken bindToken) {
        // The base binding runs first. After it, this method only decides which thumbnail to use.
        super.bindMetadataAndLocalThumbnail(thumbnailView, metadata, bindToken);

        ThumbnailsProvider.ThumbnailInfo thumbnailInfo = thumbnailsProvider.getLocalThumbnail(metadata);
        boolean remoteThumbnailAvailable;

        // A local thumbnail always wins, and no remote fetch is requested.
        if(StringUtil.isNotNullNorEmpty(thumbnailInfo.localPath)) {
            // The local thumbnail is available. We bind it using the thumbnail path
            thumbnailView.setThumbnailPath(thumbnailInfo.localPath, bindToken);
            remoteThumbnailAvailable = false;
        } else {
            remoteThumbnailAvailable = thumbnailInfo.remoteThumbnailAvailable;
        }

        return remoteThumbnailAvailable;
    }

    @Override
    public void bindRemoteThumbnail(ThumbnailView thumbnailView, Tuple metadata, ThumbnailView.BindToken bindToken) {
        // The remote thumbnail is looked up against the family metadata table.
        String path = thumbnailsProvider.getRemoteThumbnail(metadata, getFamilyMetadataTable());
        thumbnailView.setThumbnailPath(path, bindToken);
    }

    protected abstract QueryResultProvider getQueryResultProvider();
    
}
