package com.gallavio.client.engine;

/**
 * A task that reports its progress to a listener (null removes it).
 */
public interface ProgressNotifier {

    /**
     * Setting a listener directs this task's progress reports to it.
     */
    void setProgressListener(ProgressListener listener);
}
