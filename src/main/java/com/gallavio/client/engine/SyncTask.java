package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.concurrent.ResumableTask;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.sapisync.SapiSyncManager;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.SyncConfig;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncManagerI;
import com.gallavio.sync.SyncSource;
import com.gallavio.syncml.protocol.DevInf;
import com.gallavio.syncml.spds.DeviceConfig;
import com.gallavio.syncml.spds.SyncMLAnchor;
import com.gallavio.syncml.spds.SyncManager;
import com.gallavio.util.Log;

/**
 * Task for the synchronization of a refreshable plugin.
 */
public class SyncTask extends RefreshSyncChildTask implements ResumableTask {

    public static final String SCHEDULED = "scheduled";
    public static final String MANUAL = "manual";
    public static final String PUSH = "push";

    public static final int REFRESH_FROM_SERVER = 0;
    public static final int REFRESH_TO_SERVER = 1;

    private static final String TAG_LOG = "SyncTask";

    private final Configuration configuration;
    private final Customization customization;

    /**
     * Non-null only while run() is in progress; syncEnded() clears it, so cancelSync() only
     * reaches a manager during a sync.
     */
    private SyncThread syncThread;

    private boolean isCancelled = false;
    private RefreshablePlugin refreshablePlugin = null;
    private boolean reset;
    private int resetDirection;
    private SyncContext syncContext;
    private SyncException syncException = null;
    private String syncType;

    /**
     * Creates a new SyncTask object
     *
     * @param configuration the application configuration
     */
    public SyncTask(Customization customization, Configuration configuration) {
        this.customization = customization;
        this.configuration = configuration;
        isCancelled = false;
    }

    @Override
    public SyncSource getSyncSource() {
        // Null until setRefreshablePlugin has been called with a non-null plugin.
        return refreshablePlugin != null ? refreshablePlugin.getSyncSource() : null;
    }

    /**
     * Cancels the task
     */
    @Override
    public void cancel() {
        cancelSync();
    }

    /**
     * Cancel the synchronization.
     */
    public void cancelSync() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Cancelling sync");
        }
        if (syncThread != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cancelling sync on sync thread");
            }
            syncThread.cancelSync();
        }
        // Cancelling before run() makes that run a no-op. The flag is cleared again by syncEnded()
        // after each sync and by resume().
        isCancelled = true;
    }

    /**
     * Set the synchronization type: one of {@value #SCHEDULED}, {@value #MANUAL} or {@link #PUSH}
     *
     * @param syncType
     */
    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }

    /**
     * Get the synchronization type: one of {@value #SCHEDULED}, {@value #MANUAL} or {@link #PUSH}
     *
     * @return the sync type
     */
    @Override
    public String getSyncType() {
        return syncType;
    }

    /**
     * Set the refreshable plugin that we want to synchronize
     *
     * @param refreshablePlugin
     */
    public void setRefreshablePlugin(RefreshablePlugin refreshablePlugin) {
        this.refreshablePlugin = refreshablePlugin;
    }

    /**
     * Set the synchronization context
     *
     * @param syncContext
     */
    public void setSyncContext(SyncContext syncContext) {
        this.syncContext = syncContext;
    }

    /**
     * Set reset mode
     */
    public void setResetMode(boolean reset, int resetDirection) {
        this.reset = reset;
        this.resetDirection = resetDirection;
    }

    /**
     * Runs the synchronization process
     */
    @Override
    public void run() {
        if (isCancelled()) {
            Log.error(TAG_LOG, "Sync has been cancelled");
            return;
        }

        // SyncThread is not a Thread: sync() runs on the calling thread and returns only when the
        // sync has ended.
        syncThread = new SyncThread(refreshablePlugin);
        syncThread.sync();
    }

    //---------------------------------------------------------------- getter
    /**
     * Checks whether the task has been cancelled
     *
     * @return true if the task has been cancelled
     */
    @Override
    public boolean isCancelled() {
        // Codes 5 and 418 count as cancellation even if cancel() was never called. Because
        // syncException is kept after a run, they also make later run() calls return early and
        // stop rescheduling.
        if (    syncException != null && (syncException.getCode() == 5 ||
                                          syncException.getCode() == 418)) {
            return true;
        }
        return isCancelled;
     }

    /**
     * Does the task fail in its run?
     *
     * @return true if the task is failed
     */
    @Override
    public boolean isFailed() {
        // Any recorded exception counts, including the codes that isCancelled() also reports.
        return syncException != null;
    }

    /**
     * Does the task permit to force retry feature to be enabled?
     *
     * @return true if retry is forced
     */
    @Override
    public boolean isFailedForceRetry() {
        return false;
    }

    /**
     * Add the information about the item to the SourceReport object passed as parameter
     */
    @Override
    public void updateSourceReport(GallavioSourceReport sourceReport) {
    }

    @Override
    public boolean suspend() {
        // Suspending aborts the sync; resume() starts a full new run rather than continuing the
        // old one.
        cancelSync();
        return true;
    }

    @Override
    public void resume() {
        // The flag must be cleared first, otherwise run() would return at once.
        isCancelled = false;
        run();
    }

    @Override
    public String toString() {
        return getId();
    }

    @Override
    public String getId() {
        return "SyncTask [" + refreshablePlugin + "]";
    }

    // ------------------------------------------------- Protected methods
    protected SyncManagerI createManager(RefreshablePlugin plugin, SyncConfig config, DeviceConfig dc) {
        SyncManagerI syncManager;

        // Media plugins use the SAPI manager; only the SyncML path gets its device config adapted
        // to the server.
        if (plugin.isMedia()) {
            syncManager = new SapiSyncManager(config, dc, configuration);
        } else {
            DevInf serverDevInf = configuration.getServerDevInf();

            // Let's adapt the synchronization configuration, based on the
            // support of features by the server.
            adaptSyncConfig(config, dc, serverDevInf);

            syncManager = new SyncManager(config, dc);
        }

        return syncManager;
    }

    /**
     * Returns the server last sync end time for the given PIM source. The
     * returned value should be used when calling the setServerLastSyncEndTime()
     * method from the SourceConfig that will be used in the next sync.
     *
     * @param plugin
     * @return the server last sync end time
     */
    protected long getPIMSourceServerLastSyncEndTimestamp(RefreshablePlugin plugin) {
        SapiHandler sapiHandler =
            new SapiHandler(configuration,
                            configuration.getCredentialsProvider());

        // Stays -1 when the reply has no data, no entry matches, or any error occurs; callers save
        // this value as it is.
        long endTime = -1;

        try {
            JSONObject reply = sapiHandler.query("profile",
                                                 "get-last-sync",
                                                 null,
                                                 null,
                                                 null,
                                                 "GET");
            if (reply.has("data")) {
                JSONObject data = reply.getJSONObject("data");
                if (data.has("lastsynchronizations")) {
                    JSONArray lastSyncs = data.getJSONArray("lastsynchronizations");
                    for (int i = 0; i < lastSyncs.length(); ++i) {
                        JSONObject lastSyncInfo = lastSyncs.getJSONObject(i);
                        String deviceId = lastSyncInfo.getString("deviceid");
                        // An entry must match both this device id and the source's remote URI; the
                        // first such entry wins.
                        if (configuration.getDeviceConfig().getDevID()
                            .equals(deviceId)) {
                            String syncSource = lastSyncInfo.getString("syncsource");
                            if (plugin.getSyncSource().getConfig().getRemoteUri()
                                .equals(syncSource)) {
                                endTime = lastSyncInfo.getLong("endsync");
                                if (Log.isLoggable(Log.DEBUG)) {
                                    Log.debug(TAG_LOG, "Found PIM source last sync end time " + endTime);
                                }
                                break;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Missing keys and query failures are logged and swallowed, so this method never
            // throws.
            Log.error(TAG_LOG, "Cannot get PIM source last sync timestamp", e);
        }

        return endTime;
    }

    /**
     * Used to adapt the synchronization configuration, based on the support of
     * features by the server.
     *
     * @param syncConfig the sync config
     * @param deviceConfig the device config
     * @param serverDevInf the server capabilites
     */
    protected void adaptSyncConfig(SyncConfig syncConfig,
                                   DeviceConfig deviceConfig,
                                   DevInf serverDevInf) {

        //
        // Here we assume the customization has exact informations about
        // the desired transport mode.
        //
        if (customization.getUseWbxml()) {
            // Both branches set the flag explicitly, so a value left over from an earlier sync is
            // always overwritten.
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "WBXML usage is forced by Customization");
            }
            deviceConfig.setWBXML(true);
        } else {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "WBXML disabled");
            }
            deviceConfig.setWBXML(false);
        }
    }

    /**
     * Call back on failure of the task. The task is able to schedule its next run
     * based on the number of retries and a possible exception thrown by the operation.
     *
     * @param retries the number of retries
     * @param t a possible exception thrown by the operation.
     * @return the next time the task should be rescheduled.
     */
    @Override
    public long getNextSuggestedRescheduleTime(int retries, Throwable t) {
        // -1 means no reschedule: cancelled tasks, including those failed with code 5 or 418, and
        // plugins without a strategy are never retried.
        if (!isCancelled() && refreshablePlugin != null && refreshablePlugin.getSyncTaskRescheduleStrategy() != null) {
            return refreshablePlugin.getSyncTaskRescheduleStrategy().computeNextRescheduleTime(retries);
        }
        return -1;
    }

    /**
     * Synchronization thread.
     */
    private class SyncThread {

        private final RefreshablePlugin plugin;
        private SyncConfig syncConfig;
        private DeviceConfig deviceConfig;
        private SyncManagerI manager;

        public SyncThread(RefreshablePlugin plugin) {
            this.plugin = plugin;
        }

        /**
         * Cancel the synchronization.
         */
        public void cancelSync() {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cancelling sync");
            }
            if (manager != null) {
                manager.cancel();
            }
        }

        /**
         * syncEnded() runs in finally, so configuration is saved and the cancel flag cleared even
         * when synchronize() throws.
         */
        public synchronized void sync() {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "SyncThread.run " + plugin.getTag());
            }

            // Both configs are read fresh on every run and passed to createManager.
            syncConfig = configuration.getSyncConfig();

            deviceConfig = configuration.getDeviceConfig();

            try {
                synchronize();
            } catch (Throwable t) {
                // Errors here are only logged; failures inside synchronize's inner try are already
                // recorded in syncException instead.
                Log.error(TAG_LOG, "Exception caught during synchronization", t);
            } finally {
                // save the configuration and reset the task state
                syncEnded();
            }
        }

        private void synchronize() throws SyncException {
            boolean askServerCaps = false;

            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "synchronize");
            }

            // Catches a cancel that arrives between run() and this point.
            if (isCancelled) {
                return;
            }

            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Firing sync for source " + plugin.getTag());
            }

            // Stored in the field so cancelSync() can reach it and call manager.cancel().
            manager = createManager(plugin, syncConfig, deviceConfig);
            SyncSource source = plugin.getSyncSource();
            int syncMode;
            // From here on, failures are recorded in syncException and not thrown; anything but a
            // SyncException becomes code 400.
            try {
                // check if cancelled
                if (!isCancelled) {
                    // Synchronize the source
                    boolean originsSyncPending = (plugin.getConfig().getLastSyncStatus() == 159);

                    // Set the pending origin
                    source.setPendingOrigins((originsSyncPending) ? plugin.getConfig().getPendingOrigins() : null);
                    // Pending origins are passed only when the last status was 159; otherwise null
                    // clears any left by a previous run.
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "originsSyncPending=" + originsSyncPending);
                    }

                    // Force device capabilities request at the first sync
                    if ( configuration.getCredentialsCheckPending() ||
                         configuration.getForceServerCapsRequest() ||
                         configuration.getServerDevInf() == null ) {
                        // Any one of the three conditions is enough.
                        askServerCaps = true;
                    }
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Asking for server caps: " + askServerCaps);
                    }

                    if (reset) {
                        // A reset overrides the configured mode; prepareRefresh picks the mode
                        // from the direction.
                        syncMode = plugin.prepareRefresh(resetDirection);
                    } else {
                        syncMode = source.getConfig().getSyncMode();
                    }
                    if (!plugin.isMedia()) {
                        // The cast expects non-media sources to hold a SyncMLAnchor; a
                        // ClassCastException would end up as code 400 below.
                        SyncMLAnchor anchor = (SyncMLAnchor) source.getConfig().getSyncAnchor();
                        // A zero anchor means no previous sync, so a full (slow) sync must be forced
                        if (anchor.getLast() == 0) {
                            if (Log.isLoggable(Log.INFO)) {
                                Log.info(TAG_LOG, "Forcing a full sync because the anchor is zero");
                            }
                            // This overrides the mode chosen above, even one from a reset.
                            syncMode = 201;
                        }
                    }
                    manager.sync(source, syncMode, askServerCaps, syncContext);
                    syncException = null;

                }

                // This runs even when the cancel check skipped the sync, so the end time is still
                // fetched and saved.
                long serverLastSyncEndTime;
                if (plugin.isMedia()) {
                    SapiSyncAnchor syncAnchor = (SapiSyncAnchor) plugin.getSyncSource().getConfig().getSyncAnchor();
                    // The smaller anchor is used: download 1000 and upload 1500 give 1000.
                    if (    syncAnchor.getDownloadAnchor() <
                            syncAnchor.getUploadAnchor()) {
                        serverLastSyncEndTime = syncAnchor.getDownloadAnchor();
                    } else {
                        serverLastSyncEndTime = syncAnchor.getUploadAnchor();
                    }
                } else {
                     // May be -1 if the lookup fails; that value is saved as it is.
                     serverLastSyncEndTime =
                            getPIMSourceServerLastSyncEndTimestamp(plugin);
                }
                plugin.getConfig().setServerLastSyncEndTime(serverLastSyncEndTime);
                plugin.getConfig().save();

            } catch (Exception e) {
                if (e instanceof SyncException) {
                    // SyncExceptions keep their own code; other exceptions are wrapped with code
                    // 400 and their toString() text.
                    syncException = (SyncException)e;
                } else {
                    syncException = new SyncException(400, e.toString());
                }
            }
        }
    }

    private void syncEnded() {

        if (configuration != null) {
            if (configuration.getSyncConfig() != null) {
                // The nonce is copied from the sync config before save() so that it is persisted.
                configuration.setClientNonce(configuration.getSyncConfig().clientNonce);
            }
            configuration.save();
        }
        // Clearing the flag keeps the next run from being skipped; a cancel never outlasts the
        // sync it hit.
        this.isCancelled = false;
        syncThread = null;
    }
}
