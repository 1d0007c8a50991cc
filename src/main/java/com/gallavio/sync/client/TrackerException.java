package com.gallavio.sync.client;

/**
 * Error of a ChangesTracker while reading or writing the state of the items it tracks.
 */
public class TrackerException extends RuntimeException {

    /**
     * A RuntimeException, so the throws clauses do not force callers to catch it. During
     * SyncManager.sync, an uncaught one ends as code 400.
     */
    public TrackerException(String msg) {
        super(msg);
    }
}
