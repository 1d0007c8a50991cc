package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.MediaSyncItem;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.concurrent.ResumableTask;
import com.gallavio.concurrent.TaskType;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.io.IOException;

/**
 * Two-phase selective upload: first send the item's metadata to get a server key, then hand the
 * content upload to a separate ItemUploadTask on the network executor. The outcome is kept in
 * lastErrorCode, which drives rescheduling and the failure message sent on completion.
 */
public class SelectiveUploadTask extends BasicTask implements ResumableTask {

    private static final String TAG_LOG = SelectiveUploadTask.class.getSimpleName();

    private SapiSyncHandler sapi;

    /**
     * -1 means no error. 1000 generic, 1001 network, 1002 selected process failed, 1003 HTTP-402,
     * 1004 interrupted or item gone.
     */
    protected int lastErrorCode = ItemTask.ERROR_CODE_NONE;

    /**
     * Only set back to false by resume(), so a cancel that lands before run() starts still holds.
     */
    private boolean cancelled = false;

    private Table metadata;

    private Table excludedMetadata;
    
    protected Long itemId;

    private SyncSource source;

    private String sourceTag;

    /*
     * reference to controller is needed to pass it to the methods that
     * create and submit new tasks.
     */
    private Controller controller;

    private Configuration configuration;

    private final RescheduleStrategyProvider rescheduleStrategyProvider;
    
    protected BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy;


    public SelectiveUploadTask(Long itemId, SyncSource source, Table metadata, Table excludedMetadata, 
            Controller controller, String sourceTag, 
            RescheduleStrategyProvider rescheduleStrategyProvider,
            BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy) {
        this.metadata = metadata;
        this.excludedMetadata = excludedMetadata;
        this.itemId = itemId;
        this.source = source;
        this.sourceTag = sourceTag;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.rescheduleStrategyProvider = rescheduleStrategyProvider;
        this.networkTransferPolicy = networkTransferPolicy;
    }

    public Long getItemId() {
        return itemId;
    }

    public SyncSource getSyncSource() {
        return source;
    }

    public void cancel() {
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Cancelling selective upload");
        }
        cancelled = true;
    }

    private boolean isCancelled() {
        return cancelled;
    }

    public void run() {

        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Starting selective upload for item " +
                               itemId);
        }

        try {

            // Reset here because run() is called again on the same instance. Otherwise a stale
            // error code from an earlier run would carry over.
            lastErrorCode = ItemTask.ERROR_CODE_NONE;

            // 1. Prepare upload (i.e. send the metadata to the server)
            // Before doing that we check if we already got the prepare phase done
            Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
            // An item still under validation already went through the prepare phase, so its
            // metadata is not sent again and its status is left as it is.
            if(MediaMetadataUtils.isNotYetValidated(item)) {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Item is under validation, skipping prepare phase " +
                            itemId);
                }
            } else {
                String guid = prepareItemUpload();
                // A null guid means the item row was gone when the metadata was about to be sent.
                if(isCancelled() || (guid == null)) {
                    // The upload is interrupted
                    lastErrorCode = ItemTask.ERROR_CODE_CANCELLED;
                    return;
                }
                // Mark the item as selected for upload
                applyItemStatus(0, guid);
            }

            // 2. Upload the item
            if(!isCancelled()) {
                // Only schedules the content upload. Failures of that upload are not reflected in
                // this task's lastErrorCode.
                startItemUpload();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Item upload failed", e);
            if (e instanceof IOException) {
                lastErrorCode = ItemTask.ERROR_CODE_NETWORK;
            } else if (e instanceof SapiException) {
                SapiException se = (SapiException)e;
                // No connection, HTTP-400 and IOException all map to 1001, the only code that
                // getNextSuggestedRescheduleTime reschedules.
                if ("NO_CONNECTION".equals(se.getCode())) {
                    lastErrorCode = ItemTask.ERROR_CODE_NETWORK;
                } else if ("HTTP-400".equals(se.getCode())) {
                    // If we receive a bad request the failure is at connection level
                    // so manage this like a network error
                    lastErrorCode = ItemTask.ERROR_CODE_NETWORK;
                } else if ("MED-1007".equals(se.getCode())) {
                    // The selected process failed: reset the upload status
                    // for this item.
                    lastErrorCode = ItemTask.ERROR_CODE_SERVER_FULL;
                    try {
                        // Status 2 only rewrites sync_status. The other columns are set only for
                        // status 0.
                        applyItemStatus(2, null);
                    } catch (IOException ioe) {
                        Log.error(TAG_LOG, "Failed to apply item status");
                    }
                } else if ("HTTP-402".equals(se.getCode())) {
                    lastErrorCode = 1003;
                } else {
                    lastErrorCode = ItemTask.ERROR_CODE_GENERIC;
                }
            } else {
                lastErrorCode = ItemTask.ERROR_CODE_GENERIC;
            }
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "lastErrorCode=" + lastErrorCode);
            }
        }
    }

    /**
     * Returns -1 for no reschedule. A null provider or any error other than 1001 gives -1. A run
     * with no error (-1) also yields -1.
     */
    public long getNextSuggestedRescheduleTime(int attemptNumber, Throwable t) {
        long res = -1;
        if (rescheduleStrategyProvider != null) {
            // Only network errors are rescheduled, using the provided strategy.
            // Any other error is not rescheduled.
            if (lastErrorCode == ItemTask.ERROR_CODE_NETWORK) {
                res = rescheduleStrategyProvider.computeNextRescheduleTime(attemptNumber);
            } else if (lastErrorCode != ItemTask.ERROR_CODE_NONE) {
                res = -1;
            }
        }
        return res;
    }

    public void onTaskCompleted() {
        super.onTaskCompleted();
        
        // Nothing is broadcast on success. The ItemUploadTask built here is never scheduled and
        // only travels with the message.
        if (lastErrorCode != ItemTask.ERROR_CODE_NONE) {
            // If we have an error we need to broadcast this information to
            // the listeners (e.g. in order to update the ui)
            ItemUploadTask uploadTask = createItemUploadTask(itemId, metadata, excludedMetadata, controller, 
                    networkTransferPolicy);
            uploadTask.setSyncSource(source);
            
            UploadTaskMessage message = new UploadTaskMessage(RefreshChildTaskMessage.COMPLETED, uploadTask);
            message.setItemId(itemId);
            message.setItemSource(source);
            message.setErrorCode(lastErrorCode);
            BusService.sendMessage(message);
        }
    }

    /*
     * Sends to the server all the metadata about the item and returns the
     * remote key assigned by the server, or null if the item no longer exists.
     * Operations:
     *  - get the item from DB
     *  - create a MediaJSONObject (item)
     *  - create a MediaSyncItem
     *  - send the MediaSyncItem
     */
    protected String prepareItemUpload() throws SapiException {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "prepareItemUpload");
        }

        String result;
        // The row is read again because it may have been deleted since run() looked it up. A null
        // row gives a null key rather than an exception.
        Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
        if(item == null) {
            Log.info(TAG_LOG, "Item upload cancelled, item deleted before upload started");
            result = null;
        } else {

            String name = item.getStringField(metadata.getColIndexOrThrow("name"));
            int mimeIdx = metadata.getColIndexOrThrow("mime");
            String mime;
            if(!item.isUndefined(mimeIdx)) {
                mime = item.getStringField(mimeIdx);
            } else {
                // Fallback used when the mime column is undefined for this row.
                mime = "application/octet-stream";
            }

            long creationDate = item.getLongField(metadata.getColIndexOrThrow("creation_date"));
            long modificationDate = item.getLongField(metadata.getColIndexOrThrow("modification_date"));
            long lastMod = item.getLongField(metadata.getColIndexOrThrow("last_modified"));

            long size = item.getLongField(metadata.getColIndexOrThrow("size"));

            MediaJSONObject jsonFileObject = new MediaJSONObject();
            jsonFileObject.setName(name);
            jsonFileObject.setSize(size);
            jsonFileObject.setCreationdate(creationDate);
            jsonFileObject.setModificationDate(modificationDate);
            jsonFileObject.setLastModifiedDate(lastMod);
            jsonFileObject.setMimetype(mime);

            // Find the offline folder and set it
            Folder offlineFolder = getFolders().retrieveOfflineFolder();
            // The row's parent is rewritten to the offline folder whenever it is missing or points
            // elsewhere. If no offline folder exists, any parent other than -1 is reset to -1 and
            // no folder is sent.
            Long parentId = item.getLongField(metadata.getColIndexOrThrow("parent_folder_id"));
            if(offlineFolder != null) {
                // Now if a parent has been found, it means that the item was
                // not in the offline folder
                if(parentId == null || parentId.longValue() != offlineFolder.getId()) {
                    // Reset the parent in order to associate it to the offline folder
                    MediaMetadataUtils.updateItemParent(metadata, item, offlineFolder.getId());
                    if(Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Item " +
                            name + " has been associated to the offline folder");
                    }
                }
                jsonFileObject.setFolder(offlineFolder.getGuid());
            } else if(parentId != null && parentId.longValue() != Folders.FOLDER_ID_NONE) {
                // The item is associated to a "phantom" folder, the offline
                // folder was deleted. Reset the parent.
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Offline folder is no more there, reset item parent");
                }
                MediaMetadataUtils.updateItemParent(metadata, item, Folders.FOLDER_ID_NONE);
            }


            MediaSyncItem syncItem = new MediaSyncItem(String.valueOf(itemId), mime,
                    'N', null, jsonFileObject);

            // A new handler is built on each prepare call and kept in the field.
            sapi = new SapiSyncHandler(configuration);

            String remoteUri = source.getConfig().getRemoteUri();
            SapiSyncHandler.SaveMetadataResult res = sapi.saveItemMetadata(syncItem, remoteUri);
            result = res.remoteKey;
        }
        return result;
    }

    /**
     * Status 0 marks the item as prepared: stores the server guid, clears dirty, sets synchronized
     * and upload_content_status 3. Any other status touches only sync_status.
     */
    protected void applyItemStatus(int status, String guid) throws IOException {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "applyItemStatus: " + status);
        }

        // The new row is keyed by itemId, so update() overwrites the existing row for this item.
        Tuple updatedTuple = metadata.createNewRow(itemId);

        updatedTuple.setField(metadata.getColIndexOrThrow("sync_status"), status);
        if(status == 0) {
            // the parent folder id is left unchanged
            updatedTuple.setField(metadata.getColIndexOrThrow("guid"), guid);
            updatedTuple.setField(metadata.getColIndexOrThrow("dirty"), 0L);
            updatedTuple.setField(metadata.getColIndexOrThrow("synchronized"), 1L);
            updatedTuple.setField(metadata.getColIndexOrThrow("upload_content_status"), MediaMetadata.ITEM_UPLOAD_PENDING);
        }
        metadata.open();
        try {
            metadata.update(updatedTuple);
        } catch (Table.ConstraintViolationException cv) {
            // Converted so callers only deal with IOException. Because of the throw, close() is
            // skipped on this path.
            throw new IOException("Constraint violation on field " + cv.getFieldIdx());
        }
        metadata.close();
    }

    private void startItemUpload() {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Starting task to upload item " +
                               itemId);
        }
        // Schedule task for upload
        ItemUploadTask uploadTask = createItemUploadTask(itemId, metadata, excludedMetadata,
                controller, networkTransferPolicy);
        uploadTask.setSyncSource(source);
        // Scheduled with priority 50 and mode 2.
        controller.getNetworkTaskExecutor().scheduleTaskWithPriority(
                uploadTask,
                TasksPriorities.MANUAL_UPLOAD_PRIORITY,
                TaskType.TYPE_UPLOAD);
    }

    protected ItemUploadTask createItemUploadTask(Long itemId, Table metadata, Table excludedMetadata, Controller controller,
                BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy) {
        ItemUploadTask task = new ItemUploadTask(itemId, metadata, excludedMetadata, controller, 
                new BandwidthRescheduleStrategyProvider(), networkTransferPolicy);
        return task;
    }

    private Folders getFolders() {
        return controller.getSourcePluginManager().getFoldersSource().getFolders();
    }

    public boolean suspend() {
        // Suspend only raises the cancel flag. Work already in flight, such as the metadata
        // request, still finishes, and run() stops at its next cancel check.
        cancel();
        return true;
    }

    public void resume() {
        // The cancel flag raised by suspend() is cleared before running again.
        cancelled = false;
        run();
    }

    public String toString() {
        return getId();
    }

    /**
     * @return the size of the item to be uploaded.
     */
    protected long getItemSize() {
        return MediaMetadataUtils.getItemSize(MediaMetadataUtils.retrieveItemTuple(itemId, metadata));
    }

    public String getId() {
        // The id combines the source tag and item id, so two tasks for the same item and source
        // share an id.
        return "SelectiveUploadTask" + sourceTag + itemId;
    }
}
