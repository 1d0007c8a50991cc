/*
 * Turns family hub actions into scheduled network tasks: posting items to the family wall,
 * removing one item from it, and importing other members' items into the user's own account.
 * Posting first checks whether any selected item exists only locally. If so, it runs under the
 * bandwidth saver check, sized by the largest local-only item, and then hands over to an
 * upload-and-notify trigger, which either commits the post task or raises a permanent notification
 * when it aborts. Each action shows a toast first, then schedules its task on the task executor at
 * the family action priority. On success, a callback starts a "manual" refresh of the family
 * plugin or of the sources that received imported items.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.TasksPriorities;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.family.ImportToMyAccountTask;
import com.gallavio.client.source.family.PostToFamilyTask;
import com.gallavio.client.source.family.RemoveFromFamilyTask;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

import java.util.Vector;

public class FamilyHubActionHandler {

    private static final String TAG_LOG = FamilyHubActionHandler.class.getSimpleName();
    protected FamilyHelper familyHelper;
    private FamilyPlugin familyPlugin;
    private Controller controller;
    private Configuration configuration;
    private Localization localization;
    private Customization customization;
    private DisplayManager displayManager;
    private SourcePluginManager sourcePluginManager;
    private TaskExecutor taskExecutor;

    /**
     * Convenience constructor that takes every collaborator from the controller, including its
     * network task executor, so family tasks run on that executor.
     */
    public FamilyHubActionHandler(Controller controller) {
        this(controller.getSourcePluginManager().getFamilyPlugin(),
             controller,
             controller.getNetworkTaskExecutor(),
             controller.getDisplayManager(),
             controller.getSourcePluginManager(),
             controller.getConfiguration());
    }

    /**
     * Collaborators are passed in explicitly, but localization and customization are still read
     * from the given controller.
     */
    public FamilyHubActionHandler(FamilyPlugin familyPlugin,
                                  Controller controller, TaskExecutor taskExecutor,
                                  DisplayManager displayManager,
                                  SourcePluginManager sourcePluginManager,
                                  Configuration configuration) {
        this.familyPlugin = familyPlugin;
        this.controller = controller;
        this.configuration = configuration;
        this.localization = controller.getLocalization();
        this.customization = controller.getCustomization();
        this.displayManager = displayManager;
        this.sourcePluginManager = sourcePluginManager;
        this.taskExecutor = taskExecutor;
    }

    /**
     * Posting has two paths: with local-only items it goes through the bandwidth saver first, and
     * without them it posts directly.
     */
    public void postItemsToFamilyHub(final Vector<Long> itemsIds, final Table metadata, final SourcePlugin sourcePlugin,
                               Screen screen) {
        if (isUploadNeeded(itemsIds, metadata)) {
            // The size column is resolved once, before the loop, and lookup fails immediately if
            // the metadata table has no such column.
            int sizeIdx = metadata.getColIndexOrThrow("size");
            long maxSize = 0;
            for (Long itemId: itemsIds) {
                Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
                if (MediaMetadataUtils.isLocalOnlyItem(itemTuple)) {
                    // Only consider the size of local only items as these are the ones
                    // that need to be uploaded
                    long size = itemTuple.getLongField(sizeIdx);
                    // Keeps the largest size among local-only items. For example, local-only items
                    // of 3 MB and 7 MB plus an item already on the server give maxSize 7 MB.
                    if(size > maxSize) {
                        maxSize = size;
                    }
                }
            }
            // Copied into a final local so the anonymous ContinueTask can capture it.
            final long finalMaxSize = maxSize;

            BandwidthSaverController bandwidthSaverController = createBandwidthSaverController();
            BandwidthSaverController.ContinueTask continueTask = new BandwidthSaverController.ContinueTask() {
                @Override
                public void run(boolean bwsCheckWasNeeded) {
                    // Called when the bandwidth saver lets the action go ahead; bwsCheckWasNeeded
                    // is ignored, so posting proceeds the same way whether or not a check
                    // happened.
                    postItemsToFamilyHubInternal(itemsIds, metadata, sourcePlugin, screen);
                }

                @Override
                public boolean transfersItemsBiggerThan(long size) {
                    // The bandwidth saver asks whether this transfer exceeds its threshold, and
                    // the answer uses only the largest local-only size. The comparison is strict:
                    // with a 7 MB maximum, a 5 MB threshold gives true, but a 7 MB threshold gives
                    // false.
                    return finalMaxSize > size;
                }
            };

            bandwidthSaverController.performTaskUnderBandwidthSaverControl(screen,
                    continueTask, false, true, false);
        } else {
            // No item is local-only, so nothing has to be uploaded and no bandwidth check is made.
            postItemsToFamilyHubInternal(itemsIds, metadata, sourcePlugin, screen);
        }
    }

    /**
     * Returns true at the first local-only item it finds, so only that item is logged. An empty
     * list returns false.
     */
    private boolean isUploadNeeded(Vector<Long> itemsIds, Table table) {
        for (Long itemId: itemsIds) {
            Tuple tuple = MediaMetadataUtils.retrieveItemTuple(itemId, table);
            if (!MediaMetadataUtils.isLocalOnlyItem(tuple)) {
                continue;
            }
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "At least item id " + itemId + " needs to be uploaded on server");
            }
            return true;
        }
        return false;
    }

    /**
     * Shows the toast immediately; the actual post is deferred to the commitment, which the upload
     * trigger calls later.
     */
    private void postItemsToFamilyHubInternal(final Vector<Long> itemsIds, final Table metadata, final SourcePlugin sourcePlugin,
                               Screen screen) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "postItemsToFamilyHub");
        }
        String message = localization.getLanguageWithNumber(
                "family_wall_posting_toast", sourcePlugin.getTag(), itemsIds.size());
        displayManager.showMessage(screen, message);
        
        // The trigger calls commit when it lets the post go ahead, and commitAborted when uploads
        // failed or are still pending.
        UploadAndNotifyTrigger.ActionCommitment commitment = new UploadAndNotifyTrigger.ActionCommitment() {
            @Override
            public void commit() {
                // The post task is created only inside commit, so nothing reaches the server
                // before the trigger allows it.
                PostToFamilyTask postToFamilyTask =
                    new PostToFamilyTask(itemsIds, metadata, controller.getConfiguration(), localization, sourcePlugin.getTag());
                postToFamilyTask.setTaskSucceededCallback(new Runnable() {
                    public void run() {
                        // On success, only the family plugin is refreshed.
                        triggerRefreshForFamilyPlugin();
                    }
                });                
                taskExecutor.scheduleTaskWithPriority(postToFamilyTask, TasksPriorities.FAMILY_ACTION_PRIORITY, TaskType.TYPE_FAMILY_ACTION);
            }

            @Override
            public void commitAborted(boolean uploadsFailed, boolean uploadsPending) {
                String shortMessage = localization.getLanguage(
                        "family_wall_posting_failed_notification_title");
                String detailedMessage = localization.getLanguageWithNumber(
                        "family_wall_posting_failed_notification_details",
                        sourcePlugin.getTag(), itemsIds.size());

                // The uploadsFailed flag chooses between the "upload failed" and "upload pending"
                // detail texts; uploadsPending is not consulted.
                String errorDetails = localization.getLanguage(
                        uploadsFailed ? 
                             "family_wall_posting_failed_notification_detail_upload_failed" :
                             "family_wall_posting_failed_notification_detail_upload_pending");
                // Fills the ${ERROR_DETAIL} placeholder of the localized details template with the
                // chosen reason.
                detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", errorDetails);
                // You get a notification in case you try to post files and the sync is in progress
                // or there are failed items
                String action = localization.getLanguage(
                        "notification_action_family_wall_posting");

                Notification notification = new Notification(2,
                        action,
                        shortMessage,
                        detailedMessage,
                        Notification.PersistencyType.PERMANENT.getValue());
                // The notification is sent over the bus rather than shown directly on a screen,
                // and its persistency type is PERMANENT.
                BusService.sendMessage(new NotificationMessage(notification));            
            }
        };

        UploadAndNotifyTrigger uploadAndNotifyTrigger = createUploadAndNotifyTrigger();
        // An empty action built around the commitment; the trigger decides when to call it.
        UploadAndNotifyTrigger.ActionToPerformAfterUpload action = uploadAndNotifyTrigger.createEmptyAction(sourcePlugin, itemsIds, commitment);
        uploadAndNotifyTrigger.start(action);
    }

    /**
     * Protected so subclasses can supply a different trigger; each post creates a new one.
     */
    protected UploadAndNotifyTrigger createUploadAndNotifyTrigger() {
        return new UploadAndNotifyTrigger(controller, true);
    }

    /**
     * Returns the controller's shared bandwidth saver controller rather than creating one.
     */
    protected BandwidthSaverController createBandwidthSaverController() {
        return controller.getBandwidthSaverController();
    }

    /**
     * Removes a single item, so the toast count is always 1.
     */
    public void removeFromFamilyHub(Long itemId, Table metadata, Screen screen) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "removeFromFamilyHub");
        }
        String message = localization.getLanguageWithNumber(
                "family_wall_removing_toast", RemoveFromFamilyTask.getSourceName(itemId, metadata, sourcePluginManager), 1);
        displayManager.showMessage(screen, message);

        // We delete the item in the UI before sending the request to the server
        BusMessage msg = new MetadataBusMessage(familyPlugin.getMetadataTable(),
                                                familyPlugin,
                                                MetadataBusMessage.ACTION_DELETED,
                                                null, itemId);
        Bus.getInstance().sendMessage(msg);

        RemoveFromFamilyTask removeFromFamilyTask =
            new RemoveFromFamilyTask(itemId, metadata, controller.getConfiguration(), localization, sourcePluginManager);
        // Only success triggers a refresh; this method sets no failure callback.
        removeFromFamilyTask.setTaskSucceededCallback(new Runnable() {
            public void run() {
                triggerRefreshForFamilyPlugin();
            }
        });
        taskExecutor.scheduleTaskWithPriority(removeFromFamilyTask, TasksPriorities.FAMILY_ACTION_PRIORITY, TaskType.TYPE_FAMILY_ACTION);
    }

    /**
     * Uses the family plugin's metadata table.
     */
    public void removeFromFamilyHub(Long itemId, Screen screen) {
        removeFromFamilyHub(itemId, familyPlugin.getMetadataTable(), screen);
    }

    public void importItemsToMyAccount(final Vector<Long> itemsIds, final Table metadata, Screen screen) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "importItemsToMyAccount");
        }
        // Items owned by the current user are dropped, since importing them into the user's own
        // account is not attempted.
        Vector<Long> filteredItemsIds = filterMyItems(itemsIds);

        String message;
        // Empty when every item is the user's own, or when the list itself is empty. In that case
        // the "mine" toast uses the full list's source and count, and no task is scheduled.
        if (filteredItemsIds.isEmpty()) {
            message = localization.getLanguageWithNumber(
                    "family_wall_importing_mine_toast", ImportToMyAccountTask.getSourceName(itemsIds, metadata, sourcePluginManager), itemsIds.size());
        } else {
            message = localization.getLanguageWithNumber(
                "family_wall_importing_toast", ImportToMyAccountTask.getSourceName(filteredItemsIds, metadata, sourcePluginManager), filteredItemsIds.size());
        }
        displayManager.showMessage(screen, message);

        if (! filteredItemsIds.isEmpty()) {
            FoldersPlugin foldersPlugin = sourcePluginManager.getFoldersSource();
            // Folders stays null when no folders plugin is available, and the import task receives
            // null in that case.
            Folders folders = (foldersPlugin != null) ? foldersPlugin.getFolders() : null;
            ImportToMyAccountTask importToMyAccountTask =
                new ImportToMyAccountTask(filteredItemsIds, metadata, configuration,
                        localization, customization, sourcePluginManager, folders, displayManager);
            importToMyAccountTask.setTaskSucceededCallback(new Runnable() {
                public void run() {
                    // Refreshes each distinct source that matches the media types of the imported
                    // items.
                    Vector<RefreshablePlugin> refreshablePlugins =
                        getRefreshablePlugins(filteredItemsIds, metadata);
                    triggerRefreshForSources(refreshablePlugins);
                }
            });
            taskExecutor.scheduleTaskWithPriority(importToMyAccountTask, TasksPriorities.FAMILY_ACTION_PRIORITY, TaskType.TYPE_FAMILY_ACTION);
        }
    }

    /**
     * Returns the items from a given list that do not belong to the current user
     */
    private Vector<Long> filterMyItems(Vector<Long> itemsIds) {
        Vector<Long> result = new Vector<Long>();
        final String myUserId = configuration.getUserId();
        // Keeps the input order. Ownership is checked against the family plugin's metadata, not
        // against the table passed to the caller.
        for (Long itemId : itemsIds) {
            if (! familyPlugin.getFamilyItemsMetadata().isOwnedBy(itemId, myUserId)) {
                result.add(itemId);
            }
        }
        return result;
        
    }
    
    /**
     * Uses the family plugin's metadata table.
     */
    public void importItemsToMyAccount(Vector<Long> itemsIds, Screen screen) {
        importItemsToMyAccount(itemsIds, familyPlugin.getMetadataTable(), screen);
    }

    public void updateFamilyMembersAndEnabledStatus() {
        // Delegates to the shared FamilyHelper instance obtained through getInstance.
        FamilyHelper.getInstance().updateFamilyMembersAndEnabledStatus();
    }

    private RefreshablePlugin getRefreshablePlugin(Long itemId, Table metadata) {
        // Looks up the item's media type in the given metadata table, then maps that type to its
        // source.
        String mediaType = FamilyItemsMetadata.getItemMediaType(itemId, metadata);
        return sourcePluginManager.getSource(mediaType);
    }

    private Vector<RefreshablePlugin> getRefreshablePlugins(Vector<Long> itemsIds, Table metadata) {
        Vector<RefreshablePlugin> refreshablePlugins = new Vector<RefreshablePlugin>();
        for (Long itemId : itemsIds) {
            RefreshablePlugin refreshablePlugin = getRefreshablePlugin(itemId, metadata);
            // Each plugin is added only once. For example, three photos and one video give two
            // plugins, so each source is refreshed a single time.
            if (! refreshablePlugins.contains(refreshablePlugin)) {
                refreshablePlugins.add(refreshablePlugin);
            }
        }
        return refreshablePlugins;
    }

    protected void triggerRefreshForFamilyPlugin() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "triggerRefreshForFamilyPlugin");
        }
        // A one-element list, so the family plugin alone is refreshed through the shared path.
        Vector<RefreshablePlugin> refreshablePlugins = new Vector<RefreshablePlugin>(1);
        refreshablePlugins.add(familyPlugin);
        triggerRefreshForSources(refreshablePlugins);
    }

    protected void triggerRefreshForSources(Vector<RefreshablePlugin> refreshablePlugins) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "triggerRefreshForSources");
        }
        RefreshTrigger refreshTrigger = getRefreshTrigger();
        // When the controller has no refresh trigger, the refresh is skipped without any error.
        if (refreshTrigger != null) {
            refreshTrigger.start("manual", refreshablePlugins);
        }
    }

    /**
     * Protected so subclasses can substitute the trigger used by every refresh.
     */
    protected RefreshTrigger getRefreshTrigger() {
        return controller.getRefreshTrigger();
    }
}
