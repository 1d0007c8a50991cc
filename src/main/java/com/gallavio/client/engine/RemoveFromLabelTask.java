/*
 * Removes a set of local items from a label, first on the server and then in the local tables. run
 * maps the item ids to server GUIDs and POSTs a "label"/"remove-item" request through SapiHandler.
 * If the response has no "error" key, it deletes the matching label-membership rows and bumps
 * last_modified on each item's metadata row. The outcome is kept in hadErrors and lastErrorCode,
 * which run resets and getNextSuggestedRescheduleTime reads afterwards. The user notification is
 * sent only from getNextSuggestedRescheduleTime, so it depends on a caller invoking that method
 * after run.
 */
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
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.Vector;

public class RemoveFromLabelTask extends BasicTask {
    private static final String TAG_LOG = RemoveFromLabelTask.class.getSimpleName();

    /**
     * ERROR_CODE_NONE (-1) is the value run resets lastErrorCode to; only ERROR_CODE_NETWORK makes
     * getNextSuggestedRescheduleTime consider a retry.
     */
    public final static int ERROR_CODE_NONE = -1;
    public final static int ERROR_CODE_GENERIC = 1000;
    public final static int ERROR_CODE_NETWORK = 1001;
    
    /**
     * Local item ids used for the GUID lookup, the membership deletes, the metadata updates, the
     * success count and getId; the constructor stores the caller's raw Vector as is.
     */
    private final Vector<Long> itemsIds;
    private final Label label;
    /**
     * Captured once in the constructor from the plugin's label membership; removeItemsToLocalLabel
     * opens and closes it around the lookups and deletes.
     */
    private final Table labelMembership;
    private SourcePlugin sourcePlugin;
    private final RescheduleStrategyProvider rescheduleStrategyProvider;

    /**
     * Written by run and removeFromLabelFailed, then read by getNextSuggestedRescheduleTime and
     * the notification methods to pick retry and message.
     */
    private boolean hadErrors;
    private int lastErrorCode;
    
    private Configuration configuration;
    private Localization localization;
    

    /**
     * The reschedule provider is always a DefaultRescheduleStrategyProvider here, so the null
     * check in getNextSuggestedRescheduleTime never skips it for this class.
     */
    public RemoveFromLabelTask(Vector itemsIds, Label label, SourcePlugin sourcePlugin, Controller controller) {
        this.itemsIds = itemsIds;
        this.label = label;
        this.sourcePlugin = sourcePlugin;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
        
        labelMembership = sourcePlugin.getLabelMembership().getTable();
    }

    public void run() {
        hadErrors = false;
        // The reset matters on a rerun: without it, a network error from an earlier attempt would
        // still trigger a retry after a later success.
        lastErrorCode = -1;
        try {
            // First of all we need to get all the GUIDs and then send the request
            // to the server
            JSONObject request = new JSONObject();
            JSONObject dataObj = new JSONObject();

            // First the labelId
            dataObj.put("labelid", label.getGuid());
            // And now the items
            JSONArray items = new JSONArray();
            // The request body takes the form {"data":{"labelid":<label guid>,"items":[guid1,
            // guid2, ...]}}, with one entry for each GUID this lookup returns.
            Vector<String> guids = MediaMetadataUtils.getGuidsFromLuids(itemsIds, sourcePlugin.getMetadataTable());
    
            for (String guid : guids) {
                items.put(guid);
            }
            dataObj.put("items", items);
            request.put("data", dataObj);
            SapiHandler sapiHandler = new SapiHandler(configuration, 
                    configuration.getCredentialsProvider());
            JSONObject resp = sapiHandler.query("label", "remove-item", null, null, request, "POST");
            // A null response is treated like success and leads to local removal; only a response
            // object carrying "error" is a failure, which ends in ERROR_CODE_GENERIC because no
            // exception is passed.
            if(resp != null && resp.has("error")) {
                removeFromLabelFailed(null);
            } else {
                // Update the local label to remove the items
                removeItemsToLocalLabel();
            }
        } catch (Exception ex) {
            // Any exception while building or sending the request sets hadErrors, but only an
            // IOException sets a code; other exceptions leave -1, so the task is not rescheduled
            // and the failure text uses the generic detail.
            hadErrors = true;
            if (ex instanceof IOException) {
                lastErrorCode = ERROR_CODE_NETWORK;
            }
        }
    }
    
    /**
     * Logs with a stack trace when an exception is given and without one otherwise; a null ex is
     * not an IOException, so that case always ends in ERROR_CODE_GENERIC.
     */
    private void removeFromLabelFailed(Exception ex) {
        if(ex != null) {
            Log.error(TAG_LOG, "Failed to remove items from label: " + label.getName(), ex);
        } else {
            Log.error(TAG_LOG, "Failed to remove items from label: " + label.getName());
        }
        hadErrors = true;
        if (ex instanceof IOException) {
            lastErrorCode = ERROR_CODE_NETWORK;
        } else {
            lastErrorCode = ERROR_CODE_GENERIC;
        }
    }
    
    
    /**
     * Works in two bulk passes: first it deletes memberships for this label, then it updates each
     * item's last_modified. Exceptions are logged only and leave hadErrors untouched.
     */
    private void removeItemsToLocalLabel() {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Removing items from local label: " + label);
        }
        Vector<Table.BulkOperation> membershipOperations = new Vector<Table.BulkOperation>();
        Vector<Table.BulkOperation> operations = new Vector<Table.BulkOperation>();

        Table metadata = sourcePlugin.getMetadataTable();
        try {
            // The table must be open before createDeleteMembershipOperation runs, because
            // getMembershipId queries it for every item.
            labelMembership.open();
            for(Long itemId : itemsIds) {
                createDeleteMembershipOperation(itemId, 
                        label.getId(), membershipOperations);
            }
            // Items with no membership row add no operation, so this may apply an empty list.
            labelMembership.bulkOperations(membershipOperations);

            metadata.open();
            // now is incremented per item so each row gets a distinct timestamp; three items at
            // time T get T, T+1 and T+2.
            long now = System.currentTimeMillis();
            int lastModifiedIdx = metadata.getColIndexOrThrow("last_modified");
            for (Long itemId : itemsIds) {
                // Builds a row keyed by the existing item id with only last_modified set, applied
                // below as an UPDATE.
                Tuple item = metadata.createNewRow(itemId);
                item.setField(lastModifiedIdx, now);
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Updating unlabelled item #" + itemId +
                            " with last modified time = " + (now+1));
                }
                // 1 = update operation
                Table.BulkOperation update = metadata.new BulkOperation(Table.BulkOperation.UPDATE, item);
                operations.addElement(update);
                now++;
            }
            metadata.bulkOperations(operations);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to remove labels membership", ex);
        } finally {
            // Each close has its own try so a failure closing one table does not skip closing the
            // other; close errors are dropped.
            try {
                labelMembership.close();
            } catch (IOException ioe) {
            }
            try {
                metadata.close();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Create the operation for deleting the label's membership
     * @param itemId
     * @param labelId
     * @param membershipOperations
     */
    private void createDeleteMembershipOperation(Long itemId, Long labelId, Vector<Table.BulkOperation> membershipOperations) {
        // getMembershipId returns null when no row matches or the query fails; the item is then
        // skipped rather than failing the batch.
        Long membershipId = getMembershipId(itemId, labelId);
        if(membershipId != null) {
            // 2 = delete operation
            Table.BulkOperation op = labelMembership.new BulkOperation(Table.BulkOperation.DELETE, membershipId);
            membershipOperations.add(op);
        }
    }

    /**
     * Filters rows where item_id equals itemId and label_id equals labelId, and returns the key of
     * the first match only. It returns null on no match or on any exception.
     */
    private Long getMembershipId(Long itemId, Long labelId) {
        QueryResult qr = null;
        try {
            QueryFilter qf = labelMembership.createQueryFilter();
            qf.setValueFilter(labelMembership.getColIndexOrThrow(
                    "item_id"), true, QueryFilter.EQUAL, itemId);
            qf.setValueFilter(labelMembership.getColIndexOrThrow(
                    "label_id"), true, QueryFilter.EQUAL, labelId);
            qr = labelMembership.query(qf);

            if (qr != null && qr.hasMoreElements()) {
                Tuple membership = qr.nextElement();
                return (Long) membership.getKey();
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to retrieve membership id", ex);
        } finally {
            try {
                qr.close();
            } catch (Exception ex) { }
        }
        return null;
    }
    
    private void sendNotificationMessage() {
        if (!hadErrors) {
            sendSuccessNotification();
        } else {
            sendFailureNotification();
        }
    }

    private void sendSuccessNotification() {
        // The success title and action depend on the source tag; the detail takes the item count
        // and has ${LABEL_NAME} replaced by the label name. Type 0 is used for success and 2 for
        // failure.
        String shortMessage = localization.getLanguageWithSource("remove_from_label_success_notification_title", sourcePlugin.getTag());
        String detailedMessage = localization.getLanguageWithNumber("remove_from_label_success_notification_detailed_message",
                sourcePlugin.getTag(), itemsIds.size());
        detailedMessage = StringUtil.replaceAll(detailedMessage, "${LABEL_NAME}", label.getName());
        String action = localization.getLanguageWithSource("notification_action_remove_from_label", sourcePlugin.getTag());
        Notification notification = new Notification(0, action, shortMessage,
                detailedMessage, Notification.PersistencyType.PERMANENT
                .getValue());
        BusService.sendMessage(new NotificationMessage(notification));
    }

    private void sendFailureNotification() {
        String shortMessage = localization.getLanguageWithSource("remove_from_label_failed_notification_title", sourcePlugin.getTag());
        String detailedMessage = localization.getLanguageWithSource("remove_from_label_failed_notification_details", sourcePlugin.getTag());
        // ${ERROR_DETAIL} gets the network text for ERROR_CODE_NETWORK and the generic text for
        // any other code, including -1.
        detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));
        String action = localization.getLanguageWithSource("notification_action_remove_from_label", sourcePlugin.getTag());
        Notification notification = new Notification(2, action, shortMessage,
                detailedMessage, Notification.PersistencyType.PERMANENT
                .getValue());
        BusService.sendMessage(new NotificationMessage(notification));
    }


    /**
     * The result is the class name, the label name, a space, then each id followed by a comma;
     * label "Trips" with ids 5 and 9 gives "RemoveFromLabelTaskTrips 5,9,".
     */
    public String getId() {
        StringBuffer res = new StringBuffer();
        res.append(RemoveFromLabelTask.class.getSimpleName());
        res.append(label.getName()).append(' ');
        for (int i=0; i<itemsIds.size(); ++i) {
            res.append(itemsIds.elementAt(i)).append(',');
        }
        return res.toString();
    }

    /**
     * On a network error it asks the strategy for an absolute time and notifies only when the
     * strategy gives up. Every other outcome, success included, returns no-reschedule and notifies
     * at once; t is not used.
     */
    public long getNextSuggestedRescheduleTime(int rescheduleCount, Throwable t) {
        long res;
        if (rescheduleStrategyProvider != null && lastErrorCode == ERROR_CODE_NETWORK) {
            res = rescheduleStrategyProvider.computeNextRescheduleTime(rescheduleCount);
            if (res == RescheduleStrategyProvider.TIME_RESCHEDULE_STRATEGY_NO_RESCHEDULE) {
                sendNotificationMessage();
            }
        } else {
            res = RescheduleStrategyProvider.TIME_RESCHEDULE_STRATEGY_NO_RESCHEDULE;
            sendNotificationMessage();
        }
        return res;
    }
    
    private String getDetailedMessageFromErrorCode(int error) {
        if (error == ERROR_CODE_NETWORK) {
            return localization.getLanguage("add_to_label_failed_notification_detail_network_error");
        } else {
            return localization.getLanguage("add_to_label_failed_notification_detail_generic_error");
        }
    }
}
