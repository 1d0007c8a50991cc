/*
 * Runs one family wall request ("share", "unshare" or "import") for a set of local item ids, and
 * afterwards posts a notification saying whether it worked. run() looks up the guid of each id in
 * the metadata table, POSTs them as {"data":{"fdoids":[...]}} to the configured SAPI name and
 * action, and records the outcome in hadErrors and lastErrorCode. The notification is never sent
 * from run(). It is sent from getNextSuggestedRescheduleTime, which reads those fields. A network
 * failure asks the reschedule strategy for a retry time and only notifies once no retry is left.
 * Every other outcome, success included, returns -1 and notifies straight away.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.Vector;

public class FamilyActionTask extends BasicTask {

    private static final String TAG_LOG = FamilyActionTask.class.getSimpleName();

    /**
     * These action strings are sent as the SAPI action, and the same comparisons choose which
     * localization keys the notifications use.
     */
    public static final String FAMILY_WALL_POST_TO_WALL_SAPI_ACTION = "share";
    public static final String FAMILY_WALL_REMOVE_TO_WALL_SAPI_ACTION = "unshare";
    public static final String FAMILY_WALL_IMPORT_FROM_WALL_SAPI_ACTION = "import";

    private SourcePlugin sourcePlugin;

    /**
     * Local item ids. They are turned into guids for the request body, and their count is the
     * number shown in the notification text.
     */
    private final Vector<Long> itemsIds;

    private Table metadata;
    private String sapiName;
    private String sapiAction;

    // if errors happened during the action
    private boolean hadErrors;

    /**
     * Only ERROR_CODE_NETWORK leads to a retry in getNextSuggestedRescheduleTime. Any other value
     * makes the task stop and notify.
     */
    public static final int ERROR_CODE_NONE    = -1;
    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;
    private int lastErrorCode;

    private Configuration configuration;
    private Localization localization;

    /**
     * Built in the constructor as a DefaultRescheduleStrategyProvider and never reassigned.
     */
    private final RescheduleStrategyProvider rescheduleStrategyProvider;

    public FamilyActionTask(Vector itemsIds, String sapiName, String sapiAction, SourcePlugin sourcePlugin,
            Table metadata, Controller controller) {

        this.itemsIds = itemsIds;
        this.sourcePlugin = sourcePlugin;
        this.metadata = metadata;
        this.sapiName = sapiName;
        this.sapiAction = sapiAction;

        // Configuration and localization are read from the controller once, here, and kept for
        // every later run and notification.
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
    }

    @Override
    public void run() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "FamilyActionTask is running");
        }
        // Both fields are reset at the start of each run, so a retried run is judged only by its
        // own outcome.
        hadErrors = false;
        lastErrorCode = ERROR_CODE_NONE;
        try {

            JSONObject request = new JSONObject();
            JSONObject dataObj = new JSONObject();
            JSONArray  items = new JSONArray();

            // Stays empty unless the action is "import". It is passed to the query as the
            // parameter list.
            Vector<String> param = new Vector<String>(itemsIds.size());
            
            // Example: itemsIds [12, 15] with metadata guids g1 and g2 gives the body
            // {"data":{"fdoids":["g1","g2"]}}.
            Vector<String> guids = MediaMetadataUtils.getGuidsFromLuids(itemsIds, metadata);
            for (String guid : guids) {
                items.put(guid);
            }

            dataObj.put("fdoids", items);
            request.put("data", dataObj);

            SapiHandler sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());

            // For import, the local ids are also sent as string parameters. For example, [12, 15]
            // becomes ["12", "15"].
            if (sapiAction.equals(FAMILY_WALL_IMPORT_FROM_WALL_SAPI_ACTION)) {
                for (int i=0; i < itemsIds.size(); i++) {
                    param.add(String.valueOf(itemsIds.elementAt(i)));
                }
            }

            // A null response, or one without an "error" key, leaves hadErrors false, so the
            // action counts as a success.
            JSONObject resp = sapiHandler.query(sapiName, sapiAction, param, null, request, "POST");

            if (resp != null) {
                if (resp.has("error")) {
                    // Passing null makes familyActionFailed set ERROR_CODE_GENERIC, so a
                    // server-reported error is not retried.
                    familyActionFailed(null);
                    return;
                }
            }
        } catch (Exception ex) {
            // Only an IOException sets ERROR_CODE_NETWORK here and so allows a retry. Other
            // exceptions set hadErrors but leave the code at ERROR_CODE_NONE.
            Log.error(TAG_LOG, "Failed to perform family action", ex);
            hadErrors = true;
            if (ex instanceof IOException) {
                lastErrorCode = ERROR_CODE_NETWORK;
            }
        }
    }

    /**
     * Marks the run as failed and picks the error code from the exception type. A null or non-IO
     * exception gives ERROR_CODE_GENERIC.
     */
    private void familyActionFailed(Exception ex) {
        if (ex != null) {
            Log.error(TAG_LOG, "Failed action", ex);
        } else {
            Log.error(TAG_LOG, "Failed action");
        }
        hadErrors = true;
        if (ex instanceof IOException){
            lastErrorCode = ERROR_CODE_NETWORK;
        } else {
            lastErrorCode = ERROR_CODE_GENERIC;
        }
    }

    /**
     * hadErrors alone decides between the success and the failure message. lastErrorCode only
     * affects the failure text.
     */
    private void sendNotificationMessage() {
        if (!hadErrors) {
            sendSuccessNotification();
        } else {
            sendFailureNotification();
        }
    }

    /**
     * Chooses three localization keys by action: a title, a detailed message filled with the
     * plugin tag and item count, and an action label. It then posts them on the bus as a permanent
     * notification.
     */
    private void sendSuccessNotification() {
        String shortMessageText = null;
        String detailedMessageText = null;
        String actionText = null;

        if (sapiAction.equals(FAMILY_WALL_POST_TO_WALL_SAPI_ACTION)) {
            shortMessageText = "family_wall_posting_success_notification_title";
            detailedMessageText = "family_wall_posting_success_notification_detailed_message";
            actionText = "notification_action_family_wall_posting";
        } else if (sapiAction.equals(FAMILY_WALL_REMOVE_TO_WALL_SAPI_ACTION)) {
            shortMessageText = "family_wall_removing_success_notification_title";
            detailedMessageText = "family_wall_removing_success_notification_detailed_message";
            actionText = "notification_action_family_wall_removing";
        } else if (sapiAction.equals(FAMILY_WALL_IMPORT_FROM_WALL_SAPI_ACTION)) {
            shortMessageText = "family_wall_importing_success_notification_title";
            detailedMessageText = "family_wall_importing_success_notification_detailed_message";
            actionText = "notification_action_family_wall_importing";
        }
        String shortMessage = localization.getLanguage(shortMessageText);
        // Example: two items from a plugin with tag "pictures" gives the detailed template the
        // values "pictures" and 2.
        String detailedMessage = localization.getLanguageWithNumber(detailedMessageText,
                                                                    getSourcePluginTag(sourcePlugin),
                                                                    itemsIds.size());
        String action = localization.getLanguage(actionText);

        Notification notification =
            new Notification(0, action, shortMessage, detailedMessage,
                             Notification.PersistencyType.PERMANENT.getValue());
        BusService.sendMessage(new NotificationMessage(notification));
    }

    private String getSourcePluginTag(SourcePlugin s) {
        // With no source plugin, an empty tag is passed to the localized text.
        return s == null ? "" : s.getTag();
    }

    private void sendFailureNotification() {
        String shortMessageText = null;
        String detailedMessageText = null;
        String actionText = null;
        if (sapiAction.equals(FAMILY_WALL_POST_TO_WALL_SAPI_ACTION)) {
            shortMessageText = "family_wall_posting_failed_notification_title";
            detailedMessageText = "family_wall_posting_failed_notification_details";
            actionText = "notification_action_family_wall_posting";
        } else if (sapiAction.equals(FAMILY_WALL_REMOVE_TO_WALL_SAPI_ACTION)) {
            shortMessageText = "family_wall_removing_failed_notification_title";
            detailedMessageText = "family_wall_removing_failed_notification_details";
            actionText = "notification_action_family_wall_removing";
        } else if (sapiAction.equals(FAMILY_WALL_IMPORT_FROM_WALL_SAPI_ACTION)) {
            shortMessageText = "family_wall_importing_failed_notification_title";
            detailedMessageText = "family_wall_importing_failed_notification_details";
            actionText = "notification_action_family_wall_importing";
        }

        String shortMessage = localization.getLanguage(shortMessageText);
        String detailedMessage = localization.getLanguageWithNumber(detailedMessageText,
                                                                    getSourcePluginTag(sourcePlugin),
                                                                    itemsIds.size());
        // The failure template contains a ${ERROR_DETAIL} placeholder. It is replaced with the
        // localized text for lastErrorCode.
        detailedMessage = StringUtil.replaceAll(detailedMessage,
                                                "${ERROR_DETAIL}",
                                                getDetailedMessageFromErrorCode(lastErrorCode));

        String action = localization.getLanguage(actionText);

        Notification notification =
            new Notification(2, action, shortMessage, detailedMessage,
                             Notification.PersistencyType.PERMANENT.getValue());
        BusService.sendMessage(new NotificationMessage(notification));
    }

    @Override
    public String getId() {
        StringBuffer res = new StringBuffer();
        res.append(FamilyActionTask.class.getSimpleName()).append(' ');
        for (int i=0; i<itemsIds.size(); i++) {
            res.append(itemsIds.elementAt(i)).append(',');
        }
        return res.toString();
    }

    @Override
    public long getNextSuggestedRescheduleTime(int rescheduleCount, Throwable e) {
        long res;
        if (rescheduleStrategyProvider != null && lastErrorCode == ERROR_CODE_NETWORK) {
            res = rescheduleStrategyProvider.computeNextRescheduleTime(rescheduleCount);
            if (res == -1) {
                // Running out of reschedule, we can now display the failure
                // notification
                sendNotificationMessage();
            }
        } else {
            res = -1;
            sendNotificationMessage();
        }
        return res;
    }

    /**
     * Maps an error code to localized detail text for the failure notification. Both branches look
     * up the "status_network_error" key.
     */
    private String getDetailedMessageFromErrorCode(int error) {
        String res;
        switch (error) {
            case ERROR_CODE_NETWORK: {
                res = localization.getLanguage("status_network_error");
                break;
            }
            default: {
                res = localization.getLanguage("status_network_error");
                break;
            }
        }
        return res;
    }
}
