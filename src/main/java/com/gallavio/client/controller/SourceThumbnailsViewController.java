package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.MarkableAsPlaying;
import com.gallavio.client.ui.view.OnClickListener;
import com.gallavio.client.ui.view.SourceOpener;
import com.gallavio.client.ui.view.SourceSummaryThumbnailViewFactory;
import com.gallavio.client.ui.view.SourceThumbnailsView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.io.IOException;

/**
 * This class provides to Source Bar the controller/adapter for the
 * summary thumbnails view of a source.
 */
public abstract class SourceThumbnailsViewController implements WidgetController, SourceOpener {

    private static final String TAG_LOG = SourceThumbnailsViewController.class.getSimpleName();

    protected SourceThumbnailsView sourceThumbnailsView;

    private MetadataTableEventHandler metadataTableEventHandler;

    protected MetadataTableBasicUpdater metadataUpdater;

    private final RefreshListener refreshListener = new RefreshListener();

    private final ItemPlayerStatusChangeMessageListener itemPlayerStatusChangeListener = new ItemPlayerStatusChangeMessageListener();

    private final SourcePlugin sourcePlugin;

    private Controller controller;
    private final Customization customization;

    private final ThumbnailsProvider thumbnailsProvider;

    protected SourceThumbnailsViewController(SourcePlugin sourcePlugin, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
        this.customization = controller.getCustomization();
        // The sync source is cast to SapiSyncSource without a check, so a plugin with any other
        // kind of sync source fails here at construction.
        thumbnailsProvider = new ThumbnailsProvider((SapiSyncSource)sourcePlugin.getSyncSource(), controller);
    }

    public void setSourceBarView(SourceThumbnailsView thumbsView){
        this.sourceThumbnailsView = thumbsView;        
    }

    public void load() {

        // Create the element to manage the updates of the tables according to
        // the events configured (adding, editing and deleting of an item) of
        // any table that belongs to a source
        metadataTableEventHandler = new MetadataTableEventHandler(getMetadataTable(), getSourcePlugin());

        // Create the updater that reloads the metadata
        metadataUpdater = new MetadataTableBasicUpdater(new Runnable() {
                    public void run() {
                        reloadMetadata();
                    }
                });

        // Set the updater as listener of the handler
        metadataTableEventHandler.setListener(metadataUpdater);

        // Register listener for refresh message
        BusService.registerMessageHandler(RefreshMessage.class, refreshListener);

        // Add message listener for item player status change
        BusService.registerMessageHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class,
                itemPlayerStatusChangeListener);

        // Register the handler for metadata messages
        BusService
                .registerMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
        BusService
                .registerMessageHandler(MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);

        // Loads the thumbnails once right away, since the handlers registered above only fire on
        // later changes.
        reloadMetadata();
    }

    /**
     * Reload the metadata from the source
     */
    private void reloadMetadata() {
        // Create the media ordered view and get the items
        final MediaOrderedView mov = createMediaOrderedView();
        try {

            // Only the "id" column is requested; the view binds each item by its key, and the
            // provider reads thumbnails from the tuple it gets.
            QueryResult qr = mov.getItems(new String[] {"id"}, null, null);

            // sourceThumbnailsView must be set through setSourceBarView before load, because this
            // call has no null check, unlike setSyncInProgress.
            sourceThumbnailsView.setMetadata(qr);

        } catch (IOException ex) {
            // On a failed query the view keeps whatever metadata it had before; the error is only
            // logged.
            Log.error(TAG_LOG, "Failed to compute metadata items", ex);
        } finally {
            try {
                // The ordered view is closed whether or not the query worked, and a failure while
                // closing is ignored so it cannot hide the query error.
                mov.close();
            } catch (Exception e) {
            }
        }

    }

    private void refreshMetadata() {
        // Asks the view to redraw what it already holds, without a new query, so play marks change
        // without reloading metadata.
        sourceThumbnailsView.refreshMetadata();
    }

    /**
     * Update the sync indicator showing or hiding according if a sync is in
     * progress or not, called in onResume to check the state when opens the
     * view.
     */
    private void updateSyncInProgress() {
        // Without a plugin or a monitor the indicator is left as it is rather than forced off.
        if (sourcePlugin != null && sourcePlugin.getMonitor() != null) {
            setSyncInProgress(sourcePlugin.getMonitor().isRunning());
        }
    }

    /**
     * Show or hide the sync indicator.
     * @param value if true the indicator is shown, if false it is hidden.
     */
    private void setSyncInProgress(boolean value) {
        if (sourceThumbnailsView != null) {
            sourceThumbnailsView.setSyncInProgress(value);
        }
    }

    /**
     * Called when the view should be destroyed. The view is destroyed, the
     * listeners are unregistered and the table updater is destroyed.
     */
    public void onDestroy() {
        // First destroy the ui
        if (sourceThumbnailsView != null) {
            sourceThumbnailsView.destroy();
        }

        // Unregister listeners
        BusService
                .unregisterMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
        // Both metadata message types must be unregistered here, matching the two registrations in
        // load, or the bus keeps a reference to this controller.
        BusService.unregisterMessageHandler(MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);

        BusService.unregisterMessageHandler(RefreshMessage.class, refreshListener);
        BusService.unregisterMessageHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class,
                itemPlayerStatusChangeListener);

        // Destroy the table handler
        if (metadataUpdater != null) {
            // Set to null so a second onDestroy does not destroy the updater twice.
            metadataUpdater.onDestroy();
            metadataUpdater = null;
        }
    }

    /**
     * Called when this controller is hidden.
     */
    public void onPause() {
        if (sourceThumbnailsView != null) {
            sourceThumbnailsView.pause();
        }
    }

    /**
     * Called when this controller is shown.
     * 
     * @param widget the widget rendering this screen
     */
    public void onResume(Widget widget) {
        if (sourceThumbnailsView != null) {
            sourceThumbnailsView.resume();
        }
        // Sync messages are not seen while paused, so the indicator is set from the monitor's
        // current state on every resume.
        updateSyncInProgress();
    }

    /**
     * Returns the source plugin that this controller wraps
     * 
     * @return the source plugin
     */
    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    private MediaOrderedView createMediaOrderedView() {
        return sourcePlugin.createSummaryMediaOrderedView(getMetadataTable());
    }

    public String computeSourceCounter(int size) {
        StringBuffer counter = new StringBuffer();
        // Gives an empty string when the source is disabled or has no items; for example, a size
        // of 12 gives "(12)".
        if (sourcePlugin.getConfig().getEnabled() && size > 0) {
            counter.append("(").append(size).append(")");
        }
        return counter.toString();
    }

    public ThumbnailViewFactory getThumbnailViewFactory(Screen screen) {
        return new SourceSummaryThumbnailViewFactory(getSourcePlugin().getThumbnailViewFactory(), screen);
    }

    public ThumbnailViewBinder createThumbnailViewBinder() {
        return new ThumbnailViewBinder() {

            public boolean bindMetadataAndLocalThumbnail(final ThumbnailView view, final Tuple item, ThumbnailView.BindToken token) {
                // Views are reused, so each bind resets marks, metadata, listener and play status
                // for the new item.
                view.setMarksEnabled(true);

                view.setItemMetadata(item);

                view.setOnClickListener(new OnClickListener() {
                    public void onClick() {
                        // The tuple key is cast to Long, so metadata tables must use Long keys.
                        onThumbnailClicked((Long) item.getKey());
                    }
                });

                if (view instanceof MarkableAsPlaying) {
                    bindPlayingStatus((MarkableAsPlaying) view, item);
                }

                boolean remoteThumbnailAvailable;
                ThumbnailsProvider.ThumbnailInfo thumbnailInfo = thumbnailsProvider.getLocalThumbnail(item);
                // A local thumbnail wins, and then no remote fetch is asked for; otherwise the
                // return value says whether bindRemoteThumbnail should run.
                if (StringUtil.isNotNullNorEmpty(thumbnailInfo.localPath)) {
                    view.setThumbnailPath(thumbnailInfo.localPath, token);
                    remoteThumbnailAvailable = false;
                } else {
                    remoteThumbnailAvailable = thumbnailInfo.remoteThumbnailAvailable;
                }

                return remoteThumbnailAvailable;
            }

            public void bindRemoteThumbnail(ThumbnailView view, Tuple item, ThumbnailView.BindToken token) {
                // Called only when bindMetadataAndLocalThumbnail returned true; the path is set
                // with the same token so a recycled view can ignore stale results.
                String path = thumbnailsProvider.getRemoteThumbnail(item, getMetadataTable());
                view.setThumbnailPath(path, token);
            }
        };
    }

    private void bindPlayingStatus(MarkableAsPlaying markableAsPlaying, Tuple item) {
        // getCurrentItem is dereferenced with no check, so the player must always report a current
        // item.
        Long currentItemId = sourcePlugin.getItemPlayer().getCurrentItem().getId();
        if (((Long)item.getKey()).equals(currentItemId)) {
            int status = sourcePlugin.getItemPlayer().getStatus();
            // If it is the current being played item
            switch (status) {
            case ItemPlayer.STATUS_PREPARING: // preparing
                markableAsPlaying.markAsPreparing();
                break;

            case ItemPlayer.STATUS_PLAYING: // playing
                markableAsPlaying.markAsPlaying();

                break;

            // Any status other than 1 or 2 counts as not playing.
            default:
                markableAsPlaying.markAsNonPlaying();

                break;
            }

        } else {
            markableAsPlaying.markAsNonPlaying();
        }
    }

    private void onThumbnailClicked(Long itemId) {
        Previewer previewer = new Previewer(sourcePlugin, controller);
        // The previewer starts on the clicked item in the subclass's result set, at offset 0 from
        // it.
        previewer.open(getQueryResultProvider().atItemId(itemId), 0);
    }

    protected abstract QueryResultProvider getQueryResultProvider();

    public Table getMetadataTable() {
        return getSourcePlugin().getMetadataTable();
    }

    public boolean getUseAsyncLoader() {
        return getSourcePlugin().getUseAsyncMetadataAdapter();
    }

    public void openSource(SourcePlugin sourcePlugin) {
        controller.getMainScreenController().showDetailedSourceScreen(sourcePlugin.getId());
    }

    /**
     * @return The title
     */
    public String getTitle() {
        String title = sourcePlugin.getLabel();
        if (customization.getUseLowerCaseForUILabels()) {
            title = title.toLowerCase();
        }
        return title;
    }
    
    public String getEmptyViewText(){
        String text;
        boolean mediaVeryFirstSync = controller.getConfiguration().getMediaVeryFirstSync();
    
        if (mediaVeryFirstSync) {
            text = controller.getLocalization().getLanguageWithSource("placeholder_empty_view", getSourcePlugin().getTag());
        } else {
            text = controller.getLocalization().getLanguageWithSource("source_placeholder_text", getSourcePlugin()
                    .getTag());
        }

        return text;
    }
    
    private class RefreshListener implements BusMessageHandler {

        /**
         * Receive the refresh message in order to update the sync indicator
         * when a sync is started or stopped
         * 
         * @param message
         */
        public void receiveMessage(BusMessage message) {

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "receiveMessage " + message.toString());
            }

            // Codes 1 and 2 hide the indicator and code 0 shows it, but only for this source; code
            // 4 hides it whatever plugin sent it.
            if (sourcePlugin != null && message instanceof RefreshMessage) {

                RefreshMessage rm = (RefreshMessage) message;

                // Remove the sync indicator on end of the sync
                if (rm.getCode() == RefreshMessage.SOURCE_SUCCESS
                        || rm.getCode() == RefreshMessage.SOURCE_FAILURE) {
                    // The ids are compared with ==, so this only works as a value comparison if
                    // getId returns a primitive.
                    if (sourcePlugin.getId() == rm.getRefreshablePlugin().getId()) {
                        setSyncInProgress(false);
                    }

                } else if (rm.getCode() == RefreshMessage.SOURCE_START) {
                    // Show the sync indicator when the sync of this source starts
                    if (sourcePlugin.getId() == rm.getRefreshablePlugin().getId()) {
                        setSyncInProgress(true);
                    }
                } else if (rm.getCode() == RefreshMessage.END) {
                    setSyncInProgress(false);
                }
            }
        }

        public boolean runOnSeparateThread() {
            // Runs on the delivering thread, so view updates happen on that thread.
            return false;
        }

    }

    private class ItemPlayerStatusChangeMessageListener implements BusMessageHandler {

        public boolean runOnSeparateThread() {
            // Runs on a separate thread, so refreshMetadata may run off the delivering thread.
            return true;
        }

        public void receiveMessage(BusMessage message) {

            if (message instanceof ItemPlayer.ItemPlayerStatusChangeMessage) {

                ItemPlayer.ItemPlayerStatusChangeMessage m = (ItemPlayer.ItemPlayerStatusChangeMessage) message;

                // Now check that the item belongs to the same source
                if (getSourcePlugin() != m.getRefreshablePlugin()) {
                    return;
                }

                refreshMetadata();

            }
        }
    }
}
