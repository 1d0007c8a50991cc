package com.gallavio.concurrent;

/**
 * A Task that the TaskExecutor may suspend to make room for work of higher
 * priority, and resume later, or cancel.
 */
public interface ResumableTask extends Task {

    /**
     * Asks the task to stop its current run as soon as possible so that it can
     * be resumed later.
     *
     * @return true if the task accepted: its run() returns early and resume()
     * will be called instead of run() when it is started again; false if the
     * task cannot be suspended and goes on running
     */
    boolean suspend();

    /**
     * Runs a suspended task again, on the executor's thread.
     */
    void resume();

    /**
     * Stops the task for good: a running task returns early, a queued one does
     * nothing when it runs.
     */
    void cancel();
}
