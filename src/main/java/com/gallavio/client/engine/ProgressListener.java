package com.gallavio.client.engine;

/**
 * Receives the progress of a task.
 */
public interface ProgressListener {

    /**
     * Called with the task's progress as it reports it.
     */
    void notifyProgress(Progress progress);
}
