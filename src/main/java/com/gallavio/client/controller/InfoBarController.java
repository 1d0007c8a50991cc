package com.gallavio.client.controller;

import com.gallavio.client.configuration.BandwidthSaverStatus;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.engine.ProgressListener;
import com.gallavio.client.engine.ProgressNotifier;
import com.gallavio.client.engine.SaveItemsTask;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.concurrent.Task;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

/**
 * Used to manage the state of the bottom info banner in the open item screen.
 * It basically uses two input events:
 * - listen for download item progress changes
 * - the system state (network availability, item on the file system)
 *
 * The final screen state to show is decided inside attachToItem().
 */
public class InfoBarController implements ProgressListener {

    private static final String TAG_LOG = InfoBarController.class.getSimpleName();

    /** Used to lock the access to the screen */
    private final Object infoBarLock = new Object();

    private OpenItemScreen screen;

    private SourcePlugin sourcePlugin;

    private ProgressNotifier currentProgressNotifier;

    private Controller controller;

    private Configuration configuration;

    private Customization customization;

    private Localization localization;

    /**
     * Create new infobar controller
     * @param sourcePlugin the source plugin used to do item operators
     * @param controller the current controller
     */
    public InfoBarController(SourcePlugin sourcePlugin, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.localization = controller.getLocalization();
    }

    /**
     * This is how the view sets itself to share its variables with the controller.
     */
    public void setInfoScreen(OpenItemScreen screen) {
        synchronized (this.infoBarLock) {
            this.screen = screen;
        }
    }

    @Override
    public synchronized void notifyProgress(Progress progress) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Progress notified: " + progress);
        }
        setOpenItemProgress(progress);
    }

    /**
     * This method does the following checks:
     *
     * - If the bandwidth saver feature is enabled and there is a ItemDownloadTask pending
     * - If there is an ItemDownloadTask running
     * - If there is a SaveItemsTask which is about to schedule a download on the current item
     *
     * If we can detect one of these conditions the method will return the correct state.
     * If the method cannot detect a specific state it will return null. In the latter case
     * the caller is responsible of detecting other possible states.
     *
     * @param item the item to download
     * @param dt the download task (might be null)
     * @param ssource the media sync source
     * @param isBwsEnabled if bandwidth saver is enabled
     * @param isConnected if we are connected
     * @return the state to be set or null
     */
    protected OpenItemScreen.OpenItemState checkPendingDownloads(
            Tuple item,
            ItemDownloadTask dt,
            GallavioMediaSyncSource ssource,
            boolean isBwsEnabled,
            boolean isConnected) {
        // Stays null when none of the three checks matches, which tells attachToItem to go on and
        // check uploads and then local state.
        OpenItemScreen.OpenItemState state = null;

        // Checked first, so an idle download held back by bandwidth saver shows the wifi prompt
        // even while connected, and we never attach to its progress.
        if(isBwsEnabled && dt != null && !dt.isTaskGoingToExecute()) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item download is pending until wifi is available."); //NOI18N
            }
            state = OpenItemScreen.OpenItemState.NEED_WIFI_TO_DOWNLOAD; // download pending
        } else if(dt != null && isConnected && isRunning(dt)) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item download pending, attaching to it");
            }
            attachToProgressNotifier(dt);
            state = OpenItemScreen.OpenItemState.SAVING; // download already in progress
        } else {
            // The cast assumes the tuple key is a Long. A key of any other type throws
            // ClassCastException here.
            boolean saveItemScheduled = getSaveItemScheduled((Long)item.getKey());
            // Without a connection a scheduled save is not reported, and the caller falls back to
            // the upload and local checks.
            if(saveItemScheduled && isConnected) {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Item save pending, attaching to it");
                }
                state = OpenItemScreen.OpenItemState.SAVING; // download about to start
            }
        }
        return state;
    }

    /**
     * Depending on the status of the tasks in the queue, and on the item state
     * ( local vs remote ), we need to adjust the infobar.
     * @param item
     */
    public void attachToItem(Tuple item) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "attachToItem");
        }
        if(item != null) {
            NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
            boolean isconnected = networkStatus.isConnected();

            // Used in the user scenario when the bandwidth saver feature is enabled
            boolean isBwsEnabled = controller.getConfiguration().isBandwidthSaverEnabled();

            // The cast assumes the plugin's sync source is always a GallavioMediaSyncSource. Any
            // other source type throws here.
            GallavioMediaSyncSource ssource = (GallavioMediaSyncSource)sourcePlugin.getSyncSource();

            // Check if we have any pending download task associated
            ItemDownloadTask dt = findItemDownloadTask((Long)item.getKey(), ssource, controller);

            // The order matters: download states win over upload states, and both win over the
            // queued, remote and third-party states below.
            OpenItemScreen.OpenItemState resultDownloadState = checkPendingDownloads(item,
                                                                                     dt,
                                                                                     ssource,
                                                                                     isBwsEnabled,
                                                                                     isconnected);
            if(resultDownloadState != null) {
                setOpenItemState(resultDownloadState);
            } else {
                // Check if we have any pending upload task associated
                ItemUploadTask ut = findItemUploadTask((Long)item.getKey(), ssource, controller);
                OpenItemScreen.OpenItemState resultUploadState = checkPendingUploads(item,
                                                                                     ut,
                                                                                     ssource,
                                                                                     isBwsEnabled,
                                                                                     isconnected);
                if(resultUploadState != null) {
                    setOpenItemState(resultUploadState);
                } else {

                    String itemPath = item.getStringField(item.getColIndexOrThrow("item_path")); // it may be null
                    MediaUtils mediaUtils = controller.getMediaUtils();
                    // The return value is discarded. The call only makes getColIndexOrThrow fail
                    // early when the tuple has no "origin" column.
                    item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("origin"));

                    OpenItemScreen.OpenItemState state = OpenItemScreen.OpenItemState.DEFAULT_STATE;

                    // This is checked before the Facebook, Dropbox and file-existence checks, so a
                    // queued item shows SAVING whatever its origin.
                    if(controller.getDownloadMonitor().isItemScheduleToPreformOperation(sourcePlugin.getSyncSource().getSourceUri(),(Long)item.getKey())) {
                        // The item is queued for an operation
                        state = OpenItemScreen.OpenItemState.SAVING;
                        // The old notifier is detached so that stale progress from an earlier task
                        // cannot overwrite the SAVING bar. currentProgressNotifier itself is left
                        // set.
                        if(currentProgressNotifier != null) {
                            // Manually remove the listener
                            currentProgressNotifier.setProgressListener(null);
                        }
                    } else if(MediaMetadataUtils.isFacebookItem(item)) {
                        state = getFacebookItemState();
                    } else if(MediaMetadataUtils.isDropboxItem(item)) {
                        state = getDropboxItemState();
                    } else if(!mediaUtils.itemExists(itemPath)) {
                        // if we cannot find the item in the local storage this means we need to download it
                        state = OpenItemScreen.OpenItemState.REMOTE_ITEM;
                    }
                    // When no branch matched, DEFAULT_STATE is set, meaning a local, settled item.
                    setOpenItemState(state);
                }
            }
        }
    }

    /**
     * This method does the following checks:
     *
     * - If the bandwidth saver feature is enabled and there is a ItemUploadTask pending
     * - If there is an ItemUploadTask pending without network
     * - If there is an ItemUploadTask running
     * - If the item is not uploaded, whether there is not enough space on server,
     *   wifi or network is needed
     *
     * If we can detect one of these conditions the method will return the correct state.
     * If the method cannot detect a specific state it will return null.
     * @param item
     * @param ut
     * @param ssource
     * @param isBwsEnabled
     * @param isConnected
     * @return the state to be set or null
     */
    protected OpenItemScreen.OpenItemState checkPendingUploads(
            Tuple item,
            ItemUploadTask ut,
            GallavioMediaSyncSource ssource,
            boolean isBwsEnabled,
            boolean isConnected) {

        // Returns null when a task is absent and the item is uploaded, has no upload status, or is
        // online with no bandwidth-saver hold. The caller then falls back to the local state.
        OpenItemScreen.OpenItemState state = null;

        if(isBwsEnabled && ut != null && !ut.isTaskGoingToExecute()) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item upload is pending until wifi is available");
            }
            state = OpenItemScreen.OpenItemState.NEED_WIFI_TO_UPLOAD; // upload pending
        } else if(ut != null && !isConnected) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item upload is pending until network is available");
            }
            state = OpenItemScreen.OpenItemState.NEED_NETWORK_TO_UPLOAD; // upload pending
        }
        // Check for upload in progress
        else if(ut != null && isConnected) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item upload pending, attaching to it");
            }
            attachToProgressNotifier(ut);
            state = OpenItemScreen.OpenItemState.UPLOADING; // upload already in progress
        }
        else {
            // There is no upload task pending
            NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
            BandwidthSaverStatus bwsController = controller.getBandwidthSaverController();

            // Status values 2 and 6 count as uploaded. A null status, meaning the column is
            // undefined, skips every check below and returns null.
            Long uploadStatus = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("upload_content_status"));

            if(uploadStatus != null &&
                    uploadStatus.longValue() != MediaMetadata.ITEM_COMPLETELY_UPLOADED && uploadStatus.longValue() != MediaMetadata.ITEM_COPYRIGHTED) {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Item is not uploaded");
                }
                // Check for upload error
                Long syncStatus = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("sync_status"));
                // A sync status of 2 is reported as lack of server space. The subscription variant
                // is used only when both the configuration and the customization allow it.
                if (syncStatus != null && syncStatus.longValue() == 2L) {
                    if (configuration.getSubscriptionsEnabled() && customization.isSubscriptionButtonAvailable()) {
                        state = OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE_SUBS_ENABLED;
                    }else {
                        state = OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE;
                    }
                    return state;
                } else {
                    boolean isBwsPendingForWifi = false;
                    boolean wifiConnected = networkStatus.isWiFiConnected();

                    // Wifi overrides every bandwidth-saver rule, so the item is shown as uploading
                    // even though no task exists yet.
                    if(wifiConnected == true) {
                        // Anyway we are connected to a wifi network at the moment
                        // Show the info bar with message "Uploading ..."
                        state = OpenItemScreen.OpenItemState.UPLOADING;
                        return state;
                    }

                    int bwsStatus = bwsController.getBandwidthSaverStatus();

                    long bwsMaxSize = customization.getMaxAllowedFileSizeThresholdForBWS();

                    // Bandwidth-saver status 1 holds every upload for wifi. Status 2 holds only
                    // items larger than the customization threshold, for example size 20 against a
                    // limit of 10.
                    boolean bwsLargeItems = (bwsStatus == BandwidthSaverStatus.BANDWIDTH_SAVER_WIFI_LARGE_ITEMS);

                    // This uses getLongField, not the OrNull variant, so the "size" column is
                    // assumed to be defined for items that are not uploaded.
                    long itemSize = item.getLongField(item.getColIndexOrThrow("size"));
                    boolean isBwsWifiOnly = (bwsStatus == BandwidthSaverStatus.BANDWIDTH_SAVER_WIFI_ONLY);
                    boolean isLargeItem = (itemSize > bwsMaxSize);
                    isBwsPendingForWifi = (isBwsWifiOnly == true) ||
                                          (bwsLargeItems && isLargeItem);
                    if(isBwsPendingForWifi) {
                        state = OpenItemScreen.OpenItemState.NEED_WIFI_TO_UPLOAD; // upload pending
                        return state;
                    } else if(!isConnected) {
                        state = OpenItemScreen.OpenItemState.NEED_NETWORK_TO_UPLOAD; // upload pending
                        return state;
                    }
                }
            }
        }
        return state;
    }

    /**
     * Running means active in the network task executor, not just queued in it.
     */
    private boolean isRunning(ItemDownloadTask dt) {
        return controller.getNetworkTaskExecutor().isRunning(dt);
    }

    private OpenItemScreen.OpenItemState getFacebookItemState() {
        // Plugin ids 16 and 128 select the picture and video variants. Any other id falls back to
        // the generic state.
        switch (sourcePlugin.getId()) {
            case SourcePluginManager.PICTURES_ID: return OpenItemScreen.OpenItemState.FACEBOOK_ITEM_PICTURE;
            case SourcePluginManager.VIDEOS_ID: return OpenItemScreen.OpenItemState.FACEBOOK_ITEM_VIDEO;
            default: return OpenItemScreen.OpenItemState.FACEBOOK_ITEM;
        }
    }

    private OpenItemScreen.OpenItemState getDropboxItemState() {
        // Same id mapping as for Facebook, plus 256 for files and 512 for music.
        switch (sourcePlugin.getId()) {
            case SourcePluginManager.PICTURES_ID: return OpenItemScreen.OpenItemState.DROPBOX_ITEM_PICTURE;
            case SourcePluginManager.VIDEOS_ID: return OpenItemScreen.OpenItemState.DROPBOX_ITEM_VIDEO;
            case SourcePluginManager.FILES_ID: return OpenItemScreen.OpenItemState.DROPBOX_ITEM_FILE;
            case SourcePluginManager.MUSIC_ID: return OpenItemScreen.OpenItemState.DROPBOX_ITEM_MUSIC;
            default: return OpenItemScreen.OpenItemState.DROPBOX_ITEM;
        }
    }

    /**
     * It retrieves the download task for the given arguments, from the currently active
     * tasks, in the NetworkTaskExecutor.
     */
    private static ItemDownloadTask findItemDownloadTask(Long id,
            SyncSource ssource, Controller controller) {
        return controller.getNetworkTaskExecutor().findItemDownloadTask(id, ssource);
    }

    /**
     * It retrieves the upload task for the given arguments, from the currently active
     * tasks, in the NetworkTaskExecutor.
     */
    private static ItemUploadTask findItemUploadTask(Long id,
            SyncSource ssource, Controller controller) {
        return controller.getNetworkTaskExecutor().findItemUploadTask(id, ssource);
    }

    /**
     * Look, in the NetworkTaskExecutor, for a SaveItemsTask which has a download
     * pending for this itemId.
     *
     * @return true if a download is pending for this item, false otherwise
     */
    private boolean getSaveItemScheduled(Long id) {
        // get all tasks
        for (Task t : controller.getNetworkTaskExecutor().getTasks()) {
            // find only save items tasks
            if(t instanceof SaveItemsTask) {
                SaveItemsTask sit = (SaveItemsTask)t;
                // check if the item id is waiting to be downloaded
                if(sit.isItemDownloadPending(id, sourcePlugin)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only one notifier is followed at a time. The previous one is detached unless it is the same
     * object, so re-attaching to the same task keeps its listener.
     */
    private void attachToProgressNotifier(ProgressNotifier pn) {

        if(currentProgressNotifier != null && currentProgressNotifier != pn) {
            // Manually remove the listener
            currentProgressNotifier.setProgressListener(null);
        }
        setProgressBarVisible(true);
        currentProgressNotifier = pn;
        // After this, notifyProgress runs on the notifier's thread. Screen updates go through
        // infoBarLock.
        currentProgressNotifier.setProgressListener(this);
    }

    public void setProgressBarVisible(boolean visible) {
         // Every screen access takes infoBarLock, so a concurrent setInfoScreen(null) cannot race
         // a screen call. A null screen makes the call a no-op.
         synchronized(InfoBarController.this.infoBarLock) {
             if(screen != null) {
                 screen.setProgressBarVisible(visible);
             }
         }
    }

    private void setOpenItemProgress(final Progress progress) {
        synchronized (InfoBarController.this.infoBarLock) {
            if(screen != null) {
                screen.setOpenItemProgress(progress);
            }
        }
    }

    public void onDownloadSuccess(boolean removeMessage, Tuple tuple) {
        // Only a null tuple or an item from this media hub changes the bar. Downloads of other
        // items are ignored.
        if (tuple == null || MediaMetadataUtils.isOneMediaHubItem(tuple)) {
            if(removeMessage) {
                setOpenItemState(OpenItemScreen.OpenItemState.DEFAULT_STATE);
            }
            setProgressBarVisible(false);
        }
    }

    public void onDownloadError() {
        // After a failed download the item is treated as remote again, so it can be re-downloaded.
        setOpenItemState(OpenItemScreen.OpenItemState.REMOTE_ITEM);
    }

    public void onUploadSuccess() {
        setOpenItemState(OpenItemScreen.OpenItemState.DEFAULT_STATE);
    }

    public void onUploadError() {
        setOpenItemState(OpenItemScreen.OpenItemState.DEFAULT_STATE);
    }

    public void setOpenItemState(final OpenItemScreen.OpenItemState barState) {
        synchronized (InfoBarController.this.infoBarLock) {
            if(screen != null) {
                screen.setOpenItemState(barState);
            }
        }
    }
}
