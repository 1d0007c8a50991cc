/*
 * Uploads chosen items of a source and afterwards adds them to a label, by handing an
 * AddToLabelAction to the parent trigger's start. The parent decides whether commit or
 * commitAborted runs. commit schedules an AddToLabelTask on the network task executor with the
 * add-to-label priority and task type. commitAborted first runs the parent handling, then posts a
 * localized notification on the bus saying whether the uploads failed or are still pending.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.AddToLabelTask;
import com.gallavio.client.engine.TasksPriorities;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.concurrent.TaskType;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import java.util.Vector;

/**
 * Uploads item(s) of a source and then adds them to a label.
 */
public class UploadAndAddToLabelTrigger extends UploadAndNotifyTrigger {
    
    public UploadAndAddToLabelTrigger(Controller controller) {
        super(controller, true);
    }

    /**
     * Final; wraps the item IDs, the label and the source in an AddToLabelAction and passes it to
     * the inherited start.
     */
    public final void start(Vector<Long> itemsIds, Label label, SourcePlugin sourcePlugin) {
        ActionToPerformAfterUpload action = new AddToLabelAction(itemsIds, label, sourcePlugin);
        start(action);
    }

    /**
     * Actually add the item(s) to the label.
     */
    private class AddToLabelAction extends ActionToPerformAfterUpload {

        private final String TAG_LOG = AddToLabelAction.class.getSimpleName();
        
        private Label label;
        public AddToLabelAction(Vector<Long> itemsIds, Label label, SourcePlugin sourcePlugin) {
            super(sourcePlugin, itemsIds);
            this.label = label;
        }

        @Override
        protected void commit() {

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "commit");
            }

            // The task does the actual adding; commit only schedules it and returns without
            // waiting for it to run.
            AddToLabelTask task = new AddToLabelTask(itemsIds, label, sourcePlugin, controller);

            controller.getNetworkTaskExecutor().scheduleTaskWithPriority(
                    task,
                    TasksPriorities.ADD_TO_LABEL_PRIORITY,
                    TaskType.TYPE_ADD_TO_LABEL);
            
        }

        @Override
        protected void commitAborted(boolean uploadsFailed, boolean uploadsPending) {
            // Parent handling runs before the failure notification is sent.
            super.commitAborted(uploadsFailed, uploadsPending);

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Commit aborted");
            }

            notifyCommitAborted(uploadsFailed, uploadsPending);
        }

        /**
         * Builds the title, details and action texts from localized strings that include the
         * source tag. The ${ERROR_DETAIL} placeholder in the details is replaced by one of two
         * texts. uploadsFailed takes precedence over uploadsPending, so a call with both flags
         * true reports a failure and only failed false reports pending.
         */
        private void notifyCommitAborted(boolean uploadsFailed, boolean uploadsPending) {
            String shortMessage = localization.getLanguageWithSource(
                "add_to_label_failed_notification_title", sourcePlugin.getTag());
            String detailedMessage = localization.getLanguageWithSource(
                "add_to_label_failed_notification_details", sourcePlugin.getTag());

            String errorDetails = localization.getLanguage(uploadsFailed ?
                "add_to_label_failed_notification_detail_upload_failed" :
                "add_to_label_failed_notification_detail_upload_pending");
            detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", errorDetails);

            String action = localization.getLanguageWithSource(
                "notification_action_add_to_label", sourcePlugin.getTag());

            // Created with the permanent persistency type and posted through BusService wrapped in
            // a NotificationMessage.
            Notification notification = new Notification(
                    2, action, shortMessage, detailedMessage,
                    Notification.PersistencyType.PERMANENT.getValue());
            
            NotificationMessage notificationMessage = new NotificationMessage(notification);

            BusService.sendMessage(notificationMessage);
        }
    }
}
