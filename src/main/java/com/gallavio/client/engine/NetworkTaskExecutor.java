package com.gallavio.client.engine;

import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * The executor shared by all network tasks (syncs, uploads, downloads, deletes...). Besides the
 * TaskExecutor scheduling it finds the pending transfer of an item.
 */
public class NetworkTaskExecutor extends TaskExecutor {

    private static final String TAG_LOG = NetworkTaskExecutor.class.getSimpleName();

    public NetworkTaskExecutor() {
    }

    /**
     * @return the scheduled or running download of the item of the source, or null
     */
    public ItemDownloadTask findItemDownloadTask(Long itemId, SyncSource source) {
        // Returns the first matching task in getTasks order. Scheduled and running tasks are both
        // searched.
        for (Task task : getTasks()) {
            if (task instanceof ItemDownloadTask) {
                ItemDownloadTask dt = (ItemDownloadTask) task;
                if (isSameItem(dt.getItemId(), dt.getSyncSource(), itemId, source)) {
                    return dt;
                }
            }
        }
        return null;
    }

    /**
     * @return the scheduled or running content upload of the item of the source, or null
     */
    public ItemUploadTask findItemUploadTask(Long itemId, SyncSource source) {
        for (Task task : getTasks()) {
            if (task instanceof ItemUploadTask) {
                ItemUploadTask ut = (ItemUploadTask) task;
                if (isSameItem(ut.getItemId(), ut.getSyncSource(), itemId, source)) {
                    return ut;
                }
            }
        }
        return null;
    }

    /**
     * @return the scheduled or running selective upload of the item of the source, or null
     */
    public SelectiveUploadTask findItemSelectiveUploadTask(Long itemId, SyncSource source) {
        for (Task task : getTasks()) {
            if (task instanceof SelectiveUploadTask) {
                SelectiveUploadTask st = (SelectiveUploadTask) task;
                if (isSameItem(st.getItemId(), st.getSyncSource(), itemId, source)) {
                    return st;
                }
            }
        }
        return null;
    }

    /**
     * Drops an upload task (and cancels it if it is running).
     */
    public void removeItemUploadTask(ItemUploadTask task) {
        // Removal goes through cancelTask, which takes care of both the scheduled and the running
        // case.
        cancelTask(task);
    }

    /**
     * Writes the scheduled tasks and whether they run to the log.
     */
    public void logTasksStatus() {
        Vector<Task> tasks = getTasks();
        Log.info(TAG_LOG, "Network tasks: " + tasks.size());
        for (Task task : tasks) {
            Log.info(TAG_LOG, (isRunning(task) ? "running   " : "scheduled ") + task.getId());
        }
    }

    /**
     * A task matches when its item id equals the given one and its source is the same object or
     * has the same name. A task with a null item id never matches.
     */
    private boolean isSameItem(Long taskItemId, SyncSource taskSource, Long itemId, SyncSource source) {
        if (taskItemId == null || !taskItemId.equals(itemId)) {
            return false;
        }
        // Two null sources count as the same source, and so does the same reference. In both cases
        // getName is not called.
        if (taskSource == source) {
            return true;
        }
        // Different source objects match when their names are equal. A null on only one side never
        // matches.
        return taskSource != null && source != null && taskSource.getName().equals(source.getName());
    }
}
