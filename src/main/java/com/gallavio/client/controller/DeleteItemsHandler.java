/*
 * Deletes a list of items. For each item it marks the metadata row deleted and dirty, removes its
 * label membership rows and deletes its local file. It also schedules a cloud delete task when the
 * item has a guid and the sync source is a GallavioMediaSyncSource. Completion is tracked by
 * pendingItemsCount, which the worker thread decrements for items that finish or fail locally, and
 * the bus handler decrements for DeleteTaskMessage results of scheduled tasks. When the count
 * reaches zero, one notification summarizes the batch. Each instance registers its own bus handler
 * at construction, and deleteItems sets the pending count before any item is processed.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.DeleteTaskMessage;
import com.gallavio.client.engine.ItemDeleteTask;
import com.gallavio.client.engine.ItemTask;
import com.gallavio.client.engine.TasksPriorities;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.platform.FileAdapter;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.Vector;

/**
 * This class is responsible for the whole delete process of a list of items.
 * It will mark these items as deleted in the local database and schedule a delete
 * task for each of them that is stored on the cloud.
 */
public class DeleteItemsHandler {
    private static final String TAG_LOG = DeleteItemsHandler.class.getSimpleName();

    /**
     * Prefix stripped from stored item paths before a FileAdapter is opened on them.
     */
    private static final String FILE_PROTOCOL = "file://";

    /**
     * Ids of cloud delete tasks scheduled by this instance; bus messages for any other id are
     * ignored.
     */
    private final Vector pendingDeletes = new Vector();
    private int pendingItemsCount = 0;

    /**
     * Shared by all instances; each handler is added on construction and removed once its own
     * pending cloud deletes are empty.
     */
    private static final Vector busMessageHandlers = new Vector();

    private final SourcePlugin sourcePlugin;
    private final Table metadata;
    private final Table excludedMetadata;
    private final TaskExecutor taskExecutor;
    private final Controller controller;
    private final Localization localization;

    /**
     * Not reset by deleteItems, so a second call on the same instance adds to the earlier totals.
     */
    private int successCount;
    private int failedCount;
    private int lastErrorCode;


    public DeleteItemsHandler(SourcePlugin sourcePlugin, Controller controller){
        this.sourcePlugin = sourcePlugin;
        this.metadata = sourcePlugin.getMetadataTable();
        this.excludedMetadata = sourcePlugin.getExcludedMetadataTable();
        
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.taskExecutor = controller.getNetworkTaskExecutor();
        DeleteMessageHandler messageHandler = new DeleteMessageHandler();
        busMessageHandlers.addElement(messageHandler);
        // Registered for DeleteTaskMessage before any task is scheduled, so results of this
        // instance's tasks can be received.
        BusService.registerMessageHandler(DeleteTaskMessage.class, messageHandler);
    }

    public void deleteItems(Vector<Long> itemsIds) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG,"deleteItems");
        }
        // The count is set to the full size before the thread starts. Example: with 3 items, 2
        // finishing locally and 1 going to the cloud, the count goes 3→2→1 on the worker thread
        // and 1→0 when the cloud result arrives.
        lastErrorCode = ItemTask.ERROR_CODE_GENERIC;
        pendingItemsCount = itemsIds.size();
        new DeleteItemsThread(itemsIds).start();
    }

    /**
     * Each item leads to exactly one decrement, either here or later through the bus handler when
     * a cloud task was scheduled.
     */
    private void deleteSingleItem(Tuple item) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG,"deleteSingleItem");
        }
        if (item == null) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item tuple not found");
            }
            singleDeleteFailed(ItemTask.ERROR_CODE_GENERIC);
        } else {
            // If the soft delete fails, membership, file and cloud steps are all skipped for this
            // item.
            boolean taskEndedCorrectly = softDeleteOnDataBase(item);
            if(!taskEndedCorrectly) {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Interruption during DB deletion");
                }
                singleDeleteFailed(ItemTask.ERROR_CODE_GENERIC);
            } else {
                // Results of membership and file deletion are not checked, so their failures do
                // not count as a failed delete.
                deleteOnMembership(item);
                // The copy on the device goes with the item
                deleteFile(item.getStringFieldOrNullIfUndefined(metadata.getColIndexOrThrow("item_path")));
            
                // An item that is not sent to the cloud counts as succeeded at once; otherwise its
                // decrement waits for the task's bus message.
                if(!deleteOnCloud(item)) {
                    Long itemId = item.getLongField(metadata.getColIndexOrThrow("id"));
                    singleDeleteSucceeded(itemId);
                } else {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Cloud deletion fired");
                    }
                }
            }
        }
    }

    /**
     * Removes every membership row whose item_id equals the item's key. An IOException is logged
     * at info level and swallowed, and errors on close are ignored.
     */
    public void deleteOnMembership(Tuple item) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG,"deleteOnMembership");
        }
        
        Table membershipTable = sourcePlugin.getLabelMembership().getTable();
        try {
            QueryFilter filter = membershipTable.createQueryFilter();
            filter.setValueFilter(membershipTable.getColIndexOrThrow("item_id"), true, QueryFilter.EQUAL, item.getKey());
            membershipTable.open();
            membershipTable.deleteMatching(filter);
        } catch(IOException ioe) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Unable to delete in the membership table: " + ioe.getMessage());
            }
        } finally {
            try {
                membershipTable.close();
            } catch(IOException ioe) {
            }
        }
    }

    /**
     * Sets the deleted and dirty flags on the given tuple before writing it, so the tuple in
     * memory keeps them even when the update fails. Returns false on an IOException or a
     * constraint violation.
     */
    private boolean softDeleteOnDataBase(Tuple item) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG,"deleteOnDataBase");
        }
        item.setField(metadata.getColIndexOrThrow("deleted"), 1L);
        item.setField(metadata.getColIndexOrThrow("dirty"), 1L);

        boolean result = true;
        try {
            metadata.open();
            metadata.update(item);
        } catch(IOException ioe) {
            result = false;
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Unable to mark item as deleted in the metadata table: " + ioe.getMessage());
            }
        } catch(Table.ConstraintViolationException cve) {
            Log.error(TAG_LOG, "Unable to mark item as deleted in the metadata table: " + cve.getMessage());
            result = false;
        } finally {
            try {
                metadata.close();
            } catch(IOException ioe) {
            }
        }
        return result;
    }

    private boolean deleteOnCloud(Tuple item) {
        boolean tryRemoteDelete = false;

        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Propagating deletion on the cloud");
        }

        // A defined guid is what marks an item as stored on the cloud.
        if (isOnCloud(item)) {
            Long itemId = item.getLongField(metadata.getColIndexOrThrow("id"));

            // For any other sync source type no task is scheduled and false is returned, so the
            // caller counts the item as succeeded.
            if(sourcePlugin.getSyncSource() instanceof GallavioMediaSyncSource) {
                Task task = new ItemDeleteTask(itemId, (GallavioMediaSyncSource)sourcePlugin.getSyncSource(), metadata, excludedMetadata, controller);
                // The id is added before scheduling, so a result message that arrives quickly
                // still finds it pending.
                pendingDeletes.addElement(itemId);
                taskExecutor.scheduleTaskWithPriority(task, TasksPriorities.MANUAL_DELETE_PRIORITY, TaskType.TYPE_DELETE);
                tryRemoteDelete = true;
            }
        } else {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Item is not on the cloud, skipping cloud deletion");
            }
        }
        return tryRemoteDelete;
    }

    private boolean isOnCloud(Tuple item) {
        return !item.isUndefined(metadata.getColIndexOrThrow("guid"));
    }

    private boolean deleteFile(String path) {
        boolean success = true;
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "deleteFile " + path);
        }
        if (path != null) {
            // Strip the file:// prefix to get a plain path
            if(path.startsWith(FILE_PROTOCOL)) {
                path = path.substring(FILE_PROTOCOL.length());
            }
            FileAdapter adapter = null;
            try {
                adapter = new FileAdapter(path);
                if (adapter.exists()) {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Deleting local file");
                    }
                    adapter.delete();
                } else {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Local file does not exist, no need to delete it");
                    }
                }
            } catch (IOException ioe) {
                if(Log.isLoggable(Log.ERROR)) {
                    Log.error(TAG_LOG, "Unable to delete local file: " + ioe.getMessage());
                }
                success = false;
            } finally {
                if(adapter != null) {
                    try {
                        adapter.close();
                    } catch (IOException ioe) {}
                }
            }
        } else {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "File path is not defined, no local file to delete");
            }
        }
        return success;
    }

    private class DeleteMessageHandler implements BusMessageHandler {
        public void receiveMessage(BusMessage message) {
            if (message instanceof DeleteTaskMessage) {
                DeleteTaskMessage dm = (DeleteTaskMessage)message;
                Long itemId = dm.getId();
                // Removing the id means each scheduled task's result is counted at most once.
                if (pendingDeletes.contains(itemId)) {
                    pendingDeletes.remove(itemId);

                    // Codes other than SUCCESS and FAILURE drop the id from pendingDeletes without
                    // changing any counter.
                    switch(dm.getMessageCode()) {
                        case DeleteTaskMessage.SUCCESS:
                            singleDeleteSucceeded(itemId);
                            break;
                        case DeleteTaskMessage.FAILURE:
                            int errorCode = dm.getErrorCode();

                            // An item no longer in the metadata table counts as deleted
                            Tuple tuple = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
                            // A failed task whose item is already gone from the metadata table
                            // counts as a success.
                            if (tuple == null) {
                                singleDeleteSucceeded(itemId);
                            } else {
                                singleDeleteFailed(errorCode);
                            }

                            break;
                    }

                    // After the last of this instance's cloud results, the handler is dropped from
                    // the shared vector.
                    if (pendingDeletes.isEmpty()) {
                        busMessageHandlers.removeElement(this);
                    }
                }
            }
        }

        /**
         * Handled on the sending thread, while the counters are also changed by DeleteItemsThread,
         * so counter updates are synchronized.
         */
        public boolean runOnSeparateThread() {
            return false;
        }
    }

    /**
     * Synchronized because both the worker thread and the bus sender's thread update the counters.
     */
    private synchronized void singleDeleteSucceeded(Long id) {
        pendingItemsCount--;
        successCount++;
        checkDeletesCompleted(id);
    }

    private synchronized void singleDeleteFailed(int errorCode) {
        pendingItemsCount--;
        failedCount++;
        lastErrorCode = errorCode;
        checkDeletesCompleted(null);
    }

    /**
     * Called only from the synchronized methods above, so at most one thread at a time sees the
     * count reach zero. The id is null when the last item to finish was a failure.
     */
    private void checkDeletesCompleted(Long id) {
        if (pendingItemsCount == 0) {
            deletesCompleted(id);
        }
    }

    private void deletesCompleted(Long id) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Deletes completed");
            Log.debug(TAG_LOG, "Number of success deletes: " + successCount);
            Log.debug(TAG_LOG, "Number of failed deletes: " + failedCount);
        }

        String shortMessage = null;
        String detailedMessage = null;
        // A single failure marks the whole batch failed, and the details come from the last
        // recorded error code only.
        boolean success = (failedCount == 0);

        if (success) {
            shortMessage = localization.getLanguage("delete_success_notification_message");
            detailedMessage = localization.getLanguageWithNumber(
                    "delete_success_notification_detailed_message",
                    sourcePlugin.getTag(),
                    successCount);
            // The player check runs only when every item succeeded.
            itemRemoved(id);
        } else {
            shortMessage = localization.getLanguage("delete_failed_notification_message");

            String details = getDetailedMessageFromErrorCode(lastErrorCode);
            // The generic text is matched by comparing the localized strings, which picks the
            // wording without an ${ERROR_DETAIL} placeholder.
            if (localization.getLanguage("status_generic_error").equals(details)) {
                detailedMessage = localization.getLanguage("delete_failed_notification_generic_message");
            } else {
                detailedMessage = localization.getLanguage("delete_failed_notification_detailed_message");
                detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", details);
            }
        }

        int type = 0;
        if (!success) {
            type = 2;
        }

        Notification notification = new Notification(
            type,
            localization.getLanguage("notification_action_delete_items"),
            shortMessage,
            detailedMessage,
            Notification.PersistencyType.PERMANENT.getValue());
        BusService.sendMessage(new NotificationMessage(notification));
    }

    /**
     * Pauses the item player only if it is currently playing and its playback list is empty.
     */
    private void itemRemoved(Long id) {
        ItemPlayer player = sourcePlugin.getItemPlayer();

        if (player != null && player.getStatus() == ItemPlayer.STATUS_PLAYING) {
            if (player.getPlayback().size() == 0) {
                player.pause();
            }
        }
    }

    /**
     * The network code and 1003 map to their own status texts; any other code maps to the generic
     * status text.
     */
    private String getDetailedMessageFromErrorCode(int error) {
        String message = null;
        if (error == ItemTask.ERROR_CODE_NETWORK) {
            message = localization.getLanguage("status_network_error");
        } else if (error == 1003) {
            message = localization.getLanguage("status_payment_required");
        } else {
            message = localization.getLanguage("status_generic_error");
        }
        return message;
    }

    private class DeleteItemsThread extends Thread {
        private Vector<Long> itemsIds;

        public DeleteItemsThread(Vector<Long> itemsIds) {
            this.itemsIds = itemsIds;
        }

        /**
         * Items are handled one after another. Each id is removed from the download monitor's
         * operation list whatever the result of its delete.
         */
        public void run() {
            for (Long itemId: itemsIds) {
                Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
                deleteSingleItem(itemTuple);
                controller.getDownloadMonitor().removeFromOperationList(sourcePlugin.getSyncSource().getSourceUri(), itemId);
            }
        }
    }
}
