package com.gallavio.client.controller;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class UnprotectedItemsNotifier extends NotificationProvider {

    private static final String TAG_LOG = UnprotectedItemsNotifier.class.getSimpleName();

    private final SourcePluginManager sourcePluginManager;

    public UnprotectedItemsNotifier(Controller controller) {
        super(controller);
        this.sourcePluginManager = controller.getSourcePluginManager();
    }

    /**
     * The flag gates only the notification; the scan and the counting run either way, and trigger
     * passes true.
     */
    public void triggerMediaScan(final boolean breakAndShowNotificationIfRequirementAreSatisfy) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Triggering media scan for all sources to check");
        }
        MediaScannerOptions options = new MediaScannerOptions();
        options.scanFromMediaProvider = true;
        options.fallbackToFileSystem = true;
        options.excludeAllNewItems = true;
        options.checkExcludedMetadataIntegrity = true;

        // Final so the anonymous callback counts over exactly the list that was scanned.
        final List<SourcePlugin> sourcesToCheck = computeSourcesToCheck();
        MultipleSourcesMediaScanner multipleSourcesMediaScanner = new MultipleSourcesMediaScanner(sourcesToCheck);
        multipleSourcesMediaScanner.scan(options, new MultipleSourcesMediaScanner.ScanCompletedCallback() {
            @Override
            public void onScanCompleted() {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Scan completed");
                }
                // We have finished scanning the sources. We can compute the protected
                // and unprotected items
                checkUnprotectedItems(sourcesToCheck, breakAndShowNotificationIfRequirementAreSatisfy);
            }
        });
    }

    /**
     * Keeps, in enumeration order, the enabled and working sources whose
     * shallCheckForUnprotectedItems is true; the list may be empty, in which case nothing is
     * counted.
     */
    private List<SourcePlugin> computeSourcesToCheck() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Computing sources to check");
        }
        List<SourcePlugin> sourcesToCheck = new ArrayList<SourcePlugin>();
        Enumeration<SourcePlugin> enabledSources = sourcePluginManager
                .getEnabledAndWorkingSources();
        while (enabledSources.hasMoreElements()) {
            SourcePlugin sourcePlugin = enabledSources.nextElement();
            if (sourcePlugin.shallCheckForUnprotectedItems()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Adding source: " + sourcePlugin.getTag());
                }
                sourcesToCheck.add(sourcePlugin);
            }
        }
        return sourcesToCheck;
    }

    private void checkUnprotectedItems(List<SourcePlugin> sourcesToCheck, boolean showNotification) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Checking for unprotected and protected items");
        }
        // Allows at most one notification per check, even when several sources have unprotected
        // items.
        boolean notificationAlreadyShown = false;
        for (SourcePlugin sourcePlugin : sourcesToCheck) {
            // hasUnprotectedItems is evaluated first, so every source is counted and logged even
            // after the notification has been shown.
            if (hasUnprotectedItems(sourcePlugin) && showNotification && !notificationAlreadyShown) {
                showNotification();
                notificationAlreadyShown = true;
            }
            if (hasProtectedItems(sourcePlugin)) {

            }
        }
    }

    public boolean hasUnprotectedItems(SourcePlugin sourcePlugin) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Checking for unprotected items for source: " + sourcePlugin.getTag());
        }
        int unprotectedItemsCount = computeUnprotectedItemsCount(sourcePlugin);
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Source " + sourcePlugin.getTag() + " has " + unprotectedItemsCount + " unprotected items");
        }

        return unprotectedItemsCount > 0;
    }


    public boolean hasProtectedItems(SourcePlugin sourcePlugin) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Checking for protected items for source: " + sourcePlugin.getTag());
        }
        int protectedItemsCount = computeProtectedItemsCount(sourcePlugin);
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Source "  + sourcePlugin.getTag() + " has " + protectedItemsCount + " protecred items");
        }
        return protectedItemsCount > 0;
    }

    /**
     * Counts every row of the excluded metadata table. Returns 0 when the source has no such table
     * or when opening or sizing fails, so an error reads as no unprotected items.
     */
    public int computeUnprotectedItemsCount(SourcePlugin sourcePlugin) {
        int size = 0;
        Table metadata = sourcePlugin.getExcludedMetadataTable();
        if (metadata == null) {
            return size;
        }
        try {
            metadata.open();
            size = metadata.getSize();
        }
        catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to compute unprotected items count", ex);
        }
        finally {
            // Close runs even after a failed open and its exceptions are dropped, so any count
            // already read is still returned.
            try {
                metadata.close();
            }
            catch (Exception ex) {}
        }

        return size;
    }

    public int computeProtectedItemsCount(SourcePlugin sourcePlugin) {
        int size = 0;
        Table metadata = sourcePlugin.getMetadataTable();
        QueryResult qr = null;
        if (metadata == null) {
            return size;
        }
        try {
            metadata.open();
            QueryFilter filter = metadata.createQueryFilter();
            StringBuffer expectedFilePathPattern = new StringBuffer();
            expectedFilePathPattern.append("file://").append("%");
            // 6 is the LIKE operator of the query filter
            filter.setValueFilter(metadata.getColIndexOrThrow("item_path"), true, QueryFilter.LIKE,
                    expectedFilePathPattern.toString());

            qr = metadata.query(filter);
            size = qr.getCount();
        }
        catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to compute protected items count", ex);
        }
        finally {
            // The query result is closed before the table, and only if the query was reached.
            if (qr != null) {
                try {
                    qr.close();
                }
                catch (Exception ex) {}
            }
            try {
                metadata.close();
            }
            catch (Exception ex) {}
        }

        return size;
    }

    @Override
    public void trigger() {
        triggerMediaScan(true);
    }

    @Override
    protected void onShowNotification() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Showing unprotected items notification");
        }
        NotificationController notificationController = new NotificationController(controller);
        notificationController.showNotificationThisDeviceUnprotectedItems();
        // The flag is set in the configuration after the notification is requested.
        configuration.setThisDeviceHaveUnprotectedItem(true);
    }
}
