package com.gallavio.client.controller;

import com.gallavio.client.engine.SaveItemsTask;
import com.gallavio.client.engine.TasksPriorities;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SaveToResultReceiver;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.util.Vector;

/**
 *         Handles saving items from a source to the device.
 */
public class SaveItemsHandler implements SaveToResultReceiver {

    private static final String TAG_LOG = SaveItemsHandler.class.getSimpleName();

    private SaveToInfo saveToInfo;

    /**
     * If the number of items to be downloaded is less than this limit, the
     * confirmation is not asked, the download will start immediately
     */
    private final int DOWNLOAD_CONFIRMATION_DIALOG_MIN_SIZE = 10;
    /**
     * If the number of items to be downloaded is greater than this limit, the
     * user will see a blocking progress dialog while the local storage is
     * queried for item size and presence. In the other cases the progress is
     * implicit because of the fast storage operation.
     */
    private final int DOWNLOAD_PROGRESS_DIALOG_MIN_SIZE = 100;

    private final RefreshablePlugin refreshablePlugin;
    private final Table metadata;
    private final Localization localization;
    private final DisplayManager displayManager;
    private final Controller controller;
    private final TaskExecutor taskExecutor;

    public SaveItemsHandler(RefreshablePlugin refreshablePlugin, Controller controller) {
        this.refreshablePlugin = refreshablePlugin;
        this.metadata = refreshablePlugin.getMetadataTable();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.controller = controller;
        taskExecutor = controller.getNetworkTaskExecutor();
    }

    /**
     * Start saving the given items in the background and rely on the current
     * screen for displaying messages
     *
     * @param itemsIds                   the list of items ids
     * @param saveToSourceDefaultDirectory   set to true if we automatically want to store to the default directory for
     *                                   this source. In the case this value is true, and the default directory is
     *                                   not set, then the user will be prompted to choose a target directory
     * @param screen                     the screen handling this operation
     */
    public void saveItems(Vector<Long> itemsIds, boolean saveToSourceDefaultDirectory, final Screen screen) {
        saveItems(itemsIds, saveToSourceDefaultDirectory, screen, null, null);
    }

    /**
     * Start saving the given items in the background and rely on the current
     * screen for displaying messages
     *
     * @param itemsIds                   the list of items ids
     * @param saveToSourceDefaultDirectory   set to true if we automatically want to store to the default directory for
     *                                   this source. In the case this value is true, and the default directory is
     *                                   not set, then the user will be prompted to choose a target directory
     * @param screen                     the screen handling this operation
     * @param saveActionTriggeredCallback run when the save action is triggered, may be null
     * @param saveActionCompletedCallback run when the save action is completed, may be null
     */
    public void saveItems(final Vector<Long> itemsIds,
                          final boolean saveToSourceDefaultDirectory,
                          final Screen screen,
                          final Runnable saveActionTriggeredCallback,
                          final Runnable saveActionCompletedCallback) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "saveItems");
        }

        Runnable continueAction = new Runnable() {
            public void run() {
                (new SaveItemsThread(itemsIds, saveToSourceDefaultDirectory, screen, saveActionTriggeredCallback, saveActionCompletedCallback)).start();
            }
        };
        // Ten or more items ask for confirmation first; nine or fewer start at once. Cancelling
        // leaves nothing running.
        if (itemsIds.size() >= DOWNLOAD_CONFIRMATION_DIALOG_MIN_SIZE) {
            displayManager.askGeneralTwoAnswersQuestion(
                    screen,
                    localization.getLanguageWithNumber("download_confirmation_message", refreshablePlugin.getTag(), itemsIds.size()),
                    continueAction,
                    localization.getLanguage("dialog_ok"),
                    null,
                    localization.getLanguage("dialog_cancel"),
                    0L);
        } else {
            continueAction.run();
        }
    }

    /**
     * Worker thread Saving method; it checks items in storage and asks
     * confirmation to the user if too many items are involved
     */
    private class SaveItemsThread extends Thread {
        /**
         * Volatile because the progress dialog's cancel callback sets it from another thread while
         * this loop reads it.
         */
        private volatile boolean saveCancelled = false;

        private final Vector<Long> itemsIds;
        private final boolean saveToSourceDefaultDirectory;
        private final Screen screen;
        private final Runnable saveActionTriggeredCallback;
        private final Runnable saveActionCompletedCallback;

        public SaveItemsThread(Vector<Long> itemsIds,
                               boolean saveToSourceDefaultDirectory,
                               Screen screen,
                               Runnable saveActionTriggeredCallback,
                               Runnable saveActionCompletedCallback) {
            this.itemsIds = itemsIds;
            this.saveToSourceDefaultDirectory = saveToSourceDefaultDirectory;
            this.screen = screen;
            this.saveActionTriggeredCallback = saveActionTriggeredCallback;
            this.saveActionCompletedCallback = saveActionCompletedCallback;
        }

        public void run() {
            // We need to create a new list with only the items that have not
            // still been downloaded
            final Vector<Long> itemsToDownloadIds = new Vector<Long>();

            // Get max size of item to be downloaded
            long maxSize = 0;

            int pdialogId = -1;

            // A blocking progress dialog appears only for more than one hundred items, so exactly
            // one hundred gets none.
            if (itemsIds.size() > DOWNLOAD_PROGRESS_DIALOG_MIN_SIZE) {
                // This task can take a while, spawn a progress while we wait
                // to see if there are items to be downloaded after filtering
                // out the already present ones
                pdialogId = displayManager.showProgressDialog(
                        screen,
                        localization.getLanguage("message_please_wait"),
                        new Runnable() {
                            public void run() {
                                // The user cancelled the dialog, stop this thread
                                saveCancelled = true;
                            }
                        });
            }

            // Each item is looked up in the metadata table, and only items whose path does not
            // exist locally are kept.
            for (Long itemId : itemsIds) {
                Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
                int itemPathIndex = metadata.getColIndexOrThrow("item_path");
                String itemPath = item.getStringFieldOrNullIfUndefined(itemPathIndex);

                MediaUtils mediaUtils = controller.getMediaUtils();
                if (!mediaUtils.itemExists(itemPath)) {
                    itemsToDownloadIds.add(itemId);
                    long size = getItemSize(item);
                    // The largest size is kept so the bandwidth saver can check whether any
                    // transfer exceeds its limit.
                    if (size > maxSize) {
                        maxSize = size;
                    }
                }
            }

            // if the saving has been cancelled, nothing else to do
            if (!saveCancelled) {

                // Dismiss the progress dialog if it was started
                if (pdialogId >= 0) {
                    displayManager.dismissProgressDialog(screen, pdialogId);
                }

                if (itemsToDownloadIds.isEmpty()) {
                    // Nothing to do
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "All items have been already downloaded");
                    }
                    displayManager.showMessage(screen,
                            localization.getLanguage("option_download_selected_with_no_could_item"));
                } else {

                    final long finalMaxSize = maxSize;
                    // The save runs only if the bandwidth saver lets the task continue.
                    BandwidthSaverController.ContinueTask continueAction = new BandwidthSaverController.ContinueTask() {

                        public void run(boolean bwsCheckWasNeeded) {
                            // Stored in the shared field because the directory chooser returns
                            // through receiveSaveToResult, which reads it later. A second save
                            // started meanwhile replaces it.
                            saveToInfo = new SaveToInfo(itemsToDownloadIds, saveActionTriggeredCallback, saveActionCompletedCallback);
                            String targetDirectory = saveToSourceDefaultDirectory ? getDefaultTargetDirectory() : null;
                            // With no default directory, or when one was not asked for, the user
                            // picks a directory.
                            if (targetDirectory == null) {
                                promptSaveToScreen(screen);
                            } else {
                                triggerSaveAction(targetDirectory, screen);
                            }
                        }

                        public boolean transfersItemsBiggerThan(long bytes) {
                            return (finalMaxSize > bytes);
                        }
                    };
                    BandwidthSaverController bsc = controller.getBandwidthSaverController();
                    bsc.performTaskUnderBandwidthSaverControl(screen, continueAction, true, false, false);
                }
            }
        }
    }

    /**
     * Facebook items report the largest long value, so any bandwidth threshold check treats them
     * as bigger than the limit.
     */
    private long getItemSize(Tuple item) {
        if (MediaMetadataUtils.isFacebookItem(item)) {
            // We don't know the size of facebook items
            return Long.MAX_VALUE;
        }
        int sizeIndex = item.getColIndexOrThrow("size");
        return item.getLongField(sizeIndex);
    }

    /**
     * Show screen asking the user to choose a target directory for save to
     *
     * @param parentScreen the screen from which the save to screen is displayed
     */
    private void promptSaveToScreen(Screen parentScreen) {
        // Fire display of screen and let this object handle the result
        displayManager.showScreenFromParent(Controller.SAVE_TO_SCREEN_ID, refreshablePlugin, parentScreen);
    }

    /*********************************************************
     *           SaveToResultReceiver interface
     *********************************************************/

    public void receiveSaveToResult(File directory, Screen parentScreen) {
        // A null directory, as when no choice is made, starts no download.
        if (directory != null) {
            triggerSaveAction(directory.getPath(), parentScreen);
        }
    }

    /*********************************************************
     * END SaveToResultReceiver interface
     *********************************************************/

    /**
     * Helper for triggering the save action
     *
     * @param targetDirectory the target directory path
     * @param screen the screen handling this operation
     */
    private void triggerSaveAction(String targetDirectory, Screen screen) {

        // Guards against a directory result arriving before any save request has stored its item
        // list.
        if (saveToInfo == null) {
            Log.error(TAG_LOG, "No information to trigger download");
            return;
        }

        // Show message while downloading
        showSavingMessage(screen, targetDirectory);

        // Runs on the calling thread before the task is scheduled.
        if (saveToInfo.saveActionTriggeredCallback != null) {
            saveToInfo.saveActionTriggeredCallback.run();
        }

        SaveItemsTask saveItemsTask = new SaveItemsTask(
                saveToInfo.itemsIds,
                targetDirectory,
                refreshablePlugin,
                saveToInfo.saveActionCompletedCallback,
                controller
        );

        taskExecutor.scheduleTaskWithPriority(saveItemsTask,
                TasksPriorities.MANUAL_DOWNLOAD_PRIORITY,
                TaskType.TYPE_LOCAL_OPERATION);

        // If it is a source, we need to monitor for new files created on the
        // target directory
        if (refreshablePlugin instanceof SourcePlugin) {
            SourcePlugin sourcePlugin = (SourcePlugin) refreshablePlugin;
            sourcePlugin.startFileStorageMonitorForDirectory(targetDirectory);
        }
    }

    private void showSavingMessage(Screen screen, String targetDirectory) {
        // Without a screen no message is shown; the download still proceeds.
        if (screen != null) {
            String message = localization.getLanguageWithSource("save_to_device_toast", refreshablePlugin.getTag());
            // Only the last path part is shown, for example "/sdcard/Pictures" shows as
            // "Pictures".
            message = StringUtil.replaceAll(message, "${FOLDER}", new File(targetDirectory).getName());
            displayManager.showMessage(screen, message);
        }
    }

    private String getDefaultTargetDirectory() {
        return refreshablePlugin.getDefaultStoreToDirectory();
    }

    private static class SaveToInfo {
        public Vector<Long> itemsIds = new Vector<Long>();
        public Runnable saveActionTriggeredCallback;
        public Runnable saveActionCompletedCallback;

        public SaveToInfo(Vector<Long> itemsIds, Runnable saveActionTriggeredCallback, Runnable saveActionCompletedCallback) {
            this.itemsIds = itemsIds;
            this.saveActionTriggeredCallback = saveActionTriggeredCallback;
            this.saveActionCompletedCallback = saveActionCompletedCallback;
        }
    }
}
