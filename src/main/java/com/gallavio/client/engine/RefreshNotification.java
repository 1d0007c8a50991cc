package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.sync.SyncReport;
import com.gallavio.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** 
 * This class represents a refresh notification
 * 
 */
public class RefreshNotification extends Notification {
    
    private static final String TAG_LOG = "RefreshNotification";

    private boolean isEmpty = false;

    private final Hashtable<RefreshablePlugin, Vector> sourceReports;
    private final int foldersSyncErrorCode;
    private final boolean cancelledByUser;
    private final boolean gotGenericChanges;
    private final Localization localization;
    private final Customization customization;
    private final Configuration configuration;

    public RefreshNotification(Hashtable<RefreshablePlugin, Vector> sourceReports,
                               int foldersSyncErrorCode, boolean cancelledByUser, 
                               boolean gotGenericChanges, Controller controller) {
        this.sourceReports = sourceReports;
        this.foldersSyncErrorCode = foldersSyncErrorCode;
        this.cancelledByUser = cancelledByUser;
        this.gotGenericChanges = gotGenericChanges;

        this.localization = controller.getLocalization();
        this.customization = controller.getCustomization();
        this.configuration = controller.getConfiguration();

        // Runs before actionName and persistency are set, so it must rely only on the fields
        // assigned above.
        createNotificationFromReports();
        this.persistency = Notification.PersistencyType.TEMPORARY;
        actionName = localization.getLanguage("notification_action_refresh");
        showCrouton = true;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    // The notifications are built from the SyncReports. For a full sync, you have
    // multiple SyncReports (one per source). A SyncReport contains only informations
    // about the items for the source it was created
    private void createNotificationFromReports() {
        StringBuffer dm = new StringBuffer();
        boolean hadErrors = populateNotificationMessage(dm);

        // If the detailed message has no contents it means that we had no
        // changes or errors to report. In this case the notification is
        // marked as empty.
        if (dm.length() == 0) {
            // With no lines at all the user still gets a "no items" text, but isEmpty lets the
            // handler drop the message unless the refresh was manual.
            isEmpty = true;
            detailedMessage = localization.getLanguage("refresh_notification_no_items");
        } else {
            detailedMessage = dm.toString();
        }
        
        // severity: 0 = completed, 2 = error
        if(cancelledByUser) {
            // A cancelled refresh is always shown, even with no changes, and never has error
            // severity.
            isEmpty = false;
            shortMessage = localization.getLanguage("refresh_cancelled_notification");
            severity = 0;
        } else {
            shortMessage = hadErrors ? localization.getLanguage("refresh_failed_notification") :
                           localization.getLanguage("refresh_success_notification");
            severity = hadErrors ? 2 : 0;
        }
    }

    /**
     * Populate the detailed message of the notification using the
     * SyncReports created during the refresh.
     *
     * @param detailedMessage the string buffer where to append the received 
     *                        informations 
     *
     * @return true if the refresh had errors, false otherwise
     **/
    private boolean populateNotificationMessage(StringBuffer detailedMessage) {
        boolean hadErrors = false;
        StringBuffer errorMessage = new StringBuffer();

        // First check if we had errors with the folders sync
        hadErrors |= updateErrorMessageFromFoldersSync(errorMessage);

        // Now parse all the reports and create the detailed message
        // The order in which the sources are notified to the user is the
        // sources order given by the customization.
        int[] sourcesOrder = customization.getSourcesOrder();
        // Plugins whose id is not in the customization order are never reported, even if they sent
        // reports; a repeated id would report its plugin twice.
        for (int i=0; i<sourcesOrder.length; ++i) {
            // First find the source with the given id
            int sourceId = sourcesOrder[i];
            Enumeration<RefreshablePlugin> sources = sourceReports.keys();
            while (sources.hasMoreElements()) {
                RefreshablePlugin refreshablePlugin = sources.nextElement();

                if (refreshablePlugin.getId() == sourceId) {
                    Vector reports = sourceReports.get(refreshablePlugin);
                    hadErrors |= updateDetailedMessageFromSource(refreshablePlugin, reports, detailedMessage, errorMessage);
                    break;
                }
            }
        }
        
        // No reports and no generic changes counts as a failure: the refresh produced nothing, so
        // a network error is shown unless a folder error is already set.
        if(sourceReports.isEmpty() && !cancelledByUser) {
            if(!gotGenericChanges) {
                hadErrors = true;
                // Set a generic error
                if(errorMessage.length() == 0) {
                    errorMessage.append(localization.getLanguage("status_network_error"));
                }
            }
        }
        // Errors go after the change lines, separated by CRLF only when both parts have text.
        if (detailedMessage.length() > 0 && errorMessage.length() > 0) {
            detailedMessage.append("\r\n");
        }
        detailedMessage.append(errorMessage);

        return hadErrors;
    }

    /**
     * Update the error message with any error code returned by the server during
     * the folders sync. The codes -1 (no error), 1003 and 1004 are not
     * reported as errors.
     *
     * @return true if the folders sync reported an error
     */
    private boolean updateErrorMessageFromFoldersSync(StringBuffer errorMessage) {
        boolean hasError = false;
        // -1 is the handler's "no error" value; 1003 and 1004 are also treated as success here.
        if ((foldersSyncErrorCode != -1) &&
            (foldersSyncErrorCode != 1003) &&
            (foldersSyncErrorCode != 1004)) {

            hasError = true;
            String message;

            if (foldersSyncErrorCode == 1001) {
                message = localization.getLanguage("refresh_failed_notification_details");
                message = StringUtil.replaceAll(message, "${ERROR_DETAIL}", localization.getLanguage("status_network_error"));

            } else if (foldersSyncErrorCode == 1002) {
                message = localization.getLanguage("refresh_failed_notification_details");
                message = StringUtil.replaceAll(message, "${ERROR_DETAIL}", localization.getLanguage("status_payment_required"));

            // error code 1005 lets the user know that the service has been suspended
            } else if (foldersSyncErrorCode == 1005) {
                message = localization.getLanguage("refresh_failed_notification_details");
                message = StringUtil.replaceAll(message, "${ERROR_DETAIL}", localization.getLanguage("status_user_disabled"));

            } else {
                message = localization.getLanguage("refresh_failed_generic_error");
            }
            // Only the first error is kept; this buffer is empty when called, so the folder
            // message is always written.
            if (errorMessage.length() == 0) {
                errorMessage.append(message);
            }
        }
        return hasError;
    }

    /**
     * Create a message describing the operations coming from the given source
     * and update accordingly the detailed message
     */ 
    private boolean updateDetailedMessageFromSource(RefreshablePlugin refreshablePlugin, 
                                                    Vector reports, 
                                                    StringBuffer detailedMessage, 
                                                    StringBuffer errorMessage) {

        // Collect all the counts for this report
        boolean hadErrors = false;
        boolean deviceStorageError = false;
        int uploaded = 0;
        int pendingUploads = 0;
        int addsSent = 0;
        int addsReceived = 0;
        int updatesSent = 0;
        int updatesReceived = 0;
        int deletesSent = 0;
        int deletesReceived = 0;
        // Counts are summed over every attempt for this source, so retried refreshes add their
        // changes together.
        for (int i=0; i < reports.size(); ++i) {
            GallavioSourceReport report = (GallavioSourceReport)reports.elementAt(i);
            SyncReport syncReport = report.getMetadataReport();
            // the sync report may be null
            if (syncReport != null) {
                addsSent += syncReport.getSentAddNumber();
                addsReceived += syncReport.getReceivedAddNumber();
                updatesSent += syncReport.getSentReplaceNumber();
                updatesReceived += syncReport.getReceivedReplaceNumber();
                deletesSent += syncReport.getSentDeleteNumber();
                deletesReceived += syncReport.getReceivedDeleteNumber();
            }
            uploaded += report.getUploadedItemsCount();
            pendingUploads += report.getPendingUploadsCount();
            
            deviceStorageError |= report.isDeviceStorageError();
        }

        // The success status and the error counters are taken from the last report
        GallavioSourceReport lastReport = (GallavioSourceReport)reports.lastElement();
        SyncReport lastSyncReport = lastReport.getMetadataReport();
        hadErrors |= !lastReport.getSuccess();
        // 128 is the success status code
        int sourceStatus = SyncReport.STATUS_SUCCESS;
        int receivedErrors = 0;
        int sentErrors = 0;
        if (lastSyncReport != null) {
            sourceStatus = lastSyncReport.getStatusCode();
            receivedErrors = lastSyncReport.getNumberOfReceivedItemsWithError();
            sentErrors = lastSyncReport.getNumberOfSentItemsWithError();
        }
        hadErrors |= (sourceStatus != SyncReport.STATUS_SUCCESS);

        // Now build the message to show
        if (refreshablePlugin.isMedia()) {
            updateMessageReport(detailedMessage, uploaded, "added", 
                                localization.getLanguage("refresh_notification_where_remote"), refreshablePlugin);
            updateMessageReport(detailedMessage, pendingUploads, "pending", null, refreshablePlugin);
        } else {
            updateMessageReport(detailedMessage, addsSent, "added", 
                                localization.getLanguage("refresh_notification_where_remote"), refreshablePlugin);
        }
        updateMessageReport(detailedMessage, addsReceived, "added", 
                            localization.getLanguage("refresh_notification_where_local"), refreshablePlugin);
        updateMessageReport(detailedMessage, updatesSent, "updated", 
                            localization.getLanguage("refresh_notification_where_remote"), refreshablePlugin);
        updateMessageReport(detailedMessage, updatesReceived, "updated",
                            localization.getLanguage("refresh_notification_where_local"), refreshablePlugin);
        updateMessageReport(detailedMessage, deletesSent, "deleted",
                            localization.getLanguage("refresh_notification_where_remote"), refreshablePlugin);
        updateMessageReport(detailedMessage, deletesReceived, "deleted",
                            localization.getLanguage("refresh_notification_where_local"), refreshablePlugin);

        if (refreshablePlugin.isMedia()) {
            // Media download and upload failures are counted from the last report only, not summed
            // like the change counts.
            int itemsWithError = lastReport.getDownloadedActualsCount(false);
            int uploadedWithError = lastReport.getFailedUploadsCount();
            updateDownloadErrorMessage(detailedMessage, itemsWithError, "refresh_notification_items_with_error", refreshablePlugin);
            receivedErrors += itemsWithError;
            sentErrors += uploadedWithError;
        }

        hadErrors |= ((sentErrors > 0) | (receivedErrors > 0));
        // A cancelled refresh shows no per-source error text, although hadErrors may still be
        // true.
        if (!cancelledByUser) {
            updateErrorMessage(errorMessage, sourceStatus, receivedErrors, sentErrors, deviceStorageError);
        }
        return hadErrors;
    }

    /**
     * Append a new line to the detailed message with the given counter formatted 
     * with the given action and where information
     */
    private StringBuffer updateMessageReport(StringBuffer message, int count,
                                             String action, String where,
                                             RefreshablePlugin refreshablePlugin) {
        // Zero counts add no line, which is what lets an unchanged source leave the message empty.
        if (count > 0) {
            // The action word builds the key, e.g. "added" gives refresh_notification_added_item,
            // filled with the plugin tag and the count.
            String commandMessage = localization.getLanguageWithNumber("refresh_notification_" + action + "_item", 
                    refreshablePlugin.getTag(), count);
            if (where != null) {
                commandMessage = StringUtil.replaceAll(commandMessage, "${WHERE}", where);
            }
            if (message.length() > 0) {
                // We found some text before so we need to create a new line
                message.append("\r\n");
            }
            message.append(commandMessage);
        }
        return message;
    }

    /**
     * Append a new line to the detailed message with the given counter formatted 
     * with the given localized string
     */
    private StringBuffer updateDownloadErrorMessage(StringBuffer message, int count,
                                             String locKey, RefreshablePlugin refreshablePlugin) {
        if (count > 0) {
            String commandMessage = localization.getLanguageWithNumber(locKey, 
                        refreshablePlugin.getTag(), count);
            if (message.length() > 0) {
                // We found some text before so we need to create a new line
                message.append("\r\n");
            }
            message.append(commandMessage);
        }
        return message;
    }

    /**
     * Translate the given error code into a string describing the error.
     *
     * @param statusCode an integer identifying an error condition
     */
    private String getDetailedMessageFromStatusCode(int statusCode) {
        String msg;
        switch (statusCode) {
            case 131:
            case 136:
            case 143:
            case 144:
            case 145:
                                                     msg = localization.getLanguage("status_network_error");
                                                     break;

            case 155:
                                                     msg = localization.getLanguage("status_not_supported");
                                                     break;

            case 130:
                                                     msg = localization.getLanguage("status_user_disabled");
                                                     break;

            case 153:
                                                    // Quota text depends on subscriptions being offered,
                                                    // else on server trash support; an unknown server
                                                    // API version falls back to the plain quota text.
                                                    if (configuration.getSubscriptionsEnabled() && customization.isSubscriptionButtonAvailable()) {
                                                        msg = localization.getLanguage("status_quota_exceeded_subscriptions_enabled");
                                                    } else {
                                                        try {
                                                            if (ServerCaps.from(configuration).isSupported(com.gallavio.client.controller.ServerCaps.Feature.TRASH)) {
                                                                msg = localization.getLanguage("status_quota_exceeded_trash_feature");
                                                            } else {
                                                                msg = localization.getLanguage("status_quota_exceeded");
                                                            }
                                                        } catch (UnknownSapiVersionException e) {
                                                            msg = localization.getLanguage("status_quota_exceeded");
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    break;
            case 154:
                                                     msg = localization.getLanguage("status_no_space_on_device");
                                                     break;
            case 146:
                                                     msg = localization.getLanguage("status_connection_blocked");
                                                     break;
            case 156:
                                                     msg = localization.getLanguage("status_sd_card_unavailable"); 
                                                     break;
            case 157:
                                                     msg = localization.getLanguage("status_payment_required");
                                                     break;
            case 158:
                                                     msg = localization.getLanguage("status_local_storage_error");
                                                     break;
            // Unknown codes map to the generic text, which updateErrorMessage detects by string
            // equality.
            default                                 : 
                                                     msg = localization.getLanguage("status_generic_error");
        }
        return msg;
    }

    /**
     * Add the given error to the detailed message
     */
    private StringBuffer updateErrorMessage(StringBuffer message, int statusCode,
                                            int receivedErrors, int sentErrors, boolean deviceStorageError) {
        String errorMessage = "";

        // A device storage error wins and is appended even when an earlier source already wrote an
        // error, so two errors can run together without a separator.
        if(deviceStorageError) {
            errorMessage = localization.getLanguage("refresh_failed_notification_details");
            errorMessage = StringUtil.replaceAll(errorMessage, "${ERROR_DETAIL}", 
            localization.getLanguage("status_local_storage_error"));
        } else if(message.length() == 0 && statusCode != SyncReport.STATUS_SUCCESS) {
            // create the error on the basis of the status code
            if (statusCode != SyncReport.STATUS_SUCCESS) {
                // Something bad happened. Get the detailed error from the status
                // code and complete the message
                String details = getDetailedMessageFromStatusCode(statusCode);
                // Comparison is on localized text, so a specific status whose translation equals
                // the generic one is also shown as the generic failure.
                if (localization.getLanguage("status_generic_error").equals(details)) {
                    // If we get a generic error, we have no further info that
                    // can be provided to the user
                    errorMessage = localization.getLanguage("refresh_failed_generic_error");
                } else {
                    // We extract the detailed info and report them to the user
                    errorMessage = StringUtil.replaceAll(localization.getLanguage("refresh_failed_notification_details"), 
                            "${ERROR_DETAIL}", details);
                }
            } else {
                // Never reached: the enclosing condition already excludes status 128
                errorMessage = "Individual items failed " + receivedErrors + "," + sentErrors;
            }
        }
        message.append(errorMessage);
        return message;
    }

}
