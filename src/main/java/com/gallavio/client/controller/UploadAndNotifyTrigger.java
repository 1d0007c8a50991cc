package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.DefaultRescheduleStrategyProvider;
import com.gallavio.client.engine.ItemTask;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.RefreshChildTaskMessage;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.engine.SelectiveUploadTask;
import com.gallavio.client.engine.TasksPriorities;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.OperationsRegistry;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Class that trigger a set of uploads and notify the caller when the uploads
 * are completed. If needed, the uploads are retried in case of network errors
 */
public class UploadAndNotifyTrigger {

    // Collection active action to perform after upload
    private final Vector<ActionToPerformAfterUpload> actions = new Vector<ActionToPerformAfterUpload>();
    
    /**
     * Every handler created by start() is added here and stays until its action commits, so the
     * static list keeps handlers reachable across all instances in the meantime.
     */
    private final static Vector<UploadMessageHandler> messageHandlers = new Vector<UploadMessageHandler>();

    protected Controller controller;

    // Executor where we can perform network tasks
    protected TaskExecutor networkTaskExecutor;

    // Tells whether the upload operation should be retried in case of network errors 
    protected boolean retryUploadsOnNetworkErrors;

    // Log tag
    private final String TAG_LOG = getClass().getSimpleName();

    /**
     * Creates a new instance of the UploadAndNotifyTrigger 
     * @param controller the controller
     * @param retryUploadsOnNetworkErrors flag to indicate that the uploads should be retried in case of network errors
     */
    public UploadAndNotifyTrigger(Controller controller, boolean retryUploadsOnNetworkErrors) {
        this.controller = controller;
        this.networkTaskExecutor = controller.getNetworkTaskExecutor();
        this.retryUploadsOnNetworkErrors = retryUploadsOnNetworkErrors;
    }

    /**
     * Creates a new instance of the UploadAndNotifyTrigger. Defaults the
     * retry on network errors flag to true.
     * @param controller the controller
     */
    public UploadAndNotifyTrigger(Controller controller) {
        this(controller, true);
    }

    /**
     * Starts uploading the item and executes the provided action at the end of
     * the upload
     * @param action the action to perform
     */
    public void start(ActionToPerformAfterUpload action) {

        start(BandwidthSaverController.NetworkTransferPolicy.getCurrentNetworkPolicy(),
              action);
    }

    /**
     * Starts uploading the item with the given network transfer policy and
     * executes the provided action at the end of the upload
     * @param networkTransferPolicy upload policy
     * @param action the action to perform
     */
    public void start(final BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy,
                      final ActionToPerformAfterUpload action) {
        
        // A new handler is registered for each start() call, so several handlers may be listening
        // to the same bus at once; each one scans the shared actions list.
        UploadMessageHandler messageHandler = new UploadMessageHandler();
        
        // The handler is registered before any task is scheduled, so an end message from a fast
        // task is not missed.
        BusService.registerMessageHandler(UploadTaskMessage.class, messageHandler);
        messageHandlers.add(messageHandler);

        // Holding the actions lock while scheduling keeps the bus handler from looking at this
        // action before every item has been classified as done, ignored or scheduled.
        synchronized (actions) {
            actions.addElement(action);

            final SourcePlugin sourcePlugin = action.sourcePlugin;

            // An item that is missing from the metadata table is counted as completed, so it
            // leaves remainingItemsIds and does not keep the action from committing.
            for(Long itemId : action.itemsIds) {

                Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, sourcePlugin.getMetadataTable());
                if (item == null) {
                    // The item has been removed
                    action.itemUploadCompleted(itemId);
                    continue;
                }

                // The registration is made even for items that turn out to be already remote; for
                // those, itemUploadCompleted deregisters it again right away.
                boolean secondUploadRequest = !registerItemUploadOperation(sourcePlugin, itemId);

                if (MediaMetadataUtils.isRemoteItem(item)) {
                    // item already uploaded

                    if (Log.isLoggable(Log.DEBUG))
                        Log.debug(TAG_LOG, "Item has been already uploaded");

                    // An already uploaded item is counted as completed but goes into none of the
                    // result lists, so it adds nothing to the notification counts.
                    action.itemUploadCompleted(itemId);
                } else if (secondUploadRequest) {
                    if (Log.isLoggable(Log.DEBUG))
                        Log.debug(TAG_LOG, "Upload operation is already registered for item: " + itemId);

                    // Second upload request for this item, ignore it so that it can be removed from items list
                    // without calling upload item completed on the action (won't upload it)
                    action.ignoreItemUpload(itemId);
                } else {
                    if (Log.isLoggable(Log.DEBUG))
                        Log.debug(TAG_LOG, "Starting selective upload for item: " + itemId);

                    SelectiveUploadTask task = createSelectiveUploadTask(itemId, sourcePlugin,
                                                                         this.controller, networkTransferPolicy);

                    // Every upload started here uses the same priority, 50.
                    networkTaskExecutor.scheduleTaskWithPriority(task, TasksPriorities.MANUAL_UPLOAD_PRIORITY, TaskType.TYPE_LOCAL_OPERATION);
                }
            }
        }
    }

    /**
     * Returns false when an "upload" operation for this source name and item id is already
     * registered, which marks a second request for the same item.
     */
    private boolean registerItemUploadOperation(SourcePlugin source, Long itemId) {
        OperationsRegistry operationsRegistry = OperationsRegistry.getInstance();
        return operationsRegistry.registerOperationIfNotPresent("upload",
                                                                source.getSyncSource().getName(),
                                                                itemId);
    }

    private void deregisterItemUploadOperation(SourcePlugin source, Long itemId) {
        OperationsRegistry operationsRegistry = OperationsRegistry.getInstance();
        operationsRegistry.deregisterOperation("upload",
                                                                source.getSyncSource().getName(),
                                                                itemId);
    }

    /**
     * Retrying is turned on by passing a DefaultRescheduleStrategyProvider; a null provider is
     * passed when retries on network errors are disabled.
     */
    private SelectiveUploadTask createSelectiveUploadTask(Long itemId, SourcePlugin sourcePlugin,
                                                          Controller controller,
                                                          BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy) {

        return createSelectiveUploadTask(itemId, sourcePlugin, controller,
                                         retryUploadsOnNetworkErrors ? new DefaultRescheduleStrategyProvider() : null,
                                         networkTransferPolicy);
    }

    /**
     * Subclasses can override this to build a different task; cancelUpload also uses it to create
     * probe tasks for findTask.
     */
    protected SelectiveUploadTask createSelectiveUploadTask(Long itemId, SourcePlugin sourcePlugin,
                                                            Controller controller, RescheduleStrategyProvider rescheduleStrategyProvider,
                                                            BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy) {

        return new SelectiveUploadTask(itemId, sourcePlugin.getSyncSource(),
                                       sourcePlugin.getMetadataTable(), sourcePlugin.getExcludedMetadataTable(),
                                       controller, sourcePlugin.getTag(), rescheduleStrategyProvider,
                                       networkTransferPolicy);
    }

    /**
     * Cancel the action
     * @param action
     */
    public boolean cancel(ActionToPerformAfterUpload action) {
        
        synchronized (actions) {
            // Only an action still held in the list gets its uploads cancelled; if it has already
            // committed or been cancelled, this returns false.
            boolean wasThere = actions.removeElement(action);

            if (wasThere) {
                SourcePlugin sourcePlugin = action.sourcePlugin;

                Vector<Long> itemsIds = action.itemsIds;
                for(Long itemId : itemsIds) {    
                    cancelUpload(itemId, sourcePlugin);
                }
                return true;
            }

            return false;
        }
    }

    /**
     * The tasks built here are only probes used to find a matching task in the executor; they are
     * never scheduled. The operation is deregistered whether or not a task was found.
     */
    public void cancelUpload(Long itemId, SourcePlugin sourcePlugin) {
        // Build an ItemUploadTask, in order to match the hashcode and find if the upload task
        // is still there
        ItemUploadTask uploadTask = new ItemUploadTask(itemId, sourcePlugin.getMetadataTable(),
                                                       sourcePlugin.getExcludedMetadataTable(), controller);
        
        ItemUploadTask existingUploadTask = (ItemUploadTask)controller.getNetworkTaskExecutor().findTask(uploadTask);
        if(existingUploadTask != null) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "An ItemUploadTask is still there, will be cancelled");
            }
            existingUploadTask.cancel();                                    
        }
        
        // The WIFI policy is given only so that a probe can be built; the match relies on
        // findTask's equality of tasks, not on the policy of the real task.
        SelectiveUploadTask selectiveUploadTask = createSelectiveUploadTask(itemId, sourcePlugin, controller,
                                                                            BandwidthSaverController.NetworkTransferPolicy.TRANSFER_POLICY_WIFI);
        
        SelectiveUploadTask existingSelectiveUploadTask = (SelectiveUploadTask)controller.getNetworkTaskExecutor().findTask(selectiveUploadTask);
        if(existingSelectiveUploadTask != null) {
            Log.debug(TAG_LOG, "A SelectiveUploadTask is still there, will be cancelled");
            existingSelectiveUploadTask.cancel();
        }

        deregisterItemUploadOperation(sourcePlugin, itemId);
    }

    /**
     * Action to perform after upload has completed.
     */
    public abstract class ActionToPerformAfterUpload {

        // The source plugin for these items
        protected SourcePlugin sourcePlugin;

        // The list of items involved in the action
        protected Vector<Long> itemsIds;

        // The ids of items whose upload is still to be completed
        protected Vector<Long> remainingItemsIds;

        // The list of items that do not need to be uploaded anymore
        protected Vector<Long> ignoredItemsIds = new Vector<Long>();

        // Localization services
        protected Localization localization;

        // Configuration services
        protected Configuration configuration;

        private final String TAG_LOG = ActionToPerformAfterUpload.class.getSimpleName();

        // List of items for which the upload was completed successfully
        private Vector<Long> succeededItemsIds;

        // List of items for which the upload could not be completed due to an error
        private Vector<Long> failedItemsIds;

        // List of items for which the upload could not be completed because it has been cancelled
        private Vector<Long> cancelledItemsIds;

        // List of items for which the upload could not be completed because it has been put in pending by the server
        private Vector<Long> pendingItemsIds;

        // List of items for which the upload could not be completed because it has been considered infected by the server
        private Vector<Long> infectedItemsIds;

        // List of items for which the upload could not be completed because it has been considered illicit by the server
        private Vector<Long> illicitItemsIds;

        // The last reported error code
        private int lastErrorCode;

        // Object used for synchronizing the commit operation.
        private final Object commitLock = new Object();

        // Flag to indicate that the commit has been executed
        private boolean commitDone = false;
        
        /**
         * remainingItemsIds is a separate copy, so removing completed items never changes
         * itemsIds, which cancel() still iterates.
         */
        public ActionToPerformAfterUpload(SourcePlugin sourcePlugin, Vector<Long> itemsIds) {
            this.sourcePlugin = sourcePlugin;
            this.itemsIds = itemsIds;
            this.remainingItemsIds = new Vector<Long>(itemsIds);

            localization = controller.getLocalization();
            configuration = controller.getConfiguration();

            succeededItemsIds   = new Vector<Long>();
            failedItemsIds      = new Vector<Long>();
            cancelledItemsIds   = new Vector<Long>();
            pendingItemsIds     = new Vector<Long>();
            infectedItemsIds    = new Vector<Long>();
            illicitItemsIds     = new Vector<Long>();
        }

        /**
         * If true, the commit() operation has yet to be performed
         */
        public boolean pendingCommit() {
            synchronized (commitLock) {
                return !commitDone;
            }
        }

        /**
         * Signals that an upload has completed.
         */
        public void itemUploadSucceeded(Long itemId, long uploadStatus) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "itemUploadSucceeded itemId=" + itemId + " uploadStatus=" + uploadStatus);
            }
            // Status 2 counts as success, 7 as infected and 5 as illicit; any other value is filed
            // as pending.
            if(uploadStatus == MediaMetadata.ITEM_COMPLETELY_UPLOADED) {
                succeededItemsIds.add(itemId);
            } else if(uploadStatus == MediaMetadata.ITEM_INFECTED) {
                infectedItemsIds.add(itemId);
            } else if(uploadStatus == MediaMetadata.ITEM_ILLICIT) {
                illicitItemsIds.add(itemId);
            } else {
                // Most likely a pending upload
                pendingItemsIds.add(itemId);
            }
            itemUploadCompleted(itemId);
        }

        /**
         * Signals that an upload has failed.
         */
        public void itemUploadFailed(Long itemId, int errorCode) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "itemUploadFailed: " + itemId);
            }
            // 1004: the upload was cancelled
            if (errorCode == ItemTask.ERROR_CODE_CANCELLED) {
                cancelledItemsIds.add(itemId);
            } else {
                failedItemsIds.add(itemId);
            }
            // Save generic information about the error
            lastErrorCode = errorCode;

            itemUploadCompleted(itemId);
        }

        /**
         * Adds item to ignored list.
         */
        private void ignoreItemUpload(Long itemId) {
            ignoredItemsIds.add(itemId);
        }

        /**
         * Action taken when the upload ends (either with success or failure)
         * @param itemId
         */
        private void itemUploadCompleted(Long itemId) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "itemUploadCompleted: " + itemId);
            }

            // Deregistration happens before the commit check, so a later start() for this item can
            // schedule it again even after the action has finished.
            deregisterItemUploadOperation(sourcePlugin, itemId);

            synchronized (commitLock) {
                // After the commit, late completions still deregister their operation but no
                // longer touch the lists.
                if (commitDone) {
                    return;
                }

                this.remainingItemsIds.remove(itemId);
                if (this.remainingItemsIds.isEmpty()) {
                    generateUploadNotification();

                    // Infected and illicit items make the commit abort, but they are not counted
                    // in the notification's failure count. Cancelled items never cause an abort.
                    boolean failedUploads = !failedItemsIds.isEmpty() ||
                            !infectedItemsIds.isEmpty() || !illicitItemsIds.isEmpty();
                    boolean pendingUploads = !pendingItemsIds.isEmpty();

                    if(failedUploads || pendingUploads) {
                        commitAborted(failedUploads, pendingUploads);
                    } else{
                        commit();
                    }
                    // The flag is set after commit or commitAborted returns; an exception in
                    // either one leaves it false.
                    commitDone = true;
                }
            }
        }

        /**
         * Notifies the user about the result of the uploaded items
         */
        private void generateUploadNotification() {

            int totalSuccessCount = succeededItemsIds.size();
            int totalFailedCount  = failedItemsIds.size();
            int totalPendingCount = pendingItemsIds.size();
            int totalCancelledCount = cancelledItemsIds.size();

            // Ignored items can still show up in a result list when another request's task
            // finishes them. They are subtracted here so they are not reported twice. For example,
            // 3 successes with 1 of them ignored gives successCount 2.
            int successCount = totalSuccessCount;
            int failedCount  = totalFailedCount;
            int pendingCount = totalPendingCount;
            int cancelledCount = totalCancelledCount;

            // Compute successCount, failedCount and pendingCount: these values
            // will be used to compute the notification message.
            for (Long ignoredItemId : ignoredItemsIds) {
                if(succeededItemsIds.contains(ignoredItemId)) {
                    successCount--;
                }
                if(failedItemsIds.contains(ignoredItemId)) {
                    failedCount--;
                }
                if(pendingItemsIds.contains(ignoredItemId)) {
                    pendingCount--;
                }
                if(cancelledItemsIds.contains(ignoredItemId)) {
                    cancelledCount--;
                }
            }

            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Uploads completed");
                Log.info(TAG_LOG, "Total number of succeeded uploads: " + totalSuccessCount);
                Log.info(TAG_LOG, "Total number of failed uploads: " + totalFailedCount);
                Log.info(TAG_LOG, "Total number of pending uploads: " + totalPendingCount);
                Log.info(TAG_LOG, "Total number of cancelled uploads: " + totalCancelledCount);

                Log.info(TAG_LOG, "Number of succeeded uploads to be notified: " + successCount);
                Log.info(TAG_LOG, "Number of failed uploads to be notified: " + failedCount);
                Log.info(TAG_LOG, "Number of pending uploads to be notified: " + pendingCount);
                Log.info(TAG_LOG, "Number of cancelled uploads to be notified: " + cancelledCount);
            }
            
            // A batch that holds only pending or cancelled items shows no notification at all,
            // although commitAborted may still run for pending ones.
            if ((successCount == 0) && (failedCount == 0)) {
                // there is not anything to notify
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "No items uploaded, no need to track notification");
                }
                return;
            }

            fireUploadsNotification(successCount, failedCount, pendingCount);
            if (successCount > 0) {
                Map<RefreshablePlugin, Integer> manualUploaded;
                manualUploaded = new HashMap<RefreshablePlugin, Integer>(2);
                manualUploaded.put(sourcePlugin, successCount);
                controller.getNotificationController().
                                 showNotificationUploadEnded(manualUploaded);
            }
        }

        private void fireUploadsNotification(int successCount, int failedCount,
                int pendingCount) {
            String header;
            String message;

            // Pending items alone do not turn the notification into a failure; they are appended
            // as an extra line on the success message.
            boolean success = failedCount == 0;
            int severity;
            if (success) {
    
                header = localization.getLanguage("selective_upload_success_notification");
                StringBuffer dm = new StringBuffer();
                if (successCount > 0) {
                    String sm = localization.getLanguageWithNumber(
                                    "selective_upload_success_notification_details",
                                    sourcePlugin.getTag(), successCount);
                    dm.append(sm);
                }
                if (pendingCount > 0) {
                    String pm = localization.getLanguageWithNumber(
                                    "selective_upload_pending_notification_details",
                                    sourcePlugin.getTag(), pendingCount);
                    if (dm.length() > 0) {
                        dm.append("\r\n");
                    }
                    dm.append(pm);
                }
                message = dm.toString();
                severity = 0;
            } else {
                header  = localization.getLanguage("selective_upload_failed_notification");
                String details = getDetailedMessageFromErrorCode(lastErrorCode);
                // The generic failure text is chosen by comparing localized strings, so any
                // unknown code (the default branch) falls back to the generic message.
                if (localization.getLanguage("status_generic_error").equals(details)) {
                    message = localization.getLanguage("selective_upload_failed_notification_generic");
                } else {
                    message = StringUtil.replaceAll(
                              localization.getLanguage("selective_upload_failed_notification_details"),
                              "${ERROR_DETAIL}", details);
                }

                severity = 2;
            }

            // Called on success as well, using whatever lastErrorCode holds; only 1002 brings up a
            // dialog.
            showMessage(lastErrorCode);
            Notification notification = new Notification(severity,
                localization.getLanguage("notification_action_upload"), header, message,
                Notification.PersistencyType.PERMANENT.getValue(), false);

            BusService.sendMessage(new NotificationMessage(notification));
        }

        private void showMessage(int error) {
            Screen screen;
            String message;
            DialogOption[] options = new DialogOption[2];
            final DisplayManager display = controller.getDisplayManager();
            screen = controller.getMainScreenController().getMainScreen();

            switch (error) {
                case 1001:
                    break;
                // The dialog offers an upgrade only when subscriptions are enabled and the button
                // is available; otherwise it shows a plain OK dialog, and its text depends on
                // whether the server supports trash.
                case 1002:
                    // Quota exceeded
                    if (configuration.getSubscriptionsEnabled() && controller.getCustomization().isSubscriptionButtonAvailable()) {
                        message = localization.getLanguage("dialog_server_full_subscriptions_enabled");

                        options[0] =
                            new DialogOption(display, screen, localization.getLanguage("dialog_server_full_upgrade_option"), 0) {
                            @Override
                            public void onClick() {
                                try {
                                    if (controller.getCustomization().isExternalUpgradeLinkUrl()) {
                                        displayManager.showScreen(17);
                                    } else {
                                        displayManager.showScreen(18, "updatePlan", null);
                                    }
                                } catch (Exception ex) {
                                    Log.error(ActionToPerformAfterUpload.this.TAG_LOG, "Cannot show screen", ex);
                                }
                            }
                        };
                        options[1] =
                                new DialogOption(display, screen, localization.getLanguage("dialog_cancel"), 1) {
                            @Override
                            public void onClick() {
                            }
                        };
                        options[1].setDark(true);
                        display.promptSelection(screen, message, options, 1);
                    } else {
                        try {
                            if (ServerCaps.from(controller.getConfiguration()).isSupported(ServerCaps.Feature.TRASH)) {
                                message = localization.getLanguage("dialog_server_full_with_trash_feature");
                            } else {
                                message = localization.getLanguage("dialog_server_full");
                            }
                        } catch (UnknownSapiVersionException e) {
                            message = localization.getLanguage("dialog_server_full");
                            e.printStackTrace();
                        }
                        display.showOkDialog(screen, message, localization.getLanguage("dialog_ok"));
                    }
                    break;
                default:
                    break;
            }
        }

        private String getDetailedMessageFromErrorCode(int error) {
            String message;
            switch (error) {
                case 1001:
                    message = localization.getLanguage("status_network_error");
                    break;

                case 1002: {

                    if (configuration.getSubscriptionsEnabled() && controller.getCustomization().isSubscriptionButtonAvailable()) {
                        message = localization.getLanguage("status_quota_exceeded_subscriptions_enabled");
                    } else {
                        try {
                            if (ServerCaps.from(controller.getConfiguration()).
                                    isSupported(ServerCaps.Feature.TRASH)) {
                                message = localization.getLanguage("status_quota_exceeded_trash_feature");
                            } else {
                                message = localization.getLanguage("status_quota_exceeded");
                            }
                        } catch (UnknownSapiVersionException ex) {
                            Log.error(TAG_LOG, "Error getting SAPI version", ex);
                            message = localization.getLanguage("status_quota_exceeded");
                        }
                    }
                    
                }
                break;

                case 1003:

                    message = localization.getLanguage("status_payment_required");
                    break;

                default:
                    message = localization.getLanguage("status_generic_error");
                    break;
            }

            return message;
        }

        /**
         * The match is made against remaining items only, so a repeated end message for an item
         * that was already completed is ignored.
         */
        private boolean matchesItem(Long itemId) {
            return remainingItemsIds.contains(itemId);
        }

        private boolean matchesSource(SyncSource source) {
            // Sources are compared by reference, so the bus message has to carry the same
            // SyncSource instance that the plugin returns.
            return sourcePlugin.getSyncSource() == source;
        }

        /**
         * Commit of the action. This happens when all uploads
         * have completed.
         */
        protected abstract void commit();
        
        /**
         * The default only logs. Subclasses override it to react when any upload failed or is
         * still pending on the server.
         */
        protected void commitAborted(boolean uploadsFailed, boolean uploadsPending) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Commit aborted");
            }
        }
    }

    /**
     * A null actionCommitment gives an action that only tracks uploads and notifies the user,
     * without any callback on commit.
     */
    public ActionToPerformAfterUpload createEmptyAction(SourcePlugin sourcePlugin, Vector<Long> itemsIds,
            final ActionCommitment actionCommitment) {
        return new ActionToPerformAfterUpload(sourcePlugin, itemsIds) {
            
            @Override
            protected void commit() {
                if (actionCommitment != null) {
                    actionCommitment.commit();
                }
            }
            
            @Override
            protected void commitAborted(boolean uploadsFailed,
                    boolean uploadsPending) {
                if(actionCommitment != null) {
                    actionCommitment.commitAborted(uploadsFailed, uploadsPending);
                }
            }
        };        
    }
    
    private class UploadMessageHandler implements BusMessageHandler {
        
        /**
         * Receives messages from the bus and performs the needed actions
         */
        public void receiveMessage(BusMessage message) {
            /// Let's see if this message interests us.
            if (message instanceof UploadTaskMessage) {
                UploadTaskMessage um = (UploadTaskMessage)message;
                
                // 3: the upload task has ended
                if (um.getMessageCode() == RefreshChildTaskMessage.COMPLETED) {
                    Long itemId = um.getItemId();

                    synchronized (actions) {
                        // Iterating and removing under the same lock keeps the loop in one thread,
                        // and iterating over a copy lets actions be removed from the list during
                        // the loop.
                        for(ActionToPerformAfterUpload action : new Vector<ActionToPerformAfterUpload>(actions)) {

                            if(action.matchesSource(um.getSyncSource()) 
                                    && action.matchesItem(itemId)) {
                                // This check keeps a late message for an action that has already
                                // committed from being counted again.
                                if (action.pendingCommit()) {
                                    // An error code of -1 means no error; any other value is
                                    // reported as a failure.
                                    if (um.getErrorCode() != ItemTask.ERROR_CODE_NONE) {
                                        action.itemUploadFailed(itemId, um.getErrorCode());
                                    } else {
                                        action.itemUploadSucceeded(itemId, um.getUploadStatus());
                                    }
                                }
                                // Once the action has been committed, clean it up
                                if(!action.pendingCommit()) {
                                    actions.remove(action);
                                    // Whichever handler sees the commit unregisters itself, which
                                    // is not always the handler that start() created for this
                                    // action.
                                    BusService.unregisterMessageHandler(UploadTaskMessage.class, this);
                                    messageHandlers.remove(this);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        /**
         * Returning false runs the handler on the bus's own thread, so the commit callbacks and UI
         * calls above run there too.
         */
        public boolean runOnSeparateThread() {
            return false;
        }
    }

    public interface ActionCommitment {
        public void commit();
        public void commitAborted(boolean uploadsFailed, boolean uploadsPending);
    }
}
