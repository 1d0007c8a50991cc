/*
 * Starts removing items from a label: a localized toast naming the label and the item count is
 * shown first, then a RemoveFromLabelTask is queued on the controller's network task executor. The
 * constructor caches the localization and display manager from the controller, so it needs a
 * controller whose getters already return them. The handler keeps no per-call state, so one
 * instance can serve repeated calls.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.RemoveFromLabelTask;
import com.gallavio.client.engine.TasksPriorities;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

/**
 * Handle user interactions for removing items from labels
 *
 */
public class RemoveFromLabelHandler {

    private static final String TAG_LOG = RemoveFromLabelHandler.class.getSimpleName();
    private SourcePlugin sourcePlugin;
    private Controller controller;
    private Localization localization;
    private DisplayManager displayManager;

    public RemoveFromLabelHandler(SourcePlugin source, Controller controller) {
        this.sourcePlugin   = source;
        this.controller     = controller;
        this.localization   = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
    }

    /**
     * Removing items list is received.
     *
     * @param itemIds list of item ids
     * @param label  the label to remove the items from
     * @param screen the screen handling this operation
     */
    public void handleRemoveItemsFromLabel(Vector<Long> itemIds, Label label, Screen screen) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "handleRemoveItemsFromLabel");
        }
        String message;

        // Display a toast now
        if (label.haveBeenShared()) {
            // A label that reports it has been shared uses its own message key; both keys receive
            // the source tag and the item count, e.g. three ids give a count of 3.
            message = localization.getLanguageWithNumber("remove_from_shared_label_adding_toast", sourcePlugin.getTag(), itemIds.size());
        } else {
            message = localization.getLanguageWithNumber("remove_from_label_adding_toast", sourcePlugin.getTag(), itemIds.size());            
        }
        // Every ${LABEL_NAME} placeholder in the localized text is replaced with the label's name.
        message = StringUtil.replaceAll(message, "${LABEL_NAME}", label.getName());

        // The toast appears before the task is even scheduled, so it reports a request, not a
        // finished removal.
        displayManager.showMessage(screen, message);
        RemoveFromLabelTask r = new RemoveFromLabelTask(itemIds, label, sourcePlugin, controller);
        TaskExecutor executor = controller.getNetworkTaskExecutor();
        // The removal runs asynchronously, so this method returns before any item leaves the
        // label.
        executor.scheduleTaskWithPriority(r, TasksPriorities.REMOVE_FROM_LABEL_PRIORITY, TaskType.TYPE_REMOVE_FROM_LABEL);
    }


}
