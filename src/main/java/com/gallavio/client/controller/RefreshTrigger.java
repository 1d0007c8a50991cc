/*
 * Runs one source refresh at a time, driven by the public start, reset and cancel calls and by the
 * source-end messages that come back over the bus. All state sits behind one lock: whether a
 * refresh runs or is being cancelled, the plugins still awaited, the plugins to retry, the starts
 * waiting their turn, and the tasks that a cancel must reach. Each refresh runs on its own worker
 * thread, which waits out the delay, syncs the folders and schedules the plugin tasks. The last
 * plugin to report, or the worker when nothing is awaited, calls refreshCompleted, which frees the
 * trigger and then begins any retry or waiting start.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.FolderSyncTask;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.SyncTask;
import com.gallavio.client.engine.TasksPriorities;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.GallavioSyncContext;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.TaskType;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.Vector;

/**
 * Starts and cancels the refreshes of the sources. A refresh is opened with a RefreshMessage
 * START, syncs the folders first (FOLDERS_START, then FOLDERS_SUCCESS or FOLDERS_FAILURE), then
 * schedules one SyncTask per plugin on the network task executor. Each plugin's
 * SourceRefreshMonitor reports its end with SOURCE_SUCCESS or SOURCE_FAILURE; when every plugin
 * has reported, the refresh is closed with END. A cancel sends USER_CANCEL and cancels the running
 * tasks; the refresh still ends when the plugins report. Plugins that failed with the force-retry
 * flag are refreshed again, up to MAX_RETRIES times, and the END before a retry says so.
 * Only one refresh runs at a time: the plugins of a start (not a reset) while a refresh is running
 * are kept and refreshed when it ends, unless it is cancelled.
 */
public class RefreshTrigger implements BusMessageHandler {

    private static final String TAG_LOG = RefreshTrigger.class.getSimpleName();

    /** How many times in a row the failed plugins of a refresh are refreshed again. */
    protected static final int MAX_RETRIES = 3;

    /**
     * Gives the source plugin manager, the configuration, the customization and the network task
     * executor used by every refresh.
     */
    protected final Controller controller;

    /**
     * Guards every mutable field below; the public getters take it too, so the worker thread, bus
     * handlers and callers see one consistent state.
     */
    private final Object lock = new Object();
    private boolean inProgress = false;
    private boolean cancelling = false;
    private String syncType;
    private boolean syncReset;
    private int syncDirection;
    /**
     * Counts consecutive retry rounds; only a start that is not itself a retry sets it back to 0.
     */
    private int retries = 0;
    /** Plugins of the running refresh that have not reported their end yet. */
    private final Vector<RefreshablePlugin> pendingPlugins = new Vector<RefreshablePlugin>();
    /** Plugins of the running refresh that failed and asked to be retried. */
    private final Vector<RefreshablePlugin> pluginsToRetry = new Vector<RefreshablePlugin>();
    /** Plugins of the starts asked for while the refresh runs, and the type of the last one. */
    private final Vector<RefreshablePlugin> queuedPlugins = new Vector<RefreshablePlugin>();
    /**
     * Shared by all queued plugins: each new start made during a refresh overwrites it, so the
     * last caller's type wins.
     */
    private String queuedType;
    /**
     * Holds every task scheduled in the running refresh so that cancelSync can cancel them;
     * cleared when the refresh completes.
     */
    private final Vector<SyncTask> syncTasks = new Vector<SyncTask>();
    /**
     * Non-null only while syncFolders is running, so a cancel can stop the folder sync too.
     */
    private FolderSyncTask folderSyncTask;
    private Screen notificationScreen;

    public RefreshTrigger(Controller controller) {
        this.controller = controller;
        // From here on every RefreshMessage on the bus reaches receiveMessage, including the START
        // and END this class sends itself.
        BusService.registerMessageHandler(RefreshMessage.class, this);
    }

    /**
     * Starts a refresh of the given plugins at once.
     *
     * @param syncType one of SyncTask.MANUAL, SyncTask.PUSH, SyncTask.SCHEDULED
     */
    public void start(String syncType, Vector<RefreshablePlugin> plugins) {
        start(syncType, plugins, 0);
    }

    /**
     * Starts a refresh of the given plugins after the given delay in milliseconds.
     */
    public void start(String syncType, Vector<RefreshablePlugin> plugins, int delay) {
        startRefresh(syncType, plugins, delay, false, 0, false);
    }

    /**
     * Refreshes one source in reset mode: all its items are sent again in the given direction
     * (SyncTask.REFRESH_FROM_SERVER or SyncTask.REFRESH_TO_SERVER).
     */
    public void reset(int sourceId, int direction) {
        // A reset targets a single source by id, looked up through the plugin manager.
        RefreshablePlugin plugin = controller.getSourcePluginManager().getSourcePlugin(sourceId);
        if (plugin == null) {
            Log.error(TAG_LOG, "Cannot reset unknown source " + sourceId);
            return;
        }
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        plugins.addElement(plugin);
        // A reset is always MANUAL; if a refresh is already running, the reset is dropped rather
        // than queued (see startRefresh).
        startRefresh(SyncTask.MANUAL, plugins, 0, true, direction, false);
    }

    /**
     * Cancels the running refresh, if any.
     */
    public void cancelSync() {
        FolderSyncTask folderTask;
        Vector<SyncTask> tasks;
        String type;
        synchronized (lock) {
            // A second cancel, or a cancel with nothing running, does nothing, so USER_CANCEL goes
            // out at most once per refresh.
            if (!inProgress || cancelling) {
                return;
            }
            cancelling = true;
            // Drops the pending retries and the waiting starts, so a cancelled refresh is followed
            // by nothing.
            pluginsToRetry.removeAllElements();
            queuedPlugins.removeAllElements();
            folderTask = folderSyncTask;
            // Copies the tasks under the lock so the cancel calls below run outside it.
            tasks = new Vector<SyncTask>(syncTasks);
            type = syncType;
        }
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Cancelling refresh");
        }
        // USER_CANCEL goes out before the tasks are cancelled; the refresh still ends only when
        // every plugin has reported or been skipped.
        BusService.sendMessage(new RefreshMessage(type, RefreshMessage.USER_CANCEL));
        if (folderTask != null) {
            folderTask.cancel();
        }
        // Only tasks already scheduled are in the copy; the worker skips the plugins it has not
        // scheduled yet.
        for (SyncTask task : tasks) {
            task.cancel();
        }
    }

    public boolean isRefreshInProgress() {
        synchronized (lock) {
            return inProgress;
        }
    }

    public boolean isRefreshCancelling() {
        synchronized (lock) {
            // Reports true only during an active refresh.
            return inProgress && cancelling;
        }
    }

    /**
     * The screen shown while refreshing (the main screen), or null when it is not shown.
     */
    public void setNotificationScreen(Screen screen) {
        synchronized (lock) {
            this.notificationScreen = screen;
        }
    }

    public Screen getNotificationScreen() {
        synchronized (lock) {
            return notificationScreen;
        }
    }

    /**
     * Follows the end of each plugin's refresh.
     */
    public void receiveMessage(BusMessage message) {
        if (!(message instanceof RefreshMessage)) {
            return;
        }
        RefreshMessage rm = (RefreshMessage) message;
        // Every other code, including this class's own START, END and USER_CANCEL, is ignored
        // here.
        if (rm.getCode() != RefreshMessage.SOURCE_SUCCESS && rm.getCode() != RefreshMessage.SOURCE_FAILURE) {
            return;
        }
        boolean completed;
        synchronized (lock) {
            // The removal makes each plugin count once, so a duplicate report, or one that arrives
            // for a refresh already ended, is dropped.
            if (!inProgress || !pendingPlugins.removeElement(rm.getRefreshablePlugin())) {
                return;
            }
            // A plugin is retried only if it failed with force-retry set, while no cancel is in
            // progress, and without being cancelled itself.
            if (rm.getCode() == RefreshMessage.SOURCE_FAILURE && rm.getForceRetry() && !cancelling
                    && !rm.isCancelled()) {
                pluginsToRetry.addElement(rm.getRefreshablePlugin());
            }
            completed = pendingPlugins.isEmpty();
        }
        if (completed) {
            // The END goes out once every handler has had the source's end
            Bus.getInstance().runAfterDelivery(new Runnable() {
                public void run() {
                    refreshCompleted();
                }
            });
        }
    }

    public boolean runOnSeparateThread() {
        return false;
    }

    //------------------------------------------------------------------ refresh steps

    private void startRefresh(final String type, Vector<RefreshablePlugin> plugins, final int delay,
                              final boolean reset, final int direction, boolean retry) {
        // Drops nulls, plugins without a sync source and duplicates; for example [A, null, A, B
        // without a source] becomes [A].
        final Vector<RefreshablePlugin> toSync = new Vector<RefreshablePlugin>();
        for (RefreshablePlugin plugin : plugins) {
            if (plugin != null && plugin.getSyncSource() != null && !toSync.contains(plugin)) {
                toSync.addElement(plugin);
            }
        }
        synchronized (lock) {
            // While a refresh runs, a plain start is merged into the waiting list without
            // duplicates; a reset, or any start made during a cancel, is lost.
            if (inProgress) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "A refresh is already in progress, the new one waits for its end");
                }
                if (!reset && !cancelling) {
                    queuedType = type;
                    for (RefreshablePlugin plugin : toSync) {
                        if (!queuedPlugins.contains(plugin)) {
                            queuedPlugins.addElement(plugin);
                        }
                    }
                }
                return;
            }
            inProgress = true;
            cancelling = false;
            // A retry keeps the count, so MAX_RETRIES limits consecutive rounds rather than the
            // total over the trigger's life.
            if (!retry) {
                retries = 0;
            }
            syncType = type;
            syncReset = reset;
            syncDirection = direction;
            // Everything awaited comes from this start; the lists of the previous refresh were
            // already cleared in refreshCompleted.
            pendingPlugins.removeAllElements();
            pendingPlugins.addAll(toSync);
            pluginsToRetry.removeAllElements();
            syncTasks.removeAllElements();
            folderSyncTask = null;
        }
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Starting " + type + " refresh of " + toSync.size() + " sources");
        }
        // START is sent even when toSync is empty; the worker then ends the refresh at once with
        // END.
        BusService.sendMessage(new RefreshMessage(type, RefreshMessage.START));

        // The delay, the folder sync and the scheduling all run off the caller's thread, which
        // returns right after START.
        Thread worker = new Thread("RefreshTrigger") {
            public void run() {
                if (delay > 0) {
                    try {
                        // An interrupt only cuts the delay short; the refresh still goes on.
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        // go on at once
                    }
                }
                // A reset, or a cancel made during the delay, skips the folder sync.
                if (!reset && !isRefreshCancelling()) {
                    syncFolders();
                }
                boolean nothingToWaitFor;
                synchronized (lock) {
                    nothingToWaitFor = pendingPlugins.isEmpty();
                }
                // When nothing is awaited, no report will ever arrive, so the worker must close
                // the refresh itself.
                if (nothingToWaitFor) {
                    refreshCompleted();
                    return;
                }
                // Iterates the worker's own list rather than pendingPlugins, which receiveMessage
                // shrinks concurrently.
                for (RefreshablePlugin plugin : toSync) {
                    if (isRefreshCancelling()) {
                        // never scheduled: it will not report, so it is no longer waited for
                        skipPlugin(plugin);
                    } else {
                        scheduleSync(plugin, type, reset, direction);
                    }
                }
            }
        };
        worker.start();
    }

    /**
     * Syncs the folders, if the folders plugin is set up, telling its start and end on the bus.
     * Not while roaming with the roaming saver on: no connection is made then, and the sources'
     * syncs tell the refresh's notification so (the folders' failure would come first and read
     * as a network error).
     */
    protected void syncFolders() {
        FoldersPlugin foldersPlugin = controller.getSourcePluginManager().getFoldersSource();
        // With no folders plugin, or under the roaming condition, the folder sync is skipped and
        // the sources are scheduled anyway.
        if (foldersPlugin == null || (controller.getConfiguration().getRoamingSaverStatus() == 2
                && PlatformFactory.createNetworkStatus().isDataConnectionOverNetworkRoaming())) {
            return;
        }
        FolderSyncTask task = new FolderSyncTask(foldersPlugin, controller);
        synchronized (lock) {
            // Published so a cancelSync made during the blocking sync below can cancel it.
            folderSyncTask = task;
        }
        BusService.sendMessage(new RefreshMessage(foldersPlugin, RefreshMessage.FOLDERS_START));
        // Blocks the worker; the sources are scheduled after it whatever the result, so a folder
        // failure does not stop them.
        int result = task.sync();
        if (result == FolderSyncTask.STATUS_CODE_SUCCESS) {
            BusService.sendMessage(new RefreshMessage(foldersPlugin, RefreshMessage.FOLDERS_SUCCESS));
        } else {
            BusService.sendMessage(new RefreshMessage(foldersPlugin, RefreshMessage.FOLDERS_FAILURE)
                    .setErrorCode(task.getLastErrorCode()));
        }
        synchronized (lock) {
            folderSyncTask = null;
        }
    }

    /**
     * Schedules the sync of one plugin on the network task executor; its SourceRefreshMonitor
     * reports the end.
     */
    protected void scheduleSync(RefreshablePlugin plugin, String type, boolean reset, int direction) {
        SyncTask task = new SyncTask(controller.getCustomization(), controller.getConfiguration());
        task.setSyncType(type);
        task.setRefreshablePlugin(plugin);
        task.setResetMode(reset, direction);
        // The media sources read the sync type from it to hold what the bandwidth saver holds
        task.setSyncContext(new GallavioSyncContext().setSyncType(type));
        // Registered before scheduling so a cancel made right after can reach the task.
        synchronized (lock) {
            syncTasks.addElement(task);
        }
        controller.getNetworkTaskExecutor().scheduleTaskWithPriority(task,
                TasksPriorities.SYNC_PRIORITY, TaskType.TYPE_REFRESH);
    }

    /**
     * Used for plugins never scheduled because of a cancel; if it removes the last one awaited, it
     * ends the refresh itself.
     */
    private void skipPlugin(RefreshablePlugin plugin) {
        boolean completed;
        synchronized (lock) {
            if (!pendingPlugins.removeElement(plugin)) {
                return;
            }
            completed = pendingPlugins.isEmpty();
        }
        if (completed) {
            refreshCompleted();
        }
    }

    /**
     * Closes the refresh with END, then starts the retry of the failed plugins if any, and the
     * refresh asked for meanwhile.
     */
    private void refreshCompleted() {
        String type;
        boolean reset;
        int direction;
        Vector<RefreshablePlugin> retry = null;
        Vector<RefreshablePlugin> queued;
        String nextType;
        synchronized (lock) {
            // Ends a refresh only once, even if the worker and a last report both get here.
            if (!inProgress) {
                return;
            }
            type = syncType;
            reset = syncReset;
            direction = syncDirection;
            // Example: after retries 0, 1 and 2 there are three retry rounds; a fourth round of
            // failures ends without retry.
            if (!pluginsToRetry.isEmpty() && !cancelling && retries < MAX_RETRIES) {
                retries++;
                retry = new Vector<RefreshablePlugin>(pluginsToRetry);
            }
            // Cleared before END is sent so that the retry or queued start below can take the
            // trigger.
            inProgress = false;
            cancelling = false;
            pluginsToRetry.removeAllElements();
            syncTasks.removeAllElements();
            queued = new Vector<RefreshablePlugin>(queuedPlugins);
            queuedPlugins.removeAllElements();
            nextType = queuedType;
        }
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Refresh ended" + (retry != null ? ", retrying " + retry.size() + " sources" : ""));
        }
        // willBeRetried tells listeners that this END is followed straight away by another
        // refresh.
        BusService.sendMessage(new RefreshMessage(type, RefreshMessage.END).setWillBeRetried(retry != null));
        if (retry != null) {
            // Repeats the same reset mode and direction, and passes retry true so the counter is
            // not reset.
            startRefresh(type, retry, 0, reset, direction, true);
        }
        if (!queued.isEmpty()) {
            // If a retry has just begun, this start finds a refresh running and is queued again,
            // so it waits for the retry to end.
            startRefresh(nextType, queued, 0, false, 0, false);
        }
    }
}
