/*
 * Sets up a download task that stores an item in the gallery. It binds the task to the item URL,
 * path and dirty-flag columns and to the sync source of the given plugin. The item's size, read
 * from the metadata table, and the network transfer policy captured at construction go to the
 * provider, which decides whether the task runs. That decision then picks a time-based or a
 * bandwidth-based reschedule strategy. A suggested retry time is computed only after a network or
 * generic error.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.concurrent.TimeUnit;

public class ItemDownloadToGalleryTask extends RenamingItemDownloadTask {

    private static final String TAG_LOG = ItemDownloadToGalleryTask.class.getSimpleName();

    protected final Localization localization;
    protected final SourcePlugin sourcePlugin;
    private final RescheduleStrategyProvider rescheduleStrategyProvider;
    protected Controller controller;

    protected BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy;

    public ItemDownloadToGalleryTask(String url, 
                                     String name, 
                                     Long id,
                                     String targetDirectory,
                                     String tempDirectory,
                                     Table metadata,
                                     Localization localization,
                                     SourcePlugin sourcePlugin,
                                     RescheduleStrategyProvider rescheduleStrategyProvider,
                                     Controller controller) {
        super(url, name, id, targetDirectory, tempDirectory, metadata,
            "item_remote_url",
            "item_path",
            "item_remote_dirty");

        this.localization = localization;
        this.sourcePlugin = sourcePlugin;
        this.rescheduleStrategyProvider = rescheduleStrategyProvider;
        this.controller = controller;

        // The policy is read once, at construction. This class never refreshes it, so later calls
        // to isTaskGoingToExecute use the value captured here.
        this.networkTransferPolicy =
            BandwidthSaverController.NetworkTransferPolicy.getCurrentNetworkPolicy();

        setSyncSource(sourcePlugin.getSyncSource());
    }

    @Override
    protected boolean stopsDownloadAtStorageLimit() {
        return false;
    }

    @Override
    public RescheduleStrategyProvider.Strategy getNextRescheduleStrategy() {
        RescheduleStrategyProvider.Strategy strategy;
        // Each call repeats the metadata lookup in isTaskGoingToExecute. A task the provider would
        // currently block waits for bandwidth conditions instead of a timer.
        if(isTaskGoingToExecute()) {
            Log.debug(TAG_LOG,"appropriate reschedule strategy is TIME");
            strategy = RescheduleStrategyProvider.Strategy.TIME_RESCHEDULE_STRATEGY;
        } else {
            Log.debug(TAG_LOG,"appropriate reschedule strategy is BANDWIDTH");
            strategy = RescheduleStrategyProvider.Strategy.BANDWIDTH_RESCHEDULE_STRATEGY;
        }
        return strategy;
    }

    @Override
    public long getNextSuggestedRescheduleTime(int attempt, Throwable t) {
        // Stays -1 when no provider is set, or when the inherited lastErrorCode is neither the
        // network code nor the generic code.
        long res = -1;
        if (rescheduleStrategyProvider != null) {
            if (lastErrorCode == ItemTask.ERROR_CODE_NETWORK ||
                    lastErrorCode == ItemTask.ERROR_CODE_GENERIC) {
                res = rescheduleStrategyProvider.computeNextRescheduleTime(attempt);
                if (Log.isLoggable(Log.INFO)) {
                    // res is an absolute time, so the logged delay is res minus now. For example,
                    // 150000 ms gives 2 minutes and 150 - 120 = 30 seconds, logged as "2 min, 30
                    // sec".
                    long millis = res - System.currentTimeMillis();
                    String time = String.format("%d min, %d sec",
                            TimeUnit.MILLISECONDS.toMinutes(millis),
                            TimeUnit.MILLISECONDS.toSeconds(millis) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));

                    Log.info(TAG_LOG, "The download task was interrupted for some " +
                            "reason, suggesting to reschedule it at " + res + " (it will run in approx " + time + ")");
                }
            }
        }
        return res;
    }

    @Override
    public boolean isTaskGoingToExecute() {
        Tuple tuple = MediaMetadataUtils.retrieveItemTuple(getItemId(), metadata);
        Long itemSize = null;
        if(tuple != null) {
            itemSize = MediaMetadataUtils.getItemSize(tuple);

            // Without a rescheduleStrategyProvider no transfer policy applies, so the task executes.
            return rescheduleStrategyProvider == null
                    || rescheduleStrategyProvider.isTaskGoingToExecute(itemSize, networkTransferPolicy);
        }
        // An item with no row in the metadata table is treated as not going to execute, even when
        // no provider is set.
        return false;
    }

    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    public RescheduleStrategyProvider getRescheduleStrategyProvider() {
        return rescheduleStrategyProvider;
    }
}
