package com.gallavio.client.engine;

import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.sync.BasicSyncListener;
import com.gallavio.sync.SyncReport;
import com.gallavio.util.Log;

/**
 * Keep track of the current status of a generic refresh operation. A generic
 * refresh operation can be composed of several specific refresh operactions:
 * each specific refresh is managed by an sync/RefreshChildTask.
 * This object registers itself as listener of the plugin's sync source to
 * receive the sync events.
 * Moreover in this class you will find a function called by
 * RefreshChildTask(s) once they schedule, start, and complete and you also
 * will find the returning report that will be used by the caller of the generic
 * refresh operation to notify his caller.
 *
 */
public class SourceRefreshStatus extends BasicSyncListener {

    private static final String TAG_LOG = SourceRefreshStatus.class.getSimpleName();

    /**
     * This is an enum representing the lifecycle of a refresh procedure. It
     * starts with a refresh being IDLE, then it moves to the RUNNING state when
     * the refresh is in progress and finally it moves to the COMPLETED state
     * where the refresh has completed.
     * The status is modeled as a straight line: no transicion from COMPLETED to
     * RUNNING is allowed but the class must be initialized again to try another
     * refresh.
     */
    private enum Status { IDLE, RUNNING, COMPLETED };

    private Status mRefreshStatus = Status.IDLE;

    private boolean mRefreshCancelled = false;

    private boolean mRefreshFailed = false;

    private boolean mRefreshFailedForceRetry = false;

    private RefreshablePlugin mRefreshablePlugin;

    private String mSyncType;

    private GallavioSourceReport mReport;


    public SourceRefreshStatus(RefreshablePlugin refreshablePlugin) {
        mRefreshablePlugin = refreshablePlugin;

        // With no sync source, endSession never reaches this object and no metadata report is
        // gathered.
        if (mRefreshablePlugin.getSyncSource() != null) {

            // Register this listener to track the sync status
            mRefreshablePlugin.getSyncSource().setListener(this);
        }
    }

    @Override
    public void endSession(SyncReport ssr) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "endSession");
        }

        // Sessions that end before refreshStarted, or after the report is consumed, are dropped.
        if (mReport != null) {
            // Add the sync report to the current report
            mReport.addMetadataReport(ssr);
        }
    }

    /**
     * This method is called when a child task of the generic refresh
     * operation is scheduled or started.
     */
    public void refreshChildTaskStarted(RefreshChildTask task) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshChildTaskStarted: " + task);
        }
    }

    public void refreshChildTaskCompleted(RefreshChildTask task) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshChildTaskCompleted: " + task);
        }

        // Refresh the cancellation status accounting also the current task
        mRefreshCancelled |= task.isCancelled();

        // Refresh the failed status using also the current task
        mRefreshFailed |= task.isFailed();
        mRefreshFailedForceRetry |= task.isFailedForceRetry();

        // The report may be null here, for example when no child was a RefreshSyncChildTask.
        task.updateSourceReport(mReport);
    }

    public void refreshStarted(String syncType) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshStarted: " + syncType);
        }
        mRefreshStatus = Status.RUNNING;
        mSyncType = syncType;

        // Each call starts a new report, so a second sync child discards what the first collected.
        mReport = new GallavioSourceReport(mRefreshablePlugin);
    }

    public void refreshCompleted() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshCompleted");
        }

        mRefreshStatus = Status.COMPLETED;
    }

    /**
     * Return true if the refresh is idle.
     * @return true if the refresh is idle.
     */
    public boolean isRefreshIdle() {
        return (mRefreshStatus == Status.IDLE);
    }

    /**
     * Return true if the refresh is running.
     * @return true if the refresh is running.
     */
    public boolean isRefreshRunning() {
        return (mRefreshStatus == Status.RUNNING);
    }

    /**
     * Return true if the refresh has been completed.
     * @return true if the refresh has been completed.
     */
    public boolean isRefreshCompleted() {
        return (mRefreshStatus == Status.COMPLETED);
    }

    /**
     * Return true if the refresh has been cancelled.
     * It is declared cancelled if at least one of the tasks are cancelled.
     * @return the refresh status
     */
    public boolean isRefreshCancelled() {
        return mRefreshCancelled;
    }

    /**
     * Return true if the refresh has been failed.
     * It is declared failed if at least one of the tasks are failed.
     * @return true if the refresh has been failed.
     */
    public boolean isRefreshFailed() {
        return mRefreshFailed;
    }

    public boolean isRefreshFailedForceRetry() {
        return mRefreshFailedForceRetry;
    }

    public String getSyncType() {
        return mSyncType;
    }

    public GallavioSourceReport getReport() {
        return mReport;
    }

    /**
     * Read the current report and consume it by setting to null
     * @return the current report, possibly null
     */
    public GallavioSourceReport getAndConsumeReport() {
        // The report is returned and the field cleared in one call, so a later refreshCompleted
        // sees null and falls back to an empty report.
        try {
            return mReport;
        } finally {
            mReport = null;
        }
    }

}
