package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This message handler is in charge of receiving the refresh messages and 
 * generating the notifications.
 */
public class RefreshMessageHandler implements BusMessageHandler {
    
    private static final String TAG_LOG = "RefreshMessageHandler";

    /**
     * This interface should be implemented by all the objects that listen
     * to the refresh events.
     */
    public interface RefreshListener {
        /**
         * This method is called when the refresh is started.
         *
         * @param syncType the sync type that started
         */
        public void refreshStarted(String syncType);

        /**
         * This method is called when the refresh is completed.
         *
         * @param syncType the sync type that ended
         * @param sourceReports the sources reports
         * @param cancelledByUser true of the refresh has been cancelled
         * @param willBeRetried true if the refresh will be retried
         */
        public void refreshCompleted(String syncType, Hashtable sourceReports, boolean cancelledByUser, boolean willBeRetried);
    }

    private RefreshListener listener;

    // The information needed to build the notification successfully are kept here
    // during the full sync
    private Hashtable<RefreshablePlugin, Vector> cachedSourceReports;
    private int folderSyncErrorCode;
    private boolean cancelledByUser;
    private boolean gotGenericChanges;

    // We keep a reference to the controller so to retrieve the localization, customization
    // and configuration elements.
    private Controller controller;
    
    /**
     * The last activity report for the current sync refresh.
     */
    private LastActivityReport activityReport;
    
    public RefreshMessageHandler(Controller controller) {
        gotGenericChanges = false;
        this.controller = controller;
        cachedSourceReports = new Hashtable<RefreshablePlugin, Vector>();
        // -1 means no folder sync error
        folderSyncErrorCode = -1;
    }

    /**
     * Receive messages
     */
    public void receiveMessage(BusMessage message) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "receiveMessage " + message);
        }

        if (message instanceof RefreshMessage) {
            RefreshMessage refreshMessage = (RefreshMessage)message;
            switch(refreshMessage.getCode()) {
                // Starting a refresh clears the cancelled flag and opens a fresh activity report;
                // a report left from a refresh that never completed is replaced here without being
                // completed.
                case RefreshMessage.START:
                    refreshStarted(((RefreshMessage)message).getSyncType());
                    activityReport = new LastActivityReport(controller);
                    activityReport.activityStarted();
                    break;
                case RefreshMessage.SOURCE_FAILURE:
                    sourceRefreshCompleted(refreshMessage.getReport());
                    break;
                case RefreshMessage.SOURCE_SUCCESS:
                    // Only this completion code feeds the activity report, and only while a
                    // refresh is open; a late report after completion is still cached for the
                    // notification.
                    if (activityReport != null) {
                        activityReport.processSyncReport(refreshMessage.getReport());
                    }
                    sourceRefreshCompleted(refreshMessage.getReport());
                    break;
                case RefreshMessage.FOLDERS_FAILURE:
                    folderRefreshFailed(refreshMessage.getErrorCode());
                    break;
                case RefreshMessage.END:
                    // The listener and the notification are served before the activity report is
                    // completed and dropped, so they run while the report still exists.
                    refreshCompleted(refreshMessage.getSyncType(), refreshMessage.getWillBeRetried());
                    // Releases the activity report
                    if (activityReport != null) {
                        activityReport.activityCompleted();
                        activityReport = null;
                    }
                    break;
                case RefreshMessage.USER_CANCEL:
                    refreshCancelled();
                    break;
                case RefreshMessage.GENERIC_CHANGES_HAPPEN:
                    // Generic changes stay flagged across refreshes until code 11 clears them; the
                    // constructor starts them false and refreshStarted does not touch them.
                    gotGenericChanges = true;
                    break;
                case RefreshMessage.GENERIC_CHANGES_DIDNT_HAPPEN:
                    gotGenericChanges = false;
                    break;
            }
        }
    }

    /**
     * Handled on the sender's thread, so the cached state below is only touched in message order
     * and refreshCompleted must not block.
     */
    public boolean runOnSeparateThread() {
        return false;
    }

    /**
     * Set the refresh listener.
     * @param listener the listener to add
     */
    public void setRefreshListener(RefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Called when a refresh has started.
     * @param syncType the sync type that started
     */
    private void refreshStarted(String syncType) {
        // Reset per refresh so a cancel carries only into the refresh it happened in; cached
        // reports and the folder error are not reset here.
        cancelledByUser = false;
        if (listener != null) {
            listener.refreshStarted(syncType);
        }
    }

    /**
     * Called when the refresh has completed
     * @param syncType the sync type that has completed
     * @param willBeRetried true if the sync will be retried
     */
    private void refreshCompleted(String syncType, boolean willBeRetried) {
        if (listener != null) {
            // The listener gets the live table, not a copy; it is cleared just below when no retry
            // follows, so a listener that keeps it sees it emptied.
            listener.refreshCompleted(syncType, cachedSourceReports, cancelledByUser, willBeRetried);
        }
        // A retried refresh keeps its cached reports and folder error so the final attempt's
        // notification covers every attempt; a cancel overrides the retry and notifies now.
        if (!willBeRetried || cancelledByUser) {
            sendNotificationMessage(syncType);
            cachedSourceReports.clear();
            folderSyncErrorCode = -1;
        } else {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "The refresh will be retried, do not show any notification");
            }
        }
        // start a new thread to perform the delayed reset of the self updates
        // handler. In this way the notification of refresh completed sent above is not
        // blocked
        new DelayedSelfUpdatesReset().start();
    }

    /**
     * Called when the refresh has been cancelled by the user
     */
    private void refreshCancelled() {
        cancelledByUser = true;
    }

    /**
     * Called when the refresh of a source has been completed.
     * @param report the source report
     */
    private void sourceRefreshCompleted(GallavioSourceReport report) {
        addSourceReport(report);
    }

    /**
     * Add the given source report.
     * @param report the source to add
     */
    private void addSourceReport(GallavioSourceReport report) {
        // Reports with no report or no plugin are dropped and never reach the notification.
        if (report != null) {
            RefreshablePlugin refreshablePlugin = report.getRefreshablePlugin();
            if (refreshablePlugin != null) {
                Vector reports;
                // Reports are grouped per plugin in arrival order; the notification reads the last
                // element of each list as the final state of that source.
                if (cachedSourceReports.containsKey(refreshablePlugin)) {
                    reports = cachedSourceReports.get(refreshablePlugin);
                } else {
                    reports = new Vector();
                    cachedSourceReports.put(refreshablePlugin, reports);
                }
                reports.addElement(report);
            }
        }
    }

    /**
     * Called when the folder sync has failed with the given error code
     * @param errorCode the error code
     */
    private void folderRefreshFailed(int errorCode) {
        this.folderSyncErrorCode = errorCode;
    }

    /**
     * Actually send the notification messages containing all the informations generated
     * during the sync.
     * @param syncType the sync type
     */
    private void sendNotificationMessage(String syncType) {
        RefreshNotification notification = new RefreshNotification(cachedSourceReports, 
                                                        folderSyncErrorCode, cancelledByUser,
                                                        gotGenericChanges, controller);
        // The notification reads the cached table when it is built; the caller clears that table
        // right after this returns.
        if (!notification.isEmpty() || "manual".equals(syncType)) {
            // In the case of a manual refresh we send the message anyway (e.g., we
            // want to notify to the user that nothing has changed)
            BusService.sendMessage(new NotificationMessage(notification));
        }
    }

    /**
     * This class resets the self updates handler after a delay of a few seconds,
     * restoring the ability of the client to perform a new self updates check.
     */
    private class DelayedSelfUpdatesReset extends Thread {

        public void run() {
            try {
                // An interrupt only cuts the wait short; the reset still runs.
                sleep(3000);
            } catch (InterruptedException ie) {
                // Not interesting
            }
            SelfUpdatesHandler.getInstance().reset();
        }
    }

}
