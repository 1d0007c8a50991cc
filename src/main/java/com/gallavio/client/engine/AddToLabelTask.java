package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * Adds a set of items to a label (local and remote). This task is async and its
 * implementation relies on the Task interface.
 */
public class AddToLabelTask extends BasicTask {

    private static final String TAG_LOG = AddToLabelTask.class.getSimpleName();

    private SourcePlugin sourcePlugin;

    // The label where the items will be added
    private final Label label;

    // get the labels table to update the label (we need to insert the 'add to label' result)
    private final Table labels;

    // get the labels_membership table to update the labels membership values
    private final Table labelMembership;

    // Ids of the items to be added to the label
    private final Vector<Long> itemsIds;

    // Is there error
    private boolean hadErrors;

    // Reschedule provider
    private final RescheduleStrategyProvider rescheduleStrategyProvider;

    private Configuration configuration;
    private Localization localization;

    /**
     * No error code
     */
    public static final int ERROR_CODE_NONE = -1;

    /**
     * Unknown error code
     */
    public static final int ERROR_CODE_GENERIC = 1000;

    /**
     * Network error code
     */
    public static final int ERROR_CODE_NETWORK = 1001;

    private int lastErrorCode;

    /**
     * Constructor
     *
     * @param itemsIds ids of the items to add
     * @param label label to add the items
     * @param sourcePlugin track the plugin where the addition happens
     * @param controller the controller
     */
    public AddToLabelTask(List<Long> itemsIds, Label label, SourcePlugin sourcePlugin,
            Controller controller) {

        // The list is copied into a Vector, so later changes to the caller's list do not affect
        // this task.
        this.itemsIds= new Vector<>(itemsIds);
        this.label = label;
        this.sourcePlugin = sourcePlugin;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
        // Both tables are resolved once here and reopened and closed around each use.
        this.labelMembership = sourcePlugin.getLabelMembership().getTable();
        this.labels = controller.getLabels().getTable();
    }

    @Override
    public void run() {
        // Flags are reset on every run, so a rescheduled run starts with no error from a previous
        // attempt.
        hadErrors = false;
        lastErrorCode = ERROR_CODE_NONE;

        try {
            // If the label already existed we will add items to it
            if (label.getGuid() != null) {
                addItemsToRemoteLabel();
            } else { // create a new one
                addItemsToNewRemoteLabel();
            }
        } catch (Exception ex) {
            hadErrors = true;
            if (ex instanceof IOException) {
                lastErrorCode = ERROR_CODE_NETWORK;
            }
        }
        if (!hadErrors) {
        }
    }

    /**
     * Calls the SAPI method to add the items
     * @throws Exception in case of errors
     */
    private void addItemsToRemoteLabel() throws Exception {
        JSONObject req    = new JSONObject();
        JSONObject dataObj= new JSONObject();

        dataObj.put("labelid", label.getGuid());

        // get the guids corresponding to the ids to be marked
        JSONArray items = new JSONArray();
        List<String> guids = MediaMetadataUtils.getGuidsFromLuids(itemsIds,
                sourcePlugin.getMetadataTable());
        for (String guid : guids) {
            items.put(guid);
        }
        dataObj.put("items", items);
        req.put("data", dataObj);

        SapiHandler handler = new SapiHandler(configuration,
                configuration.getCredentialsProvider());
        JSONObject resp = handler.query("label", "add-item", null, null, req, "POST");
        // A null response counts as success here, so the local membership is still written.
        if ((resp != null) && resp.has("error")) {
            addToLabelFailed(null);
        } else {
            // saved successfully: now add the items to the label in the local DB
            addItemsToLocalLabel();
        }
    }

    /**
     * Calls the SAPI method to create a new label and then add the corresponding
     * items to it
     * @throws Exception in case of communication errors
     */
    private void addItemsToNewRemoteLabel() throws Exception {
        JSONObject req    = new JSONObject();
        JSONObject dataObj= new JSONObject();
        dataObj.put("name", label.getName());
        dataObj.put("type", getMediaType());
        JSONArray items = new JSONArray();
        // get the guids corresponding to the ids to be marked
        Vector<String> guids = MediaMetadataUtils.getGuidsFromLuids(itemsIds,
                sourcePlugin.getMetadataTable());
        for (String guid : guids) {
            items.put(guid);
        }

        dataObj.put("items", items);

        req.put("data", dataObj);

        SapiHandler handler = new SapiHandler(configuration, configuration.getCredentialsProvider());
        JSONObject resp = handler.query("label", "save", null, null, req, "POST");
        if ((resp != null) && resp.has("data")) {
            // optString returns an empty string rather than null when "labelid" is missing, so
            // this null check does not catch that case.
            String labelGuid = resp.getJSONObject("data").optString("labelid");
            if (labelGuid != null) {
                // saved successfully: now add the label and its members in the local DB
                label.setGuid(labelGuid);
                // The local label must be inserted first because its generated key becomes the
                // label_id used by the membership rows.
                addNewLocalLabel();
                if (!hadErrors) {
                    addItemsToLocalLabel();
                }
            } else {
                // error, we didn't have an id
                addToLabelFailed(null);
            }
        } else {
            addToLabelFailed(null);
        }
    }

    /**
     * Sets the error flag and the last error code
     * @param ex an Exception (if any) returned by the source (can be null)
     */
    private void addToLabelFailed(Exception ex) {
        if (ex != null) {
            Log.error(TAG_LOG, "Failed to add items to label: " + label.getName(), ex);
        } else {
            Log.error(TAG_LOG, "Failed to add items to label: " + label.getName());
        }
        hadErrors = true;
        // An IOException maps to the network code, which is the only code that leads to a
        // reschedule.
        if (ex instanceof IOException) {
            lastErrorCode = ERROR_CODE_NETWORK;
        } else {
            lastErrorCode = ERROR_CODE_GENERIC;
        }
    }

    /**
     * The sync source's remote URI is sent as the label "type" when creating a label.
     */
    private String getMediaType() {
        return sourcePlugin.getSyncSource().getConfig().getRemoteUri();
    }

    /**
     * Adds the label in the local DB
     */
    private void addNewLocalLabel() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Adding new local label: " + label);
        }
        try {

            labels.open();
            Tuple newLabelTuple = labels.createNewRow();
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("name"),  
                    label.getName());
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("guid"),
                    label.getGuid());
            // A set_id of -1 means the label belongs to no set.
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("set_id"),
                    (long)-1); // No set for now

            if (label.getOrigin() != null) {
                newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("origin"),
                        label.getOrigin()); // Use the origin of the label
            } else {
                 // Else set the origin to be OMH
                 // Default is "omh" if not given
                newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("origin"),
                        "omh"); 
            }
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("dirty"),
                    0L);
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("synchronized"),
                    0L);
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("deleted"),
                    0L);

            labels.insert(newLabelTuple);
            // The row key generated on insert is stored back on the label so membership rows can
            // reference it.
            label.setId((Long)newLabelTuple.getKey());
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed add new label", ex);
            // A local failure is not a network error, so the task is not retried: a retry would
            // find the label's guid set and write memberships with no local label id.
            addToLabelFailed(null);
        } finally {
            try {
                labels.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Adds the label to the corresponding set of items
     */
    private void addItemsToLocalLabel() {
        // Errors here are logged but do not set hadErrors, so the remote label may hold items the
        // local DB lacks.
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Adding items to local label: " + label);
        }
        Vector<Table.BulkOperation> membershipOperations = new Vector<Table.BulkOperation>();
        Vector<Table.BulkOperation> operations = new Vector<Table.BulkOperation>();
        Table metadata = sourcePlugin.getMetadataTable();
        try {
            labelMembership.open();
            for(Long itemId : itemsIds) {
                // A row is created for every id, with no check for an existing membership of the
                // same item.
                createNewMembershipOperation(itemId, label.getId(), labelMembership, membershipOperations);
            }
            labelMembership.bulkOperations(membershipOperations);

            // Update the last_modified field in metadata so that the change will be picked
            // up during scanning
            metadata.open();

            long now = System.currentTimeMillis();
            int lastModifiedIdx = metadata.getColIndexOrThrow("last_modified");
            for (Long id : itemsIds) {
                // A row is built on the existing item id, and operation type 1 is used, unlike the
                // 0 used for new membership rows.
                Tuple tuple = metadata.createNewRow(id);
                // Add a millisecond so that we won't get two modified times that collide
                long modTime = now++;
                tuple.setField(lastModifiedIdx, modTime);
                if (Log.isLoggable(Log.DEBUG)) {
                    // This logs the value after the increment, one more than the value stored.
                    Log.debug(TAG_LOG, "Updating labelled item #" + id + " with last modified time = " + now);
                }
                Table.BulkOperation op = metadata.new BulkOperation(Table.BulkOperation.UPDATE, tuple);
                operations.addElement(op);
            }
            metadata.bulkOperations(operations);

        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to update labels membership", ex);
        } finally {
            try {
                labelMembership.close();
            } catch (IOException ex) {
            }
            try {
                metadata.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Creates an operation in the table to add the item to the label
     *
     * @param itemId the id of the item
     * @param labelId  the id of the corresponding label
     * @param table the table to add the operations to
     * @param membershipOperations the collected operations
     */
    private void createNewMembershipOperation(Long itemId, Long labelId,
            Table table, Vector<Table.BulkOperation> membershipOperations) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Creating new membership operation: " + itemId + "," + labelId);
        }

        Tuple newMember = table.createNewRow();
        newMember.setField(newMember.getColIndexOrThrow(
                "label_id"), labelId);
        newMember.setField(newMember.getColIndexOrThrow(
                "item_id"), itemId);
        newMember.setField(newMember.getColIndexOrThrow("dirty"),
                0L);
        newMember.setField(newMember.getColIndexOrThrow("synchronized"),
                    0L);
        newMember.setField(newMember.getColIndexOrThrow("deleted"),
                0L);

        // Operation type 0 is used for new membership rows.
        Table.BulkOperation op = table.new BulkOperation(Table.BulkOperation.INSERT,
                newMember);
        membershipOperations.add(op);
    }

    /**
     * Sends the notification message at the end of the update
     */
    private void sendNotificationMessage() {
        if (!hadErrors) {
            sendSuccessNotification();
        } else {
            sendFailureNotification();
        }
    }

    private void sendSuccessNotification() {
        //
        // Show a notification about the added items
        //
        String shortMessage = localization.getLanguageWithSource("add_to_label_success_notification_title",
                sourcePlugin.getTag());
        String detailedMessage = localization.getLanguageWithNumber("add_to_label_success_notification_detailed_message",
                sourcePlugin.getTag(), itemsIds.size());
        // Replace the key in the detailed message with the label name
        detailedMessage = StringUtil.replaceAll(detailedMessage, "${LABEL_NAME}", label.getName());

        String action = localization.getLanguageWithSource("notification_action_add_to_label",
                sourcePlugin.getTag());

        Notification notification = new Notification(0,
                action,
                shortMessage, detailedMessage, Notification.PersistencyType.PERMANENT.getValue());
        BusService.sendMessage(new NotificationMessage(notification));

    }

    /**
     * Sends an error notification
     */
    private void sendFailureNotification() {
        //
        // Create the appropriate failure notification message depending on the 
        // last error code
        //
        String shortMessage = localization.getLanguageWithSource("add_to_label_failed_notification_title",
                sourcePlugin.getTag());
        String detailedMessage = localization.getLanguageWithSource("add_to_label_failed_notification_details",
                sourcePlugin.getTag());
        // Replace the key in the detailed message with the error detail
        detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));

        String action = localization.getLanguageWithSource("notification_action_add_to_label",
                sourcePlugin.getTag());

        // The first argument is 2 here and 0 in the success notification.
        Notification notification = new Notification(2,
                action, shortMessage, detailedMessage, Notification.PersistencyType.PERMANENT.getValue());

        BusService.sendMessage(new NotificationMessage(notification));
    }

    @Override
    public String getId () {

        // The id is made of the label name and the ids of the items
        StringBuffer res = new StringBuffer();
        // The label name and item ids make up the id, so two tasks with the same label and items
        // share it.
        res.append(AddToLabelTask.class.getSimpleName()).append(label.getName()).append(' ');
        for(int i= 0; i < itemsIds.size(); i++) {
            res.append(itemsIds.elementAt(i)).append(',');
        }
        return res.toString();
    }

    // ------------------------------------------RESCHEDULE METHODS

    @Override
    public long getNextSuggestedRescheduleTime(int attemptedReschedule, Throwable exception) {
        long res = -1;
        // Only network errors are retried. Any other case, including a run with no errors, sends
        // the final notification now and returns -1.
        if (rescheduleStrategyProvider != null && lastErrorCode == ERROR_CODE_NETWORK) {
            res = rescheduleStrategyProvider.computeNextRescheduleTime(attemptedReschedule);
            if (res == -1) {
                // Retries are used up, so the outcome is reported once here.
                sendNotificationMessage(); // no rescheduling
            }
        } else {
            sendNotificationMessage(); // error
        }
        return res;
    }

    /**
     * Return an error message depending on the last error code.
     *
     * @param error AddToLabel error code, one of the constants defined in this class
     *
     * @return the localized message
     */
    private String getDetailedMessageFromErrorCode(int error) {
        if (error == ERROR_CODE_NETWORK) {
            return localization.getLanguage("add_to_label_failed_notification_detail_network_error");
        } else {
            return localization.getLanguage("add_to_label_failed_notification_detail_generic_error");
        }
    }

}
