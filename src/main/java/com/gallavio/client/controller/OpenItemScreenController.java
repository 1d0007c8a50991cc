package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.engine.RefreshChildTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.ExportsInfoHandler;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.LabelPickerResultReceiver;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.SaveToResultReceiver;
import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.TupleUtils;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 *
 * Open Item Screen controller
 *
 * There is one kind of view associated with this
 * controller: the OpenItemScreen. This screen is used to actually show the
 * item and offers controls for the user to navigate among items.
 *
 */
public abstract class OpenItemScreenController implements OpenItemScreen.OnPlayListener, BusMessageHandler {

    private static final String TAG_LOG = OpenItemScreenController.class.getSimpleName();

    public static final int HIDE_ACTIONBAR_TIMEOUT = 4000; // 4 seconds

    protected Controller controller;
    protected Configuration configuration;
    protected Customization customization;
    protected DisplayManager displayManager;
    protected Localization localization;

    protected boolean countersValid = false;

    private InfoBarController infoBarController;

    private boolean stickyPrepareUntilNext = false;

    private AddToLabelHandler addToLabelHandler;
    private RemoveFromLabelHandler removeFromLabelHandler;
    private SaveItemsHandler saveItemsHandler;
    private FamilyHubActionHandler familyHubActionHandler;

    protected SourcePlugin sourcePlugin;
    protected OpenItemScreen screen;

    /**
     * Used to hide the action bar if no action is performed
     * for HIDE_ACTIONBAR_TIMEOUT milliseconds.
     */
    private Timer hideActionBarTimer;

    /**
     * The player holding the current playback.
     */
    protected ItemPlayer player;

    /**
     * The table that currently holds meta data for the playback
     */
    private Table metadata;

    /**
     * Provider of a query result that is kept up to date continuously
     */
    private QueryResultProvider mediaQueryResultProvider;

    /**
     * Actions that will be executed when the screen is completely pasted in place.
     */
    private Vector<Runnable> onScreenReady;

    private long previewsItemId = -1;

    public void setQueryResult(QueryResult queryResult) {
        //
        // A query result can span across multiple sources (combination)
        // It does not always hold that the right hand side of this screen is linked to
        // the source the QR was built from.
        //
        List<SourcePlugin> sourcePlugins = Collections.list(controller.getSourcePluginManager().getEnabledSources());
        // This source goes to the front only if it is among the enabled sources. A disabled source
        // is not added, and the list keeps the order the manager gave.
        if (sourcePlugins.contains(sourcePlugin)) {
            // Give this screen's source the highest priority
            sourcePlugins.remove(sourcePlugin);
            sourcePlugins.add(0,sourcePlugin);
        }
        Playback playback = PlatformFactory.createPlayback(queryResult,
                sourcePlugins.toArray(new SourcePlugin[sourcePlugins.size()]));
        Long itemId = playback.getCurrentItemLocation().getId();

        // Replace the playback only when it would change what is shown: no playback yet, no
        // current id, a player that is not in status 2, or one in status 2 on a different item. A
        // player already in status 2 on this same item keeps its playback, so reopening the same
        // item does not restart it.
        if (player.getPlayback() == null ||
            player.getCurrentItem().getId() == null ||
            player.getStatus() != ItemPlayer.STATUS_PLAYING ||
            (player.getStatus() == ItemPlayer.STATUS_PLAYING && !player.getCurrentItem().getId().equals(itemId))) {

            player.setPlayback(playback);
            // Listeners on the bus learn of the new playback only here. setMediaSet swaps the
            // playback without sending this message.
            ItemPlayer.ItemPlayerPlaybackChanged message = player.new ItemPlayerPlaybackChanged(playback);
            Bus.getInstance().sendMessage(message);
        }
        
    }

    public Table getMetadata() {
        return metadata;
    }

    public void setMetadata(Table metadata) {
        this.metadata = metadata;
    }

    public void onFacesDetected(Long itemId, int facesCount) {
        NetworkStatus networkStatus = getNetworkStatus();
        Controller c = Controller.getInstance();
        Customization customization = c.getCustomization();

        // The hint needs enough faces, face detection turned on and a connection. The result must
        // also still be for the item on screen, since an answer that arrives after a swipe would
        // otherwise show the tooltip over another item.
        boolean showHint = facesCount >= customization.getFaceDetectionMinimalFaceNumber()
                && customization.isFaceDetectionEnabled() && networkStatus.isConnected()
                && itemId.equals(getId()) ;

        // Each item id shows the tooltip at most once. The id is kept in the controller-wide set,
        // so the limit holds across screens and controller instances.
        if(showHint && !c.getFaceHintDisplayedSet().contains(itemId)){
            c.getFaceHintDisplayedSet().add(itemId);
            screen.showFaceDetectedTooltip();
        }

    }

    public NetworkStatus getNetworkStatus() {
        return PlatformFactory.createNetworkStatus();
    }

    public OpenItemScreenController() {

        // Open-item also listens for changes to metadata
        Bus.getInstance().registerMessageHandler(MetadataBusMessage.class, this);
        Bus.getInstance().registerMessageHandler(MetadataMultipleOperationsBusMessage.class, this);
        Bus.getInstance().registerMessageHandler(DownloadTaskMessage.class, this);
        Bus.getInstance().registerMessageHandler(UploadTaskMessage.class, this);

        Bus.getInstance().registerMessageHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, this);
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, this);

    }

    private Playback getPlayback() {
        return player != null? player.getPlayback(): null;
    }

    /**
     * Look at the current position in the player and loads its neighbours into the pager
     */
    public void initScreen(boolean firstStartOfScreen) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initScreen firstStartOfScreen=" + firstStartOfScreen);
        }

        if (getPlayback() != null) {
            Log.debug(TAG_LOG, "Pasting next item into pager");
            pasteItemOnto(getPlayback().getPosition().getNext());
            Log.debug(TAG_LOG, "Pasting previous item into pager");
            pasteItemOnto(getPlayback().getPosition().getPrevious());
        } else {
            Log.info(TAG_LOG, "No playback set");
        }

    }

    public void setSourcePlugin(SourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
        // The player always comes from the source plugin, so this method must run before any call
        // that reads the player. setController also passes the current sourcePlugin to its
        // handlers, so call setSourcePlugin first.
        this.player = sourcePlugin.getItemPlayer();
        setMetadata(sourcePlugin.getMetadataTable());
    }

    public void setController(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        // Each handler is built around the sourcePlugin field as it is now. Setting a new source
        // later leaves these handlers on the old one.
        setInfoBarController(new InfoBarController(sourcePlugin, controller));
        addToLabelHandler = new AddToLabelHandler(sourcePlugin, controller);
        removeFromLabelHandler = new RemoveFromLabelHandler(sourcePlugin, controller);
        saveItemsHandler = new SaveItemsHandler(sourcePlugin, controller);
        familyHubActionHandler = new FamilyHubActionHandler(controller);
        setLocalization(controller.getLocalization());
        setDisplayManager(controller.getDisplayManager());
    }

    public void setDisplayManager(DisplayManager displayManager) {
        this.displayManager = displayManager;
    }

    public void setLocalization(Localization localization) {
        this.localization = localization;
    }

    public void setScreen(OpenItemScreen screen) {
        this.screen = screen;
    }

    /**
     * Attaches this controller to an open item screen and loads the UI
     * for the current item. Passing null detaches the screen.
     *
     * @param screen
     */
    public void setOpenItemScreen(OpenItemScreen screen) {
        this.screen = screen;
        if (screen == null) {
            // Dropping the info bar controller and the pending runnables lets them go with the
            // screen. Runnables waiting for a detached screen will never run.
            setInfoBarController(null);
            onScreenReady = null;
        } else {
            getInfoBarController().setInfoScreen(screen);
            // Counters are made invalid before loadUI, so the next loadItem recounts even when the
            // tuple did not change.
            countersValid = false;
            // onCreateScreen attaches the player to the screen before loadUI shows the play
            // control for it.
            onCreateScreen();
            screen.setImageZoomable(isPreviewImageZoomable());
            loadUI();
        }
    }

    /**
     *
     * The runnable will be executed once the screen has been shown on the
     * display, when screenReady() is called.
     *
     * @param toDoOnce a runnable executed once when the screen is ready
     */
    public void postponeUntilScreenReady(Runnable toDoOnce) {
        // The queue is made lazily. It is nulled when the screen detaches, so a runnable posted
        // afterwards opens a new queue.
        if (onScreenReady == null) {
            onScreenReady = new Vector<Runnable>();
        }
        // Register this runnable for when the screen is ready
        onScreenReady.add(toDoOnce);
    }

    /**
     * This method should be called to signal the controller that the
     * associated screen has finally been physically displayed to the user.
     */
    public void screenReady() {
        if (onScreenReady != null) {
            // The loop runs over a copy, so a runnable may post another one without breaking the
            // iteration. Such a new runnable waits for the next screenReady call.
            for(Runnable r : new Vector<Runnable>(onScreenReady)) {
                r.run();
                // Each runnable is removed only after it ran. If run() throws, that runnable and
                // all later ones stay queued and run again on the next call.
                onScreenReady.remove(r);
            }
        }
    }

    public OpenItemScreen getOpenItemScreen() {
        return screen;
    }

    public abstract Class<? extends OpenItemScreen> getOpenItemScreenClass();

    public Long getId() {
        return getCurrentItemLocation() == null? null: getCurrentItemLocation().getId();
    }

    protected void loadItem() {
        // The lookup goes to the current item's own plugin, which can differ from this screen's
        // source when the playback spans several sources.
        Long id = player.getCurrentItem().getId();
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "loadItem with ID " + id);
        }
        QueryResult qr = null;
        try {
            RefreshablePlugin refreshablePlugin = player.getCurrentItem().getPlugin();
            Table metadata = refreshablePlugin.getMetadataTable();
            metadata.open();
            QueryFilter qf = metadata.createQueryFilter(id);
            qr = metadata.query(qf);

            if (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();

                ContentResolver contentResolver = sourcePlugin.getContentResolver();

                if(contentResolver != null ) {
                    contentResolver.updateRemoteStatus(item, sourcePlugin.getMetadataTable());
                }

                //
                // If item has the same meta data, don't reload UI.
                //
                if (hasTupleChanged(item, currentItemTuple)) {
                    Log.trace(TAG_LOG, "Current item has changed, refresh UI");
                    currentItemTuple = item;
                    loadUI();
                } else {
                    if (countersValid == false) {
                        updateCounters();
                    }
                }
            } else {
                // A missing row means the item was removed. The cached preview and fields are
                // cleared, so stale values are not shown for it.
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "This id (" + id + ") does not correspond to any item");
                }
                getCurrentItemLocation().forgetPreviewAndThumbnail();
                currentTimestamp = null;
                name = null;
                size = null;
            }
        } catch (Exception ioe) {
            Log.error(TAG_LOG, "Cannot get item meta information", ioe);
            getCurrentItemLocation().forgetPreviewAndThumbnail();
            currentTimestamp = null;
            name = null;
            size = null;
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                // This closes the field set from sourcePlugin, not the local table opened above.
                // The two differ when the item belongs to another plugin.
                this.metadata.close();
            } catch (IOException ioe) {
            }
        }
    }

    public void updateMenu() {
        Boolean isCloudOnly = isCloudOnlyItem();
        // isCloudOnlyItem returns null when there is no player. In that case the icon is left
        // unchanged.
        if (isCloudOnly != null && screen != null) {
            screen.setDownloadIconVisibile(isCloudOnly);
        }
    }

    /**
     * Set the media set that the open item screen should browse.
     * Need to know the item id that we want to show and the list
     * of ids that should be in the browse set.
     *
     * @param itemId the id of the item that should be initially shown.
     * @param mediaSet a Long array with the ids that belong to the media set
     *  that the screen should browse.
     */
    public void setMediaSet(final Long itemId, final Long[] mediaSet) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG,"setMediaSet mediaSet="+mediaSet.length+" id="+itemId);
        }

        // A NoItemPlayer is created only when setSourcePlugin gave none, so the playback calls
        // below always have a player.
        if(player == null) {
            player = new NoItemPlayer(sourcePlugin, configuration);
        }

        // This uses the same rule as setQueryResult: an item already in status 2 keeps its
        // playback when it is selected again.
        if (player.getPlayback() == null ||
            player.getCurrentItem().getId() == null ||
            player.getStatus() != ItemPlayer.STATUS_PLAYING ||
            (player.getStatus() == ItemPlayer.STATUS_PLAYING && !player.getCurrentItem().getId().equals(itemId))) {

            player.setPlayback(createPlayback(itemId, mediaSet));
        }
    }

    private Playback createPlayback(final Long itemId, final Long[] mediaSet) {
        ItemLocationArrayPlayback p = new ItemLocationArrayPlayback();
        int position = -1;
        // Every id is added, including the wanted one and any duplicates. When itemId occurs more
        // than once, the last index wins. For example, id 7 in {3,7,9,7} gives position 3.
        for(int i=0; i<mediaSet.length; i++) {
            Long mediaSetItemId = mediaSet[i];
            if(itemId.equals(mediaSetItemId)) {
                position = i;
            }
            ItemLocation itemLocation = new ItemLocation(mediaSetItemId, sourcePlugin);
            p.add(itemLocation);
        }
        // An id that is not in the set falls back to the first entry instead of failing. An empty
        // mediaSet would still give position 0 with nothing to move to.
        if(position == -1) {
            Log.error(TAG_LOG,"Unable to find position for given id "+itemId+" in the mediaset passed (sized "+mediaSet.length+") starting from position 0");
            position = 0;
        }
        p.moveTo(p.new Position(position));
        return p;
    }

    // Fields describing the current item
    protected Tuple currentItemTuple;

    protected String name;
    protected Long size;
    protected Long currentTimestamp;

    protected void loadCurrentItemTuple() {
        currentItemTuple = MediaMetadataUtils.retrieveItemTuple(
                getCurrentItemLocation().getId(),
                getCurrentItemLocation().getPlugin().getMetadataTable());
    }

    public abstract boolean isActionBarHidable();

    /**
     * Moves the player to the next item.
     */
    public synchronized void next() {
        // Moving forward while the player is in status 1 sets the sticky flag. The status -2 that
        // follows from cutting that preparation short is then ignored, and the buttons do not
        // flicker to stopped.
        if (player.getStatus() == ItemPlayer.STATUS_PREPARING) {
            stickyPrepareUntilNext = true;
        }
        player.next();
    }

    /**
     * Moves the player to the previous item.
     */
    public synchronized void previous() {
        player.previous();
    }

    public void downloadButtonSelected() {
        // The download location is chosen by the user only when the source forces it. Otherwise
        // the default path is used.
        saveCurrentItem(
                !sourcePlugin.getForceSelectionOfDownloadLocation(), false);
    }

    protected void saveCurrentItem(boolean alwaysUseDefaultPath, final boolean autoOpen) {
        if (isConnectionAvailableOrDisplayMessage()) {

            final Vector<Long> items = new Vector<Long>();
            items.addElement(getCurrentItemLocation().getId());

            saveItemsHandler.saveItems(items, alwaysUseDefaultPath, screen, new Runnable() {
                public void run() {
                    if (screen != null) {
                        screen.setDownloadIconVisibile(false);
                    }
                }
            },
            new Runnable() {
                public void run() {
                    // File successfully downloaded
                    if (autoOpen) {
                        // The player needs now to refetch the tuple to play
                        getCurrentItemLocation().refreshLocationsFromDB();
                        onPlay();
                    }
                }
            }
            );
        }
    }

    /**
     * Item delete by user selection .
     */
    public boolean deleteButtonSelected() {
        return deleteCurrentItem();
    }

    /**
     * @return true if the deletion of the current item was prompted
     */
    protected boolean deleteCurrentItem() {
        boolean last = false;
        // A local-only item can be deleted offline. Any other item needs a connection, because the
        // deletion reaches the server.
        if (getCurrentItemLocation().getFullItem().isLocalOnly() ||
                isConnectionAvailableOrDisplayMessage()) {
            final Vector<Long> items = new Vector<Long>();
            items.addElement(getCurrentItemLocation().getId());

            // When this is the only item left, deleting it leaves nothing to show, so the callback
            // pauses the player and closes the screen.
            if (getPlayback().size() == 1) {
                last = true;
            }

            DeleteDialogController dc = new DeleteDialogController(
                    items, sourcePlugin, screen, controller);
            final boolean wasLast = last;

            dc.promptItemDeletion(new Runnable() {
                public void run() {
                    if (wasLast) {
                        if(player!=null) {
                            player.pause();
                        }
                        if (screen != null) {
                            screen.close();
                        }
                    }
                }
            });
            // Once the prompt is shown, true is returned whether or not the user confirms. The
            // value only tells whether a prompt was made, not whether the item was the last one.
            last = true;
        }

        return last;
    }

    /**
     * Actual add item to label invokation
     */
    public void addToLabelButtonSelected() {
        if (isConnectionAvailableOrDisplayMessage()) {
            Vector<Long> itemsIds = new Vector<Long>(1);
            itemsIds.add(getId());
            addToLabelHandler.handlePromptLabelPickerForItems(itemsIds, screen);
        }
    }

    public void removeFromLabelButtonSelected() {
        // Removing from a label is possible only while browsing a label. Without a label filter
        // there is nothing to remove from, and the screen stays open.
        if (mediaQueryResultProvider.getLabelFilter() != null &&
            isConnectionAvailableOrDisplayMessage()) {

            Vector<Long> itemsIds = new Vector<Long>(1);
            itemsIds.add(getId());

            removeFromLabelHandler.handleRemoveItemsFromLabel(itemsIds,
                    mediaQueryResultProvider.getLabelFilter(), screen);

            //
            // If we are displaying a label, when the current item
            // is removed from label, we close the open item screen
            //

            screen.close();
        }
    }

    public void postToFamilyHubSelected() {
        if (isConnectionAvailableOrDisplayMessage()) {
            Vector<Long> itemsIds = new Vector<Long>(1);
            itemsIds.add(getId());
            familyHubActionHandler.postItemsToFamilyHub(itemsIds,
                    sourcePlugin.getMetadataTable(), sourcePlugin, screen);
        }
    }

    public LabelPickerResultReceiver getLabelPickerResultReceiver() {
        return addToLabelHandler;
    }

    /**
     * @return a SaveToResultReceiver the will handle the save-to operations
     */
    public SaveToResultReceiver getSaveToResultReceiver() {
        return saveItemsHandler;
    }

    public boolean isConnectionAvailableOrDisplayMessage() {
        return displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"));
    }

    protected GallavioMediaSyncSource getGallavioMediaSyncSource() {
        // This fails with IllegalStateException when the source does not sync through a
        // GallavioMediaSyncSource. Callers must only use it for such sources.
        if( !(sourcePlugin.getSyncSource() instanceof GallavioMediaSyncSource) ) {
            throw new IllegalStateException("Invalid source type: "+sourcePlugin.getSyncSource());
        }
        return (GallavioMediaSyncSource) sourcePlugin.getSyncSource();
    }

    public synchronized void receiveMessage(BusMessage message) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "receiveMessage " + message.toString());
        }

        if (message instanceof ConnectivityChangeMessage) {
            NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
            // The info bar is reattached when the state is definitely connected or disconnected.
            // States in between are ignored.
            if( networkStatus.isConnected() || networkStatus.isDisconnected() ) {
                attachItemToInfoBar();
            }

        }
        //
        // Metadata messages can be single or multiple operations
        //
        else if (message instanceof MetadataMultipleOperationsBusMessage) {
            MetadataMultipleOperationsBusMessage messages =
                    (MetadataMultipleOperationsBusMessage) message;
            // Each part of a batch goes through the single-message path, under the lock this
            // method already holds. Java monitors are reentrant, so the call does not deadlock.
            for (MetadataBusMessage aMsg : messages.getMetadataBusMessages()) {
                receiveMessage(aMsg);
            }
        } else if (message instanceof MetadataBusMessage) {
            if (screen != null) {
                MetadataBusMessage metadataMessage = (MetadataBusMessage) message;
                if(Log.isLoggable(Log.DEBUG)) {
                    String messageSource = null;
                    if(sourcePlugin != null && metadataMessage.getRefreshablePlugin() == sourcePlugin) {
                        messageSource = sourcePlugin.getLabel();
                    } else if(metadataMessage.getRefreshablePlugin() instanceof FamilyPlugin) {
                        FamilyPlugin familyPlugin = (FamilyPlugin) metadataMessage.getRefreshablePlugin();
                        messageSource = familyPlugin.getLabel();
                    }
                    Log.debug(TAG_LOG, "Detected metadata message about source "+messageSource);
                }

                // For Family Plugin only deletions are handled
                if (metadataMessage.getRefreshablePlugin() instanceof FamilyPlugin) {
                    if (metadataMessage.getAction() == MetadataBusMessage.ACTION_DELETED) {
                        itemRemoved(metadataMessage.getKey());
                    }
                }

                // For the current source insertions and deletions invalidate
                // the counters, updates may change the current item
                else if (metadataMessage.getRefreshablePlugin() == sourcePlugin) {

                    // Inserts (0) and deletes (2) change the number of items, so the counters must
                    // be recomputed. Updates (1) leave the count as it is.
                    if (metadataMessage.getAction() == MetadataBusMessage.ACTION_INSERTED
                            || metadataMessage.getAction() == MetadataBusMessage.ACTION_DELETED) {
                        if (Log.isLoggable(Log.TRACE)) {
                            Log.trace(TAG_LOG, "Metadata table modification detected, updating UI counters");
                        }
                        countersValid = false;
                        if (metadataMessage.getAction() == MetadataBusMessage.ACTION_DELETED) {
                        }
                    } else if (metadataMessage.getAction() == MetadataBusMessage.ACTION_UPDATED) {
                        Tuple modification = metadataMessage.getTuple();
                        // An update can carry a deletion mark. It is handled like a removal, not
                        // like a change to the fields.
                        if(TupleUtils.isDeleted(modification)) {
                            itemRemoved(modification.getKey());
                        } else {
                            if (getCurrentItemLocation().getId() != null &&
                                getCurrentItemLocation().getId().equals(modification.getKey())) {
                                // Only a change in export info on the current item refreshes the
                                // details. Other updates to it are ignored here.
                                String exports = modification.
                                        getStringFieldOrNullIfUndefined(
                                        getMetadata().getColIndexOrThrow("exported"));
                                if (StringUtil.isNotNullNorEmpty(exports)) {
                                    if ( Log.isLoggable(Log.DEBUG) ) {
                                        Log.debug(TAG_LOG,
                                                "The exports info for current item was updated to " +
                                                exports.replace('\u001f', '#'));
                                    }
                                    loadCurrentItemTuple();
                                    setDetails(currentItemTuple);
                                }
                            }
                        }
                    }
                }
            }
        } else if (message instanceof DownloadTaskMessage) {
            DownloadTaskMessage dm = (DownloadTaskMessage) message;
            // Progress for other items or other sources is ignored, so it never changes this
            // screen's info bar.
            if (isAboutCurrentItem(dm)) {
                if (dm.isDeviceFull()) {
                    controller.notifyClientFull();
                }

                // if the messages is about downloading the image we
                // show the info bar otherwise (with preview and thumbnail)
                // we don't
                if ("item_path".equals(dm.getColumnName())) {
                    if (dm.getMessageCode() == RefreshChildTaskMessage.SCHEDULED
                            || dm.getMessageCode() == RefreshChildTaskMessage.RESTARTED) {

                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item download begins for " + dm.getFullName());
                        }

                        // On download begin we don't need to refresh information
                        //  we just need to attach our info bar
                        attachItemToInfoBar();

                    } else if (dm.getMessageCode() == RefreshChildTaskMessage.COMPLETED) {
                        if (dm.isFailed() || dm.isCancelled()) {
                            if (Log.isLoggable(Log.INFO)) {
                                Log.info(TAG_LOG, "Item download failed for " + dm.getFullName());
                            }
                            getInfoBarController().onDownloadError();
                            loadCurrentItemTuple();
                            // After a failed download, the play control goes back to the stopped
                            // icon (status -2).
                            showPlayControl(ItemPlayer.STATUS_IDLE);
                        } else {
                            if (Log.isLoggable(Log.INFO)) {
                                Log.info(TAG_LOG, "Item download succeeded for " + dm.getFullName());
                            }

                            loadCurrentItemTuple();

                            if( currentItemTuple != null ) {
                                // The path from the message is written into the fresh tuple. It
                                // takes effect at once even if the row read just before still
                                // lacked the path.
                                currentItemTuple.setField(currentItemTuple.getColIndexOrThrow("item_path"), dm.getFullName());
                            }

                            if (getPlayback() != null && getPlayback().getPosition() != null) {
                                // Restart the playback position from the beginning
                                getPlayback().getPosition().resetMilliseconds();
                            }

                            // The item must be re-fetched/re-loaded from the tuple,
                            // because the path is now set with the local item file
                            loadItem();
                            getInfoBarController().onDownloadSuccess(true, currentItemTuple);

                            if (Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "Playing item after download");
                            }
                        }
                    }
                }

            }
        } else if (message instanceof UploadTaskMessage) {
            UploadTaskMessage um = (UploadTaskMessage) message;
            // Uploads are matched by comparing the sync source by reference and the item id by
            // equals.
            if (um.getSyncSource() == sourcePlugin.getSyncSource() &&
                um.getItemId().equals(getCurrentItemLocation().getId())) {

                if (um.getMessageCode() == RefreshChildTaskMessage.SCHEDULED) {

                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Item upload begins");
                    }

                    // On upload begin we don't need to refresh information
                    //  we just need to attach our info bar
                    attachItemToInfoBar();

                } else if (um.getMessageCode() == RefreshChildTaskMessage.COMPLETED) {

                    if (um.isFailed()) {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item upload failed");
                        }

                        getInfoBarController().onUploadError();
                    } else {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item upload succeeded");
                        }

                        getInfoBarController().onUploadSuccess();
                    }

                    // must refresh here information about item -
                    // status will change from uploading to uploaded
                    loadCurrentItemTuple();
                }
            }
        } else if (message instanceof ItemPlayer.ItemPlayerStatusChangeMessage) {

            ItemPlayer.ItemPlayerStatusChangeMessage msg = (ItemPlayer.ItemPlayerStatusChangeMessage) message;

            // Status changes from players of other plugins are ignored.
            if(sourcePlugin == msg.getRefreshablePlugin()) {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Status of player changed "+msg);
                }

                int newStatus = msg.getStatus();
                if (screen == null) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Screen is null, not changing button layout");
                    }
                } else if (stickyPrepareUntilNext && newStatus == ItemPlayer.STATUS_IDLE) {
                    // Let the next call to next/previous go through
                    Log.debug(TAG_LOG, "Sticky prepare, ignore stop");
                } else {
                    stickyPrepareUntilNext = false;
                    switch (newStatus) {
                        case ItemPlayer.STATUS_BROKEN:
                            // Status 0 means preparing failed. showCorrectDialog decides whether
                            // to skip, offer a download, or only tell the user.
                            Log.error(TAG_LOG, "There must have been an error while preparing, show alert message");
                            // The current item has changed, must reflect this in the main view
                            loadUI();
                            showCorrectDialog();
                            break;

                        case ItemPlayer.STATUS_PREPARING:
                        case ItemPlayer.STATUS_PLAYING:
                            // The current item has changed, must reflect this in the main view
                            loadUI();
                            // The last item that reached a good status is remembered here.
                            // showCorrectDialog uses -1 to spot a failure on the very first item.
                            previewsItemId = getCurrentItemLocation().getId() != null ?
                                getCurrentItemLocation().getId().longValue() : previewsItemId;
                            break;

                        case ItemPlayer.STATUS_IDLE:
                            // The current item has changed, must reflect this in the main view
                            loadUI();
                            previewsItemId = getCurrentItemLocation().getId() != null ?
                                getCurrentItemLocation().getId().longValue() : previewsItemId;
                            // Source id 16 also casts the item each time the player stops on it.
                            if(screen != null && sourcePlugin.getId() == SourcePluginManager.PICTURES_ID) {
                                screen.castItem(sourcePlugin,getCurrentItemTuple());
                            }
                            break;

                        case ItemPlayer.STATUS_MOVING:
                            // Status -1 pastes the neighbour in the direction the message gives,
                            // so the pager is ready before the user swipes there.
                            pasteItemOnto(getPlayback().new Position(msg.getDirection()));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    protected boolean isAboutCurrentItem(DownloadTaskMessage dm) {
        return dm.getSyncSource() == sourcePlugin.getSyncSource() &&
               dm.getItemId().equals(getCurrentItemLocation().getId());
    }

    protected void itemRemoved(Object itemKey) {
        countersValid = false;
        screen.onFileDeleted();
    }

    private void showCorrectDialog() {
        // if no codec could be loaded pause the player and ask the user
        player.pause();

        NetworkStatus nStatus = PlatformFactory.createNetworkStatus();
        // An unknown codec gives null. What isCodecSupported does with null decides the branch
        // taken below.
        String codec = currentItemTuple.getStringFieldOrNullIfUndefined(currentItemTuple.getColIndexOrThrow("trackCodec"));
        boolean isCodecSupported = sourcePlugin.isCodecSupported(codec);

        // The file is local, is not possible to do anything
        if (MediaMetadataUtils.isLocalItem(currentItemTuple)) {
            // An unsupported codec that fails before anything has played shows a dialog once.
            // Later failures tell the user, mark status 0 and skip to the next item.
            if (previewsItemId == -1 && !isCodecSupported) {
                DialogController dc = new DialogController(displayManager, controller);
                dc.showOkDialog(screen, localization.getLanguage("open_item_music_compatible_player"));
            } else if (player != null) {
                displayManager.showMessage(screen, localization.getLanguage("open_item_music_cannot_play"));

                player.setStatus(ItemPlayer.STATUS_BROKEN);
                next();
            } else {
                Log.error(TAG_LOG, "Severe player failure, closing the screen");
                screen.close();
            }
        } // Else the file is a remote item so we can try a download
        else if (nStatus.isConnected()) {
            ItemLocation l = new ItemLocation((Long) currentItemTuple.getKey(), sourcePlugin);
            boolean isSupportedByPlatform = PlatformFactory.getItemChecker().isSupported(l);

            // A remote item whose codec or format cannot be played offers a download instead of
            // skipping. The dialog is not shown again while a download is already running.
            if ((previewsItemId == -1 && !isCodecSupported) || !isSupportedByPlatform) {
                player.pause();
                if (!isDownloadingCurrentItem()) {
                    showDownloadDialog();
                }
            } else if (player != null) {
                displayManager.showMessage(screen, localization.getLanguage("open_item_music_cannot_play"));

                player.setStatus(ItemPlayer.STATUS_BROKEN);
                next();
            } else {
                Log.error(TAG_LOG, "Severe player failure, closing the screen");
                screen.close();
            }
        } // No internet connection: inform the user and reset the UI
        else {
            displayManager.showMessage(screen, localization.getLanguage("open_item_music_cannot_play"));
            // Offline there is no way out, so the item's fields are reloaded and the player stays
            // paused.
            loadItem();
        }
    }

    private void showDownloadDialog() {
        // Confirming downloads to the default path and does not open the item afterwards.
        displayManager.askGeneralTwoAnswersQuestion(screen, localization.getLanguage("open_item_music_download_player"),
                new Runnable() {
                    public void run() {
                        saveCurrentItem(true, false);
                    }
                },
                localization.getLanguage("dialog_download"),
                null,
                localization.getLanguage("dialog_cancel"),
                -1L);
    }


    public boolean isCurrentItemDownloadingToGallery() {
        ItemLocation currentItemLocation = getCurrentItemLocation();
        // The NO_ITEM_LOCATION sentinel is compared by reference, so it counts as not downloading.
        return currentItemLocation != ItemLocation.NO_ITEM_LOCATION ? isDownloadingToGallery(currentItemLocation.getId()) :  false;
    }

    public boolean isDownloadingCurrentItem() {
        ItemLocation currentItemLocation = getCurrentItemLocation();
        return currentItemLocation != ItemLocation.NO_ITEM_LOCATION ? isDownloading(currentItemLocation.getId()) :  false;
    }

    public boolean doesCurrentItemBelongToLabel() {
        return mediaQueryResultProvider.getLabelFilter() != null;
    }

    private boolean isDownloadingToGallery(Long itemId) {
        boolean found = false;
        if (itemId != null) {
            
            TaskExecutor taskExecutor = controller.getNetworkTaskExecutor();
            Vector<Task> tasks = taskExecutor.getTasks();
            
            // This scans the network queue in a straight line, and ids are compared as long
            // values. isDownloading uses the same scan for ItemDownloadTask and must stay in step
            // with this one.
            for (int i = 0; i < tasks.size(); i++) {
                Task task = tasks.elementAt(i);
                // When modifying the below code, refactor both together 
                if (task instanceof ItemDownloadToGalleryTask) {
                    ItemDownloadToGalleryTask downloadTask = (ItemDownloadToGalleryTask) task;
                    if (itemId.longValue() == downloadTask.getItemId().longValue()) {
                        found = true;
                        return found;
                    }
                }
            }
        }
        return found;
    }

    private boolean isDownloading(Long itemId) {
        boolean found = false;
        if (itemId != null) {
            
            TaskExecutor taskExecutor = controller.getNetworkTaskExecutor();
            Vector<Task> tasks = taskExecutor.getTasks();
            
            for (int i = 0; i < tasks.size(); i++) {
                Task task = tasks.elementAt(i);
                // When modifying the below code, refactor both together
                if (task instanceof ItemDownloadTask) {
                    ItemDownloadTask downloadTask = (ItemDownloadTask) task;
                    if (itemId.longValue() == downloadTask.getItemId().longValue()) {
                        found = true;
                        return found;
                    }
                }
            }
        }
        return found;
    }

    /**
     * @return true, bus messages are handled on a separate thread
     */
    public boolean runOnSeparateThread() {
        return true;
    }

    /**
     * Update the counters given by the ItemPlayer, so sections such as
     * item location at the current playback position can be shown.
     */
    protected void updateCounters() {
        // do nothing
    }

    public String createScreenTitle(int itemNumber, int numberOfElements) {
        return createScreenTitleWithCounter(itemNumber, numberOfElements);
    }

    private String createScreenTitleWithCounter(int itemNumber, int numberOfElements) {
        // The counter is zero-based. itemNumber 0 of 12 fills ${I} with 1, giving a title such as
        // "1 of 12".
        String title = localization.getLanguageWithNumber("open_item_i_of_n", sourcePlugin.getTag(), numberOfElements);
        title = StringUtil.replaceAll(title,"${I}", String.valueOf(itemNumber + 1));
        return title;
    }

    private void refreshFieldsFromCurrentItemTuple() {
        ItemLocation itemLocation = player.getCurrentItem();

        // The locations are read again from the database first, so a path changed by a finished
        // download is picked up.
        itemLocation.refreshLocationsFromDB();

        Tuple t = itemLocation.getTuple();
        // When the database has no row, the cached tuple is kept. The fields below then keep their
        // old values instead of failing.
        if (t!=null) {
            currentItemTuple = t;
        }

        int currentTSIdx = currentItemTuple.getColIndexOrThrow("modification_date");
        int nameIdx = currentItemTuple.getColIndexOrThrow("name");
        int sizeIdx = currentItemTuple.getColIndexOrThrow("size");

        currentTimestamp = currentItemTuple.getLongField(currentTSIdx);
        name = currentItemTuple.getStringField(nameIdx);
        size = currentItemTuple.getLongField(sizeIdx);

    }

    /**
     * Load and show the metadata of the item
     * associated with the current ItemLocation
     */
    public synchronized void loadUI() {
        Log.trace(TAG_LOG, "loadUI begin");
        // Nothing is drawn until a screen is attached and a tuple is loaded. The action bar
        // countdown is still restarted either way.
        if (screen != null && currentItemTuple != null) {

            refreshFieldsFromCurrentItemTuple();

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Showing representation of item named " + name);
                Log.debug(TAG_LOG, getCurrentItemLocation().toString());
            }

            // The play control shows only when both the source and the current item are playable.
            if(sourcePlugin.isSourcePlayable() && getCurrentItemLocation().isPlayable()) {
                showPlayControl(player.getStatus());
            } else {
                hidePlayControl();
            }

            pasteItemOnto(getCurrentPosition());

            attachItemToInfoBar();

            updateCounters();

            setDetails(currentItemTuple);

        }
        restartHideActionBarCountdown();
        Log.trace(TAG_LOG, "loadUI end");

    }

    /**
     * Paste a prepared view of some kind for the specified position
     * @param pos
     */
    protected abstract void pasteItemOnto(Playback.Position pos);

    /**
     * Updates the infobar with the current file.
     */
    protected void attachItemToInfoBar() {
        getInfoBarController().attachToItem(currentItemTuple);
    }

    /**
     * Show the play control on the open-item screen, with an
     * icon matching the status of the player.
     * @param playbackStatus
     */
    protected void showPlayControl(int playbackStatus) {
        if (screen != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Showing play control for playback status " + playbackStatus);
            }

            screen.showPlayControl(this, getOpenItemScreenIconFromPlaybackStatus(playbackStatus));

        }
    }
    
    public int getOpenItemScreenIconFromPlaybackStatus(int playbackStatus) {
        int icon;
        switch(playbackStatus) {
            case ItemPlayer.STATUS_PREPARING:
                // Status 1 maps to icon 5 and status 2 to icon 4. Any other status gives an audio
                // icon (6 to resume local audio that has progress, otherwise 1), or icon 2 for
                // items that are not audio.
                icon=OpenItemScreen.PREPARE;
                break;
            case ItemPlayer.STATUS_PLAYING:
                icon=OpenItemScreen.PAUSE;
                break;
            default:
                icon = (isAudio())
                    ? isLocalItem() && isNotAtBeginning() ? OpenItemScreen.RESUME : OpenItemScreen.PLAY
                    : OpenItemScreen.OPEN;
                break;
        }
        return icon;
    }

    protected boolean isNotAtBeginning() {
        return getPlayback().getPosition().getMilliseconds() > 0;
    }

    protected boolean isLocalItem() {
        return getPlayback().getCurrentItemLocation().getFullItem().isLocal();
    }

    protected void hidePlayControl() {
        if(screen != null){
            screen.hidePlayControl(null);
        }
    }

    protected void hidePlayControlWithMessage() {
        String message = localization.getLanguageWithSource(
                "open_item_unplayable", sourcePlugin.getTag());
        if (screen != null) {
            screen.hidePlayControl(message);
        }
    }

    /**
     * @return true if the current item is an audio item.
     */
    protected boolean isAudio() {
        MimeTypeMap mimeTypeMap = PlatformFactory.createMimeTypeMap();
        // The type is guessed from the file name's extension, not from the stored MIME data.
        String extension = mimeTypeMap.getFileExtensionFromUrl(name);
        return controller.getCustomization().isAudio(extension);
    }

    public void setTitle(String title) {
        if (screen != null) {
            screen.setTitle(title);
        }
    }

    /**
     * Obtain the decoded export services of a tuple.
     * Returns null if the tuple doesn't have export information.
     */
    protected String[] getExportsInfoForDetails(Tuple item) {
        String[] servicesValues = null;
        if (!item.isUndefined(item.getColIndexOrThrow("exported"))) {
            String exported = item.getStringField(
                    item.getColIndexOrThrow("exported"));
            if (exported != null && exported.length() != 0) {
                servicesValues = ExportsInfoHandler.decodeServices(exported);
            }
        }
        return servicesValues;
    }

    /**
     * @param t1
     * @param t2
     * @return true if the two tuples are not the same
     */
    private boolean hasTupleChanged(Tuple t1, Tuple t2) {
        return !MediaMetadataUtils.areTheSameTuple(t1,t2);
    }

    /**
     * Quit the player, stop the action bar timer and detach the screen.
     */
    public void onDestroyScreen() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG,"onDestroyScreen");
        }

        if (player != null) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG,"Player status is "+player.getStatus()+", quitting the player");
            }
            // The player is quit before the screen is detached, so it can release whatever it
            // bound to that screen.
            player.quit(screen);
        }

        if (hideActionBarTimer != null) {
            hideActionBarTimer.cancel();
            hideActionBarTimer = null;
        }

        // Passing null clears the info bar controller and the runnables still waiting for the
        // screen.
        setOpenItemScreen(null);
    }

    /**
     * The screen is attached to the player.
     */
    public void onCreateScreen() {
        Log.debug(TAG_LOG,"onCreateScreen");
        if (player != null) {
            player.attach(screen);
        }
        if (actionBarListener != null) {
            actionBarListener.onActionBarVisibilityChanged(true);
        }
    }

    /**
     * Updates the menu and loads the current item.
     */
    public void open() {
        updateMenu();
        loadItem();
    }

    public ItemLocation getCurrentItemLocation() {
        return player.getCurrentItem();
    }
    
    public void attach() {
        player.attach(getOpenItemScreen());
        loadUI();
    }
    
    public void showActionBar() {
        Log.trace(TAG_LOG,"showActionBar");
        if(screen != null){
            screen.showActionBar(actionBarListener);
            // wait 1 sec before restarting the action bar countdown
            new Thread(){
                public void run() {
                    try {
                        Log.trace(TAG_LOG, "waiting one second to catch force persistent change before restart the countdown");
                        Thread.sleep(1000);
                        restartHideActionBarCountdown();
                    } catch (Exception e) {
                        // nothing to do here
                    }
                }
            }.start();
        }else{
            Log.info(TAG_LOG,"No open-item screen, cannot show action bar");
        }
    }

    public void hideActionBar() {
        hideActionBar(0);
    }
    
    public void hideActionBar(final int delay) {
        // Hiding runs on its own thread, because the TimerTask calls this and must not block the
        // timer's thread.
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(delay);
                    if(screen != null){
                        screen.hideFaceDetectionTooltip();
                        screen.hideActionBar(actionBarListener);
                    }
                } catch (Exception e) {
                    // nothing to do here
                }
            }
        }.start();
    }
    
    /**
     * Returns the hide action bar task if the action bar can be hidden
     * or a null task otherwise
     * 
     * @return
     */
    private TimerTask getHideActionBarTask() {
        if (isActionBarHidable()) {
            return new TimerTask() {
                public void run() {
                    hideActionBar();
                }
            };
        } else {
            // When the bar cannot be hidden, null is returned and the timer is created with
            // nothing scheduled.
            return null;
        }
    }
    
    /**
     * Restarts the action bar hide countdown
     */
    public synchronized void restartHideActionBarCountdown() {
        // if the timer already exists cancel the old count and recreate the timer so
        // we restart the countdown
        if(hideActionBarTimer != null) {
            hideActionBarTimer.cancel();
            hideActionBarTimer = null;
        }
        // create the timer
        Log.debug(TAG_LOG, "Creating timer for displaying neater open item and hiding action bar");
        // A new Timer is made each time, because a cancelled Timer cannot take new tasks.
        hideActionBarTimer = new Timer();
        // set the task to hide the action bar
        TimerTask hideActionBarTask = getHideActionBarTask();
        // the hide action bar task is null if the action bar is not hidable
        // in that case the timer still stay there but without doing anything
        if (hideActionBarTask != null) {
            try {
                hideActionBarTimer.schedule(hideActionBarTask, HIDE_ACTIONBAR_TIMEOUT);
            } catch (IllegalStateException ise) {
                Log.error(TAG_LOG, "Error scheduling task", ise);
            }
        }
    }

    protected InfoBarController getInfoBarController() {
        if(infoBarController == null) {
            infoBarController = new InfoBarController(sourcePlugin, controller);
        }
        return infoBarController;
    }

    protected void setInfoBarController(InfoBarController infoBarController) {
        this.infoBarController = infoBarController;
    }

    /**
     * @return the current position of the player's playback.
     */
    public Playback.Position getCurrentPosition() {
        return getPlayback().getPosition();
    }

    /**
     *  Move step items ahead/behind.
     *
     * @param step a negative or positive integer value that represents the movement
     * from the current position.
     */
    public synchronized void jump(int step) {
        // Only forward moves started during status 1 set the sticky flag. previous never sets it.
        if(step > 0 && player.getStatus() == ItemPlayer.STATUS_PREPARING) {
            stickyPrepareUntilNext = true;
        }
        player.jump(step);
    }

    /**
     * Moves the player to the given position and starts face detection.
     * @param position
     */
    public synchronized void moveTo(int position) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG,"moveTo "+position);
        }
        if(position > 0 && player.getStatus() == ItemPlayer.STATUS_PREPARING) {
            stickyPrepareUntilNext = true;
        }
        Log.debug(TAG_LOG,"Looking ahead for pasting");
        player.moveTo(position);
        
        // Face detection runs after the move, so getId is already the new item.
        startFaceDetectionTask();
    }
    
    protected void startFaceDetectionTask(){
        if (controller.getCustomization().isFaceDetectionEnabled() && sourcePlugin!=null && screen!=null) {
            screen.hideFaceDetectionTooltip();
            
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(getId(),
                    sourcePlugin.getMetadataTable());
            if(itemTuple != null) {
                // face detection is done on the preview
                String path = MediaMetadataUtils.getItemStringValue(
                        "preview_path", itemTuple);
    
                if (StringUtil.isNotNullNorEmpty(path)) {
                    screen.launchFaceDetectionTask(path, getId());
                }
            }
        }
    }

    public boolean isPlaying() {
        return this.player != null
                && this.player.getStatus() == ItemPlayer.STATUS_PLAYING;
    }

    public boolean isPreparing() {
        return this.player != null
                && this.player.getStatus() == ItemPlayer.STATUS_PREPARING;
    }

    public void replay() {
        player.replay();
    }

    public Boolean isCloudOnlyItem() {
        Boolean cloudOnly;
        if (player == null) {
            Log.error(TAG_LOG, "No player to query for current item");
            cloudOnly = null;
        } else {
            Tuple t = player.getCurrentItem().getTuple();
            if (t != null) {
                String itemPath = t.getStringField(t.getColIndexOrThrow("item_path"));
                cloudOnly = !controller.getMediaUtils().itemExists(itemPath);
            } else {
                cloudOnly = false;
            }
        }
        return cloudOnly;
    }

    public boolean isDeviceOnlyItem() {
        Tuple t = player.getCurrentItem().getTuple();
        if (t != null) {
            int syncStatusIdx = t.getColIndexOrThrow("upload_content_status");
            if (!t.isUndefined(syncStatusIdx)) {
                long status = t.getLongField(syncStatusIdx);
                // Upload statuses 2 and 6 count as being on the server. An undefined status or a
                // missing tuple is not treated as device-only.
                return status != MediaMetadata.ITEM_COMPLETELY_UPLOADED && status != MediaMetadata.ITEM_COPYRIGHTED;
            }
        }
        return false;
    }

    public int getNumberOfDisplayedElements() {
        return player.getPlayback().size();
    }

    /**
     * Set to null to not receive events.
     *
     * @param actionBarListener notified when the action bar is shown or hidden
     */
    public void setActionBarListener(ActionBarListener actionBarListener) {
        this.actionBarListener = actionBarListener;
    }
    
    protected ActionBarListener actionBarListener;
    
    public static interface ActionBarListener {
        public void onActionBarVisibilityChanged(boolean visible);
    }

	protected abstract void setDetails(Tuple currentItemTuple);

    protected Long getSize(Tuple item) {
        return (!item.isUndefined(item.getColIndexOrThrow("size")))
                ? item.getLongField(item.getColIndexOrThrow("size"))
                : Long.valueOf(-1L);
    }

    /**
     * Sets the provider of the media query result browsed by this controller.
     *
     * @param queryResult
     */
    public void setMediaQueryResult(QueryResultProvider queryResult) {
        mediaQueryResultProvider = queryResult;
    }

    public boolean isItemFromExternalService() {
        return currentItemTuple != null && !MediaMetadataUtils.isOneMediaHubItem(currentItemTuple);
    }

    public void sendToNativeApps() {
        if (isConnectionAvailableOrDisplayMessage()) {
            displayManager.showMessage(screen, localization.getLanguage("native_share_sent_to_message"));
            Vector<Long> items = new Vector<Long>();
            items.add(getId());
            displayManager.nativeShare(items, sourcePlugin, controller);
        }
    }

    protected abstract boolean isPreviewImageZoomable();

    public Tuple getCurrentItemTuple() {
        return currentItemTuple;
    }
}
