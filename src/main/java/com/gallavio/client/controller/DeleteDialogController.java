/*
 * Asks the user to confirm deletion of a set of media items and, on confirmation, hands them to
 * DeleteItemsHandler. promptItemDeletion starts a background thread that may show a cancellable
 * progress dialog. That thread counts remote and local-only items from the source's metadata
 * table, then builds localized question text and shows a two-answer dialog. The confirm action
 * checks connectivity only when remote items exist, starts the deletion, runs the caller's
 * optional callback and then shows count messages. Cancelling the progress dialog stops the
 * question from being shown at all.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

public class DeleteDialogController {
    private static final String TAG_LOG = DeleteDialogController.class.getSimpleName();
    
    /**
     * Item-count threshold for the wait dialog: 100 selected items show no dialog, 101 show one.
     */
    private final int PROGRESS_DIALOG_MIN_SIZE = 100;

    /**
     * Kept by reference and used for counting, for the question text and as the list handed to
     * DeleteItemsHandler, so changes made by the caller before confirmation change what gets
     * deleted.
     */
    private final Vector<Long> itemsIds;
    private final SourcePlugin sourcePlugin;
    private final Screen screen;
    private final Controller controller;
    private final DisplayManager displayManager;
    private final Localization localization;

    public DeleteDialogController(Vector<Long> itemsIds, SourcePlugin sourcePlugin, Screen screen, Controller controller) {
        this.itemsIds = itemsIds;
        this.sourcePlugin = sourcePlugin;
        this.screen = screen;
        this.controller = controller;
        // Display manager and localization are read from the controller once, at construction.
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
    }

    public void promptItemDeletion() {
        promptItemDeletion(null);
    }

    /**
     * Returns at once; the question appears later, from the worker thread. The optional callback
     * runs only after the user confirms and the deletion thread has been started, not after
     * deletion finishes.
     */
    public void promptItemDeletion(Runnable deleteConfirmedAction) {
        new HandlePromptDeletionThread(deleteConfirmedAction).start();
    }

    /**
     * Counts ids whose metadata tuple exists and is marked remote. Ids with no tuple are skipped,
     * so the two counters together can be less than the list size. Each counter walks the whole
     * list and looks up every tuple again.
     */
    private int getRemoteFilesCounter(Vector<Long> itemsIds) {
        int counter = 0;
        for (Long itemId : itemsIds) {
            Tuple tuple = MediaMetadataUtils.retrieveItemTuple(itemId, sourcePlugin.getMetadataTable());
            if (tuple != null && MediaMetadataUtils.isRemoteItem(tuple)) {
                ++counter;
            }
        }
        return counter;
    }

    /**
     * Same walk as the remote counter, but counts tuples that are local-only.
     */
    private int getLocalOnlyFilesCounter(Vector<Long> itemsIds) {
        int counter = 0;
        for (Long itemId : itemsIds) {
            Tuple tuple = MediaMetadataUtils.retrieveItemTuple(itemId, sourcePlugin.getMetadataTable());
            if (tuple != null && MediaMetadataUtils.isLocalOnlyItem(tuple)) {
                ++counter;
            }
        }
        return counter;
    }

    private class HandlePromptDeletionThread extends Thread {
        /**
         * Volatile because the progress dialog's cancel runnable sets it while this worker thread
         * reads it after counting.
         */
        private volatile boolean actionCancelled = false;
        private Runnable deleteConfirmedAction;

        public HandlePromptDeletionThread(Runnable deleteConfirmedAction) {
            this.deleteConfirmedAction = deleteConfirmedAction;
        }

        public void run() {
            // Display a progress dialog if the size of itemsIds exceeds a defined
            // threshold
            int progressDialogId = -1;
            if (itemsIds.size() > PROGRESS_DIALOG_MIN_SIZE) {
                progressDialogId = displayManager.showProgressDialog(
                    screen,
                    localization.getLanguage("message_please_wait"),
                    new Runnable() {
                        public void run() {
                            // Set the cancelled flag so that the question
                            // dialog is not shown.
                            actionCancelled = true;
                        }
                    }
                );
            }

            // Count the remote and the local only items, while the progress
            // dialog (if any) is displayed.
            final int remoteItemsCounter = getRemoteFilesCounter(itemsIds);
            final int localOnlyItemsCounter = getLocalOnlyFilesCounter(itemsIds);

            // When cancelled, neither the question nor the dismissal of the progress dialog
            // happens here.
            if (!actionCancelled) {
                if (progressDialogId >= 0) {
                    displayManager.dismissProgressDialog(screen, progressDialogId);
                }

                String message = "";
                String confirmText = "";
                String cancelText = "";

                final boolean localSelected;

                // Any id not counted as remote, including one with no tuple, selects the local
                // wording. Example: 5 ids with 4 remote gives 4 < 5, so localSelected is true.
                if (remoteItemsCounter < itemsIds.size()) {
                    localSelected = true;
                } else {
                    localSelected = false;
                }

                // If the server version is unknown, the exception is logged and the plain
                // delete wording is used unless the local branch below overrides it.
                boolean trashSupported = false;
                try {
                    // Trash support is read from the configuration and chooses between trash and
                    // plain delete wording.
                    trashSupported = ServerCaps.from(controller.getConfiguration()).isSupported(ServerCaps.Feature.TRASH);
                } catch (UnknownSapiVersionException e) {
                    Log.error(TAG_LOG, "Error getting Sapi Version", e);
                }
                if (trashSupported) {
                    message = localization.getLanguageWithNumber(
                        "open_item_trash_question",
                        sourcePlugin.getTag(),
                        itemsIds.size());
                    confirmText = localization.getLanguage("open_item_trash_confirm");
                    cancelText = localization.getLanguage("open_item_trash_cancel");
                } else {
                    message = localization.getLanguageWithNumber(
                        "open_item_delete_question",
                        sourcePlugin.getTag(),
                        itemsIds.size());
                    confirmText = localization.getLanguage("open_item_delete_confirm");
                    cancelText = localization.getLanguage("open_item_delete_cancel");
                }

                // The local wording replaces the trash or delete wording, even when trash is
                // supported.
                if (localSelected) {
                    message = localization.getLanguageWithNumber("open_item_local_delete_question", sourcePlugin.getTag(), itemsIds.size());
                    confirmText = localization.getLanguage("open_item_local_delete_confirm");
                    cancelText = localization.getLanguage("cancel_button");
                }

                Runnable confirmAction = new Runnable() {
                    public void run() {
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "DELETE/TRASH confirmed");
                        }

                        // Connectivity is checked only if a remote item was counted; with no
                        // connection the action returns before deleting anything and before the
                        // callback runs.
                        if (remoteItemsCounter > 0) {
                            boolean connectionAvailable = displayManager.isConnectionAvailableOrDisplayMessage(
                                                                screen,
                                                                localization.getLanguage("no_connection_toast"));
                            if (!connectionAvailable) {
                                return;
                            }
                        }
                        
                        DeleteItemsHandler handler = new DeleteItemsHandler(sourcePlugin, controller);
                        handler.deleteItems(itemsIds);
                        
                        // deleteItems only starts a thread, so this callback runs while the
                        // deletion may still be in progress.
                        if (deleteConfirmedAction != null) {
                            deleteConfirmedAction.run();
                        }
                        
                        try {
                            // Trash support is queried again at confirm time. The remote count
                            // message appears only with trash support, and a version exception
                            // skips the local-only message as well.
                            if (ServerCaps.from(controller.getConfiguration()).isSupported(ServerCaps.Feature.TRASH)) {
                                if (remoteItemsCounter > 0) {
                                    String message = localization.getLanguageWithNumber(
                                        "open_item_delete_message",
                                        sourcePlugin.getTag(),
                                        remoteItemsCounter);
                                    displayManager.showMessage(screen, message);
                                }
                            }
                            
                            if (localOnlyItemsCounter > 0) {
                                String message = localization.getLanguageWithNumber(
                                    "open_item_local_delete_message",
                                    sourcePlugin.getTag(),
                                    localOnlyItemsCounter);
                                displayManager.showMessage(screen, message);
                            }
                        } catch (UnknownSapiVersionException e) {
                            Log.error(TAG_LOG, "Error getting Sapi Version", e);
                        }
                    }
                };

                Runnable cancelAction = new Runnable() {
                    public void run() {
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "DELETE/TRASH cancelled");
                        }
                    }
                };

                displayManager.askGeneralTwoAnswersQuestion(
                        screen,
                        message,
                        confirmAction,
                        confirmText,
                        cancelAction,
                        cancelText,
                        0L);
            }
        }
    }
}
