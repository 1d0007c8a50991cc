/*
 * Watches refreshes of the family plugin. refreshStarted marks a refresh as a first one when the
 * sync anchor's download anchor is zero or less, and refreshCompleted then skips that refresh once
 * and clears the mark. For any other refresh, it walks the received item ids in the metadata
 * report and shows the family wall notification if one of them is an existing item not owned by
 * the configured user. Both overrides call the superclass in a finally block, so the base
 * bookkeeping runs even if the family checks throw. The monitored plugin must be a FamilyPlugin
 * whose anchor is a SapiSyncAnchor, because the helpers cast to both.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.client.engine.GallavioSourceReport;
import com.gallavio.client.engine.SourceRefreshMonitor;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.sync.SyncReport;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.util.Enumeration;

/**
 * Monitors the refreshes of the family plugin and notifies the user when
 * items from other users are received.
 */
public class FamilyRefreshMonitor extends SourceRefreshMonitor {

    private static final String TAG_LOG = FamilyRefreshMonitor.class.getSimpleName();

    /**
     * Carries state from refreshStarted to refreshCompleted. It is set only at start and cleared
     * only at completion.
     */
    private boolean ignoreRefresh = false;

    private final Configuration configuration;
    private final NotificationController notificationController;

    /**
     * Create an FamilyRefreshMonitor for the family source.
     * @param refreshablePlugin The family plugin
     */
    public FamilyRefreshMonitor(RefreshablePlugin refreshablePlugin, Configuration configuration, NotificationController notificationController) {
        super(refreshablePlugin);
        this.configuration = configuration;
        this.notificationController = notificationController;
    }

    @Override
    protected void refreshStarted(String syncMode) {
        try {
            if (isFirstRefresh()) {
                // The anchor is checked before the superclass hook runs, while it still reflects
                // the state before the refresh.
                ignoreRefresh = true;
            }
        } finally {
            super.refreshStarted(syncMode);
        }
    }

    @Override
    protected void refreshCompleted() {
        try {
            if (ignoreRefresh) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "This was the first refresh, ignoring it");
                }
                // Cleared so that the next completed refresh is checked normally.
                ignoreRefresh= false;
                return;
            }

            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Refresh completed, checking if I received new stuff in family hub");
            }

            GallavioSourceReport sourceReport = getRefreshStatus().getReport();
            boolean doReceivedNewStuff = doIReceivedNewStuffInFamilyHub(sourceReport);

            if (doReceivedNewStuff) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "I received new stuff from other users, showing native notification");
                }
                showNativeNotification();
            } else {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "I don't received any item from other users");
                }
            }
        } finally {
            super.refreshCompleted();
        }
    }

    /**
     * Returns true as soon as one id matches and false otherwise. Ids that fail Long.parseLong, or
     * whose lookup throws, are skipped. For example, ids "x" and "42" where item 42 exists and
     * belongs to another user give true.
     */
    private boolean doIReceivedNewStuffInFamilyHub(GallavioSourceReport sourceReport) {
        boolean result = false;
        if (sourceReport != null) {
            SyncReport syncReport = sourceReport.getMetadataReport();
            if (syncReport != null) {
                Enumeration keys = syncReport.getReceivedItemsIds();
                if (keys != null) {
                    while (keys.hasMoreElements()) {
                        String key = (String)keys.nextElement();
                        try {
                            Long itemId = Long.parseLong(key);
                            if (isNewOrUpdatedItem(itemId)) {
                                return true;
                            }
                        } catch (Exception ex) { }
                    }
                }
            }
        }
        return result;
    }

    private void showNativeNotification() {
        notificationController.showNotificationNewItemIntoFamilyWall();
    }

    private boolean isFirstRefresh() {
        SapiSyncAnchor sapiSyncAnchor = (SapiSyncAnchor)getFamilySyncSource().getConfig().getSyncAnchor();
        // A download anchor of 0 or less counts as the first refresh.
        return sapiSyncAnchor.getDownloadAnchor() <= 0;
    }

    private boolean isNewOrUpdatedItem(Long itemId) {
        FamilyItemsMetadata familyItemsMetadata = getFamilyMetadata();
        // An item counts only if it is present locally and is not owned by the user id from the
        // configuration.
        return familyItemsMetadata.exists(itemId) && !familyItemsMetadata.isOwnedBy(itemId, configuration.getUserId());
    }

    private FamilyItemsMetadata getFamilyMetadata() {
        return getFamilyPlugin().getFamilyItemsMetadata();
    }

    private SyncSource getFamilySyncSource() {
        return getFamilyPlugin().getSyncSource();
    }

    private FamilyPlugin getFamilyPlugin() {
        // This cast relies on the plugin passed to the constructor being a FamilyPlugin.
        return (FamilyPlugin)getRefreshablePlugin();
    }
}
