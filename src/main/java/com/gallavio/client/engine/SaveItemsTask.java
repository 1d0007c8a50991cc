/*
 * Saves a list of items from a refreshable plugin into a target directory by downloading them one
 * at a time through the network task executor. run registers a SaveMessageHandler for
 * DownloadTaskMessage, copies the ids into pendingSaves and announces the start on the bus. It
 * then loops: it schedules a download for the head of pendingSaves and waits on that vector until
 * its size changes. The handler counts each completion, removes the id and wakes run, and
 * unregisters itself once nothing is pending. savesCompleted then posts a notification, reports a
 * full device and runs the callback. The counters, deviceFull and lastErrorCode are written by the
 * handler and read by run's thread.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.List;
import java.util.Vector;

public class SaveItemsTask extends BasicTask {
    private static final String TAG_LOG = SaveItemsTask.class.getSimpleName();

    // List of the active SaveMessageHandler
    private final static Vector<BusMessageHandler> busMessageHandlers = new Vector<BusMessageHandler>();

    private final List<Long> itemsIds;

    private final String targetDirectory;
    private final RefreshablePlugin refreshablePlugin;
    private final Runnable saveCompletedCallback;

    private final Controller controller;
    private final Localization localization;

    private int successCount;
    private int failedCount;
    private boolean deviceFull;
    private int lastErrorCode;
    private final Table metadata;
    /**
     * Ids whose download has not completed; the head is the item to schedule next, and the vector
     * is also the monitor run waits on.
     */
    private final Vector<Long> pendingSaves = new Vector<Long>();
    private final TaskExecutor taskExecutor;

    /**
     * Construct the task
     * @param saveCompletedCallback is a Runnable that is run when the saves are completed.
     */
    public SaveItemsTask(List<Long> itemsIds, String targetDirectory, RefreshablePlugin refreshablePlugin,
            Runnable saveCompletedCallback, Controller controller) {
        this.deviceFull = false;
        this.itemsIds = itemsIds;
        this.targetDirectory = targetDirectory;
        this.refreshablePlugin = refreshablePlugin;
        this.metadata = refreshablePlugin.getMetadataTable();
        this.saveCompletedCallback = saveCompletedCallback;
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.taskExecutor = controller.getNetworkTaskExecutor();
    }

    public void run() {
        SaveMessageHandler mh = new SaveMessageHandler();
        // The handler is registered before any download is scheduled so a fast completion message
        // cannot be missed.
        busMessageHandlers.addElement(mh);
        BusService.registerMessageHandler(DownloadTaskMessage.class, mh);
        successCount = 0;
        failedCount = 0;
        deviceFull = false;
        lastErrorCode = ItemTask.ERROR_CODE_NONE;
        // With an empty itemsIds the loop is skipped, and savesCompleted sees zero failures and
        // zero successes, so nothing is notified and the callback does not run.
        pendingSaves.addAll(itemsIds);
        // Notify we've started the work
        BusService.sendMessage(new SaveItemsTaskStartedMessage(this));

        while (!pendingSaves.isEmpty()) {
            // The size snapshot lets the inner loop wait until the handler removes an id and keep
            // waiting on any other wakeup. If the head's download was already scheduled elsewhere,
            // no task is added and the thread waits for that download's completion instead.
            int pendingCount = pendingSaves.size();
            // Schedule next download
            scheduleNextDownload();
            synchronized (pendingSaves) {
                try {
                    while (pendingSaves.size() == pendingCount) {
                        pendingSaves.wait();
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop early; savesCompleted still runs with the counts
                    // so far, and the handler stays registered while ids remain.
                    break;
                }
            }
        }
        // now it's time to decide what to do
        savesCompleted();
    }

    public boolean isItemDownloadPending(Long itemId, SourcePlugin sourcePlugin) {
        // Requires the very same plugin instance (reference comparison) and an id not yet
        // completed; the answer changes as downloads finish.
        return sourcePlugin == refreshablePlugin && pendingSaves.contains(itemId);
    }

    public String getId() {
        // Uses the fully qualified class name; tag "photos" with ids 5 and 9 gives
        // "com.gallavio.client.engine.SaveItemsTask-photos-5-9".
        StringBuffer id = new StringBuffer(SaveItemsTask.class.getName());
        id.append("-").append(refreshablePlugin.getTag());
        for (Long itemId : itemsIds) {
            id.append("-").append(itemId);
        }
        return id.toString();
    }

    /**
     * Called when the save are completed.
     */
    private void savesCompleted() {
        try {
            boolean success = failedCount == 0;
            // A notification is sent when at least one item failed or succeeded; deviceFull is
            // cleared in the finally block whether or not anything was reported.
            if (!success || successCount > 0) {
                sendNotificationMessage(success);
                if (deviceFull) {
                    controller.notifyClientFull();
                }
                if (saveCompletedCallback != null) {
                    saveCompletedCallback.run();
                }
            }
        } finally {
            deviceFull = false;
        }
    }

    private void sendNotificationMessage(boolean success) {
        String message = null;
        String detailedMessage = null;
        if (success) {
            message = localization.getLanguage("save_to_gallery_success_notification");
            // On this branch failedCount is 0, so itemCount equals the number of requested items.
            int itemCount = itemsIds.size() - failedCount;
            detailedMessage = localization.getLanguageWithNumber("save_to_gallery_success_notification_details", refreshablePlugin.getTag(), itemCount);
        } else {
            message = localization.getLanguage("save_to_gallery_failed_notification");
            // 1009 = local storage error
            if (lastErrorCode == ItemTask.ERROR_CODE_DEVICE_STORAGE_ERROR) {
                detailedMessage = localization.getLanguage("save_to_gallery_failed_notification_details");
                detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}",
                        localization.getLanguage("status_local_storage_error"));
            } else {
                detailedMessage = localization.getLanguage("save_to_gallery_failed_notification_generic");
            }
        }
        int type = success ? 0 : 2;

        String action = localization.getLanguage("notification_action_save_items");
        Notification notification = new Notification(type, action, message, detailedMessage,
                Notification.PersistencyType.PERMANENT.getValue());

        BusService.sendMessage(new NotificationMessage(notification));
    }

    /**
     * Schedules the download for the first object on the queue (if any).
     */
    private void scheduleNextDownload() {
        if (!pendingSaves.isEmpty()) {
            // Item metadata is looked up by the head id; createDownloadTask then reads the key,
            // the file name columns and item_remote_url from this tuple.
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(pendingSaves.get(0), metadata);
            saveSingleItem(itemTuple, targetDirectory);
        }
    }

    /**
     * Saves a single item from the given tuple.
     * @param item the tuple of the item to save in the default download directory.
     */
    private void saveSingleItem(Tuple item, String targetDirectory) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "saveSingleItemCore");
        }
        
        // Schedule the download unless it is already scheduled
        ItemDownloadTask downloadTask = createDownloadTaskIfNotAlreadyScheduled(item, targetDirectory);
        if (downloadTask != null) {
            taskExecutor.scheduleTaskWithPriority(downloadTask, TasksPriorities.MANUAL_DOWNLOAD_PRIORITY, TaskType.TYPE_DOWNLOAD);
        } else {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Download already in progress");
            }
        }
    }

    private ItemDownloadTask createDownloadTaskIfNotAlreadyScheduled(Tuple item, String targetDirectory) {
        // The task is built first so the executor can match it against queued tasks. If an equal
        // one exists, null is returned, and that download's completion message still counts for
        // this save.
        ItemDownloadTask task = createDownloadTask(item, targetDirectory);
        TaskExecutor networkTaskExecutor = controller.getNetworkTaskExecutor();
        if (networkTaskExecutor.findTask(task) != null) {
            // It seems that the file download is already in progress. We just return
            task = null;
        }
        return task;
    }

    private ItemDownloadTask createDownloadTask(Tuple item, String targetDirectory) {
        Long itemId = (Long) item.getKey();
        // The file name depends on the row's origin: for "facebook" it is built from creation_date
        // and the URL extension, otherwise the "name" column is used.
        String itemName = SaveItemsFileNameGenerator.getFileNameForTuple(item);
        String itemUrl = item.getStringField(item.getColIndexOrThrow("item_remote_url"));
        // Each download gets its own BandwidthRescheduleStrategyProvider.
        return refreshablePlugin.createDownloadItemToGalleryTask(itemUrl, itemName, itemId, targetDirectory,
                getTempDirectory(), metadata, localization, new BandwidthRescheduleStrategyProvider());
    }

    /**
     * Retrieves the temp directory used for the download.
     * @return the name of the temp directory.
     */
    private String getTempDirectory() {
        return refreshablePlugin.getTempDirectory();
    }

    private class SaveMessageHandler implements BusMessageHandler {

        /**
         * @return Always false
         */
        public boolean runOnSeparateThread() {
            return false;
        }

        public void receiveMessage(BusMessage message) {
            if(message instanceof DownloadTaskMessage) {
                DownloadTaskMessage dm = (DownloadTaskMessage)message;
                // check that the download is the one we need to manage
                if(dm.getColumnName() == "item_path") {
                    Long itemId = dm.getItemId();
                    if(pendingSaves.contains(itemId)) {
                        // Once set, deviceFull stays true for the rest of the run, even if later
                        // items succeed.
                        if(dm.isDeviceFull()) {
                            deviceFull = true;
                        }

                        // 3 = download completed
                        if (dm.getMessageCode() == RefreshChildTaskMessage.COMPLETED) {
                            // A failed completion overwrites lastErrorCode, so the last failure's
                            // code wins; messages that are not completions only update deviceFull.
                            if (dm.isFailed()) {
                                lastErrorCode = dm.getErrorCode();
                                ++failedCount;
                            } else {
                                ++successCount;
                            }
                            // Removal and notify happen under the monitor run waits on, so run
                            // sees the size change and schedules the next item.
                            synchronized (pendingSaves) {
                                pendingSaves.remove(itemId);
                                pendingSaves.notify();
                            }
                        }
                        // This check runs on the message for the last pending item, which detaches
                        // the handler from both the bus and the static registry.
                        if(pendingSaves.isEmpty()) {
                            busMessageHandlers.removeElement(this);
                            BusService.unregisterMessageHandler(DownloadTaskMessage.class, this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Read by SaveItemsTaskStartedMessage so bus receivers can identify which plugin the save
     * belongs to.
     */
    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    public List<Long> getItemsIds() {
        return itemsIds;
    }

}
