package com.gallavio.client.engine;

import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.RefreshablePluginMonitor;
import com.gallavio.sync.BasicSyncListener;
import com.gallavio.sync.SyncReport;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.HashSet;

/**
 * Monitor the status of a generic refresh operation. The generic refresh is
 * composed of many sync/RefreshChildTask(s): this class monitors for each
 * generic refresh operation when all the RefreshChildTask(s) of this generic
 * refresh operation are completed.
 * When all RefreshChildTask(s) of this generic refresh operation are completed
 * this class will send a RefreshMessage to all registered listeners to notify
 * the caller.
 *
 */
public class SourceRefreshMonitor extends BasicSyncListener implements RefreshablePluginMonitor,
                                                                                BusMessageHandler {

    private static final String TAG_LOG = SourceRefreshMonitor.class.getSimpleName();

    private RefreshablePlugin mRefreshablePlugin;

    private SourceRefreshStatus mCurrentRefreshStatus;

    private Object tasksLock;

    /**
     * RefreshChildTask(s) IDs of tasks scheduled that have not been completed
     * yet. The RefreshChildTask(s) IDs are used by a RefreshChildTaskMessage
     * sent on a BusService using as origin the caller to notify its task
     * scheduled, started, or completed status.
     * Only access this variable inside a block synchronized on tasksLock.
     */
    protected HashSet<String> mScheduledTasks;

    /**
     * RefreshChildTask(s) IDs of tasks completed that have not been scheduled
     * yet. Due to threading concurrency, it can happen that a given
     * refreshChildTask will send his completed message before his scheduled
     * message is delivered to this handler.
     * The RefreshChildTask(s) IDs are used by a RefreshChildTaskMessage sent
     * on a BusService using as origin the caller to notify its task
     * scheduled, started, or completed status.
     * Only access this variable inside a block synchronized on tasksLock.
     */
    protected HashSet<String> mCompletedTasks;

    public SourceRefreshMonitor(RefreshablePlugin refreshablePlugin) {
        mRefreshablePlugin = refreshablePlugin;
        // Creating the status also registers it as the sync source's listener, replacing any
        // earlier listener.
        mCurrentRefreshStatus = new SourceRefreshStatus(mRefreshablePlugin);
        tasksLock = new Object();
        mScheduledTasks = new HashSet<String>();
        mCompletedTasks = new HashSet<String>();

        // Register to be notified when a RefreshChildTask fires message to
        // track his status
        BusService.registerMessageHandler(RefreshChildTaskMessage.class, this);
    }

    public boolean hasStarted() {
        return !mCurrentRefreshStatus.isRefreshIdle();
    }

    public boolean isRunning() {
        return mCurrentRefreshStatus.isRefreshRunning();
    }

    public void init() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "init");
        }

        mCurrentRefreshStatus = new SourceRefreshStatus(mRefreshablePlugin);
    }

    /**
     * Return true when there is any tasks scheduled non completed by the
     * synchronization.
     */
    protected boolean isThereAnyPendingTask() {
        synchronized(tasksLock) {
            // Set equality rather than emptiness: pending means some scheduled and completed ids
            // have not yet cancelled out.
            return !mScheduledTasks.equals(mCompletedTasks);
        }
    }

    /**
     * This method adds a task to the pending tasks and if there was a preceded
     * task completed with the same ID of this task then this task is not
     * scheduled but is removed from the completed tasks. Returns true if
     * this task has been added to the scheduled ones or removed from the
     * completed ones, false otherwise.
     */
    private boolean addPendingTask(RefreshChildTask task) {
        synchronized(tasksLock) {
            boolean added;

            // A completed message may arrive before its scheduled one. The two cancel each other
            // out, and the task still counts as newly started.
            if(mCompletedTasks.remove(task.getId())) {
                // The task has been just completed and the scheduled message
                // has just arrived.
                added = true;
            } else {
                // The task is being scheduled
                added = mScheduledTasks.add(task.getId());
            }
            return added;
        }
    }

    /**
     * This method removes a task from the pending tasks and if there was no
     * preceded task scheduled with the same ID of this task then this task is
     * added directly to completed tasks to wait the scheduled message to come.
     * Returns true if this task has been removed from the scheduled ones or
     * added to the completed ones, false otherwise.
     */
    private boolean removePendingTask(RefreshChildTask task) {
        synchronized(tasksLock) {
            boolean removed;

            if(mScheduledTasks.remove(task.getId())) {
                // Task successfully removed from the pending.
                removed = true;
            } else {
                // The task is being completed and the scheduled message has
                // not arrived yet: so we add the completed task.
                removed = mCompletedTasks.add(task.getId());
            }
            return removed;
        }
    }

    /**
     * Synchronized and run on the sending thread, since runOnSeparateThread returns false.
     * Messages for other sources or not belonging to a sync are ignored.
     */
    public synchronized void receiveMessage(BusMessage message) {
        if (message instanceof RefreshChildTaskMessage) {
            RefreshChildTaskMessage refreshMessage = (RefreshChildTaskMessage)message;
            if (isMessageForThisSource(refreshMessage)) {
                if (refreshMessage.getBelongToSync()) {
                    // Call the right sync listener for this message
                    RefreshChildTask refreshTask = refreshMessage.getRefreshChildTask();
                    // Scheduled and start messages share one id, so the second of the pair is a
                    // duplicate and is dropped by addPendingTask.
                    if (refreshMessage.isScheduledMessage() || refreshMessage.isStartMessage()) {
                        refreshChildTaskStarted(refreshTask);
                    } else if (refreshMessage.isCompletedMessage()) {
                        refreshChildTaskCompleted(refreshTask);
                    }
                }
            }
        }
    }

    public boolean runOnSeparateThread() {
        return false;
    }

    private void refreshChildTaskStarted(RefreshChildTask task) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshChildTaskStarted: " + task);
        }

        // A started sync child task starts the refresh.
        boolean added = addPendingTask(task);
        if(added) {
            mCurrentRefreshStatus.refreshChildTaskStarted(task);

            if (task instanceof RefreshSyncChildTask) {
                String syncType = ((RefreshSyncChildTask)task).getSyncType();
                // This replaces the status report with a new one, so a report from an earlier
                // child task in the same refresh is discarded.
                refreshStarted(syncType);
            }

            // Can be true right after adding, when this task's completion had already been
            // recorded.
            if (!isThereAnyPendingTask()) {
                // Refresh completed and a message is sent to notify the caller if
                // needed.
                refreshCompleted();
            }
        }
    }

    private void refreshChildTaskCompleted(RefreshChildTask task) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshChildTaskCompleted: " + task);
        }

        boolean removed = removePendingTask(task);
        if(removed) {
            mCurrentRefreshStatus.refreshChildTaskCompleted(task);

            if (!isThereAnyPendingTask()) {
                // Refresh completed, send a message to notify the caller.
                refreshCompleted();
            }
        }
    }

    protected void refreshStarted(String syncType) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshStarted: " + syncType);
        }

        mCurrentRefreshStatus.refreshStarted(syncType);
        RefreshMessage rm = new RefreshMessage(syncType, mRefreshablePlugin, RefreshMessage.SOURCE_START);
        BusService.sendMessage(rm);
    }

    protected void refreshCompleted() {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshCompleted");
        }

        mCurrentRefreshStatus.refreshCompleted();

        // Both sets are cleared so the next refresh starts empty. Any late messages from this
        // refresh will then be treated as new ones.
        synchronized(tasksLock) {
            mCompletedTasks.clear();
            mScheduledTasks.clear();
        }

        GallavioSourceReport report = mCurrentRefreshStatus.getAndConsumeReport();
        if(report == null) {
            // We got no sync to perform, so we create an empty dummy report
            // just for UI feedback
            report = new GallavioSourceReport(null);
        }

        // Calculate the sync status to store in sync configuration
        report.setSuccess(!mCurrentRefreshStatus.isRefreshFailed());
        int syncStatus;
        if (mCurrentRefreshStatus.isRefreshFailed()) {
            // 149 marks failure and 128 success, unless a metadata report exists, whose status
            // code then wins.
            syncStatus = SyncReport.STATUS_FAILURE;
        } else {
            syncStatus = SyncReport.STATUS_SUCCESS;
        }
        if ((report.getMetadataReport() != null) ) {
            syncStatus = report.getMetadataReport().getStatusCode();
        }
        mRefreshablePlugin.getConfig().setLastSyncStatus(syncStatus);
        mRefreshablePlugin.getConfig().save();

        // We need a result to put into RefreshMessage: so we need to
        // fill refreshResult with SUCCESS/FAILURE
        int refreshResult = mCurrentRefreshStatus.isRefreshFailed() ?
            RefreshMessage.SOURCE_FAILURE : RefreshMessage.SOURCE_SUCCESS;

        // Notify the caller that the generic refresh operation has been completed
        RefreshMessage rm = new RefreshMessage(mCurrentRefreshStatus.getSyncType(),
                                               mRefreshablePlugin,
                                               refreshResult);

        rm.setCancelled(mCurrentRefreshStatus.isRefreshCancelled());
        rm.setForceRetry(mCurrentRefreshStatus.isRefreshFailedForceRetry());
        rm.setReport(report);

        // A new status for the next refresh, so that a failure or a cancel is not carried into
        // it. Done before sending, as a handler may start that refresh at once.
        init();
        BusService.sendMessage(rm);
    }

    protected RefreshablePlugin getRefreshablePlugin() {
        return mRefreshablePlugin;
    }

    protected SourceRefreshStatus getRefreshStatus() {
        return mCurrentRefreshStatus;
    }

    private boolean isMessageForThisSource(RefreshChildTaskMessage refreshMessage) {
        return (mRefreshablePlugin.getSyncSource() != null && refreshMessage.getSyncSource() != null &&
                mRefreshablePlugin.getSyncSource().equals(refreshMessage.getSyncSource()));
    }
}
