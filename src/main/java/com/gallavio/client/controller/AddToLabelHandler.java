/*
 * Runs the flow that adds items to a label: it checks upload sizes against the bandwidth saver,
 * opens the label picker, and applies the picked or newly named label.
 * handlePromptLabelPickerForItems starts a worker thread that finds the largest local-only item
 * not yet queued for upload. If there is one, the picker opens through the bandwidth saver;
 * otherwise it opens directly. Opening the picker stores the item ids in labelPickerInfo, which
 * the picker callbacks read and then clear, so a result is acted on only after a prompt or
 * setLabelPickerInfoItemIDs. UploadAndAddToLabelTrigger then applies the label, and a localized
 * toast reports the outcome.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.NetworkTaskExecutor;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.LabelPickerResultReceiver;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * 
 * Common handler for the "Add (items) to label" actions.
 * 
 *
 */
public class AddToLabelHandler implements LabelPickerResultReceiver {

    private static final String TAG_LOG = AddToLabelHandler.class.getSimpleName();
    
    /**
     * Threshold on the items number determining if a progress dialog should be
     * shown while the operation is being performed.
     */
    private final int PROGRESS_DIALOG_MIN_SIZE = 100;
    
    /**
     * Item ids awaiting a picker result; while null, the result callbacks do nothing.
     */
    private LabelPickerInfo labelPickerInfo = null;
    
    private final SourcePlugin sourcePlugin;
    private final Localization localization;
    private final DisplayManager displayManager;
    private final BandwidthSaverController bandwidthSaverController;
    
    private final UploadAndAddToLabelTrigger uploadAndAddToLabelTrigger;
    
    public AddToLabelHandler(SourcePlugin sourcePlugin, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        localization = controller.getLocalization();
        displayManager = controller.getDisplayManager();
        bandwidthSaverController = controller.getBandwidthSaverController();

        // Performs the upload and label assignment for both existing and new labels.
        uploadAndAddToLabelTrigger = new UploadAndAddToLabelTrigger(controller);
    }
    
    /**
     * Address the prompting of the label picker, considering the 
     * bandwidth saver when some of the items are being published and, in case,
     * perform the prompting of the screen.
     * 
     * @param itemsIds the items to be added to the label
     * @param screen the currently displayed screen
     */
    public void handlePromptLabelPickerForItems(Vector<Long> itemsIds, Screen screen) {
        // Returns at once; the size scan and the prompt happen on the new thread.
        new HandlePromptLabelPickerThread(itemsIds, screen).start();
    }
    
    /**
     * Implements the {@link LabelPickerResultReceiver} interface.
     * Receives the result of the label picker widget and performs the "add to
     * label" operation.
     * 
     * @param selectedLabel the selected label
     * @param callerScreen the screen that prompted the label picker widget
     */
    public void labelPickerResultLabelSelected(Label selectedLabel, Screen callerScreen) {
        if (labelPickerInfo != null) {
            // The ids are copied into a new Vector before the pending info is cleared, so each
            // prompt is used by at most one result.
            handleAddItemsToLabel(new Vector<Long>(labelPickerInfo.getItemsIds()),
                                  selectedLabel, callerScreen);
            labelPickerInfo = null;
        }
    }
    
    /**
     * Implements the {@link LabelPickerResultReceiver} interface.
     * Receives the result of the label picker widget and performs the "add to
     * new label" operation.
     * 
     * @param labelName the name of the label to be created
     * @param callerScreen the screen that prompted the label picker widget
     */
    public void labelPickerResultCreateNewLabel(String labelName, Screen callerScreen) {
        if (labelPickerInfo != null) {
            // Same hand-off as for an existing label, except the label is created from the given
            // name.
            handleAddItemsToNewLabel(new Vector<Long>(labelPickerInfo.getItemsIds()),
                                     labelName, callerScreen);
            labelPickerInfo = null;
        }
    }
    
    public List<Long> getLabelPickerInfoItemIDs() {
        // Null when no prompt is pending; otherwise the read-only list held for the picker.
        List<Long> items = null;
        if (labelPickerInfo != null) {
            items = labelPickerInfo.getItemsIds();
        }
        return items;
    }
    
    public void setLabelPickerInfoItemIDs(List<Long> itemIDs) {
        // Sets the pending ids directly, skipping the bandwidth check and the screen prompt, so
        // the next picker result applies to them.
        labelPickerInfo = new LabelPickerInfo(itemIDs);
    }
    
    public void labelPickerResultCancelled() {
        // Drops the pending ids so a later result callback is ignored.
        labelPickerInfo = null;
    }
    
    private void handleAddItemsToLabel(final Vector<Long> itemsIds, final Label label,
                                       final Screen fromScreen) {
        
        final Thread addToLabelThread = new Thread(new Runnable() {
            public void run() {
                String messageKey;
                // If every item already has the label, nothing is uploaded and only the
                // already-added toast is shown.
                if (allItemsBelongToLabel(itemsIds, label)) {
                    messageKey = "add_to_label_failed_toast_already_added";
                } else {
                    uploadAndAddToLabelTrigger.start(itemsIds, label, sourcePlugin);
                    // Shared labels get their own adding message.
                    if(label.haveBeenShared()) {
                        messageKey = "add_to_shared_label_adding_toast";
                    } else {
                        messageKey = "add_to_label_adding_toast";
                    }
                }
                if (fromScreen != null) {
                    // The message is picked by item count for the source's tag, then ${LABEL_NAME}
                    // is filled with the label name; no toast is shown without a caller screen.
                    String message = localization.getLanguageWithNumber(messageKey,
                            sourcePlugin.getTag(), itemsIds.size());
                    message = StringUtil.replaceAll(message, "${LABEL_NAME}", label.getName());
                    displayManager.showMessage(fromScreen, message);
                }
            }
        });
        
        // The test is strictly greater than: 101 items get a new thread, while 100 or fewer run
        // here. Calling run() on a Thread runs its Runnable on the current thread without starting
        // a new one.
        if (itemsIds.size() > PROGRESS_DIALOG_MIN_SIZE) {
            addToLabelThread.start();
        } else {
            // Small batches run on the calling thread
            addToLabelThread.run();
        }
    }
    
    private void handleAddItemsToNewLabel(final Vector<Long> itemsIds, final String labelName,
                                          final Screen fromScreen) {
        final Thread addToLabelThread = new Thread(new Runnable() {
            public void run() {
                // Id -1 marks a label that does not exist yet; no membership check is done, since
                // a new label has no members.
                Label newLabel = new Label(-1, labelName);
                uploadAndAddToLabelTrigger.start(itemsIds, newLabel, sourcePlugin);
                
                if (fromScreen != null) {
                    String message = localization.getLanguageWithNumber("add_to_label_adding_toast",
                                                     sourcePlugin.getTag(), itemsIds.size());
                    message = StringUtil.replaceAll(message, "${LABEL_NAME}", labelName);
                    displayManager.showMessage(fromScreen, message);
                }
            }
        });
        
        if (itemsIds.size() > PROGRESS_DIALOG_MIN_SIZE) {
            addToLabelThread.start();
        } else {
            // Small batches run on the calling thread
            addToLabelThread.run();
        }
    }
    
    private void promptLabelPickerForItems(Vector<Long> itemsIds, Screen screen) {
        // Stored before the picker screen opens so that the result callbacks find the ids.
        labelPickerInfo = new LabelPickerInfo(itemsIds);
        
        displayManager.showScreenFromParent(Controller.LABEL_PICKER_SCREEN_ID,
                sourcePlugin, screen);
    }
    
    /**
     * Wraps the ids in a read-only view of the given list, so they cannot be changed through this
     * holder.
     */
    private class LabelPickerInfo {
        
        private final List<Long> itemsIds;
        
        public LabelPickerInfo(List<Long>itemsIds) {
            this.itemsIds = Collections.unmodifiableList(itemsIds);
        }
        
        public List<Long> getItemsIds() {
            return itemsIds;
        }
    }
    
    private class HandlePromptLabelPickerThread extends Thread {
        
        private Vector<Long> itemsIds;
        private Screen screen;
        
        public HandlePromptLabelPickerThread(Vector<Long> itemsIds, Screen screen) {
            this.itemsIds = itemsIds;
            this.screen = screen;
        }
        
        /**
         * Set by the progress dialog's cancel action, which can run on another thread; volatile
         * makes the change visible to this thread.
         */
        private volatile boolean actionCancelled = false;
        
        public void run() {
            
            int pdialogId = -1;
            if (itemsIds.size() > PROGRESS_DIALOG_MIN_SIZE) {
                // Only batches above the threshold (101 items or more) show a cancellable wait
                // dialog while sizes are scanned.
                pdialogId = displayManager.showProgressDialog(screen, 
                        localization.getLanguage("message_please_wait"), new Runnable() {
                    public void run() {
                        actionCancelled = true;
                    }
                });
            }
            
            final Table metadata = sourcePlugin.getMetadataTable();
            final long maxSize = getMaxFileSizeToBeUploaded(itemsIds, metadata);
            
            // A cancel during the scan ends the thread without opening the picker.
            if (actionCancelled) {
                return;
            }
            
            if (pdialogId >= 0) {
                displayManager.dismissProgressDialog(screen, pdialogId);
            }
            
            // maxSize is 0 when no item still needs uploading, so the picker opens without a
            // bandwidth check.
            if (maxSize > 0) {
                BandwidthSaverController.ContinueTask continueAction = new BandwidthSaverController.ContinueTask() {

                    public void run(boolean bwsCheckWasNeeded) {
                        promptLabelPickerForItems(itemsIds, screen);
                    }

                    public boolean transfersItemsBiggerThan(long size) {
                        // Lets the bandwidth saver ask whether any item exceeds its threshold by
                        // comparing the threshold with the largest size found.
                        return (maxSize > size);
                    }
                    
                };
                bandwidthSaverController.performTaskUnderBandwidthSaverControl(screen, continueAction, false, true, false);
            } else {
                promptLabelPickerForItems(itemsIds, screen);
            }
        }
    }
    
    /**
     * Returns the largest size among items that are local-only and have no pending upload or
     * selective upload task, e.g. qualifying sizes 5, 12 and 8 give 12; returns 0 when none
     * qualify.
     */
    private long getMaxFileSizeToBeUploaded(Vector<Long> itemsIds, Table table) {
        long maxSize = 0;
        for (Long itemId : itemsIds) {
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, table);
            if (!isUploadPending(itemId) && MediaMetadataUtils.isLocalOnlyItem(itemTuple)) {
                long size = itemTuple.getLongField(itemTuple.getColIndexOrThrow("size"));
                if (size > maxSize) {
                    maxSize = size;
                }
            }
        }
        return maxSize;
    }
    
    private boolean isUploadPending(Long itemId) {
        // An item counts as pending if the executor holds either a regular or a selective upload
        // task for it in this source.
        return isItemUploadPendig(itemId) || isItemSelectiveUploadPending(itemId);
    }
    
    private boolean isItemUploadPendig(Long itemId) {
        final NetworkTaskExecutor networkTaskExecutor = getNetworkTaskExecutor();
        return (networkTaskExecutor.findItemUploadTask(itemId, sourcePlugin.getSyncSource()) != null);
    }
    
    private boolean isItemSelectiveUploadPending(Long itemId) {
        final NetworkTaskExecutor networkTaskExecutor = getNetworkTaskExecutor();
        return (networkTaskExecutor.findItemSelectiveUploadTask(itemId, sourcePlugin.getSyncSource()) != null);
    }
    
    /**
     * Subclasses can override this to supply a different executor.
     */
    protected NetworkTaskExecutor getNetworkTaskExecutor() {
        return Controller.getInstance().getNetworkTaskExecutor();
    }
    
    /**
     * Queries the membership table for each item and label pair and stops at the first item with
     * no row. An error while checking also yields false, so the caller goes on with the add.
     */
    public boolean allItemsBelongToLabel(Vector<Long> itemsIds, Label label) {
        boolean allBelong = true;

        Table labelMembership = sourcePlugin.getLabelMembership().getTable();
        try {
            labelMembership.open();

            int itemIdIdx = labelMembership.getColIndexOrThrow("item_id");
            int labelIdIdx = labelMembership.getColIndexOrThrow("label_id");

            for (Iterator<Long> i = itemsIds.iterator(); i.hasNext();) {
                Long itemId = i.next();
                
                QueryFilter qf = labelMembership.createQueryFilter();
                qf.setValueFilter(itemIdIdx, true, QueryFilter.EQUAL, itemId);
                qf.setValueFilter(labelIdIdx, true, QueryFilter.EQUAL, label.getId());
                
                QueryResult qr = null;
                try {
                    qr = labelMembership.query(qf);
                    if (!qr.hasMoreElements()) {
                        allBelong = false;
                        break;
                    }
                } finally {
                    qr.close();
                }
            }

        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to check items label membership", ex);
            allBelong = false;
        } finally {
            try {
                // The table is closed even after a failure, and errors from closing are ignored.
                labelMembership.close();
            } catch (Exception e) {
            }
        }

        return allBelong;
    }
}
