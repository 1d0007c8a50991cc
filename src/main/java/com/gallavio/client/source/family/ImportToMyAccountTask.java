/*
 * Imports family-shared media items into the user's own account, with one server call per item,
 * and reports the outcome. run walks the items still pending and sends a POST media/import request
 * for each, carrying the item's GUID and, when there is one, the offline folder's GUID. It maps
 * each outcome to one of the ERROR_CODE values, and items that succeed leave the pending list, so
 * a rescheduled run retries only the failures. The last error code of a run decides in
 * getNextSuggestedRescheduleTime whether a retry time is suggested. onTaskCompleted then either
 * posts one failure notification or runs the success callback, and source tags of imported items
 * are reported to the monitor.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.DefaultRescheduleStrategyProvider;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ImportToMyAccountTask extends BasicTask {

    private static final String TAG_LOG = ImportToMyAccountTask.class.getSimpleName();

    /**
     * Sentinel meaning the item was imported; the other three codes classify why an item failed.
     */
    public static final int ERROR_CODE_NONE = -1;
    public static final int ERROR_CODE_NETWORK = 1001;
    public static final int ERROR_CODE_SERVER_FULL = 1002;
    public static final int ERROR_CODE_GENERIC = 1000;

    /**
     * Distinct source tags of successfully imported items, kept on the instance across runs and
     * reported to the monitor at the end of each run.
     */
    private List<String> sources = new ArrayList<String>();

    /**
     * Number of items that failed in the current run; it becomes the count in the failure
     * notification text.
     */
    private int failedCount;

    private final Configuration configuration;
    private final Localization localization;
    private final SourcePluginManager sourcePluginManager;
    private final Folders folders;
    private final DisplayManager displayManager;
    private final Customization customization;

    /**
     * Full list given at construction, never trimmed by this class; it drives getId and the source
     * name used in notifications.
     */
    private Vector<Long> itemsIds;
    private Table metadata;
    /**
     * Items not yet imported; null until the first run, then created from itemsIds and shrunk as
     * items succeed.
     */
    private Vector<Long> pendingItemsIds;
    private Runnable taskSucceededCallback;

    private int lastErrorCode;
    /**
     * True when any item failed in the latest run; it chooses between the failure notification and
     * the success callback.
     */
    private boolean hadErrors;

    protected final RescheduleStrategyProvider rescheduleStrategyProvider;

    public Vector<Long> getItemsIds() {
        return itemsIds;
    }

    public ImportToMyAccountTask(Vector<Long> itemsIds, Table metadata,
                                 Configuration configuration, Localization localization,
                                 Customization customization,
                                 SourcePluginManager sourcePluginManager, Folders folders,
                                 DisplayManager displayManager) {
        this.itemsIds= itemsIds;
        this.metadata = metadata;
        this.configuration = configuration;
        this.localization = localization;
        this.customization = customization;
        this.displayManager = displayManager;
        this.sourcePluginManager = sourcePluginManager;
        this.folders = folders;

        rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
    }

    public void setTaskSucceededCallback(Runnable taskSucceededCallback) {
        this.taskSucceededCallback = taskSucceededCallback;
    }

    public void run() {

        // Per-run state is reset here because the same instance is run again on reschedule.
        // lastErrorCode then reflects only the last item that failed in this run.
        failedCount = 0;
        hadErrors = false;
        lastErrorCode = ERROR_CODE_NONE;

        // Only the first run copies itemsIds; later runs keep the list left by the previous run,
        // so only failed items are tried again.
        if (pendingItemsIds == null) {
            pendingItemsIds = new Vector<Long>(itemsIds);
        }

        // Successes are collected here and removed after the loop, because removing from
        // pendingItemsIds while the for-each walks it would break the iteration.
        Vector<Long> importedItems = new Vector<Long>();

        for (Long itemId : pendingItemsIds) {
            // The error code of the last failed item wins. With 3 items failing as network, generic,
            // network, the reschedule decision sees network.
            int errorCode = importSingleItem(itemId);
            if (errorCode != ERROR_CODE_NONE) {
                lastErrorCode = errorCode;
                hadErrors = true;
                failedCount++;
            } else {
                importedItems.add(itemId);
                // We added the item correctly - track the source name
                String source = getSourceName(itemId, metadata, sourcePluginManager);
                if ((source != null) && !sources.contains(source)) {
                    sources.add(source);
                }
            }
        }

        pendingItemsIds.removeAll(importedItems);

        // One monitor report per distinct source tag, so two collected tags give two reports.
        for (String source : sources) {
            HashMap<String, String> reportParams = new HashMap<String, String>();
            reportParams.put(localization.getLanguage("monitor_tag_item"), source);
            reportParams.put(localization.getLanguage("monitor_tag_action"),
                    localization.getLanguage("monitor_tag_family_import"));
            displayManager.reportToMonitor(
                    localization.getLanguage("monitor_tag_family_hub"), reportParams);
        }
    }

    public String getId() {
        // Built from the original itemsIds rather than the pending ones, so the id stays the same
        // across reschedules.
        StringBuffer id = new StringBuffer(ImportToMyAccountTask.class.getName());
        for (Long itemId : itemsIds) {
            id.append(itemId);
        }
        return id.toString();
    }

    /**
     * Returns ERROR_CODE_NONE when the call completes without an error object in the response,
     * including when the response is null.
     */
    private int importSingleItem(Long itemId) {
        int errorCode = ERROR_CODE_NONE;
        try {
            Folder offlineFolder = getOfflineFolder();
            Vector<String> parameters = new Vector<String>();
            String guid = MediaMetadataUtils.getGuidFromLuid(itemId, metadata);
            parameters.add("id=" + guid);
            // The folder parameter is sent only when an offline folder exists and its GUID is
            // non-empty.
            if ((offlineFolder != null) && StringUtil.isNotNullNorEmpty(offlineFolder.getGuid())) {
                parameters.add("folderid=" + offlineFolder.getGuid());
            }
            SapiHandler sapiHandler = createSapiHandler();
            JSONObject response = sapiHandler.query("media", "import",
                    parameters, null, null, "POST");

            if ((response != null) && response.has("error")) {
                JSONObject error = response.getJSONObject("error");
                String code = error.optString("code");

                // Only code MED-1007 counts as a full account; every other server error code,
                // including an absent one, maps to ERROR_CODE_GENERIC.
                if ((code != null) && code.equals("MED-1007")) {
                    errorCode = ERROR_CODE_SERVER_FULL;
                } else {
                    errorCode = ERROR_CODE_GENERIC;
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to perform import action", e);
            // IOException failures count as network errors, the only kind that leads to a
            // suggested retry; any other exception is generic.
            if (e instanceof IOException) {
                errorCode = ERROR_CODE_NETWORK;
            } else {
                errorCode = ERROR_CODE_GENERIC;
            }
        }
        return errorCode;
    }

    private Folder getOfflineFolder() {
        return (folders != null) ? folders.retrieveOfflineFolder() : null;
    }

    /**
     * Returns -1 unless the last failure of the latest run was a network error, in which case the
     * strategy computes the time from the attempt number; the Throwable is not consulted.
     */
    public long getNextSuggestedRescheduleTime(int attempt, Throwable t) {

        long res = -1;
        if (rescheduleStrategyProvider != null &&
                lastErrorCode == ERROR_CODE_NETWORK) {
            res = rescheduleStrategyProvider.computeNextRescheduleTime(attempt);
        }
        return res;
    }

    public void onTaskCompleted() {
        super.onTaskCompleted();

        // The notification goes out before the callback, and the callback runs only when no item
        // failed in the latest run.
        sendNotificationMessage();

        if (!hadErrors && (taskSucceededCallback != null)) {
            taskSucceededCallback.run();
        }
    }

    /**
     * Protected so a subclass can supply a different handler; importSingleItem calls this for
     * every item, so each import gets a new handler.
     */
    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration,
                configuration.getCredentialsProvider());
    }

    protected int getLastErrorCode() {
        return lastErrorCode;
    }

    private void sendNotificationMessage() {
        if (hadErrors) {
            sendFailureNotification();
        }
    }

    private void sendFailureNotification() {
        // A permanent notification built from the three localized failure texts and delivered over
        // the message bus.
        Notification notification = new Notification(2,
                getFailureNotificationAction(),
                getFailureNotificationShortMessage(),
                getFailureNotificationDetailsMessage(),
                Notification.PersistencyType.PERMANENT.getValue(), true);
        BusService.sendMessage(new NotificationMessage(notification));
    }

    private String getFailureNotificationAction() {
        String actionText = "notification_action_family_wall_importing";
        return localization.getLanguage(actionText);
    }

    private String getFailureNotificationShortMessage() {
        String shortMessageText = "family_wall_importing_failed_notification_title";
        return localization.getLanguage(shortMessageText);
    }

    private String getFailureNotificationDetailsMessage() {
        String detailedMessageText =
                "family_wall_importing_failed_notification_details";
        // The number passed is failedCount, not the batch size, and the source name is null when
        // the batch mixes sources; the ${ERROR_DETAIL} placeholder is then filled with the text
        // for lastErrorCode.
        String detailedMessage = localization.getLanguageWithNumber
                (detailedMessageText, getSourceName(), failedCount);
        return StringUtil.replaceAll(detailedMessage,
                "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));
    }

    protected String getDetailedMessageFromErrorCode(int errorCode) {
        String errorMessage;
        if (errorCode == ERROR_CODE_NETWORK) {
            errorMessage = localization.getLanguage("status_network_error");
        } else if (errorCode == ERROR_CODE_SERVER_FULL) {
            // For a full account, the subscription wording is used only when subscriptions are
            // enabled and the button is available; otherwise the wording depends on whether the
            // server reports the trash feature.
            if (this.configuration.getSubscriptionsEnabled()
                    && this.customization.isSubscriptionButtonAvailable()) {
                errorMessage = localization.getLanguage("status_quota_exceeded_subscriptions_enabled");
            } else {
                try {
                    if (ServerCaps.from(this.configuration).isSupported(ServerCaps.Feature.TRASH)) {
                        errorMessage = localization.getLanguage("status_quota_exceeded_trash_feature");
                    } else {
                        errorMessage = localization.getLanguage("status_quota_exceeded");
                    }
                } catch (UnknownSapiVersionException e) {
                    errorMessage = localization.getLanguage("status_quota_exceeded");
                }
            }
        } else {
            // Covers ERROR_CODE_GENERIC and any other value, ERROR_CODE_NONE included.
            errorMessage = localization.getLanguage("status_generic_error");
        }
        return errorMessage;
    }

    private String getSourceName() {
        return getSourceName(itemsIds, metadata, sourcePluginManager);
    }

    /**
     * Returns the tag shared by every item, or null when the list is empty, an item has no tag, or
     * the tags differ; with tags A, A, B the loop stops at the third item and returns null.
     */
    public static String getSourceName(Vector<Long> itemsIds, Table metadata,
                                       SourcePluginManager spm) {
        String lastSource = null;
        for (Long itemId : itemsIds) {
            String source = getSourceName(itemId, metadata, spm);
            if (lastSource == null) {
                lastSource = source;
            }
            // Also reached on the first item: if its tag is null, lastSource stays null and the
            // loop stops at once.
            if ((lastSource == null) || !lastSource.equals(source)) {
                // We found a null source or different sources
                lastSource = null;
                break;
            }
        }
        return lastSource;
    }

    private static String getSourceName(Long itemId, Table metadata, SourcePluginManager spm) {
        // Tag of the source plugin registered for the item's media type, or null when no plugin
        // matches.
        String mediaType = FamilyItemsMetadata.getItemMediaType(itemId, metadata);
        SourcePlugin sp = spm.getSource(mediaType);
        return (sp != null) ? sp.getTag() : null;
    }
}
